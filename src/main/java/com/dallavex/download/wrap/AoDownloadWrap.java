/*
 * Static entry points that forward initialize, start, cancel and shutdown requests to the download
 * manager and relay its callbacks to the binder held by the controller. Progress, finish and
 * failure reports are posted to the main looper, where the current binder is looked up, and the
 * event is dropped if none is set. Each download start also restarts a single-thread scheduler
 * that posts a tick to the binder every interval, and closing the service stops it.
 */
package com.dallavex.download.wrap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dallavex.download.AoDownloadManager;
import com.dallavex.download.IDownloadCallback;
import com.dallavex.download.core.AoDownloadController;
import com.dallavex.download.core.IDownloadCtrlBinder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AoDownloadWrap {
    /**
     * Main-looper handler, so every relayed event and tick reaches the binder on the UI thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static ScheduledExecutorService scheduledExecutor;
    /**
     * Tick period, also passed to the manager as its callback interval and used as the shutdown
     * wait in stopDownloadTickTimer.
     */
    private static long sIntervalMillis = 1000;

    public static void Initialize(final Context context) {
        Log.i("AoDownloadWrap", "Initialize");
        AoDownloadManager.getInstance().initialize(context);
    }

    public static void SetDownloadCtrlBinder(IDownloadCtrlBinder binder) {
        AoDownloadController.getInstance().setBinder(binder);
    }

    /**
     * Each call restarts the shared tick timer, so concurrent downloads share one tick stream and
     * its phase resets.
     */
    public static void StartDownloadTask(final String fileName, String url, String storagePath) {
        Log.i("AoDownloadWrap", "StartDownloadTask-- file:" + fileName + ", url:" + url + ", storagePath:" + storagePath);
        // The manager takes url, fileName, storagePath in that order, unlike this method's
        // parameters.
        AoDownloadManager.getInstance().startDownload(url, fileName, storagePath, new IDownloadCallback() {
            @Override
            public void onDownloadProgress(final String fileName, final long downloadedBytes, final long totalBytes) {
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The binder is read when the runnable runs, not when progress was
                        // reported. With no binder set the report is dropped, as the tick is.
                        IDownloadCtrlBinder binder = AoDownloadController.getInstance().getBinder();
                        if (binder != null) {
                            binder.onDownloadProgress(fileName, downloadedBytes, totalBytes);
                        }
                    }
                });
            }

            @Override
            public void onDownloadFinish(final String fileName, final String fileSavePath) {
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        IDownloadCtrlBinder binder = AoDownloadController.getInstance().getBinder();
                        if (binder != null) {
                            binder.onDownloadFinish(fileName, fileSavePath);
                        }
                    }
                });
            }

            @Override
            public void onDownloadFailure(final String fileName, final int errorCode, final String errorMsg) {
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        IDownloadCtrlBinder binder = AoDownloadController.getInstance().getBinder();
                        if (binder != null) {
                            binder.onDownloadFailure(fileName, errorCode, errorMsg);
                        }
                    }
                });
            }
        });

        // Restarting here makes the first tick fire immediately, with zero initial delay, after
        // every start.
        startDownloadTickTimer();
    }

    /**
     * Cancels downloads only; the tick timer keeps posting ticks until CloseService.
     */
    public static void StopAll() {
        Log.i("AoDownloadWrap", "StopAll");
        AoDownloadManager.getInstance().cancelAllDownloads();
    }

    public static void CloseService() {
        Log.i("AoDownloadWrap", "CloseService");
        AoDownloadManager.getInstance().stopService();

        // May block the calling thread for up to one interval while the scheduler shuts down.
        stopDownloadTickTimer();
    }

    private static void startDownloadTickTimer() {
        Log.i("AoDownloadWrap", "StartDownloadTickTimer");
        // Shut down any existing scheduled executor service
        stopDownloadTickTimer();

        // Create a new scheduled executor service with a single thread
        scheduledExecutor = Executors.newScheduledThreadPool(1);

        // Schedule a task to run at a fixed interval
        scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (AoDownloadController.getInstance().getBinder() != null) {
                    sMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AoDownloadController.getInstance().getBinder().onDownloadTick();
                        }
                    });
                }
            }
        }, 0, sIntervalMillis, TimeUnit.MILLISECONDS);
    }

    private static void stopDownloadTickTimer() {
        Log.i("AoDownloadWrap", "StopDownloadTickTimer");
        // Shut down the scheduled executor service
        if (scheduledExecutor != null) {
            scheduledExecutor.shutdown();
            try {
                // Waits at most one interval, 1000 ms by default, for a run in progress; if it is
                // still running or the wait is interrupted, shutdownNow interrupts it. Ticks
                // already posted to the main handler are not removed and still run.
                if (!scheduledExecutor.awaitTermination(sIntervalMillis, TimeUnit.MILLISECONDS)) {
                    scheduledExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduledExecutor.shutdownNow();
            }
            // Cleared so the next start builds a fresh executor and a repeated stop is a no-op.
            scheduledExecutor = null;
        }
    }

    /**
     * The running tick schedule keeps its old period; the new one applies from the next
     * StartDownloadTask.
     */
    public static void SetProgressCallbackInterval(long intervalMillis) {
        Log.i("AoDownloadWrap", "SetProgressCallbackInterval-- interval:" + intervalMillis);
        sIntervalMillis = intervalMillis;
        AoDownloadManager.getInstance().setCallbackInterval(intervalMillis);
    }

}
