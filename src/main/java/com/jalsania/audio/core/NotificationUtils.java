/*
 * Creates a low-importance notification channel for audio notifications on Android 8.0 and later,
 * and does nothing on older versions, which have no channels.
 */
package com.jalsania.audio.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

public class NotificationUtils {
    public static void createChannel(Context context, String channelId, CharSequence channelName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the lookup by service name returns null, the typed getSystemService overload is tried
        // as a second route to the same manager.
        if (notificationManager == null) {
            notificationManager = context.getSystemService(NotificationManager.class);
        }

        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

        // A channel with a given id is created only once; when it already exists, its settings,
        // including a new name, are left unchanged.
        if (channel == null) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription("Audio Notification");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.WHITE);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableVibration(false);
            // 设置锁屏显示通知
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
