/*
 * Stand-in for com.thin.downloadmanager (ThinDownloadManager, not served by any registry here):
 * fetches each added DownloadRequest over HTTP on a background thread into its destination file
 * and posts the listener's callbacks to the main looper.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 1 << 3;
    public static final int STATUS_NOT_FOUND = 1 << 6;
    public static final int ERROR_FILE_ERROR = 1001;
    public static final int ERROR_HTTP_DATA_ERROR = 1004;

    private static final AtomicInteger sequence = new AtomicInteger();
    private static final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "ThinDownloadManager");
        t.setDaemon(true);
        return t;
    });
    private final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> states = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public int add(DownloadRequest request) {
        int id = sequence.incrementAndGet();
        request.downloadId = id;
        requests.put(id, request);
        states.put(id, STATUS_PENDING);
        executor.execute(() -> run(request));
        return id;
    }

    /** the state of a download still pending or running; STATUS_NOT_FOUND once it has ended */
    public int query(int downloadId) {
        Integer state = states.get(downloadId);
        return state == null ? STATUS_NOT_FOUND : state;
    }

    public int cancel(int downloadId) {
        DownloadRequest request = requests.remove(downloadId);
        states.remove(downloadId);
        if (request == null) return 0;
        request.cancelled = true;
        return 1;
    }

    private void run(DownloadRequest request) {
        DownloadStatusListenerV1 listener = request.getStatusListener();
        int tries = 0;
        while (!request.cancelled) {
            try {
                states.put(request.downloadId, STATUS_RUNNING);
                int code = download(request);
                if (request.cancelled) return;
                end(request);
                if (listener == null) return;
                // A non-2xx status reaches onDownloadFailed with the HTTP status itself as
                // errorCode; ThinDownloadManager reports such a status with its
                // ERROR_UNHANDLED_HTTP_CODE instead.
                if (code / 100 == 2) post(() -> listener.onDownloadComplete(request));
                else post(() -> listener.onDownloadFailed(request, code, "Unhandled HTTP response:" + code));
                return;
            } catch (IOException e) {
                if (request.cancelled || ++tries <= request.getRetryPolicy().getMaxRetries()) continue;
                end(request);
                int error = e instanceof FileError ? ERROR_FILE_ERROR : ERROR_HTTP_DATA_ERROR;
                if (listener != null) post(() -> listener.onDownloadFailed(request, error, e.toString()));
                return;
            }
        }
    }

    /** returns the HTTP status; the file is complete when it is 2xx */
    private int download(DownloadRequest request) throws IOException {
        File dest = new File(request.getDestinationURI().getPath());
        int timeout = request.getRetryPolicy().getCurrentTimeout();
        HttpURLConnection conn = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        for (Map.Entry<String, String> header : request.customHeaders.entrySet())
            conn.setRequestProperty(header.getKey(), header.getValue());
        long done = request.isResumable() && dest.isFile() ? dest.length() : 0;
        if (done > 0) conn.setRequestProperty("Range", "bytes=" + done + "-");
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_PARTIAL) done = 0;
            if (code / 100 != 2) return code;
            long length = conn.getContentLengthLong();
            long total = length < 0 ? -1 : done + length;
            DownloadStatusListenerV1 listener = request.getStatusListener();
            if (listener != null) post(() -> listener.onDownloadFileSize(request, total));
            File dir = dest.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new FileError("cannot create " + dir);
            OutputStream out;
            try {
                out = new FileOutputStream(dest, done > 0);
            } catch (IOException e) {
                throw new FileError(e.toString());
            }
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n, last = -1;
                while ((n = in.read(buffer)) != -1 && !request.cancelled) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != last && listener != null) {
                        last = percent;
                        long downloaded = done;
                        post(() -> listener.onProgress(request, total, downloaded, percent));
                    }
                }
            } finally {
                out.close();
            }
            return code;
        } finally {
            conn.disconnect();
        }
    }

    private void end(DownloadRequest request) {
        requests.remove(request.downloadId);
        states.remove(request.downloadId);
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    private static class FileError extends IOException {
        FileError(String message) {
            super(message);
        }
    }
}
