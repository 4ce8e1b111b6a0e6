/*
 * HTML comment token that keeps its inner text in a mutable buffer and serializes by wrapping that
 * text in comment delimiters.
 */
package ir.ac.zaldato.epubreader.htmlspanner.htmlcleaner;

import java.io.IOException;
import java.io.Writer;

/**
 * HTML comment.
 */
public class CommentNode implements BaseToken, HtmlNode {

    private StringBuilder content;

    public CommentNode(String content) {
        this.content = new StringBuilder(content);
    }

    public String getCommentedContent() {
        return "<!--" + content + "-->";
    }

    /**
     * Returns the live buffer, so edits made by callers change what later serialization writes.
     */
    public StringBuilder getContent() {
        return content;
    }

    public String toString() {
        return getCommentedContent();
    }

    @Override
    public void serialize(Serializer serializer, Writer writer) throws IOException {
        // The serializer is not consulted; the delimited text is written as it stands.
        writer.write(getCommentedContent());
    }
}
