/*
 * Gives the app one entry point for downloads: each request is checked, given an id and sent as a
 * start intent to DownloadForegroundService, which does the work. Per-task callbacks are kept in
 * downloadCallbacks and are also registered with the service once a binding exists.
 * onServiceConnected replays every stored callback, so a callback added before the bind completes
 * still reaches the service. isServiceBound and foregroundService gate each direct call into the
 * service, while the intent-based calls work without the binding. Call getInstance and then
 * initialize before any other method, because context is set only in initialize.
 */
package com.dallavex.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AoDownloadManager {
    /**
     * Kept even when unbound so onServiceConnected can hand each callback to the service later.
     * Entries leave only through removeListener, cancelAllDownloads or stopService, not when a
     * download ends.
     */
    private Map<String, IDownloadCallback> downloadCallbacks = new ConcurrentHashMap<>();
    /**
     * volatile so a thread that sees a non-null value at getInstance's unlocked check also sees a
     * fully built object.
     */
    private static volatile AoDownloadManager instance;
    private Context context;



    /**
     * Used only to create the channel below.
     */
    private NotificationManagerCompat notificationManager;

    /**
     * This id differs from the service's channel id, and the service posts its notifications to
     * its own channel, not to this one.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "download_channel";
    private static final String NOTIFICATION_CHANNEL_NAME = "Downloads";
    
    // 回调时间间隔（毫秒）
    private long callbackIntervalMillis = 1000;
    
    // 前台服务实例
    private DownloadForegroundService foregroundService = null;
    /**
     * True from onServiceConnected until stopService unbinds or the connection is lost.
     */
    private boolean isServiceBound = false;
    // The last task id handed out, so that tasks started within one millisecond get distinct ids.
    private final AtomicLong lastTaskId = new AtomicLong();

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private AoDownloadManager() {
    }

    // 服务连接
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the service's onBind returns its DownloadBinder.
            DownloadForegroundService.DownloadBinder binder = (DownloadForegroundService.DownloadBinder) service;
            foregroundService = binder.getService();
            isServiceBound = true;
            
            // 注册回调
            for (Map.Entry<String, IDownloadCallback> entry : downloadCallbacks.entrySet()) {
                if (foregroundService != null) {
                    foregroundService.registerCallback(entry.getKey(), entry.getValue());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost unexpectedly, not after
            // unbindService, so stopService clears isServiceBound itself.
            isServiceBound = false;
            foregroundService = null;
        }
    };

    /**
     * Double-checked locking: the first check skips the lock once an instance exists, and the
     * second stops two threads that both saw null from each creating one.
     */
    public static AoDownloadManager getInstance() {
        if (instance == null) {
            synchronized (AoDownloadManager.class) {
                if (instance == null) {
                    instance =new AoDownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Starting the service as well as binding it keeps its life from depending on the binding
     * alone.
     */
    public void initialize(Context ctx) {
        this.context = ctx;
        notificationManager = NotificationManagerCompat.from(ctx);
        createNotificationChannel();
        
        // 启动并绑定前台服务
        Intent serviceIntent = new Intent(ctx, DownloadForegroundService.class);
        ctx.startService(serviceIntent);
        ctx.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    private void createNotificationChannel() {

        // Notification channels exist only from API 26, so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Download notifications");
            notificationManager.createNotificationChannel(channel);

        }
    }

    /**
     * 设置回调时间间隔
     * @param intervalMillis 间隔时间（毫秒）
     */
    public void setCallbackInterval(long intervalMillis) {
        // Read only by the four-argument startDownload, so tasks already started keep the interval
        // they were given.
        this.callbackIntervalMillis = intervalMillis;
    }

    /**
     * 开始下载任务（使用单个callback）
     * @param url 下载URL
     * @param fileName 文件名称
     * @param savePath 保存路径
     * @param callback 回调接收器（可选）
     * @return 任务ID
     */
    public String startDownload(String url, String fileName, String savePath, IDownloadCallback callback) {
        // 检查参数
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(savePath)) {
            // TextUtils.isEmpty treats null and "" alike. Any such argument yields a log entry, a
            // toast, onDownloadFailure with code -1 (fileName may itself be null there) and a null
            // id instead of a task.
            Log.e("AoDownloadWrap", "下载参数有误"+"--url:"+url+"--fileName:"+fileName+"--filePath:"+savePath);
            Toast.makeText(context, "下载参数有误", Toast.LENGTH_SHORT).show();
            if (callback!= null){
                callback.onDownloadFailure(fileName,-1,"下载参数有误");
            }
          return  null;
        }
        // One thread and no speed limit. With maxSpeed null no speed extra is sent, so the service
        // leaves the task's limit null.
        int threadCount = 1; // 默认单线程
        long callbackInterval = callbackIntervalMillis; // 默认使用全局设置
        Long maxSpeed = null; // 默认不设置限制
        
        return startDownload(url, fileName, savePath, threadCount, callbackInterval, maxSpeed, callback);
    }

    /**
     * 开始下载任务（完整参数）
     * @param url 下载URL
     * @param fileName 文件名称
     * @param savePath 保存路径
     * @param threadCount 下载线程数（维持线程数）
     * @param callbackInterval 回调时间间隔（毫秒）
     * @param maxSpeed 最大下载速度（字节/秒），null表示不限制
     * @param callback 回调接收器（可选）
     * @return 任务ID
     */
    public String startDownload(String url, String fileName, String savePath, 
                               int threadCount, long callbackInterval, Long maxSpeed,
                               IDownloadCallback callback) {
        // Unlike the short overload, this one checks no arguments and passes the values to the
        // service as given.
        return addDownloadTask(url, fileName, savePath, threadCount, callbackInterval, maxSpeed, callback);
    }
    
    /**
     * 添加下载任务到前台服务
     */
    private String addDownloadTask(String url, String fileName, String savePath, 
                                  int threadCount, long callbackInterval, Long maxSpeed,
                                  IDownloadCallback callback) {
        // 生成唯一任务ID
        String taskId = String.valueOf(lastTaskId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())));
        
        // 注册回调到本地
        if (callback != null) {
            // The id above is max(last id + 1, current time in ms). With a last id of 5000 and a
            // clock reading 5000 it is 5001, a second call in that millisecond gets 5002, and a
            // call when the clock reads 6000 gets 6000. Ids therefore keep rising for this
            // instance. The callback is stored locally even when bound, so a later reconnection
            // can register it again.
            downloadCallbacks.put(taskId, callback);
        }
        
        // 注册回调到服务
        if (callback != null && isServiceBound && foregroundService != null) {
            // If the binding is not up yet, onServiceConnected registers the callback later from
            // the map above. Events the service raises before then find no callback for this id.
            foregroundService.registerCallback(taskId, callback);
        }
        
        // 启动下载服务
        Intent serviceIntent = new Intent(context, DownloadForegroundService.class);
        // The extra keys are the service's own constants, which onStartCommand reads back. A
        // missing id, url, file name or path makes the service drop the request.
        serviceIntent.setAction(DownloadForegroundService.ACTION_START_DOWNLOAD);
        serviceIntent.putExtra(DownloadForegroundService.EXTRA_TASK_ID, taskId);
        serviceIntent.putExtra(DownloadForegroundService.EXTRA_URL, url);
        serviceIntent.putExtra(DownloadForegroundService.EXTRA_FILE_NAME, fileName);
        serviceIntent.putExtra(DownloadForegroundService.EXTRA_FILE_PATH, savePath);
        serviceIntent.putExtra(DownloadForegroundService.EXTRA_THREAD_COUNT, threadCount);
        serviceIntent.putExtra(DownloadForegroundService.EXTRA_CALLBACK_INTERVAL, callbackInterval);
        // A null limit is sent by leaving the extra out; the service then reads its default of -1
        // and turns that into null.
        if (maxSpeed != null) {
            serviceIntent.putExtra(DownloadForegroundService.EXTRA_MAX_SPEED, maxSpeed);
        }
        // The id is returned as soon as the intent is sent, and the download starts later in the
        // service.
        context.startService(serviceIntent);
        
        return taskId;
    }

    private void updateSpeeds() {

    }


    /**
     * Picks the unit that keeps the value under 1024: 1023 gives "1023 B", 1536 gives "1.5 KB" and
     * 3145728 gives "3.0 MB". String.format uses the default locale for the decimal mark.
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
     * Returns the service's current entry, which is null when unbound or once the task has
     * completed, failed or been cancelled, since the service removes it then.
     */
    public DownloadTask getTask(String taskId){
        return isServiceBound && foregroundService != null ? foregroundService.getTask(taskId) : null;
    }

    public void setDownloadThreads(String taskId, int threadCount) {
        // 暂不支持动态调整线程数
    }


    /**
     * 取消所有下载
     */
    public void cancelAllDownloads() {
        // 停止所有前台服务中的下载
        Intent serviceIntent = new Intent(context, DownloadForegroundService.class);
        // Cancellation goes by intent, so it reaches the service whether or not it is bound.
        serviceIntent.setAction(DownloadForegroundService.ACTION_CANCEL_ALL_DOWNLOADS);
        context.startService(serviceIntent);
        
        // 清理本地数据
        downloadCallbacks.clear();
        
        // 取消服务中所有回调注册
        if (isServiceBound && foregroundService != null) {
            // Also unregistered directly, because the service clears its own callbacks only when
            // it handles the intent above.
            foregroundService.unregisterAllCallbacks();
        }
    }

    /**
     * 停止前台服务
     */
    public void stopService() {
        // Sent before unbinding. When the service handles it, it clears its notifications, leaves
        // the foreground and stops itself.
        Intent serviceIntent = new Intent(context, DownloadForegroundService.class);
        serviceIntent.setAction(DownloadForegroundService.ACTION_STOP_SERVICE);
        context.startService(serviceIntent);
        
        // 解绑服务
        if (isServiceBound) {
            try {
                // unbindService throws IllegalArgumentException if the connection is not
                // registered. onServiceDisconnected is not called after an unbind, which is why
                // the flag is reset here.
                context.unbindService(serviceConnection);
                isServiceBound = false;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        
        // 清理资源
        downloadCallbacks.clear();
    }

    /**
     * 移除当前任务的监听
     *
     * @param taskId 任务id
     */
    public void removeListener(String taskId) {
        // Only stops event delivery for this task; the download itself goes on in the service.
        downloadCallbacks.remove(taskId);
        
        // 从服务中取消注册回调
        if (isServiceBound && foregroundService != null) {
            foregroundService.unregisterCallback(taskId);
        }
    }
}
