/*
 * Foreground service that shows a custom notification for the current song and turns its buttons
 * into playback commands. Song data arrives as a JSON string from the binder that AudioController
 * currently returns; updateForegroundService parses it into a SongData, and handleSongLogic
 * rebuilds the RemoteViews, pending intents and notification, then calls startForeground. Intents
 * sent to the service arrive in onStartCommand as actions that call the binder's Play, Pause,
 * Next, Prev or Stop. Audio focus is requested on creation, and focus losses pause playback
 * through the same redraw path as the pause button. mIsPlaying and mSongData hold the state these
 * paths read and update.
 */
package com.jalsania.audio.core.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.jalsania.audio.constanst.AudioConst;
import com.jalsania.audio.core.AudioContext;
import com.jalsania.audio.core.AudioFocusManager;
import com.jalsania.audio.core.NotificationUtils;
import com.jalsania.audio.core.SongData;
import com.jalsania.audio.core.manager.AudioController;
import com.jalsania.audio.wrap.R;
import com.openrum.sdk.agent.engine.external.BitmapFactoryInstrumentation;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * 音频控制前台服务，负责通知栏的播放控制
 */
public class AudioControlService extends Service {

    private static final String TAG = "AudioWrap";

    /**
     * App icon rendered once in onCreate and reused as the cover when a song has no cover path; it
     * is null if the package lookup fails.
     */
    private Bitmap mAppIcon;
    private SongData mSongData;
    /**
     * Starts true, so a play-pause toggle before any song data is shown sends Pause;
     * handleSongLogic overwrites it from each SongData it displays.
     */
    private boolean mIsPlaying = true;

    private AudioFocusManager mAudioFocusManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "==Service Created==");

        // Published as a static so other code can reach the running service; handleSongLogic also
        // uses it as the context of the intent that opens the app from the notification.
        AudioContext.CurrentService = this;

        mAppIcon = getAppIconBitmap();
        mSongData = new SongData();

        // The listener is attached before focus is requested, so a change reported right after the
        // request reaches handleAudioFocusChange.
        mAudioFocusManager = new AudioFocusManager(this);
        mAudioFocusManager.setOnAudioFocusChangeListener(new AudioFocusManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                handleAudioFocusChange(focusChange);
            }
        });
        // onCreate -> requestAudioFocus
        mAudioFocusManager.requestAudioFocus();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "==onStartCommand==");
        // Every path returns START_NOT_STICKY, so the system does not recreate the service on its
        // own after killing it; a null intent or an empty action is ignored.
        if (intent == null) return START_NOT_STICKY;
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return START_NOT_STICKY;
        switch (action) {
            case AudioConst.ACTION.STARTFOREGROUND_ACTION:
                Log.i(TAG, "Received Start Foreground Intent ");
                startForegroundService();
                break;
            case AudioConst.ACTION.STOPFOREGROUND_ACTION:
                Log.i(TAG, "Received Stop Foreground Intent");
                // The binder is told to stop before the service removes its notification and stops
                // itself.
                AudioController.getInstance().getBinder().Stop();
                stopAudioService();
                break;
            case AudioConst.ACTION.PLAYORPAUSE_ACTION:
                Log.i(TAG, "Clicked Play-Pause");
                mIsPlaying = !mIsPlaying;
                // 切换前正在播放则暂停，否则开始播放
                if (!mIsPlaying) {
                    AudioController.getInstance().getBinder().Pause();
                    mSongData.isPlaying = false;
                } else {
                    AudioController.getInstance().getBinder().Play();
                    mSongData.isPlaying = true;
                }
                // The redraw reads mSongData, whose isPlaying was just set, so handleSongLogic
                // copies the same value back into mIsPlaying.
                playOrPauseUpdate();
                break;
            case AudioConst.ACTION.NEXT_ACTION:
                AudioController.getInstance().getBinder().Next();
                break;
            case AudioConst.ACTION.PREV_ACTION:
                AudioController.getInstance().getBinder().Prev();
                break;
            case AudioConst.ACTION.MAIN_ACTION:
                // Opens whichever activity class UnityPlayer.currentActivity has;
                // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
                // context, not from an activity.
                Intent launchIntent = new Intent(getApplicationContext(), UnityPlayer.currentActivity.getClass());
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launchIntent.setAction(Intent.ACTION_MAIN);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                getApplicationContext().startActivity(launchIntent);
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Service Bound");
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service Destroyed");
        // Focus is given up before stopAudioService, which also clears mSongData and removes the
        // notification.
        if (mAudioFocusManager != null) {
            mAudioFocusManager.abandonAudioFocus();
        }
        stopAudioService();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "==onTaskRemoved==");
        // Removing the app's task from recents stops the service along with its notification.
        stopAudioService();
    }

    public void startForegroundService() {
        Log.i(TAG, "==StartForegroundService==");
        updateForegroundService();
    }

    public void stopAudioService() {
        mSongData = null;
        // Passing true removes the notification together with the foreground state; stopSelf then
        // ends the service.
        stopForeground(true);
        stopSelf();
    }

    private void playOrPauseUpdate() {
        Log.i(TAG, "==playOrPauseUpdate==");
        handleSongLogic(mSongData);
    }

    public void updateForegroundService() {
        String songData = AudioController.getInstance().getBinder().GetData();
        Log.d(TAG, "==updateForegroundService==" + songData);
        // An empty string or unparsable JSON leaves mSongData and the current notification
        // unchanged. Example: {"name":"A","isPlaying":true} becomes a SongData with name A, empty
        // cover and lyrics and isPlaying true, which is stored and shown.
        if (TextUtils.isEmpty(songData)) {
            return;
        }
        SongData data = parseSongData(songData);
        if (data == null) {
            return;
        }
        mSongData = data;
        handleSongLogic(mSongData);
    }

    /**
     * 根据歌曲数据刷新通知并保持前台服务
     */
    public void handleSongLogic(SongData songData) {
        if (songData == null) {
            return;
        }

        Log.i(TAG, "==sendNotify==" + "songData:" + songData);

        // mIsPlaying must be synced before updateNotification, which reads it to choose the pause
        // or play icon.
        mIsPlaying = songData.isPlaying;
        // The package name serves as the channel id, the channel name, the ticker and the content
        // info.
        String channelId = getPackageName();
        // A fresh RemoteViews is built on every refresh, so a field that updateNotification skips
        // shows the layout's own default rather than the previous song's text.
        RemoteViews contentView = new RemoteViews(channelId, R.layout.notification_view);
        updateNotification(songData, contentView);

        /**
         * 更新暂停按钮
         */
        Intent playIntent = new Intent(getApplicationContext(), AudioControlService.class);
        playIntent.setAction(AudioConst.ACTION.PLAYORPAUSE_ACTION);
        PendingIntent playPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 0 is shared by the pending intents, but the play and stop intents stay
            // distinct because their actions differ, and FLAG_UPDATE_CURRENT refreshes each in
            // place. From Android S a mutability flag must be given.
            playPendingIntent = PendingIntent.getService(getApplicationContext(), 0, playIntent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            playPendingIntent = PendingIntent.getService(getApplicationContext(), 0, playIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        contentView.setOnClickPendingIntent(R.id.audio_pause, playPendingIntent);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        notificationBuilder.setSmallIcon(R.drawable.notification_small_icon);

        // 设置点击通知跳转的Activity
        Intent startAppIntent = new Intent(AudioContext.CurrentService, UnityPlayer.currentActivity.getClass());
        startAppIntent.setAction(Intent.ACTION_MAIN);
        startAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // REORDER_TO_FRONT brings an existing instance of the activity forward instead of stacking
        // a new one.
        startAppIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent startAppPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            startAppPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, startAppIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            startAppPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, startAppIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        /**
         * 通知被从通知面板中清除时停止服务
         */
        Intent stopForegroundIntent = new Intent(getApplicationContext(), AudioControlService.class);
        stopForegroundIntent.setAction(AudioConst.ACTION.STOPFOREGROUND_ACTION);
        PendingIntent stopForegroundPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            stopForegroundPendingIntent = PendingIntent.getService(getApplicationContext(), 0,
                    stopForegroundIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            stopForegroundPendingIntent = PendingIntent.getService(getApplicationContext(), 0,
                    stopForegroundIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        notificationBuilder.setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setOngoing(true)  // 当ongoing设置为true时notification将无法通过左右滑动的方式清除掉
                .setTicker(channelId) // the tray tips text
                .setContentInfo(channelId)  // 展开里面的文本内容
                .setContentIntent(startAppPendingIntent)
                .setDeleteIntent(stopForegroundPendingIntent);

        // From Android S the custom view sits inside the system's decorated template; older
        // versions use it as the whole notification content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(contentView);
        } else {
            notificationBuilder.setContent(contentView);
        }
        // 创建通知
        Notification notification = notificationBuilder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created before startForeground posts the notification, since from
            // Android O a notification is only shown on an existing channel.
            NotificationUtils.createChannel(getApplicationContext(), channelId, channelId);
        }
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // The same id is used on every call, so each refresh replaces the one notification.
        this.startForeground(AudioConst.NOTIFY_ID, notification);

        // After a full focus loss has abandoned focus, the next refresh that reports playing asks
        // for it again; the manager's mHadGotAudioFocus flag decides whether a request is needed.
        if (songData.isPlaying && mAudioFocusManager != null && !mAudioFocusManager.mHadGotAudioFocus) {
            mAudioFocusManager.requestAudioFocus();
        }
    }

    /**
     * channelView 数据更新
     */
    private void updateNotification(SongData songData, RemoteViews contentView) {
        Log.i(TAG, "updateNotification data:" + songData);
        /**
         * 切换暂停播放按钮图标
         */
        if (mIsPlaying) {
            contentView.setImageViewResource(R.id.audio_pause, R.drawable.notification_pause_icon);
        } else {
            contentView.setImageViewResource(R.id.audio_pause, R.drawable.notification_play_icon);
        }
        Bitmap cover;
        // A non-empty cover is treated as a file path and decoded again on each refresh; an empty
        // one falls back to the cached app icon.
        if (!TextUtils.isEmpty(songData.cover)) {
            Log.i(TAG, "cover is not empty");
            cover = BitmapFactoryInstrumentation.decodeFile(songData.cover);
        } else {
            Log.i(TAG, "cover is empty, use appIcon");
            cover = mAppIcon;
        }
        contentView.setImageViewBitmap(R.id.audio_cover, cover);
        /**
         * 填充歌曲名字信息
         */
        if (!TextUtils.isEmpty(songData.name)) {
            contentView.setTextViewText(R.id.audio_title, songData.name);
        }

        /**
         * 填充歌词信息
         */
        if (!TextUtils.isEmpty(songData.lyrics)) {
            contentView.setTextViewText(R.id.audio_lyrics, songData.lyrics);
        }
    }

    private void handleAudioFocusChange(int focusChange) {
        Log.i(TAG, "Audio focus change: " + focusChange);
        switch (focusChange) {
            // Regaining focus only logs; playback is not resumed here.
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.i(TAG, "Audio focus gained");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // 音频焦点完全丢失
                handlePauseAndClear();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // 短暂丢失焦点(比如：来电，闹钟)，不需要清理音频数据
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                handlePauseByOtherApp();
                break;
        }
    }

    private void handlePauseByOtherApp() {
        Log.i(TAG, "Other app is playing audio or voice");
        // The guard keeps repeated focus losses from sending Pause more than once;
        // playOrPauseUpdate then redraws the notification with the play icon.
        if (mIsPlaying) {
            AudioController.getInstance().getBinder().Pause();
            mIsPlaying = false;
            mSongData.isPlaying = false;
            playOrPauseUpdate();
        }
    }

    // 音频焦点完全丢失时调用
    private void handlePauseAndClear() {
        // 如果播放，就先暂停
        handlePauseByOtherApp();

        // Once focus is abandoned, handleSongLogic requests it again when a later update reports
        // playing.
        if (mAudioFocusManager != null) {
            mAudioFocusManager.abandonAudioFocus();
        }
    }

    private Bitmap getAppIconBitmap() {
        Bitmap bitmap = null;
        PackageManager pm = this.getPackageManager();
        ApplicationInfo info;
        try {
            info = pm.getApplicationInfo(this.getPackageName(), 0);
            Drawable icon = pm.getApplicationIcon(info);
            bitmap = drawableToBitmap(icon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned as is; any other drawable is drawn at its
        // intrinsic size, so a 192 by 192 icon gives a 192x192 ARGB_8888 bitmap with bounds 0,0 to
        // 192,192.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // 格式{"cover": "path", "name": "songname", "lyrics": "lyrics", "isPlaying": false}
    private SongData parseSongData(String jsontext) {
        SongData data = null;
        try {
            JSONObject jsonObject = new JSONObject(jsontext);
            // optString gives an empty string and optBoolean false for a missing key, so
            // {"name":"A"} yields empty cover and lyrics and isPlaying false; malformed JSON is
            // caught and null is returned.
            data = new SongData();
            data.cover = jsonObject.optString("cover");
            data.name = jsonObject.optString("name");
            data.lyrics = jsonObject.optString("lyrics");
            data.isPlaying = jsonObject.optBoolean("isPlaying");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }
}
