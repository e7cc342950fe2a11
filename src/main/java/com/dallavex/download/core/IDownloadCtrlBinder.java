/*
 * Receives download events; the wrapper calls each method on the main thread, with the tick
 * repeating periodically.
 */
package com.dallavex.download.core;

public interface IDownloadCtrlBinder {
    public void onDownloadTick();

    public void onDownloadFinish(String fileName, String fileSavePath);

    public void onDownloadProgress(String fileName, long downloadedBytes, long totalBytes);

    public void onDownloadFailure(String fileName, int errorCode, String errorMsg);
}
