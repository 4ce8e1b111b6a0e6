package ir.ac.zaldato.bookreader.tools.download;

import android.app.DownloadManager;
import android.database.Cursor;

/**
 * The state of one download of the system DownloadManager, read by DownloadThread.
 */
public class DownloadStatus {
    public int status;

    /** null when the DownloadManager has no download with this id */
    public static DownloadStatus getDownloadStatus(DownloadManager downloadManager, long downloadId) {
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor == null) return null;
        try {
            if (!cursor.moveToFirst()) return null;
            DownloadStatus s = new DownloadStatus();
            s.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            return s;
        } finally {
            cursor.close();
        }
    }
}
