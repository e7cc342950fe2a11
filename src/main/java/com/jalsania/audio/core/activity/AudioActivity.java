/*
 * Activity that wraps each lifecycle callback in paired start and end tracing calls keyed by its
 * class name, and starts the audio service once notifications are allowed. The static
 * AudioWrap.sShouldCheckNotificationPermission flag is shared with AudioWrap: onResume reads and
 * clears it. onRequestPermissionsResult starts the service directly when the notification
 * permission request is granted, or shows a short toast when it is denied.
 */
package com.jalsania.audio.core.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.jalsania.audio.wrap.AudioWrap;
import com.unity3d.player.UnityPlayer;

public class AudioActivity extends Activity {

    private static final String TAG = "AudioWrap";

    @Override
    protected void onResume() {
        // Tracing begins before super.onResume so the measured span covers the framework work and
        // the permission check below; the end call at the bottom closes it.
        com.openrum.sdk.agent.engine.external.ActivityInfo.resumeActivity(getClass().getName());

        super.onResume();

        // The check runs only from Android O up and only while the shared flag is set; if
        // notifications are still off, the flag stays set and the next resume checks again.
        if (AudioWrap.sShouldCheckNotificationPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(UnityPlayer.currentContext);
            if (notificationManagerCompat.areNotificationsEnabled()) {
                Log.i(TAG, "check notification permission is enable, start service");
                // The flag is cleared before the service is started so that later resumes do not
                // start it a second time.
                AudioWrap.sShouldCheckNotificationPermission = false;
                AudioWrap.StartAudioService("{}");
            }
        }

        com.openrum.sdk.agent.engine.external.ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the notification permission request is handled. An empty grantResults array, as
        // when the request is cancelled, counts as denied.
        if (requestCode == AudioWrap.REQUEST_NOTIFICATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Notification permission granted");
                AudioWrap.StartAudioService("{}");
            } else {
                Log.i(TAG, "Notification permission denied");
                Toast.makeText(this, "通知权限被禁止，请到系统设置中开启", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        com.openrum.sdk.agent.engine.external.ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        com.openrum.sdk.agent.engine.external.ActivityInfo.startTraceActivity(getClass().getName());

        super.onCreate(savedInstanceState);

        com.openrum.sdk.agent.engine.external.ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        com.openrum.sdk.agent.engine.external.ActivityInfo.pauseActivity(getClass().getName());

        super.onPause();

        com.openrum.sdk.agent.engine.external.ActivityInfo.endPauseActivity(getClass().getName());
    }

    @Override
    public void onRestart() {
        com.openrum.sdk.agent.engine.external.ActivityInfo.onReStartTrace(getClass().getName());

        super.onRestart();

        com.openrum.sdk.agent.engine.external.ActivityInfo.endReStartTrace(getClass().getName());
    }

    @Override
    public void onStart() {
        com.openrum.sdk.agent.engine.external.ActivityInfo.onStartTrace(getClass().getName());

        super.onStart();

        com.openrum.sdk.agent.engine.external.ActivityInfo.endStartTrace(getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unlike the other callbacks, this hook runs after super.onStop and takes no class name.
        com.openrum.sdk.agent.engine.external.ActivityInfo.stopActivity();
    }
}
