/*
 * Stand-in for HtmlCleaner's TagInfo (part of HtmlSpanner, not served by any registry): what is
 * known of one tag, as ITagInfoProvider hands it out; nothing here calls any member of it.
 */
package ir.ac.zaldato.epubreader.htmlspanner.htmlcleaner;

public class TagInfo {
}
