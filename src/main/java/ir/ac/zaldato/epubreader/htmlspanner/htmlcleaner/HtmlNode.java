package ir.ac.zaldato.epubreader.htmlspanner.htmlcleaner;

/**
 * Represents general HTML node (i.e. tag, comment).
 */
public interface HtmlNode {
}
