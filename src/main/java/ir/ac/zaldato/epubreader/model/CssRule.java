/*
 * Small builder that collects CSS declarations under one selector and renders them as stylesheet
 * text, plus a helper that writes @font-face rules pointing at app assets.
 */
package ir.ac.zaldato.epubreader.model;

import java.util.HashMap;

public class CssRule {

    private String name = "";
    private HashMap<String, String> style = new HashMap<>();

    public static CssRule create(String name) {
        CssRule rule = new CssRule();
        rule.name = name;
        return rule;
    }

    public CssRule add(String key, String value, boolean important) {
        // A repeated key overwrites the earlier value; the important flag is appended to the value
        // text itself.
        this.style.put(key, value + (important ? " !important" : ""));
        return this;
    }

    public CssRule add(String key, String value) {
        return add(key, value, false);
    }


    public String toString() {
        String rule = name + " {\n";

        // HashMap iteration means declarations are emitted in no fixed order.
        for (String key : style.keySet()) {
            rule += "\t" + key + ": " + style.get(key) + ";\n";
        }
        rule += "} \n";

        return rule;
    }

    public static String fontFace(String family, String file) {
        String rule = " @font-face {";

        rule += "font-family: \"" + family + "\";";
        // The file path is resolved inside the APK's assets folder through the android_asset URL
        // scheme.
        rule += " src: url(\"file:///android_asset/" + file + "\");";
        rule += "} \n";

        return rule;
    }
}
