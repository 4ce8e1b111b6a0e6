/*
 * Offers number-base conversion helpers, a reversible text encoding keyed on the fixed key string,
 * and SHA-1 hex hashing. encode adds each text byte to a byte of the repeating key and writes the
 * sum in base 86, with each digit stored as its char code plus 39; decode walks the same key cycle
 * to undo this. The base_convert overloads use the same offset-39 digits, while base_convert2 uses
 * Integer's standard radix digits.
 */
package ir.ac.zaldato.epubreader.tools;

import ir.misalia.tools.MLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

public class Encode {

    /**
     * Returns null when either radix is outside 2..36 or when parsing throws, since the exception
     * is swallowed; e.g. ("ff", 16, 2) gives "11111111".
     */
    public static String base_convert2(String strValue, int radixOrig, int radixDest)
    {
        String value = null;
        if (radixOrig < 2 || radixOrig > 36 || radixDest < 2 || radixDest > 36) {
            return value;
        }

        try {
            value = Integer.toString(Integer.parseInt(strValue, radixOrig), radixDest);
        }
        catch (Exception ex) {
            ;
        }

        return value;
    }

    /**
     * Swaps characters pairwise from both ends, so an odd length keeps its middle char: "abc"
     * becomes "cba".
     */
    private static String reverse(String orig) {
        char[] s = orig.toCharArray();
        int n = s.length;
        int halfLength = n / 2;
        for (int i = 0; i < halfLength; i++) {
            char temp = s[i];
            s[i] = s[n - 1 - i];
            s[n - 1 - i] = temp;
        }
        return new String(s);
    }

    /**
     * Fills buf from the right with remainders, so the most significant digit comes first: (100,
     * 86) yields chars 40 then 53. Base 10 returns plain decimal digits without the offset.
     */
    private static String ConvertToBase(int b10, int bTo) {
        if (bTo == 10)
            return Integer.toString(b10);

        // digits are written as char codes offset by 39
        char[] buf = new char[33];
        int charPos = 32;

        int radix = bTo;
        while ((b10 / radix) > 0) {
            buf[charPos--] = (char) (b10 % radix + 39);
            b10 /= radix;
        }
        buf[charPos] = (char) (b10 + 39);
        return new String(buf, charPos, (33 - charPos));
    }

    /**
     * Inverts ConvertToBase: chars 40,53 in base 86 give 1*86 + 14 = 100.
     */
    private static int ConvertFromBase(int base, char... baseDigits) {
        // Like in how a 'base of 10' number:
        // 123
        // works out to
        // (1*10^2) + (2*10^1) + (3*10^0)
        // each digit here is its char code minus 39
        int b10 = 0;
        int basePower = baseDigits.length;
        char[] arr = baseDigits;
        for (int i=arr.length-1;i>=0;i--) {
            int b36 = baseDigits[i] - 39;
            b10 += b36 * (int)Math.pow(base, basePower-i-1);
        }
        return b10;
    }

    public static String base_convert(int b10, int bTo) {
        return ConvertToBase(b10, bTo);
    }

    public static String base_convert(int bFrom, int bTo, char... baseDigits)
    {
        int b10 = ConvertFromBase(bFrom, baseDigits);
        return ConvertToBase(b10, bTo);
    }

    /**
     * decode's literal 86 must stay equal to this; a byte sum is at most 510, so each input byte
     * becomes one or two digits.
     */
    public static final int BASE = 86;
    public static final String key = "zanmendkeifd!!!@@@";

    /**
     * A one-digit sum gets 1000 added to its char so decode can tell it from the first char of a
     * pair: a sum of 100 gives chars 40,53, while a sum of 50 gives char 1089. On any exception
     * this logs and returns "error".
     */
    public static  String encode(String buffer) {
        try {
            TimeLog timeLog = TimeLog.startNew();
            byte[] texttt = buffer.getBytes();
            byte[] keyy = key.getBytes();
            timeLog.end("getBytes");
            int textlen = texttt.length;
            int keyslen = keyy.length;
            // Two chars per byte is the most that any sum needs.
            char[] txt = new char[textlen * 2];
            int keysit = 0;
            int txtpos = 0;
            int endd;

            char[] buffs = new char[33];

            for (int i = 0; i < textlen; i++) {
                if (keysit == keyslen) {
                    keysit = 0;
                }
                endd = 0;
                int value = (texttt[i] & 255) + (keyy[keysit] & 255);

                int charPos = 32;
                while (value >= BASE) {
                    int vv1 = value % BASE;
                    buffs[charPos--] = (char) (vv1 + 39);
                    value /= BASE;
                }
                buffs[charPos--] = (char) (value + 39);

                int count = 33 - charPos - 1;
                int ss2 = charPos;
                if (count < 2) {
                    ss2 = charPos;
                    endd = 1000;
                }

                for (int j = 0; j < count; j++) {
                    txt[txtpos++] = (char) (buffs[ss2 + 1] + endd);
                    ss2++;
                }
                keysit++;
            }
            return new String(txt, 0, txtpos);
        } catch (Exception ex) {
            MLog.e("encode error", ex);
            return "error";
        }
    }



    /**
     * Key index k must advance once per decoded byte, just as keysit does in encode. A two-char
     * pair 40,53 gives 1*86 + 14 = 100, and subtracting the key byte restores the original byte.
     * On failure this logs and returns "Error".
     */
    public static String decode(String encodedStr) {

        try {
            int len = encodedStr.length();
            byte[] txt = new byte[len * 2];
            byte[] keys = key.getBytes();
            int keysl = keys.length;
            int i = 0;
            int k = 0; // keys iterator
            int l = 0; // raw text iterator

            char[] texttt = encodedStr.toCharArray();
            while (l < len) {

                if (k == keysl) {
                    k = 0;
                }
                if (texttt[l] > 1000) {
                    // single-char value, so advance by one
                    txt[i++] = (byte) (texttt[l] - 1000 - (39 + ((int) keys[k] & 255)));
                    l--;
                } else {
                    int xxx = 0;
                    xxx += (texttt[l + 1] - 39);
                    xxx += (texttt[l] - 39) * 86;
                    txt[i++] = (byte) (xxx - ((int) keys[k] & 255));
                }

                k++; // next key
                l += 2;
            }

            return new String(txt, 0, i);

        } catch (Exception ex) {
            MLog.e("decode Error", ex);
        }

        return "Error";
    }


    public static String sha1(String input) {
        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
            mDigest.reset();
            mDigest.update(input.getBytes());
            return byteToHex(mDigest.digest()); // convert to hex format
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * %02x prints a negative byte unsigned, so -1 becomes "ff".
     */
    private static String byteToHex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();

        return result;
    }
}
