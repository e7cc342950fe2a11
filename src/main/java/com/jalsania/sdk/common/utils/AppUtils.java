/*
 * Gathers the running app's package name, label and version into a plain holder object. The label
 * comes from the application info, and the version from a package lookup of the app's own name; a
 * failed lookup is printed and skipped.
 */
package com.jalsania.sdk.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class AppUtils {

    /**
     * The app's package, label and version. A failed package lookup leaves the version fields
     * empty.
     */
    public static AppBean getBean(Context context) {
        PackageManager pm = context.getPackageManager();
        AppBean bean = new AppBean();
        bean.packageName = context.getPackageName();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        bean.appName = String.valueOf(applicationInfo.loadLabel(pm));
        try {
            PackageInfo info = pm.getPackageInfo(bean.packageName, 0);
            bean.versionName = info.versionName;
            // From API 28 the long version code is read, which also carries the major version in
            // its upper 32 bits. Older versions only have the int field, widened here to long.
            bean.versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return bean;
    }

    /**
     * Public mutable fields. When the lookup fails, versionName stays null and versionCode stays
     * 0.
     */
    public static class AppBean {
        public String packageName;
        public String appName;
        public String versionName;
        public long versionCode;
    }
}
