/*
 * Callback invoked with each node and its parent tag while a tree is traversed.
 */
package ir.ac.zaldato.epubreader.htmlspanner.htmlcleaner;

/**
 * Visitor object used for iterating all children tags.
 */
public interface TagNodeVisitor {
    boolean visit(TagNode parentNode, HtmlNode htmlNode);
}
