/*
 * Lists the states a task can take; the service creates new tasks as PENDING.
 */
package com.dallavex.download;

/**
 * 下载状态枚举
 */
public enum DownloadStatus {
    PENDING,
    RUNNING,
    PAUSED,
    COMPLETED,
    ERROR
}
