/*
 * Receives one download's byte progress and speed, then completion or an error.
 */
package com.dallavex.download;

/**
 * 下载回调接口。
 */
public interface DownloadInnerCallback {
    void onProgress(long downloaded, long total, long speed);

    void onComplete();

    void onError(String error);
}
