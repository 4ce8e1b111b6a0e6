/*
 * Stand-in for com.thin.downloadmanager (ThinDownloadManager): timeout and number of retries of a
 * DownloadRequest.
 */
package com.thin.downloadmanager;

public class DefaultRetryPolicy {
    public int getCurrentTimeout() {
        return 5000;
    }

    public int getMaxRetries() {
        return 1;
    }
}
