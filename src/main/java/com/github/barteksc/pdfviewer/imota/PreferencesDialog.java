/*
 * Bottom-sheet dialog for night mode and page layout. Each change is written to stored preferences
 * at once and then reported to the registered PrefChangedListener. Controls are found and set from
 * stored values in onCreate, which runs when show() first displays the dialog.
 */
package com.github.barteksc.pdfviewer.imota;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.github.barteksc.pdfviewer.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import ir.misalia.tools.utils.PreferencesUtils;

public class PreferencesDialog extends BottomSheetDialog {
    public static final String PREF_NIGHT_MODE = "nightMode";
    public static final String PREF_BRIGHTNESS = "brightness";
    public static final String PREF_ORIENTATION = "orientation";

    View ctr_horizontalImg;
    View ctr_verticalImg;
    View ctr_verticalRow;
    View ctr_horizontalRow;
    SwitchCompat ctr_switch;

    public PrefChangedListener onPrefChangeListener;

    /**
     * The listener is assigned after show(). The initial setChecked made while the dialog is
     * created therefore cannot notify it; only later user changes do.
     */
    public static PreferencesDialog show(Context context, PrefChangedListener listener) {
        PreferencesDialog dialog = new PreferencesDialog(context);
        dialog.show();
        dialog.onPrefChangeListener = listener;
        return dialog;
    }

    public PreferencesDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pref);
        initViews();
        // The window is set to full width and content height after the content view is set.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void initViews() {
        ctr_switch = findViewById(R.id.pref_switchNightMode);
        // Every toggle writes the new night-mode value before notifying, so a listener that reads
        // preferences sees the updated value.
        ctr_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferencesUtils.putBoolean(getContext(), PREF_NIGHT_MODE, isChecked);
                if (onPrefChangeListener != null)
                    onPrefChangeListener.onPrefChanged(PREF_NIGHT_MODE, isChecked);
            }
        });
        ctr_switch.setChecked(PreferencesUtils.getBoolean(getContext(), PREF_NIGHT_MODE));

        ctr_horizontalImg = findViewById(R.id.pref_layoutHorizontal_checkbox);
        ctr_verticalImg = findViewById(R.id.pref_layoutVertial_checkbox);
        ctr_verticalRow = findViewById(R.id.pref_layoutVertical_row);
        ctr_horizontalRow = findViewById(R.id.pref_layoutHorizontal_row);

        // If no orientation is stored, this dialog shows vertical as selected.
        boolean orientation = PreferencesUtils.getBoolean(getContext(), PREF_ORIENTATION, true);
        setOrientationIcon(orientation);
        View.OnClickListener layoutChangeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the horizontal row means horizontal; any other view with this listener
                // counts as vertical, and true is stored and sent for vertical.
                boolean isVertical = view.getId() != R.id.pref_layoutHorizontal_row;
                PreferencesUtils.putBoolean(getContext(), PREF_ORIENTATION, isVertical);
                setOrientationIcon(isVertical);
                if (onPrefChangeListener != null)
                    onPrefChangeListener.onPrefChanged(PREF_ORIENTATION, isVertical);
            }
        };
        ctr_horizontalRow.setOnClickListener(layoutChangeListener);
        ctr_verticalRow.setOnClickListener(layoutChangeListener);
    }

    /**
     * INVISIBLE rather than GONE keeps both check marks' space, so the rows don't shift when the
     * selection changes.
     */
    private void setOrientationIcon(boolean isVertical) {
        if (isVertical) {
            ctr_horizontalImg.setVisibility(View.INVISIBLE);
            ctr_verticalImg.setVisibility(View.VISIBLE);
        } else {
            ctr_horizontalImg.setVisibility(View.VISIBLE);
            ctr_verticalImg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Receives a preference key constant and its new value; both keys sent by this dialog carry a
     * Boolean value.
     */
    public interface PrefChangedListener {
        void onPrefChanged(String pref, Object value);
    }
}
