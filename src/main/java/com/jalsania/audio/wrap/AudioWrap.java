/*
 * Bridges a Unity game to a foreground audio control service, with every entry point taking a
 * string argument and acting on UnityPlayer's current activity. StartAudioService first makes sure
 * notifications can be shown, then starts the service. StopAudioService and UpdateRemoteView act
 * on the service instance held in AudioContext.CurrentService. OpenTimer and CloseTimer drive a
 * periodic task that calls Update on the binder set through SetAudioCtrlBinder. On Android 10 and
 * later, a lifecycle callback clears the binder, closes the timer and stops the service when the
 * activity is destroyed.
 */
package com.jalsania.audio.wrap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.jalsania.audio.constanst.AudioConst;
import com.jalsania.audio.core.AudioContext;
import com.jalsania.audio.core.IAudioCtrlBinder;
import com.jalsania.audio.core.TimerManager;
import com.jalsania.audio.core.manager.AudioController;
import com.jalsania.audio.core.service.AudioControlService;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioWrap {
    public static final String TAG = "AudioWrap";
    public static final int DEFAULT_PERIOD = 500;
    public static final int REQUEST_NOTIFICATION_PERMISSION = 1;

    /**
     * Set to true once the app's notification settings screen has been opened from the dialog.
     */
    public static boolean sShouldCheckNotificationPermission = false;

    public static void StartAudioService(String params) {
        Log.i(TAG, "===StartAudioService===:" + params);
        try {
            // On Android 13 and later without POST_NOTIFICATIONS, this branch only asks for the
            // permission and returns without starting the service, so StartAudioService has to be
            // called again after the user answers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(UnityPlayer.currentContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "==notification requestPermissions==");
                ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !NotificationManagerCompat.from(UnityPlayer.currentContext).areNotificationsEnabled()) {
                Log.i(TAG, "notification is not enable");
                // Permission is granted but notifications are switched off, so the service is not
                // started and the user is sent toward settings instead.
                showNotificationPermissionDialog();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Registers the callbacks on this activity so that its destruction tears down
                    // the timer, binder and service.
                    UnityPlayer.currentActivity.registerActivityLifecycleCallbacks(sActivityLifecycleCallbacks);
                }
                Intent intent = new Intent(UnityPlayer.currentActivity, AudioControlService.class);
                // Stopped packages are left out when this intent is resolved.
                intent.setFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);
                // The action tells the service to enter the foreground; on Android 8 and later
                // startForegroundService requires the service to do this promptly.
                intent.setAction(AudioConst.ACTION.STARTFOREGROUND_ACTION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.i(TAG, "===start service 1===");
                    UnityPlayer.currentActivity.startForegroundService(intent);
                } else {
                    UnityPlayer.currentActivity.startService(intent);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "===StartAudioService exception===:" + e.getMessage());
        }
    }

    public static void StopAudioService(String params) {
        Log.i(TAG, "===StopAudioService===:" + params);
        // A null instance makes the call a no-op; clearing it afterwards also turns later Stop and
        // Update calls into no-ops until the service sets it again.
        if (AudioContext.CurrentService != null) {
            ((AudioControlService)AudioContext.CurrentService).stopAudioService();
            AudioContext.CurrentService = null;
        }
    }

    public static void SetAudioCtrlBinder(IAudioCtrlBinder impl) {
        Log.d(TAG, "===SetAudioCtrlBinder===:" + impl);
        AudioController.getInstance().setBinder(impl);
    }

    private static Runnable mRunnable = null;

    /**
     * Built lazily and cached, so every OpenTimer call hands the timer the same Runnable instance.
     */
    private static Runnable getRunnable() {
        if (mRunnable == null) {
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    //定时执行，更新播放条进度等信息
                    AudioController.getInstance().getBinder().Update();
                }
            };
        }
        return mRunnable;
    }

    public static void OpenTimer(String json) {
        Log.i(TAG, "===OpenTimer===:" + json);
        try {
            JSONObject obj = new JSONObject(json);
            // Starts with no initial delay. The period comes from the "period" key, so
            // {"period":1000} ticks every 1000 ms, while {} or a non-numeric value falls back to
            // 500.
            TimerManager.getInstance().openTimer(getRunnable(), 0L, obj.optInt("period", DEFAULT_PERIOD));
        } catch (JSONException e) {
            //json解析失败，则使用默认500ms
            Log.e(TAG, "===OpenTimer===:" + e.getMessage());
            // Input that is not valid JSON still opens the timer, using the 500 ms default.
            TimerManager.getInstance().openTimer(getRunnable(), 0L, DEFAULT_PERIOD);
        }
    }

    public static void CloseTimer(String params) {
        Log.i(TAG, "===CloseTimer===:" + params);
        TimerManager.getInstance().closeTimer();
    }

    public static void UpdateRemoteView(String params) {
        Log.i(TAG, "===UpdateRemoteView===:" + params);
        // Has no effect until the service has stored itself in AudioContext.CurrentService.
        if (AudioContext.CurrentService != null) {
            ((AudioControlService)AudioContext.CurrentService).updateForegroundService();
        }
    }

    /**
     * Shown only when notifications are disabled. Confirming opens the system settings, and
     * cancelling just closes the dialog.
     */
    private static void showNotificationPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
        builder.setTitle("温馨提示");
        builder.setMessage("去开启通知权限，可以获得更好的体验");
        builder.setPositiveButton("确定", (dialog, which) -> {
            // 跳转到通知权限设置界面
            openNotificationSettings();
        });
        builder.setNegativeButton("取消", (dialog, which) -> {
            // 取消操作
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void openNotificationSettings() {
        String packageName = UnityPlayer.currentActivity.getPackageName();

        Intent intent = new Intent();
        // Android 8 and later take the package under EXTRA_APP_PACKAGE. The 5.0 to 7.1 branch
        // passes the package and uid under the "app_package" and "app_uid" keys instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // android 8.0引导
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // android 5.0-7.1
            int uid = UnityPlayer.currentContext.getApplicationInfo().uid;
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", packageName);
            intent.putExtra("app_uid", uid);
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        }
        // Starts the settings screen from the current activity.
        UnityPlayer.currentActivity.startActivity(intent);
        sShouldCheckNotificationPermission = true;
    }

    private static final Application.ActivityLifecycleCallbacks sActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        // Only the destroy event is handled. The binder is cleared, the timer closed and the
        // service stopped, each with an empty params string.
        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            Log.i(TAG, "===onActivityDestroyed===");
            SetAudioCtrlBinder(null);
            CloseTimer("");
            StopAudioService("");
        }
    };
}
