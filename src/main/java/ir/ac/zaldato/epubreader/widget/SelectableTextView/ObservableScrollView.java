/*
 * The ScrollView that OnScrollChangedListener names; nothing in the app uses one yet.
 */
package ir.ac.zaldato.epubreader.widget.SelectableTextView;

import android.content.Context;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
    public ObservableScrollView(Context context) {
        super(context);
    }
}
