/*
 * Polls Android's DownloadManager for one download id on an AsyncTask worker and forwards each
 * DownloadStatus to the listener on the UI thread. Polling stops when the status is null, failed
 * or successful; onPostExecute then queries once more and sends that final status, which may be
 * null.
 */
package ir.ac.zaldato.bookreader.tools.download;

import android.app.DownloadManager;
import android.content.Context;
import android.os.AsyncTask;

public class DownloadThread extends AsyncTask<Void, DownloadStatus, Void> {
    long downloadId;
    DownloadManager downloadManager;
    OnUpdateStatusListener updateListener;

    public DownloadThread(Context context, long downloadId, OnUpdateStatusListener listener) {
        this.downloadId = downloadId;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        updateListener = listener;
    }

    public interface OnUpdateStatusListener {
        void onUpdateStatus(DownloadStatus status);
    }

    @Override
    protected Void doInBackground(Void... vals) {
        boolean downloading = true;

        // Each pass queries DownloadManager anew, and intermediate states such as pending, running
        // or paused are published.
        while (downloading) {
            DownloadStatus status = DownloadStatus.getDownloadStatus(downloadManager, downloadId);
            if (status == null || status.status == DownloadManager.STATUS_FAILED || status.status == DownloadManager.STATUS_SUCCESSFUL) {
                break;
            }
            publishProgress(status);

        }
        return null;
    }

    @Override
    protected void onProgressUpdate(DownloadStatus... values) {
        DownloadStatus status = values[0];
        super.onProgressUpdate(values);
        if (updateListener != null)
            updateListener.onUpdateStatus(status);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        DownloadStatus status = DownloadStatus.getDownloadStatus(downloadManager, downloadId);

        // The listener may receive null here, since this second query is not checked.
        if (updateListener != null)
            updateListener.onUpdateStatus(status);

    }
}
