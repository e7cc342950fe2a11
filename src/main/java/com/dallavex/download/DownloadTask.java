/*
 * Holds one download's settings and progress. The service creates one per request with zero sizes
 * and status PENDING, and on each progress update replaces it with a copy carrying the new sizes.
 * All fields can be changed through setters, and nothing here is synchronized, so threads that
 * share a task need their own coordination.
 */
package com.dallavex.download;

/**
 * 下载任务实体类
 * 表示一个下载任务的所有相关信息
 */
public class DownloadTask {
    private String id;                    // 任务唯一标识符
    private String url;                   // 下载URL
    private String fileName;              // 文件名
    private String filePath; // 保存路径
    private long totalSize;                   // 文件总大小（字节）
    private long downloadedSize;              // 已下载大小（字节）
    private DownloadStatus status;            // 下载状态
    private long speed;                       // 下载速度（字节/秒）
    private int threadCount;                  // 下载线程数
    private long callbackInterval;            // 回调时间间隔
    /**
     * null means no limit; the service maps the intent's -1 sentinel to null before building the
     * task.
     */
    private Long maxSpeed;                    // 最大下载速度，null表示不限制

    public DownloadTask(String id, String url, String fileName, String filePath, 
                       long totalSize, long downloadedSize, DownloadStatus status, 
                       long speed, int threadCount, long callbackInterval, Long maxSpeed) {
        this.id = id;
        this.url = url;
        this.fileName = fileName;
        this.filePath = filePath;
        this.totalSize = totalSize;
        this.downloadedSize = downloadedSize;
        this.status = status;
        this.speed = speed;
        this.threadCount = threadCount;
        this.callbackInterval = callbackInterval;
        this.maxSpeed = maxSpeed;
    }

    // 使用默认值的构造函数
    public DownloadTask(String id, String url, String fileName, String filePath) {
        // Defaults: sizes and speed 0, status PENDING, 2 threads, a 1000 ms interval and no speed
        // limit.
        this(id, url, fileName, filePath, 0, 0, DownloadStatus.PENDING, 0, 2, 1000, null);
    }

    // Getters
    public String getId() { return id; }
    public String getUrl() { return url; }
    public String getFileName() { return fileName; }
    public String getFilePath() { return filePath; }
    public long getTotalSize() { return totalSize; }
    public long getDownloadedSize() { return downloadedSize; }
    public DownloadStatus getStatus() { return status; }
    public long getSpeed() { return speed; }
    public int getThreadCount() { return threadCount; }
    public long getCallbackInterval() { return callbackInterval; }
    public Long getMaxSpeed() { return maxSpeed; }

    // Setters
    public void setId(String id) { this.id = id; }
    public void setUrl(String url) { this.url = url; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public void setTotalSize(long totalSize) { this.totalSize = totalSize; }
    public void setDownloadedSize(long downloadedSize) { this.downloadedSize = downloadedSize; }
    public void setStatus(DownloadStatus status) { this.status = status; }
    public void setSpeed(long speed) { this.speed = speed; }
    public void setThreadCount(int threadCount) { this.threadCount = threadCount; }
    public void setCallbackInterval(long callbackInterval) { this.callbackInterval = callbackInterval; }
    public void setMaxSpeed(Long maxSpeed) { this.maxSpeed = maxSpeed; }

    // Copy method for updating properties
    public DownloadTask copy(String id, String url, String fileName, String filePath,
                             long totalSize, long downloadedSize, DownloadStatus status,
                             long speed, int threadCount, long callbackInterval, Long maxSpeed) {
        // Returns a new object each time; the Long limit is passed through as the same reference.
        return new DownloadTask(id, url, fileName, filePath, totalSize, downloadedSize, status, speed, threadCount, callbackInterval, maxSpeed);
    }

    // Copy with all current properties
    public DownloadTask copy() {
        // Returns an object that is equal field by field but separate, so setters on one do not
        // affect the other.
        return copy(id, url, fileName, filePath, totalSize, downloadedSize, status, speed, threadCount, callbackInterval, maxSpeed);
    }

    // Copy method for updating download progress
    public DownloadTask copy(long downloadedSize, long totalSize) {
        // Takes downloadedSize before totalSize, the reverse of the constructor's order, and
        // passes them on in the constructor's order. Every other field, status included, is
        // carried over unchanged.
        return copy(id, url, fileName, filePath, totalSize, downloadedSize, status, speed, threadCount, callbackInterval, maxSpeed);
    }
}
