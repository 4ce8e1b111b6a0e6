/*
 * A horizontal button with a label and an icon, inflated from a layout, using a fixed background
 * and a 140dp minimum width. Label text and icon can come from the android:text and android:src
 * XML attributes, with a download label and icon as defaults. setImg updates the icon at once, but
 * setTitle only stores the text, and displayTitle must be called to show it.
 */
package ir.ac.zaldato.bookreader.compound;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.tools.FontUtil;
import ir.misalia.tools.utils.ScreenUtils;

public class IconedButton extends LinearLayout {
    TextView ctr_title;
    ImageView ctr_icon;

    String title = "دانلود";
    @DrawableRes
    int img = R.drawable.ic_file_download;

    public IconedButton(Context context) {
        super(context);
        init(null, 0);
    }

    public IconedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public IconedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        // Attributes are read before inflating, so the stored title and img already hold XML
        // values when the child views are filled. A missing android:text keeps the default title,
        // and getResourceId falls back to the current img. The TypedArray must be recycled once it
        // has been read.
        if (attrs != null || defStyleAttr > 0) {
            // Load attributes
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.IconedButton,
                    defStyleAttr, 0);

            String t = a.getString(R.styleable.IconedButton_android_text);
            if (t != null)
                title = t;
            img = a.getResourceId(R.styleable.IconedButton_android_src, img);

            a.recycle();
        }

        inflate(getContext(), R.layout.iconed_button, this);

        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundResource(R.drawable.buy_button_background);

        setMinimumWidth(ScreenUtils.dpToPxInt(140));

        ctr_title = (TextView) findViewById(R.id.iconedButton_text);
        ctr_icon = (ImageView) findViewById(R.id.iconedButton_icon);

        FontUtil.setFont(ctr_title);
        ctr_title.setText(getTitle());
        ctr_icon.setImageResource(getImg());
    }

    /**
     * Returns "" when the title is null, so setTitle(null) followed by displayTitle shows an empty
     * label.
     */
    public String getTitle() {
        if (title == null)
            return "";
        return title;

    }

    /**
     * Does not touch the TextView; call displayTitle to show the new text.
     */
    public void setTitle(String title) {
        this.title = title;

    }

    public void displayTitle() {
        ctr_title.setText(getTitle());
    }

    @DrawableRes
    public int getImg() {
        return img;
    }

    public void setImg(@DrawableRes int img) {
        this.img = img;
        ctr_icon.setImageResource(img);
    }


}
