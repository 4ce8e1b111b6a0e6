/*
 * Stand-in for HtmlCleaner's Serializer (part of HtmlSpanner, not served by any registry). Tokens
 * (BaseToken.serialize) receive it and write themselves; nothing here calls any member of it.
 */
package ir.ac.zaldato.epubreader.htmlspanner.htmlcleaner;

public class Serializer {
}
