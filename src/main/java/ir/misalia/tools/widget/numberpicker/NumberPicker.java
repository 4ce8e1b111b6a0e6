package ir.misalia.tools.widget.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A number between a minimum and a maximum with a "-" and a "+" button (each an ActionListener);
 * a step past either limit keeps the value and tells the LimitExceededListener.
 */
public class NumberPicker extends LinearLayout {

    public interface LimitExceededListener {
        void limitExceeded(int limit, int exceededValue);
    }

    private int min = 0;
    private int max = 999;
    private int value = 0;
    private final TextView display;
    private LimitExceededListener limitExceededListener = new DefaultLimitExceededListener();

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        Button decrement = new Button(context);
        decrement.setText("-");
        decrement.setOnClickListener(new ActionListener(this, 2));
        display = new TextView(context);
        display.setGravity(Gravity.CENTER);
        Button increment = new Button(context);
        increment.setText("+");
        increment.setOnClickListener(new ActionListener(this, 1));
        addView(decrement);
        addView(display);
        addView(increment);
        display.setText(String.valueOf(value));
    }

    public void increment() {
        setValue(value + 1);
    }

    public void decrement() {
        setValue(value - 1);
    }

    private void setValue(int newValue) {
        if (newValue > max) {
            limitExceededListener.limitExceeded(max, newValue);
        } else if (newValue < min) {
            limitExceededListener.limitExceeded(min, newValue);
        } else {
            value = newValue;
            display.setText(String.valueOf(value));
        }
    }
}
