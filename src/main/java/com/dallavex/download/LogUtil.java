package com.dallavex.download;

import android.util.Log;

/**
This class is a custom logging utility that logs messages through the Android system's logging mechanism with a common tag ("DownloadPlugin").

The LogUtil class defines four public static methods for logging messages at different levels of severity:

d: For logging debug messages.
i: For logging informational messages.
w: For logging warning messages.
e: For logging error messages.
Each of these methods takes a single string argument message and logs it at the corresponding level of severity.

The private static constant DEBUG is set to true, which enables logging. Setting it to false disables all logging.
 */
public class LogUtil {
    /**
     * DEBUG is a compile-time constant. When it is false, every method below does nothing and no
     * message reaches the system log.
     */
    private static final boolean DEBUG = true;
    /**
     * Every message shares this one tag, so filtering the log by it shows all downloader output.
     */
    private static final String TAG = "DownloadPlugin";

    public static void d(String message) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }

    public static void i(String message) {
        if (DEBUG) {
            Log.i(TAG, message);
        }
    }


    public static void w(String message) {
        if (DEBUG) {
            Log.w(TAG, message);
        }
    }


    public static void e(String message) {
        if (DEBUG) {
            Log.e(TAG, message);
        }
    }
}
