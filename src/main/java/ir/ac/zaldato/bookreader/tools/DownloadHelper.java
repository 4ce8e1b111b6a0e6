/*
 * Tracks file downloads by keeping one DownloadInfo record per file in the database and handing
 * pending records to a ThinDownloadManager as resumable, high-priority requests. start reuses a
 * request still held for the record's stored downloadId or else creates one, writes the new id
 * back to the record, and keeps the request in the requests list until it completes or fails. The
 * helper is itself the status listener of every request it creates, and forwards each callback to
 * the IProgress objects bound through bindRequestToIProgress, matching them by download id. One
 * shared instance is obtained through instance, which refreshes the database handle on every call.
 */
package ir.ac.zaldato.bookreader.tools;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import ir.ac.zaldato.bookreader.interfaces.IProgress;
import ir.ac.zaldato.bookreader.model.DownloadInfo;
import ir.ac.zaldato.bookreader.model.database.database;
import ir.misalia.tools.MLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DownloadHelper implements DownloadStatusListenerV1 {
    ThinDownloadManager downloadManager;
    List<RequestListenerBinder> binds;

    Context context;

    database db;
    List<DownloadRequest> requests;

    private static DownloadHelper _dhelper = null;

    /**
     * Only the first call's context is stored in the shared instance; later calls use their
     * context just to fetch the database handle again.
     */
    public static DownloadHelper instance(Context context) {
        if (_dhelper == null)
            _dhelper = new DownloadHelper(context);
        _dhelper.db = database.getInstance(context);
        return _dhelper;
    }

    private DownloadHelper(Context c) {
        context = c;
        downloadManager = new ThinDownloadManager();
        db = database.getInstance(context);
        requests = new ArrayList<DownloadRequest>();
        binds = new ArrayList<RequestListenerBinder>();
    }

    @Nullable
    public DownloadInfo get(String url) {
        if (db == null)
            return null;
        return db.downloadInfos.findByUrl(url);
    }

    @Nullable
    public DownloadInfo get(int fileId) {
        if (db == null)
            return null;
        return db.downloadInfos.findByFileId(fileId);
    }

    /**
     * The lookup is by fileId alone, so url, fileName, productId and type are used only when a new
     * record is built; an existing record keeps its stored values even if these arguments differ.
     */
    public DownloadInfo get(String url, String fileName, int fileId, int productId, int type) {
        if (db == null)
            return null;
        DownloadInfo di = db.downloadInfos.findByFileId(fileId);

        // creates and stores a new record when none exists for this file
        MLog.d("get:" + di);
        if (di == null) {
            di = new DownloadInfo(database.getInstance(context));
            di.url = url;
            di.fileName = fileName;
            di.fileId = fileId;
            di.productId = productId;
            di.type = type;
            // A UUID string has 36 characters including four hyphens, so stripping
            // non-alphanumerics leaves a 32-character guid.
            di.guid = UUID.randomUUID().toString().replaceAll("[^a-zA-Z0-9]+", "");
            // A negative id means no request was queued yet; state then reports STATUS_NOT_FOUND
            // without asking the manager.
            di.downloadId = -1;

            di.insert(di);
        }

        return di;

    }

    public boolean isDownloadCompleted(String url) {
        DownloadInfo dinfo = get(url);
        return dinfo != null && dinfo.isCompleted();

    }

    public void bindRequestToIProgress(DownloadRequest request, IProgress progress) {
        if (progress == null)
            return;


        if (request == null)
            return;

        // A progress object already bound to this download id, compared with equals, is not added
        // again, so it gets each callback only once.
        for (RequestListenerBinder binder : binds)
            if (binder.downloadId == request.getDownloadId() && progress.equals(binder.progress)) {
                return;
            }


        RequestListenerBinder binder = new RequestListenerBinder();
        binder.progress = progress;
        binder.downloadId = request.getDownloadId();
        binder.request = request;

        binds.add(binder);


    }

    /**
     * Returns a ThinDownloadManager status code, asking the manager only when the record holds a
     * queued id.
     */
    public int state(DownloadInfo dinfo) {
        int state = ThinDownloadManager.STATUS_NOT_FOUND;
        if (dinfo.downloadId >= 0)
            state = downloadManager.query(dinfo.downloadId);

        MLog.d("dId in state: " + dinfo.downloadId + "  state: " + state);
        return state;
    }

    public void cancel(int downloadId) {
        downloadManager.cancel(downloadId);
        requests.remove(findRequest(downloadId)); // start queues it anew
    }

    @Nullable
    public DownloadRequest start(DownloadInfo dinfo) {
        // Completed records yield null rather than a request, so callers must handle null.
        if (dinfo.isCompleted())
            return null;

        // Returning the held request keeps the same file from being queued twice while it is still
        // running.
        DownloadRequest request = findRequest(dinfo.downloadId);
        if (request != null)
            return request;

        return createRequest(dinfo);

    }


    private DownloadRequest createRequest(DownloadInfo dinfo) {
        MLog.d("dinfo.url: " + dinfo.url);
        MLog.d("dinfo.getDestUri(): " + dinfo.getDestUri());

        Uri linkUri = Uri.parse(dinfo.url);
        DownloadRequest request = new DownloadRequest(linkUri);
        request
                .setRetryPolicy(new DefaultRetryPolicy())
                .setPriority(DownloadRequest.Priority.HIGH)
                .setDestinationURI(dinfo.getDestUri())
                .setDownloadResumable(true)
                .setStatusListener(this);


        // The id assigned by the manager is saved on the record, updating only that column, so
        // later state and start calls can find the request after the record is reloaded.
        int downloadId = downloadManager.add(request);
        dinfo.downloadId = downloadId;
        dinfo.update(dinfo, new String[]{"downloadId"});


        requests.add(request);

        return request;
    }

    private DownloadRequest findRequest(int downloadId) {

        // Rebuilds the list if it is null so the loop below cannot fail.
        if (requests == null)
            requests = new ArrayList<>();

        for (DownloadRequest request : requests) {
            if (request.getDownloadId() == downloadId)
                return request;
        }

        return null;

    }

    @Override
    public void onDownloadComplete(DownloadRequest downloadRequest) {
        // Dropping the finished request lets a later start build a new one instead of returning
        // it.
        requests.remove(downloadRequest);
        for (RequestListenerBinder binder : binds)
            if (binder.downloadId == downloadRequest.getDownloadId()) {

                if (binder.progress != null) {
                    binder.progress.setFinish();
                }

                if (binder.statusListener != null) {
                    binder.statusListener.onDownloadComplete(downloadRequest);
                }
            }

    }

    @Override
    public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
        MLog.d("failed: " + errorMessage);
        requests.remove(downloadRequest); // start queues it anew
        for (RequestListenerBinder binder : binds)
            if (binder.downloadId == downloadRequest.getDownloadId()) {
                if (binder.progress != null) {
                    // A failed download puts each bound progress back to idle.
                    binder.progress.setIdle();
                }
                if (binder.statusListener != null) {
                    binder.statusListener.onDownloadFailed(downloadRequest, errorCode, errorMessage);
                }
            }
    }

    @Override
    public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
        for (RequestListenerBinder binder : binds)
            if (binder.downloadId == downloadRequest.getDownloadId()) {
                if (binder.progress != null) {
                    // The view is switched to determinate before the percentage from the manager
                    // is applied.
                    binder.progress.setDeterminate();
                    binder.progress.setCurrentProgress(progress);
                }
                if (binder.statusListener != null)
                    binder.statusListener.onProgress(downloadRequest, totalBytes, downloadedBytes, progress);
            }
    }

    @Override
    public void onDownloadFileSize(DownloadRequest downloadRequest, long totalBytes) {
        // The record is matched by the request's URI string, which createRequest built by parsing
        // the record's url.
        if (db != null)
            db.downloadInfos.updateFileSize(downloadRequest.getUri().toString(), totalBytes);
    }

    /**
     * Pairs a download id with its request and the progress object and status listener that
     * receive its callbacks.
     */
    private static class RequestListenerBinder {
        public int downloadId;
        public IProgress progress;
        public DownloadRequest request;
        public DownloadStatusListenerV1 statusListener;
    }
}
