/*
 * Stand-in for HtmlCleaner's TagInfo (part of HtmlSpanner, not served by any registry): what is
 * known of one tag, as ITagInfoProvider hands it out.
 */
package ir.ac.zaldato.epubreader.htmlspanner.htmlcleaner;

public class TagInfo {
    private final String name;

    public TagInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
