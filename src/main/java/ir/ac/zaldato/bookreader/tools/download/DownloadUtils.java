/*
 * Holds the integer state codes shared by the download classes, plus helpers that decide whether a
 * download can start: a network and external-storage check, a free-space figure and a size
 * formatter.
 */
package ir.ac.zaldato.bookreader.tools.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

public class DownloadUtils {

    @DownloadState
    public static final int STATE_NOT_CONNECTED = 1;
    public static final int STATE_MEMORY_UNAVAILABLE = 2;
    public static final int STATE_MEMORY_READONLY = 3;
    public static final int STATE_LOW_MEMORY = 4;
    public static final int STATE_OK = 5;
    public static final int STATE_CANCELED = 6;
    public static final int STATE_NOTFOUND = 7;
    public static final int STATE_DOWNLOAD_ERROR = 8;

    /**
     * This function converts the given size which is in Bytes to a readable String.
     * e.g. "72.0 MB", "1.0 GB" and so on.
     *
     * @param bytes The size in Bytes.
     * @return Returns a human readable String describing the size.
     */
    public static String getHumanReadable(final long bytes) {
        int unit = 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the whole power of 1024 that fits in bytes, and it picks the unit letter: 1536
        // gives exp 1, "K" and "1.5 KB", while 1048576 gives "1.0 MB". The decimal separator
        // follows the default locale.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (String.valueOf("KMGTPE".charAt(exp - 1)));
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Checks in a fixed order: a missing mobile or Wi-Fi connection wins over any storage problem,
     * then storage that is not mounted, then read-only storage. Only the mobile and Wi-Fi network
     * types count, so a device online through another type reports STATE_NOT_CONNECTED.
     */
    public static int getMemoryStatus(Context context) {

        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        boolean connected;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        connected = (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED)
                || (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED);

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }
        if (!connected) {
            return STATE_NOT_CONNECTED;
        }

        if (!mExternalStorageAvailable) {
            return STATE_MEMORY_UNAVAILABLE;
        }
        if (!mExternalStorageWriteable) {
            return STATE_MEMORY_READONLY;
        }
        return STATE_OK;
    }

    /**
     * Free bytes on external storage available to the app; multiplying as doubles keeps block
     * count times block size from overflowing int.
     */
    public static double getAvailableSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return (double) stat.getAvailableBlocks()
                * (double) stat.getBlockSize();
    }


}
