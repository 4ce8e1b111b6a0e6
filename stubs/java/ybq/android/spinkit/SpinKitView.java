/*
 * Stand-in for SpinKit's SpinKitView (com.github.ybq:Android-SpinKit, not served here): a plain
 * View in the place of the animated loading indicator.
 */
package ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SpinKitView extends View {
    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
