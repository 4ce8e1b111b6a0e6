/*
 * The reader's settings: font size, line space, font and night mode. Each change is made on the
 * given EpubConfig and reported at once to the listener; getChangeType tells, as EpubConfig
 * CHANGE_TYPE_* bits, what changed since the dialog was last shown.
 */
package ir.ac.zaldato.epubreader.fragment;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ir.ac.zaldato.epubreader.R;
import ir.ac.zaldato.epubreader.model.EpubConfig;
import ir.misalia.tools.utils.TextUtils;

/**
 * The dialog writes straight into the EpubConfig it was given, not a copy, so the object handed to
 * onConfigChanged is the caller's own config with the new value already set.
 */
public class PreferencesDialog extends Dialog {

    /**
     * Each button press moves the font size by 2, kept between 10 and 40; for example from 39 an
     * increase gives 40, and at 40 a further increase changes nothing.
     */
    private static final float FONT_SIZE_STEP = 2;
    private static final float FONT_SIZE_MIN = 10;
    private static final float FONT_SIZE_MAX = 40;

    private final EpubConfig config;
    private final PreferenceCommandListener listener;
    /**
     * Holds the OR of every CHANGE_TYPE_* bit reported since the last show(), so several kinds of
     * change can be read at once.
     */
    private int changeType = EpubConfig.CHANGE_TYPE_NO_CHANGE;
    private final TextView fontSizeText;

    public interface PreferenceCommandListener {
        void onConfigChanged(EpubConfig config);
    }

    public PreferencesDialog(Context context, EpubConfig config, PreferenceCommandListener listener) {
        super(context);
        this.config = config;
        this.listener = listener;
        // requestWindowFeature has to run before setContentView, or Android rejects it once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.epub_dialog_preferences);
        // The width is set after setContentView so the dialog spans the screen and takes only the
        // height its content needs.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        fontSizeText = findViewById(R.id.epubPref_fontSize);
        findViewById(R.id.epubPref_fontSizeInc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFontSize(FONT_SIZE_STEP);
            }
        });
        findViewById(R.id.epubPref_fontSizeDec).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFontSize(-FONT_SIZE_STEP);
            }
        });

        RadioGroup lineSpace = findViewById(R.id.epubPref_lineSpace);
        // Any lineSpace other than LOW or HIGH shows as the medium button.
        lineSpace.check(config.lineSpace == EpubConfig.LINE_SPACE_LOW ? R.id.epubPref_lineSpaceLow
                : config.lineSpace == EpubConfig.LINE_SPACE_HIGH ? R.id.epubPref_lineSpaceHigh : R.id.epubPref_lineSpaceMedium);
        // The listener is attached only after the initial check, so setting up the current value
        // does not report a change; the font group and the night mode switch follow the same
        // order.
        lineSpace.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than low or high maps back to medium, the reverse of the
                // initial mapping above.
                config.lineSpace = checkedId == R.id.epubPref_lineSpaceLow ? EpubConfig.LINE_SPACE_LOW
                        : checkedId == R.id.epubPref_lineSpaceHigh ? EpubConfig.LINE_SPACE_HIGH : EpubConfig.LINE_SPACE_MEDIUM;
                changed(EpubConfig.CHANGE_TYPE_LINE_SPACE);
            }
        });

        // fontNames and fontIds are parallel arrays, matched by index; if config.fontName is none
        // of these names, no font button starts checked.
        final String[] fontNames = {"nasim", "parastoo", "mitra", "iranyekan"};
        final int[] fontIds = {R.id.epubPref_fontNasim, R.id.epubPref_fontParastoo, R.id.epubPref_fontMitra, R.id.epubPref_fontIranyekan};
        RadioGroup font = findViewById(R.id.epubPref_font);
        for (int i = 0; i < fontNames.length; i++)
            if (fontNames[i].equals(config.fontName))
                font.check(fontIds[i]);
        font.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // If checkedId matches no font id, fontName stays as it was, but a font change is
                // still reported.
                for (int i = 0; i < fontIds.length; i++)
                    if (fontIds[i] == checkedId)
                        config.fontName = fontNames[i];
                changed(EpubConfig.CHANGE_TYPE_FONT_NAME);
            }
        });

        CompoundButton nightMode = findViewById(R.id.epubPref_nightMode);
        nightMode.setChecked(config.nightMode);
        nightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.nightMode = isChecked;
                changed(EpubConfig.CHANGE_TYPE_NIGHT_MODE);
            }
        });
        // Fills the size label once at start; after that only changeFontSize refreshes it.
        showFontSize();
    }

    private void changeFontSize(float step) {
        // The step is added and then clamped; if the clamped size equals the current one, nothing
        // is reported. A size above the range jumps to the limit: 50 decreased gives 48, then
        // clamps to 40.
        float size = Math.max(FONT_SIZE_MIN, Math.min(FONT_SIZE_MAX, config.fontSize + step));
        if (size == config.fontSize)
            return;
        config.fontSize = size;
        showFontSize();
        changed(EpubConfig.CHANGE_TYPE_FONT_SIZE);
    }

    private void showFontSize() {
        // The cast truncates, so a size of 15.5 shows as 15.
        fontSizeText.setText(TextUtils.toPersianNumeric((int) config.fontSize));
    }

    private void changed(int type) {
        // The bits pile up: a font size change followed by night mode leaves both bits set until
        // the next show().
        changeType |= type;
        listener.onConfigChanged(config);
    }

    public int getChangeType() {
        return changeType;
    }

    @Override
    public void show() {
        // The bits are cleared before the dialog appears, so getChangeType after a dismissal
        // reports only what changed during that showing.
        changeType = EpubConfig.CHANGE_TYPE_NO_CHANGE;
        super.show();
    }
}
