// Stand-in for the Jiguang push SDK wrapper (com.garvobex.sdk.push.jiguang): a small working replacement that keeps the registration id, alias and tags of this install on the device.
package com.garvobex.sdk.push.jiguang;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.garvobex.sdk.push.jiguang.listener.JiguangPushListener;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Registration id, alias and tags live in one preferences file, so they last as long as the
 * install. Alias and tag calls answer on the listener at once, with code 0.
 */
public class JiguangPushManager {
    private static final String TAG = "JiguangPushManager";

    private static final String PREFS_NAME = "jiguang_push";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_TAGS = "tags";

    private static final int CODE_SUCCESS = 0;

    private static final JiguangPushManager INSTANCE = new JiguangPushManager();

    private JiguangPushListener listener;

    private JiguangPushManager() {
    }

    public static JiguangPushManager getInstance() {
        return INSTANCE;
    }

    public void setListener(JiguangPushListener listener) {
        this.listener = listener;
    }

    /**
     * Registers this install: the registration id is made on the first init and kept.
     */
    public void init(Context context) {
        Log.d(TAG, "init registrationId = " + getRegistrationId(context));
    }

    public void initHuaweiAGC(Context context) {
        Log.d(TAG, "initHuaweiAGC");
    }

    public void clearBadgeNumber(Context context) {
        Log.d(TAG, "clearBadgeNumber");
    }

    public String getRegistrationId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_REGISTRATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_REGISTRATION_ID, id).apply();
        }
        return id;
    }

    /**
     * The push token; this service has one id per install, so it is the registration id.
     */
    public String getToken(Context context) {
        return getRegistrationId(context);
    }

    public void setAlias(Context context, String alias) {
        Log.d(TAG, "setAlias " + alias);
        prefs(context).edit().putString(KEY_ALIAS, alias).apply();
        if (listener != null) {
            listener.setAlias(CODE_SUCCESS);
        }
    }

    public void deleteAlias(Context context) {
        Log.d(TAG, "deleteAlias");
        prefs(context).edit().remove(KEY_ALIAS).apply();
        if (listener != null) {
            listener.deleteAlias(CODE_SUCCESS);
        }
    }

    public void getAlias(Context context) {
        String alias = prefs(context).getString(KEY_ALIAS, null);
        Log.d(TAG, "getAlias " + alias);
        if (listener != null) {
            listener.getAlias(CODE_SUCCESS, alias);
        }
    }

    public void addTags(Context context, String tag) {
        Log.d(TAG, "addTags " + tag);
        Set<String> tags = getTags(context);
        // A preferences string set cannot hold null, so a missing tag adds nothing.
        if (tag != null) {
            tags.add(tag);
        }
        putTags(context, tags);
        if (listener != null) {
            listener.addTag(CODE_SUCCESS);
        }
    }

    public void deleteTags(Context context, String tag) {
        Log.d(TAG, "deleteTags " + tag);
        Set<String> tags = getTags(context);
        tags.remove(tag);
        putTags(context, tags);
        if (listener != null) {
            listener.deleteTag(CODE_SUCCESS);
        }
    }

    public void cleanTags(Context context) {
        Log.d(TAG, "cleanTags");
        prefs(context).edit().remove(KEY_TAGS).apply();
        if (listener != null) {
            listener.cleanTag(CODE_SUCCESS);
        }
    }

    public void getAllTags(Context context) {
        Set<String> tags = getTags(context);
        Log.d(TAG, "getAllTags " + tags);
        if (listener != null) {
            listener.getAllTag(CODE_SUCCESS, tags);
        }
    }

    public void checkTagBindState(Context context, String tag) {
        boolean bind = getTags(context).contains(tag);
        Log.d(TAG, "checkTagBindState " + tag + " " + bind);
        if (listener != null) {
            listener.checkTagBindState(CODE_SUCCESS, bind);
        }
    }

    public boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public void goToAppNotificationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void clearNotificationBar(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** A copy of the kept tags, safe to change. */
    private static Set<String> getTags(Context context) {
        return new HashSet<>(prefs(context).getStringSet(KEY_TAGS, new HashSet<>()));
    }

    private static void putTags(Context context, Set<String> tags) {
        prefs(context).edit().putStringSet(KEY_TAGS, tags).apply();
    }
}
