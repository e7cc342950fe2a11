/*
 * Wraps one private SharedPreferences file per file name, with a single instance per name kept in
 * a static map. Only int values are read and written.
 */
package com.jalsania.sdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance per preference file.
 */
public class SPUtils {

    /**
     * Keyed by file name only and guarded by the synchronized getInstance. The first Context given
     * for a name decides nothing beyond reaching the application context.
     */
    private static final Map<String, SPUtils> INSTANCES = new HashMap<>();

    private final SharedPreferences sp;

    private SPUtils(Context context, String fileName) {
        // The application context is used, so keeping an instance does not keep an activity alive.
        sp = context.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static synchronized SPUtils getInstance(Context context, String fileName) {
        SPUtils instance = INSTANCES.get(fileName);
        if (instance == null) {
            instance = new SPUtils(context, fileName);
            INSTANCES.put(fileName, instance);
        }
        return instance;
    }

    public void put(String key, int value) {
        // apply writes to disk in the background, but getInt sees the new value at once.
        sp.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return sp.getInt(key, defaultValue);
    }
}
