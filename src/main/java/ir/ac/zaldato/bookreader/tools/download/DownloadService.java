/*
 * Downloads a file on an IntentService worker thread, one queued intent at a time, with the same
 * resume-from-part-file logic as DownloadFileThread. The intent supplies the "url", "path", "name"
 * and "receiver" extras, and every report goes to that ResultReceiver. Progress bundles carry only
 * "progress", while the final bundle from sendResult adds "readed", "total" and "state", so a
 * receiver can tell the end by the presence of "state".
 */
package ir.ac.zaldato.bookreader.tools.download;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import ir.misalia.tools.MLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {
    /**
     * Used as the ResultReceiver result code for every bundle, progress and final alike.
     */
    public static final int UPDATE_PROGRESS = 8344;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String urlToDownload = intent.getStringExtra("url");
        String path = intent.getStringExtra("path");
        String fileName = intent.getStringExtra("name");
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        int contentLength = 0;
        int readedLength = 0;
        try {
            URL url = new URL(urlToDownload);
            URLConnection conn = url.openConnection();

            File dir = new File(Environment.getExternalStorageDirectory(), path);

            dir.mkdirs();
            readedLength = 0;
            File file = new File(dir, fileName + "_part");
            if (file.exists()) {
                readedLength = (int) file.length();
            }
            // Must precede getContentLength, which opens the connection and fixes the request
            // headers.
            conn.setRequestProperty("Range", "bytes=" + readedLength + "-");
            contentLength = conn.getContentLength();
            if (conn.getHeaderField("Content-Range") == null)
                readedLength = 0; // the server ignored the range and sends the whole file

            if ((DownloadUtils.getAvailableSpace() + 2000) < contentLength) {
                sendResult(receiver, readedLength, contentLength, DownloadUtils.STATE_LOW_MEMORY);
                return;
            }

            // The Content-Length of a ranged reply counts only the remaining bytes, so this turns
            // it into the full size used as the progress denominator.
            contentLength += readedLength;

            // download the file
            InputStream stream = conn.getInputStream();
            DataOutputStream fos;

            if (readedLength > 0) {
                fos = new DataOutputStream(
                        new FileOutputStream(file, true));
            } else {
                fos = new DataOutputStream(
                        new FileOutputStream(file));
            }
            byte data[] = new byte[1024 * 2];
            int count;
            while ((count = stream.read(data)) != -1) {
                readedLength += count;

                fos.write(data, 0, count);
                // A fresh bundle is sent after every 2 KB chunk; for example, progress is 50 once
                // 3000 of 6000 bytes are on disk.
                Bundle resultData = new Bundle();
                resultData.putInt("progress", (int) ((readedLength * 100L) / contentLength));
                receiver.send(UPDATE_PROGRESS, resultData);
            }
            stream.close();
            fos.flush();
            fos.close();

            File renameTo = new File(dir, fileName);
            if (renameTo.exists()) {
                renameTo.delete();
            }
            file.renameTo(renameTo);
        } catch (
                FileNotFoundException e) {

            // Failure reports carry how far the download got, and the part file stays for a later
            // resume.
            sendResult(receiver, readedLength, contentLength, DownloadUtils.STATE_NOTFOUND);
            return;
        } catch (
                IOException e) {

            MLog.e("error downloading", e);
            sendResult(receiver, readedLength, contentLength, DownloadUtils.STATE_DOWNLOAD_ERROR);
            return;
        } catch (
                Exception e) {
            MLog.e("error downloading", e);
            sendResult(receiver, readedLength, contentLength, DownloadUtils.STATE_DOWNLOAD_ERROR);
            return;
        }
        sendResult(receiver, contentLength, contentLength, DownloadUtils.STATE_OK);
    }

    /**
     * Guards against a zero total, which is what an error before the size is known reports; on
     * success readed equals total, giving 100.
     */
    private void sendResult(ResultReceiver receiver, int readed, int total, int state) {
        int progress = total != 0 ? (int) ((readed * 100L) / total) : 0;

        Bundle resultData = new Bundle();
        resultData.putInt("progress", progress);
        resultData.putInt("readed", readed);
        resultData.putInt("total", total);
        resultData.putInt("state", state);
        receiver.send(UPDATE_PROGRESS, resultData);
    }
}
