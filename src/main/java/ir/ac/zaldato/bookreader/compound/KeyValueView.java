/*
 * A horizontal row with a key label and a value label, inflated from cmp_keyvalue, with small
 * vertical padding. setKey and setValue write each label directly, and set writes both.
 */
package ir.ac.zaldato.bookreader.compound;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ir.ac.zaldato.bookreader.R;
import ir.misalia.tools.utils.ScreenUtils;

public class KeyValueView extends LinearLayout {
    TextView valueTv;
    TextView keyTv;

    public KeyValueView(Context context) {
        super(context);
        init(null);
    }

    public KeyValueView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public KeyValueView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);

    }

    /**
     * Runs after the superclass constructor has applied XML attributes, so this setPadding
     * replaces any padding given in XML with 2dp top and bottom and none at the sides.
     */
    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.cmp_keyvalue, this);


        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        setPadding(0, ScreenUtils.dpToPxInt(2), 0, ScreenUtils.dpToPxInt(2));

        valueTv = (TextView) findViewById(R.id.keyValue_value);
        keyTv = (TextView) findViewById(R.id.keyValue_key);
    }

    public void setKey(String key) {
        keyTv.setText(key);
    }

    public void setValue(String value) {
        valueTv.setText(value);
    }

    /**
     * Sets the key first and then the value, each by direct TextView.setText.
     */
    public void set(String key, String value) {
        setKey(key);
        setValue(value);
    }
}
