/*
 * Stand-in for com.thin.downloadmanager (ThinDownloadManager): what to fetch, where to store it
 * and whom to tell.
 */
package com.thin.downloadmanager;

import android.net.Uri;

import java.util.HashMap;

public class DownloadRequest {
    public enum Priority {HIGH}

    private final Uri uri;
    private Uri destinationUri;
    private DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();
    private boolean resumable;
    private DownloadStatusListenerV1 statusListener;
    final HashMap<String, String> customHeaders = new HashMap<>();
    int downloadId;
    volatile boolean cancelled;

    public DownloadRequest(Uri uri) {
        // This stub keeps any Uri it is given, null included; ThinDownloadManager's constructor
        // throws on a null Uri and on one whose scheme is not http or https.
        this.uri = uri;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    /** Downloads start in the order they are added, whatever their priority. */
    public DownloadRequest setPriority(Priority priority) {
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setDownloadResumable(boolean resumable) {
        this.resumable = resumable;
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 statusListener) {
        this.statusListener = statusListener;
        return this;
    }

    public DownloadRequest addCustomHeader(String key, String value) {
        customHeaders.put(key, value);
        return this;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public Uri getUri() {
        return uri;
    }

    Uri getDestinationURI() {
        return destinationUri;
    }

    DefaultRetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    boolean isResumable() {
        return resumable;
    }

    DownloadStatusListenerV1 getStatusListener() {
        return statusListener;
    }
}
