/*
 * EditText of the reader's page number: the back key, which the keyboard would otherwise take to
 * hide itself, goes to the activity, so one press closes the page number editor.
 */
package ir.ac.zaldato.epubreader.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && getContext() instanceof Activity) {
            ((Activity) getContext()).onBackPressed();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
