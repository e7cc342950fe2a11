/*
 * Runs one repeating Runnable on the main thread: a java.util.Timer background thread fires a
 * single TimerTask, which posts the current runnable to a main-looper Handler. openTimer replaces
 * any running schedule, and closeTimer cancels both the task and the timer, which openTimer
 * recreates on the next call.
 */
package com.jalsania.audio.core;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

public class TimerManager {
    private static TimerManager mInstance = null;
    private Handler mHandler;
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    private boolean mIsRunning = false;
    private Runnable mRunnable;

    private TimerManager() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        if (mTimer == null) {
            mTimer = new Timer();
        }
    }

    public static TimerManager getInstance() {
        if (mInstance == null) {
            mInstance = new TimerManager();
        }
        return mInstance;
    }

    /**
     * A cancelled TimerTask cannot be rescheduled, so closeTimer nulls the field and this builds a
     * new one on the next openTimer.
     */
    private TimerTask getTask() {
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(mRunnable);
                }
            };
        }
        return mTimerTask;
    }

    // ms为单位
    public void openTimer(Runnable runnable, long delay, long period) {
        if (runnable == null) {
            return;
        }

        this.mRunnable = runnable;
        // A negative delay becomes 0 and a non-positive period falls back to 20 ms, so
        // openTimer(r, -5, 0) fires at once and then every 20 ms.
        long delayTime = delay < 0 ? 0 : delay;
        long periodTime = period <= 0 ? 20 : period;
        if (mIsRunning) {
            closeTimer();
        }
        mIsRunning = true;

        if (mTimer == null) {
            mTimer = new Timer();
        }
        mTimer.schedule(getTask(), delayTime, periodTime);
    }

    public void closeTimer() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mIsRunning = false;
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }
}
