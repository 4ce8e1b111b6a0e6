/*
 * Downloads one file to external storage on an AsyncTask worker, resuming from a partial file when
 * the server honours HTTP ranges. doInBackground first asks DownloadUtils.getMemoryStatus about
 * network and storage. It then runs downloadFile, which writes to "<fileName>_part" under
 * fileInfo.path and renames it to fileName when done. Progress and the final DownloadUtils state
 * code travel back to the UI thread, where onProgressUpdate and onPostExecute pass them to the
 * optional DownloadThreadListener together with requestCode.
 */
package ir.ac.zaldato.bookreader.tools.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import ir.misalia.tools.MLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileThread extends AsyncTask<Void, Integer, Integer> {
    private Context context;
    private DownloadFileInfo fileInfo;
    private int requestCode;
    private DownloadThreadListener listener;

    public DownloadThreadListener getListener() {
        return listener;
    }

    public void setListener(DownloadThreadListener listener) {
        this.listener = listener;
    }

    public DownloadFileThread(Context context, DownloadFileInfo fileInfo) {
        this.context = context;
        this.fileInfo = fileInfo;
        this.requestCode = 0;
    }

    public DownloadFileThread(Context context, DownloadFileInfo fileInfo, int requestCode) {
        this.context = context;
        this.fileInfo = fileInfo;
        this.requestCode = requestCode;
    }

    public interface DownloadThreadListener {
        void onProgress(int requestCode, int progress, int readed, int total);

        void onComplete(int requestCode, DownloadFileInfo downloadFileInfo, File file);

        void onDownloadError(int requestCode, DownloadFileInfo downloadFileInfo, @DownloadState int state);
    }

    /**
     * Returns a DownloadUtils state code rather than throwing. The Range header must be set before
     * getContentLength, which opens the connection. For a ranged reply Content-Length counts only
     * the remaining bytes, so adding readedLength gives the full size: a 1000-byte part with 4000
     * bytes left yields total 5000, and progress starts at 1000. The free-space check compares
     * against the remaining bytes with 2000 bytes of slack.
     */
    private int downloadFile(final String url) {
        try {
            // A single value, which onProgressUpdate ignores because it only handles pairs.
            publishProgress(-1);//Start Downloading
            URL u = new URL(url);
            URLConnection conn = u.openConnection();
            File dir = new File(Environment.getExternalStorageDirectory(), fileInfo.path);
            dir.mkdirs();
            int readedLength = 0;
            File file = new File(dir, fileInfo.fileName + "_part");
            if (file.exists()) {
                readedLength = (int) file.length();
            }
            conn.setRequestProperty("Range", "bytes=" + readedLength + "-");
            int contentLength = conn.getContentLength();
            if (conn.getHeaderField("Content-Range") == null)
                readedLength = 0; // the server ignored the range and sends the whole file

            if ((DownloadUtils.getAvailableSpace() + 2000) < contentLength) {

                return DownloadUtils.STATE_LOW_MEMORY;

            }
            contentLength += readedLength;

            // download the file
            InputStream stream = conn.getInputStream();
            DataOutputStream fos;

            // Appends when resuming; otherwise truncates any stale part file.
            if (readedLength > 0) {
                fos = new DataOutputStream(
                        new FileOutputStream(file, true));
            } else {
                fos = new DataOutputStream(
                        new FileOutputStream(file));
            }
            int count;
            byte data[] = new byte[1024 * 2];

            // Cancelling leaves the part file in place, so a later run resumes from it.
            if (isCancelled()) {
                stream.close();
                fos.close();
                return DownloadUtils.STATE_CANCELED;
            }

            while ((count = stream.read(data)) != -1) {
                readedLength += count;
                if (isCancelled()) {
                    stream.close();
                    fos.flush();
                    fos.close();
                    return DownloadUtils.STATE_CANCELED;
                }

                fos.write(data, 0, count);
                publishProgress(readedLength, contentLength);
            }

            stream.close();
            fos.flush();
            fos.close();

            // An existing file with the final name is replaced by the finished download.
            File renameTo = new File(dir, fileInfo.fileName);
            if (renameTo.exists()) {
                renameTo.delete();
            }
            file.renameTo(renameTo);
        } catch (FileNotFoundException e) {

            // Raised by the connection for a 404 reply, and by FileOutputStream when the file
            // can't be created.
            return DownloadUtils.STATE_NOTFOUND;
        } catch (IOException e) {

            MLog.e("error downloading", e);
            return DownloadUtils.STATE_DOWNLOAD_ERROR;
        } catch (Exception e) {
            MLog.e("error downloading", e);
            return DownloadUtils.STATE_DOWNLOAD_ERROR;
        }
        return DownloadUtils.STATE_OK;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (fileInfo == null)
            return DownloadUtils.STATE_NOTFOUND;
        int state = DownloadUtils.getMemoryStatus(context);
        if (state == DownloadUtils.STATE_OK) {
            state = downloadFile(fileInfo.url);
        }

        return state;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        // Handles only (read, total) pairs with 0 < read <= total, so the start marker and an
        // unknown length with no resume (total -1) are skipped. The long arithmetic keeps large
        // sizes from overflowing: 1500 of 6000 gives 25.
        if (values.length == 2 && values[1] >= values[0] && values[0] > 0) {
            int progressValue = (int) (100L * values[0] / values[1]);
            if (listener != null) {
                listener.onProgress(requestCode, progressValue, values[0], values[1]);
            }
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // After cancel(), AsyncTask calls onCancelled instead of this, so a cancelled download
        // never reaches the listener here. The file passed to onComplete is the renamed final
        // file.
        if (listener != null) {

            File file = fileInfo == null ? null : new File(new File(Environment.getExternalStorageDirectory(), fileInfo.path), fileInfo.fileName);
            if (result == DownloadUtils.STATE_OK)
                listener.onComplete(requestCode, fileInfo, file);
            else
                listener.onDownloadError(requestCode, fileInfo, result);

        }
    }

    @Override
    protected void onCancelled() {

        super.onCancelled();
    }
}
