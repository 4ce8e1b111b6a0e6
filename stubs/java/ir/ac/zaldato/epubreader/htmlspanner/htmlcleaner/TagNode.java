/*
 * Stand-in for HtmlCleaner's TagNode (part of HtmlSpanner, not served by any registry): an element
 * of the parsed tree, as TagNodeVisitor receives it; nothing here calls any member of it.
 */
package ir.ac.zaldato.epubreader.htmlspanner.htmlcleaner;

public class TagNode implements HtmlNode {
}
