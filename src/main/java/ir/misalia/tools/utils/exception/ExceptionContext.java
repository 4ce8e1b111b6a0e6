/*
 * Contract for attaching labelled values to an exception. The add and set methods return the
 * context so calls chain. A label maps to a list of values, entries come as label/value pairs, and
 * a base message can be formatted with them.
 */
package ir.misalia.tools.utils.exception;

import androidx.core.util.Pair;

import java.util.List;
import java.util.Set;

public interface ExceptionContext {

    ExceptionContext addContextValue(String label, Object value);

    ExceptionContext setContextValue(String label, Object value);

    List<Object> getContextValues(String label);

    Object getFirstContextValue(String label);

    Set<String> getContextLabels();

    List<Pair<String, Object>> getContextEntries();

    String getFormattedExceptionMessage(String baseMessage);

}
