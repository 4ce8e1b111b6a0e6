/*
 * Stand-in for com.thin.downloadmanager (ThinDownloadManager, not served by any registry here):
 * the listener of a DownloadRequest, called on the main thread.
 */
package com.thin.downloadmanager;

public interface DownloadStatusListenerV1 {
    void onDownloadComplete(DownloadRequest downloadRequest);

    void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage);

    void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress);

    void onDownloadFileSize(DownloadRequest downloadRequest, long totalBytes);
}
