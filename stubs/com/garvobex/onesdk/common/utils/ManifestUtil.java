// Stand-in for the game SDK's manifest reader (com.garvobex.onesdk): reads the app's meta-data.
package com.garvobex.onesdk.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ManifestUtil {

    /** The value as text, or null when the key is missing. */
    public static String getMetaData(Context context, String key) {
        Bundle metaData = metaData(context);
        Object value = metaData == null ? null : metaData.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public static int getIntMetaData(Context context, String key) {
        return getIntMetaData(context, key, 0);
    }

    public static int getIntMetaData(Context context, String key, int defaultValue) {
        Bundle metaData = metaData(context);
        return metaData == null ? defaultValue : metaData.getInt(key, defaultValue);
    }

    private static Bundle metaData(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
