/*
 * Stand-in for the Fast Android Networking library (see com.androidnetworking.AndroidNetworking):
 * told on the main thread how a download ended.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError error);
}
