// Stand-in for the game SDK's preferences helper (com.garvobex.onesdk): values kept in the named SharedPreferences file.
package com.garvobex.onesdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    private static SharedPreferences prefs(Context context, String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String fileName, String key) {
        return prefs(context, fileName).getLong(key, 0L);
    }

    public static void setLong(Context context, String fileName, String key, long value) {
        prefs(context, fileName).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(Context context, String fileName, String key) {
        return prefs(context, fileName).getBoolean(key, false);
    }

    public static void setBoolean(Context context, String fileName, String key, boolean value) {
        prefs(context, fileName).edit().putBoolean(key, value).apply();
    }
}
