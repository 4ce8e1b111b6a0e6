/*
 * Static helpers for Android unit scaling and number handling. They convert between pixels and
 * density-independent pixels by the display density, and parse objects leniently to long or int,
 * with -1 as the failure value. They also spell a number out in Persian words and swap ASCII
 * digits for Arabic-Indic digits. The spelling path goes from toHoroof(long/int) into
 * toHoroof(String), which walks the digits right to left. It calls DigitToText, TwoDigitToText and
 * PartsName for each word and uses toInt to read digits and teen pairs.
 */
package ir.misalia.tools;

import android.content.Context;

public class Convert {
    /**
     * Divides by the display density factor; at density 2.0, 48 px gives 24 dp.
     */
    public static float pxToDp(Context context, float px) {
        return px / (context.getResources().getDisplayMetrics().density);
    }

    /**
     * Inverse of pxToDp: at density 1.5, 16 dp gives 24 px.
     */
    public static float dpToPx(Context context, float dp) {
        return dp * (context.getResources().getDisplayMetrics().density);
    }

    //////////////////////////////////////////////////////////////////////
    ////////////////////// Int and Long //////////////////////////////////
    //////////////////////////////////////////////////////////////////////

    /**
     * convert string to long java
     *
     * @param value userInput
     * @return -1 if input wasn't a long
     */
    public static long toLong(Object value) {
        // Every failure path yields -1, so a real value of -1 can't be told apart from bad input;
        // a null argument reaches toString, throws, and is caught here.
        try {
            if (value instanceof String) {
                String val = (String) value;
                // Only an optional minus followed by digits is parsed; text such as "12.5" or " 7"
                // returns -1, and a digit string beyond the long range makes parseLong throw,
                // which also ends in -1.
                if (val.matches("-?\\d+"))
                    return Long.parseLong(val);
                return -1;
            }
            // Integer is widened directly; other types go through toString and the same pattern,
            // so a Double 3.0 becomes "3.0" and returns -1.
            if (value instanceof Integer)
                return ((Integer) value).longValue();
            String val = value.toString();
            if (val.matches("-?\\d+"))
                return Long.parseLong(val);
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }

    /**
     * Convert string to int java
     *
     * @param value converting value
     * @return -1 if input wasnt an Integer
     */
    public static int toInt(Object value) {
        // Same rules as toLong, but values outside the int range, such as "3000000000", make
        // parseInt throw and return -1.
        try {
            if (value instanceof String) {
                String val = (String) value;
                if (val.matches("-?\\d+"))
                    return Integer.parseInt(val);
                return -1;
            }
            // A Long object is not matched here; it takes the toString path, so 5L becomes 5 and a
            // Long beyond the int range gives -1.
            if (value instanceof Integer)
                return (int) value;
            String val = value.toString();
            if (val.matches("-?\\d+"))
                return Integer.parseInt(val);
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }

    //////////////////////////////////////////////////////////////////////
    ///////////////////// Horoof ///////////////// (number to words) ////
    //////////////////////////////////////////////////////////////////////

    /**
     * Convert number to sentence ENG -> PERSIAN ONLY
     *
     * @param number number
     * @return String
     */
    public static String toHoroof(long number) {
        return toHoroof(String.valueOf(number));
    }

    /**
     * @param number number
     * @return String
     */
    public static String toHoroof(int number) {
        return toHoroof(String.valueOf(number));
    }

    /**
     * Converts input string to number, words
     *
     * @param myNumber value
     * @return the number written out in persian words
     */
    public static String toHoroof(String myNumber) {
        // A leading minus is spelled as its own word before the number it signs.
        if (myNumber.startsWith("-"))
            return "منفی " + toHoroof(myNumber.substring(1));
        // Words are prepended as digits are consumed from the right, so the builder always holds
        // the tail of the phrase.
        StringBuilder normalOut = new StringBuilder();
        if (myNumber != "") {
            // i is the index of the next digit to read, j the place inside the current group of
            // three (0 ones, 1 tens, 2 hundreds), and p the count of closed groups, which picks
            // the scale word.
            int i = myNumber.length() - 1;
            int j = 0;
            int p = 0;
            String ch;
            while (i >= 0) {
                // Start From end
                ch = String.valueOf(myNumber.charAt(i));
                // The i != 0 test short-circuits before charAt(i - 1) is read; & binds tighter
                // than &&, so the teen case needs the ones place with a '1' directly to its left,
                // as in "215" at i = 2.
                if (i != 0 && j == 0 & myNumber.charAt(i - 1) == '1') {
                    ch = TwoDigitToText(Convert.toInt(myNumber.substring(i - 1, i + 1)));
                    normalOut.insert(0, ch);
                    // The joiner goes before the pair only when a digit remains to its left; for
                    // "15" alone i - 1 is 0, so none is added.
                    if (i != 0 & i - 1 != 0)
                        normalOut.insert(0, " و ");
                    i -= 2;
                    // This increment plus the one at the end of the loop moves j from ones
                    // straight to hundreds, skipping the tens place the pair used.
                    j++;
                } else {
                    // Zero digits, a tens digit of 1 and any non-digit character (toInt gives -1)
                    // map to an empty string, so they add neither a word nor a joiner.
                    ch = DigitToText(Convert.toInt(ch), j);
                    if (ch != "") {
                        normalOut.insert(0, ch);
                        // Example "205": the ones give "پنج" with a joiner, tens 0 adds nothing,
                        // the hundreds give "دویست", producing "دویست و پنج".
                        if (i != 0)
                            normalOut.insert(0, " و ");
                    }
                    i -= 1;
                }
                // After the hundreds place a group closes: p advances and, if digits remain and the
                // next group is not all zeros, its scale word is prepended, so for "1000" the
                // thousand word lands before the final "یک" and "1000000" gets no thousand word.
                if (j == 2) {
                    p++;
                    if (i != -1 && !myNumber.substring(Math.max(0, i - 2), i + 1).matches("0+"))
                        normalOut.insert(0, " " + PartsName(p) + " ");
                    j = 0;
                } else
                    j++;
            }
        }

        return normalOut.toString();
    }

    /**
     * Maps a closed group count to its scale word: 1 thousand, 2 million, 3 billion; 0 and
     * anything above 3 give an empty string, so a fifth group of digits gets no scale word.
     */
    private static String PartsName(int p) {
        String parts = "";
        switch (p) {
            case 0:
                parts = "";
                break;
            case 1:
                parts = "هزار";
                break;
            case 2:
                parts = "میلیون";
                break;
            case 3:
                parts = "میلیارد";
                break;
            default:
                break;
        }
        return parts;
    }

    /**
     * Spells one digit by its place pos: 0 ones, 1 tens, 2 hundreds. In the tens place 1 returns
     * empty because 10 to 19 come from TwoDigitToText; 0, values outside 1..9 and any other pos
     * also return empty.
     */
    private static String DigitToText(int myDigit, int pos) {
        String word = "";

        switch (pos) {
            case 0:
                switch (myDigit) {
                    case 1:
                        word = "یک";
                        break;
                    case 2:
                        word = "دو";
                        break;
                    case 3:
                        word = "سه";
                        break;
                    case 4:
                        word = "چهار";
                        break;
                    case 5:
                        word = "پنج";
                        break;
                    case 6:
                        word = "شش";
                        break;
                    case 7:
                        word = "هفت";
                        break;
                    case 8:
                        word = "هشت";
                        break;
                    case 9:
                        word = "نه";
                        break;
                    case 0:
                        word = "";
                        break;
                    default:
                        word = "";
                        break;
                }
                break;
            case 1:
                switch (myDigit) {
                    case 2:
                        word = "بیست";
                        break;
                    case 3:
                        word = "سی";
                        break;
                    case 4:
                        word = "چهل";
                        break;
                    case 5:
                        word = "پنجاه";
                        break;
                    case 6:
                        word = "شصت";
                        break;
                    case 7:
                        word = "هفتاد";
                        break;
                    case 8:
                        word = "هشتاد";
                        break;
                    case 9:
                        word = "نود";
                        break;
                    case 1:
                        word = "";
                        break;
                    case 0:
                        word = "";
                        break;
                    default:
                        word = "";
                        break;
                }
                break;
            case 2:
                switch (myDigit) {
                    case 1:
                        word = "صد";
                        break;
                    case 2:
                        word = "دویست";
                        break;
                    case 3:
                        word = "سیصد";
                        break;
                    case 4:
                        word = "چهارصد";
                        break;
                    case 5:
                        word = "پانصد";
                        break;
                    case 6:
                        word = "ششصد";
                        break;
                    case 7:
                        word = "هفتصد";
                        break;
                    case 8:
                        word = "هشتصد";
                        break;
                    case 9:
                        word = "نهصد";
                        break;
                    case 0:
                        word = "";
                        break;
                    default:
                        word = "";
                        break;
                }
                break;
        }

        return word;
    }

    /**
     * Spells only 10 through 19; any other value returns an empty string.
     */
    private static String TwoDigitToText(int number) {
        String word = "";
        switch (number) {
            case 10:
                word = "ده";
                break;
            case 11:
                word = "یازده";
                break;
            case 12:
                word = "دوازده";
                break;
            case 13:
                word = "سیزده";
                break;
            case 14:
                word = "چهارده";
                break;
            case 15:
                word = "پانزده";
                break;
            case 16:
                word = "شانزده";
                break;
            case 17:
                word = "هفده";
                break;
            case 18:
                word = "هجده";
                break;
            case 19:
                word = "نوزده";
                break;
            default:
                word = "";
                break;
        }
        return word;
    }

    //////////////////////////////////////////////////////////////////////
    ///////////////////// Number //////////////////////////////
    //////////////////////////////////////////////////////////////////////

    /**
     * convert integer to persian number
     */
    public static String toPersianNumeric(int number) {
        return toPersianNumeric((long) number);
    }


    /**
     * convert long to persian number
     */
    public static String toPersianNumeric(long number) {
        // Digits are prepended least significant first, each offset by 1632, the code point of
        // ARABIC-INDIC DIGIT ZERO, so 205 becomes the characters for 2, 0, 5; a negative number's
        // remainders are negative, so their size is taken and a '-' put before the digits.
        StringBuilder result = new StringBuilder();
        while (number / 10 != 0) {
            result.insert(0, (char) (Math.abs(number % 10) + 1632));
            number /= 10;
        }
        // The leading digit is inserted after the loop, which is why 0 still yields one character.
        result.insert(0, (char) (Math.abs(number % 10) + 1632));
        if (number < 0)
            result.insert(0, '-');
        return result.toString();
    }


    /**
     * convert english digits in the text to persian digits
     */
    public static String toPersianNumeric(String number) {
        StringBuilder result = new StringBuilder();
        for (char c : number.toCharArray()) {
            // Only ASCII '0' (48) through '9' (57) are shifted by 1632 - 48; every other
            // character, including digits already in the Arabic-Indic range, is copied unchanged.
            if (c >= 48 && c <= 57) // if is number
                result.append((char) (c + (1632 - 48))); // convert to persian
            else
                result.append(c); // insert normal char
        }
        return result.toString();
    }
}
