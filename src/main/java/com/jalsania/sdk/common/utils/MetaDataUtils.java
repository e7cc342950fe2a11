/*
 * Reads one boolean from the app's manifest meta-data and falls back to the caller's default at
 * each step that can come up empty.
 */
package com.jalsania.sdk.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MetaDataUtils {

    /**
     * Reads a boolean from the application's manifest meta-data; a missing key, a non-boolean
     * value or a failed lookup gives defaultValue.
     */
    public static boolean getBoolMetaDataInApp(Context context, String key, boolean defaultValue) {
        try {
            // Without GET_META_DATA the returned info carries no meta-data bundle.
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // An application with no meta-data entries at all has a null bundle here.
            if (metaData == null) {
                return defaultValue;
            }
            return metaData.getBoolean(key, defaultValue);
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }
}
