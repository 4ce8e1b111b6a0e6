/*
 * Limit listener that does nothing, so exceeding a limit is silently ignored.
 */
package ir.misalia.tools.widget.numberpicker;

public class DefaultLimitExceededListener implements NumberPicker.LimitExceededListener {
    @Override
    public void limitExceeded(int limit, int exceededValue) {
    }
}
