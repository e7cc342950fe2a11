/*
 * Runs downloads in the background. onStartCommand turns each start intent into a DownloadTask.
 * startDownload then brings the service to the foreground if needed, records the task and runs a
 * MultiThreadDownloader for it on the executor. Progress, completion and error events update the
 * task map, call the per-task callback registered through the binder, and refresh one notification
 * slot shared by all tasks. When completion, an error or cancel-all leaves downloadTasks empty,
 * the service leaves the foreground but keeps its last notification. Cancel-all and stop shut the
 * executor down and create a new one, so a service that is still alive can take new downloads.
 */
package com.dallavex.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadForegroundService extends Service {
    private static final String NOTIFICATION_CHANNEL_ID = "download_foreground_channel";
    private static final String NOTIFICATION_CHANNEL_NAME = "Download Foreground Service";
    /**
     * Progress, completion, error and stop-all notifications all use this one id, so whichever
     * task posts last replaces what is shown, the foreground notification included.
     */
    public static final int NOTIFICATION_ID = 1001;
    
    // Actions and extras
    public static final String ACTION_START_DOWNLOAD = "com.dallavex.downloadplugin.action.START_DOWNLOAD";
    /**
     * AoDownloadManager builds its intents with these same action and extra constants.
     */
    public static final String ACTION_CANCEL_ALL_DOWNLOADS = "com.dallavex.downloadplugin.action.CANCEL_ALL_DOWNLOADS";
    public static final String ACTION_STOP_SERVICE = "com.dallavex.downloadplugin.action.STOP_SERVICE";
    public static final String EXTRA_TASK_ID = "task_id";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_FILE_NAME = "file_name";
    public static final String EXTRA_FILE_PATH = "file_path";
    public static final String EXTRA_THREAD_COUNT = "thread_count";
    public static final String EXTRA_CALLBACK_INTERVAL = "callback_interval";
    public static final String EXTRA_MAX_SPEED = "max_speed";
    
    private NotificationManagerCompat notificationManager;
    private final IBinder binder = new DownloadBinder();
    /**
     * Holds tasks from startDownload until they complete, fail or are cancelled. Whether it is
     * empty decides when the service leaves the foreground.
     */
    private final Map<String, DownloadTask> downloadTasks = new ConcurrentHashMap<>();
    /**
     * Callbacks by task id, filled through the binder. Each download event looks its callback up
     * again, so a callback registered after the download started still gets later events.
     */
    private final Map<String, IDownloadCallback> downloadCallbacks = new ConcurrentHashMap<>();
    /**
     * A cached pool starts a new thread for a submitted download when none is idle, so downloads
     * run side by side. The field is replaced after each shutdownNow.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Ensures startForeground runs once per foreground period. It is reset when the last task
     * ends, so the next download promotes the service again. It and the task map's emptiness are
     * read and changed under the service's lock, in startDownload and the show...Notification
     * methods.
     */
    private boolean isForegroundStarted = false;
    /**
     * The downloader of each running task, by task id, so that cancelAllDownloads signals them all.
     */
    private final Map<String, MultiThreadDownloader> downloaders = new ConcurrentHashMap<>();

    /**
     * Returned by onBind so a bound client can call the service's public methods directly.
     */
    public class DownloadBinder extends Binder {
        public DownloadForegroundService getService() {
            return DownloadForegroundService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = NotificationManagerCompat.from(this);
        // Creating the channel here means it exists before any notification below is posted to it.
        createNotificationChannel();
        // 延迟启动前台服务，直到有下载任务时再启动
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent with no action, or an action not listed here, is ignored.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_START_DOWNLOAD:
                    String taskId = intent.getStringExtra(EXTRA_TASK_ID);
                    // A request missing its id, url, file name or path is dropped silently, before
                    // the foreground is started.
                    if (taskId == null)
                        return START_NOT_STICKY;
                    String url = intent.getStringExtra(EXTRA_URL);
                    if (url == null)
                        return START_NOT_STICKY;
                    String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                    if (fileName == null)
                        return START_NOT_STICKY;
                    String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
                    if (filePath == null)
                        return START_NOT_STICKY;
                    // These defaults apply only when the extra is absent; AoDownloadManager always
                    // sends both.
                    int threadCount = intent.getIntExtra(EXTRA_THREAD_COUNT, 2);
                    long callbackInterval = intent.getLongExtra(EXTRA_CALLBACK_INTERVAL, 1000);
                    // -1 marks an absent limit, so a caller that passes -1 itself also ends up
                    // with no limit.
                    long maxSpeed = intent.getLongExtra(EXTRA_MAX_SPEED, -1);

                    DownloadTask task = new DownloadTask(
                            taskId,
                            url,
                            fileName,
                            filePath,
                            0,  // totalSize - 初始为0
                            0,  // downloadedSize - 初始为0
                            DownloadStatus.PENDING,  // status
                            0,  // speed - 初始为0
                            threadCount,
                            callbackInterval,
                            maxSpeed == -1 ? null : maxSpeed  // 使用-1作为哨兵值表示null
                    );

                    startDownload(task);
                    break;
                case ACTION_CANCEL_ALL_DOWNLOADS:
                    // 取消所有下载任务
                    cancelAllDownloads();
                    break;
                case ACTION_STOP_SERVICE:
                    // 停止前台服务
                    clearNotification();
                    // true also removes the foreground notification. stopSelf then ends the
                    // service once no client is bound.
                    stopForeground(true);
                    stopSelf();
                    break;
            }
        }
        // Not sticky: if the system kills the process, it does not recreate the service to
        // redeliver these intents.
        return START_NOT_STICKY;
    }

    /**
     * Low importance keeps the ongoing progress notification silent.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Shows download progress in foreground");
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * This private no-argument method overloads Context.startForegroundService(Intent) but does
     * not call it.
     */
    private void startForegroundService() {
        if (!isForegroundStarted) {
            startForeground(NOTIFICATION_ID, createDefaultNotification());
            isForegroundStarted = true;
        }
    }

    private Notification createDefaultNotification() {
        Notification notification;
        PendingIntent pendingIntent = null;
        
        // 尝试获取应用启动Intent
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // With no launch activity, the notification gets no tap action.
        if (launchIntent != null) {
            // Request code 0 here differs from the per-task codes used by the other notifications.
            // Newer API levels require a mutability flag such as FLAG_IMMUTABLE.
            pendingIntent = PendingIntent.getActivity(this, 0, launchIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("资源下载")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
        return notification;
    }

    /**
     * Synchronized so that promotion, the put and the emptiness checks in the show...Notification
     * methods cannot interleave. The download itself runs on the executor after the lock is
     * released.
     */
    private synchronized void startDownload(DownloadTask task) {
        startForegroundService(); // 确保前台服务已启动
        // Put before the worker is submitted, so the completion or error path finds the task to
        // remove. A reused id replaces the earlier entry.
        downloadTasks.put(task.getId(), task);
        
        // 显示初始通知
        updateProgressNotification(task, 0, 0);

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Built inside the worker, so an exception from the constructor reaches the
                    // catch below just like one from download.
                    MultiThreadDownloader downloader = new MultiThreadDownloader(
                            DownloadForegroundService.this,
                            task.getUrl(),
                            task.getFilePath(),
                            task.getThreadCount(),
                            task.getCallbackInterval(),
                            task.getMaxSpeed()
                    );
                    // Registered so that cancelAllDownloads can reach this downloader while the
                    // task runs.
                    downloaders.put(task.getId(), downloader);
                    
                    downloader.download(new DownloadInnerCallback() {
                        @Override
                        public void onProgress(long downloaded, long total, long speed) {
                            // Percent by integer division: 512 of 2048 bytes gives 25. An unknown
                            // total of 0 gives 0, which makes the notification show the start
                            // text.
                            int progress = total > 0 ? (int) (downloaded * 100 / total) : 0;
                            updateTaskProgress(task.getId(), downloaded, total);
                            
                            // 通知回调
                            IDownloadCallback callback = downloadCallbacks.get(task.getId());
                            if (callback != null) {
                                callback.onDownloadProgress(task.getFileName(), downloaded, total);
                            }
                            
                            // 更新通知
                            updateProgressNotification(task, progress, speed);
                        }

                        @Override
                        public void onComplete() {
                            // 通知回调
                            IDownloadCallback callback = downloadCallbacks.get(task.getId());
                            if (callback != null) {
                                callback.onDownloadFinish(task.getFileName(), task.getFilePath());
                            }
                            
                            // Removes the task and callback under the lock, then leaves the
                            // foreground if no task remains.
                            showCompletionNotification(task);
                        }

                        @Override
                        public void onError(String error) {
                            // 通知回调
                            IDownloadCallback callback = downloadCallbacks.get(task.getId());
                            if (callback != null) {
                                callback.onDownloadFailure(task.getFileName(), -1, error);
                            }
                            
                            // The callback runs first, then the error notification, which itself
                            // removes the task and callback.
                            showErrorNotification(task, error);
                            // 出错时清理任务
                            downloadTasks.remove(task.getId());
                            downloadCallbacks.remove(task.getId());
                        }
                    });
                } catch (Exception e) {
                    // 通知回调
                    IDownloadCallback callback = downloadCallbacks.get(task.getId());
                    if (callback != null) {
                        // A failure thrown out of the downloader gets the same handling as
                        // onError, and a null message becomes "Unknown error".
                        callback.onDownloadFailure(task.getFileName(), -1, e.getMessage() != null ? e.getMessage() : "Unknown error");
                    }
                    
                    showErrorNotification(task, e.getMessage() != null ? e.getMessage() : "Unknown error");
                    // 清理任务
                    downloadTasks.remove(task.getId());
                    downloadCallbacks.remove(task.getId());
                } finally {
                    // Runs on every exit from run, so this map holds a downloader only while its
                    // run is active.
                    downloaders.remove(task.getId());
                }
            }
        });
    }

    /**
     * Stores a new DownloadTask carrying the sizes instead of changing the stored one, so an
     * object a caller got earlier from getTask keeps the old values. If no entry exists, as after
     * completion or cancel, nothing is stored.
     */
    private void updateTaskProgress(String taskId, long downloadedSize, long totalSize) {
        DownloadTask task = downloadTasks.get(taskId);
        if (task != null) {
            // 更新任务的下载进度
            task = task.copy(downloadedSize, totalSize);
            task.setDownloadedSize(downloadedSize);
            task.setTotalSize(totalSize);
            downloadTasks.put(taskId, task);
        }
    }

    /**
     * Reposts the basic notification under the shared id when notifications are enabled.
     */
    private void updateDefaultNotification() {
        // 更新默认通知内容
        try {
            if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                notificationManager.notify(NOTIFICATION_ID, createDefaultNotification());
            }
        } catch (SecurityException e) {
            // 如果没有通知权限，跳过通知更新
            e.printStackTrace();
        }
    }

    /**
     * Called once at start with progress 0, and then from the worker thread for each progress
     * event. Each call replaces the shared notification.
     */
    public void updateProgressNotification(DownloadTask task, int progress, long speed) {
        // 获取应用启动Intent
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = null;
        if (intent != null) {
            // The task id's hash as request code keeps each task's PendingIntent separate, and
            // FLAG_UPDATE_CURRENT refreshes one that already exists.
            pendingIntent = PendingIntent.getActivity(this, task.getId().hashCode(), intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // 构建通知标题和内容
        String title = "正在下载";
        // A progress of 0 shows the start text rather than "0% ".
        String content = progress > 0 ? progress + "% " : "开始下载...";

        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setProgress(100, progress, false)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();

        try {
            // notify is skipped when the user has turned notifications off for the app.
            if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        } catch (SecurityException e) {
            // 如果没有通知权限，跳过通知更新
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with startDownload so the emptiness check and the reset of isForegroundStarted
     * below agree with the task map.
     */
    public synchronized void showCompletionNotification(DownloadTask task) {
        downloadTasks.remove(task.getId());
        downloadCallbacks.remove(task.getId());

        // 获取应用启动Intent
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = null;
        if (intent != null) {
            pendingIntent = PendingIntent.getActivity(this, task.getId().hashCode(), intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Not ongoing and auto-cancelled, so the user can dismiss it once the service has left the
        // foreground.
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("下载完成")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        try {
            if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        } catch (SecurityException e) {
            // 如果没有通知权限，跳过通知更新
            e.printStackTrace();
        }

        // 如果所有任务都完成了，停止前台服务
        if (downloadTasks.isEmpty()) {
            stopForeground(false); // 不清除通知，让完成消息保持可见
            isForegroundStarted = false;
        }
    }

    /**
     * Called by cancelAllDownloads after both maps are cleared, so the emptiness check below takes
     * the service out of the foreground unless a new task arrived in between.
     */
    public synchronized void showStopAllNotification() {
        try {
            // 获取应用启动Intent
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            PendingIntent pendingIntent = null;
            if (launchIntent != null) {
                pendingIntent = PendingIntent.getActivity(this, 0, launchIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // 提示下载已全部停止
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("下载已全部停止")
                    .setContentText("所有下载任务已被停止")
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setProgress(0, 0, false)
                    .setOngoing(false)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();

            if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            // 如果没有通知权限或者上下文不可用，跳过通知更新
            e.printStackTrace();
        }

        // 如果所有任务都完成了，停止前台服务
        if (downloadTasks.isEmpty()) {
            stopForeground(false); // 不清除通知，让停止消息保持可见
            isForegroundStarted = false;
        }
    }


    /**
     * Works like showCompletionNotification but shows the error text. Both failure paths in
     * startDownload call it.
     */
    public synchronized void showErrorNotification(DownloadTask task, String error) {
        downloadTasks.remove(task.getId());
        downloadCallbacks.remove(task.getId());

        // 获取应用启动Intent
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = null;
        if (intent != null) {
            pendingIntent = PendingIntent.getActivity(this, task.getId().hashCode(), intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("下载出错")
                .setContentText("错误码：" + error)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        // Check for notification permission before sending notification
        try {
            if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        } catch (SecurityException e) {
            // 如果没有通知权限，跳过通知更新
            e.printStackTrace();
        }

        // 如果所有任务都完成了，停止前台服务
        if (downloadTasks.isEmpty()) {
            stopForeground(false); // 不清除通知，让错误消息保持可见
            isForegroundStarted = false;
        }
    }

    /**
     * Used by the stop action. Unlike cancelAllDownloads, it sets no downloader's cancel flag and
     * leaves the maps as they are. cancelAll removes every notification this app has posted, not
     * only this service's.
     */
    public void clearNotification() {
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdownNow();
            // A client still bound keeps the service alive, so a new pool takes later downloads.
            executorService = Executors.newCachedThreadPool();
        }
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Uses the same unit steps as AoDownloadManager: 500 gives "500 B" and 2048 gives "2.0 KB".
     */
    private String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond < 1024) {
            return bytesPerSecond + " B";
        } else if (bytesPerSecond < 1024 * 1024) {
            return String.format("%.1f KB", bytesPerSecond / 1024.0);
        } else {
            return String.format("%.1f MB", bytesPerSecond / (1024.0 * 1024));
        }
    }

    /**
     * Reached from onStartCommand. The maps are cleared after the workers are stopped, so later
     * lookups of cancelled tasks return null.
     */
    private void cancelAllDownloads() {
        // 通知下载器停止所有下载
        // The cancel flags are set before the workers are interrupted.
        for (MultiThreadDownloader downloader : downloaders.values()) {
            downloader.setCancel(true);
        }
        // 停止线程池
        if (executorService != null) {
            // shutdownNow interrupts running workers; a new pool takes later downloads.
            executorService.shutdownNow();
            executorService = Executors.newCachedThreadPool();
        }
        // 清理下载任务
        downloadTasks.clear();
        downloadCallbacks.clear();
        // 发送取消完成通知
        showStopAllNotification();
    }


    /**
     * A second registration for the same id replaces the first.
     */
    public void registerCallback(String taskId, IDownloadCallback callback) {
        downloadCallbacks.put(taskId, callback);
    }

    public void unregisterCallback(String taskId) {
        downloadCallbacks.remove(taskId);
    }

    public void unregisterAllCallbacks() {
        downloadCallbacks.clear();
    }

    /**
     * Returns the stored object, or null for an unknown or finished id. Each progress event
     * replaces that object with a new copy.
     */
    public DownloadTask getTask(String taskId) {
        return downloadTasks.get(taskId);
    }
}
