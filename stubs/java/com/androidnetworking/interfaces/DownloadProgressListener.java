/*
 * Stand-in for the Fast Android Networking library (see com.androidnetworking.AndroidNetworking):
 * told on the main thread how many bytes have arrived; totalBytes is -1 when the size is unknown.
 */
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    void onProgress(long downloadedBytes, long totalBytes);
}
