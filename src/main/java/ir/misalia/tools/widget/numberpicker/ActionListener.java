/*
 * Click listener that forwards clicks to a NumberPicker. An action of 1 calls increment, and any
 * other action value calls decrement.
 */
package ir.misalia.tools.widget.numberpicker;

import android.view.View;

public class ActionListener implements View.OnClickListener {

    NumberPicker layout;
    int action;

    public ActionListener(NumberPicker layout, int action) {
        this.layout = layout;
        this.action = action;
    }

    @Override
    public void onClick(View v) {

        if (action == 1)
            layout.increment();
        else
            layout.decrement();
    }
}
