/*
 * Loads the native library "cd" when the class is initialised and forwards strings to its two
 * native methods.
 */
package ir.ac.zaldato.epubreader.tools;

public class cdlib {

    static {
        System.loadLibrary("cd");
    }

    public String getCoded(String s) {
        return code(s);
    }

    public String getDecoded(String s) {
        return decode(s);
    }

    private native String code(String text);
    private native String decode(String text);


}
