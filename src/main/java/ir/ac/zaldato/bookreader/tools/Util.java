package ir.ac.zaldato.bookreader.tools;

import ir.ac.zaldato.bookreader.tools.download.DownloadUtils;
import ir.misalia.tools.utils.TextUtils;

public class Util {

    /** "رایگان" (free) for 0, else the price in Persian digits with "تومان". */
    public static String getPriceText(long price) {
        if (price == 0)
            return "رایگان";
        else {
            return TextUtils.toPersianNumeric(price + " تومان");
        }
    }

    public static String getHumanReadableSize(long bytes) {
        return DownloadUtils.getHumanReadable(bytes);
    }
}
