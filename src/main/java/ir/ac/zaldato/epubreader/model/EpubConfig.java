/*
 * Reader display settings (font size, font family, line spacing and night mode) that can be
 * copied, passed between Android components as a Parcelable, and exported as JSON or as a CSS
 * rule. The JSON and CSS forms both go through getFontSpecificSize and
 * getFontSpecificLineHeight, so they carry the per-font corrections rather than the raw field
 * values.
 */
package ir.ac.zaldato.epubreader.model;

import android.os.Parcel;
import android.os.Parcelable;

import ir.misalia.tools.json.JSONObject;

public class EpubConfig implements Parcelable {

    /**
     * The change types are distinct bit values, so several kinds of change can be OR-combined into
     * one int and tested with a mask.
     */
    public static final int CHANGE_TYPE_NO_CHANGE = 0;
    public static final int CHANGE_TYPE_FONT_NAME = 1;
    public static final int CHANGE_TYPE_LINE_SPACE = 2;
    public static final int CHANGE_TYPE_FONT_SIZE = 4;
    public static final int CHANGE_TYPE_NIGHT_MODE = 8;

    public static final float LINE_SPACE_LOW = 1.0f;
    public static final float LINE_SPACE_MEDIUM = 1.2f;
    public static final float LINE_SPACE_HIGH = 2.0f;

    /**
     * getStyle emits this with an em unit, so the default 18 becomes "18.0em".
     */
    public float fontSize = 18;
    public String fontName = "nasim";
    public float lineSpace = LINE_SPACE_MEDIUM;
    public boolean nightMode = false;

    public EpubConfig() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one method without
     * the other scrambles the values.
     */
    protected EpubConfig(Parcel in) {
        fontSize = in.readFloat();
        fontName = in.readString();
        lineSpace = in.readFloat();
        nightMode = in.readByte() != 0;
    }

    public static final Creator<EpubConfig> CREATOR = new Creator<EpubConfig>() {
        @Override
        public EpubConfig createFromParcel(Parcel in) {
            return new EpubConfig(in);
        }

        @Override
        public EpubConfig[] newArray(int size) {
            return new EpubConfig[size];
        }
    };

    @Override
    public EpubConfig clone() {
        // A field-by-field copy made without super.clone, so the class does not need to implement
        // Cloneable.
        EpubConfig epubConf = new EpubConfig();
        epubConf.fontSize = this.fontSize;
        epubConf.fontName = this.fontName;
        epubConf.lineSpace = this.lineSpace;
        epubConf.nightMode = this.nightMode;
        return epubConf;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.putOpt("fontSize", getFontSpecificSize());
        jsonObject.putOpt("fontName", fontName);
        jsonObject.putOpt("lineSpace", getFontSpecificLineHeight());
        // Night mode is exported as 1 or 0 rather than as a boolean.
        jsonObject.putOpt("nightMode", nightMode ? 1 : 0);

        return jsonObject.toString();
    }


    public String getStyle() {

        // The selector matches every element inside body, and each declaration is marked important
        // so it wins over ordinary rules for the same elements.
        CssRule rule = CssRule.create("body *");

        rule.add("font-size", getFontSpecificSize() + "em", true);
        rule.add("font-family", fontName, true);
        rule.add("line-height", "" + getFontSpecificLineHeight(), true);

        return rule.toString();
    }

    public float getFontSpecificSize() {
        // The two named fonts get a 12% larger size; for example, 18 becomes about 20.16.
        return ("parastoo".equals(fontName) || "mitra".equals(fontName)) ? fontSize * 1.12f : fontSize;
    }

    public float getFontSpecificLineHeight() {
        // The same two fonts get tighter lines; for example, medium spacing 1.2 becomes about
        // 0.923.
        return ("parastoo".equals(fontName) || "mitra".equals(fontName)) ? lineSpace / 1.3f : lineSpace;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeFloat(fontSize);
        parcel.writeString(fontName);
        parcel.writeFloat(lineSpace);
        // The boolean is written as a single byte, and the parcel constructor reads any non-zero
        // byte as true.
        parcel.writeByte((byte) (nightMode ? 1 : 0));
    }
}
