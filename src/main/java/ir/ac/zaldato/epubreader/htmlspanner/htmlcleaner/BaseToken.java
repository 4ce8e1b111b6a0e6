/*
 * Contract for parsed HTML tokens that write themselves to a Writer through a Serializer.
 */
package ir.ac.zaldato.epubreader.htmlspanner.htmlcleaner;

import java.io.IOException;
import java.io.Writer;

/**
 * Base for all tokens inside HTML document (tags, content, comments, etc).
 */
public interface BaseToken {

    void serialize(Serializer serializer, Writer writer) throws IOException;
}
