package com.dallavex.download;

/**
 * Interface implemented by classes that need to receive callbacks about a download operation.
 *
 * onDownloadProgress(url, totalSize, currentSize): called during the download to report its progress.
 *
 * onDownloadFinish(url, path): called when the download has finished, with the path where the file was saved.
 *
 * onDownloadFailure(url, code, msg): called when the download fails, with an error code and a message describing the failure.
 */
public interface IDownloadCallback {
    /**
     * Callback for the progress of media download
     * @param url Download file url
     * @param totalSize The total size of the download file, in bytes
     * @param currentSize The size of the download files, in bytes
     */
    void onDownloadProgress(String url, long totalSize, long currentSize);

    /**
     * Download the finished callback
     * @param url Download file url
     * @param path Downloaded file storage path
     */
    void onDownloadFinish(String url, String path);

    /**
     * Download failed callback
     * @param url Download file url
     * @param errCode error code
     * @param errMsg Error message
     */
    void onDownloadFailure(String url, int errCode, String errMsg);
}
