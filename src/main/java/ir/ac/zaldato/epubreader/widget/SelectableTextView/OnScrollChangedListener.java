/*
 * Callback receiving an ObservableScrollView's new and previous scroll offsets.
 */
package ir.ac.zaldato.epubreader.widget.SelectableTextView;

public interface OnScrollChangedListener {
    public void onScrollChanged(ObservableScrollView source, int l, int t, int oldl, int oldt);
}
