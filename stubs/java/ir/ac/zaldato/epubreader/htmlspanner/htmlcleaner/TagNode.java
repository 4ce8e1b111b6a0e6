/*
 * Stand-in for HtmlCleaner's TagNode (part of HtmlSpanner, not served by any registry): an element
 * of the parsed tree, as TagNodeVisitor receives it.
 */
package ir.ac.zaldato.epubreader.htmlspanner.htmlcleaner;

public class TagNode implements HtmlNode {
    private final String name;

    public TagNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
