/*
 * Robolectric tests that drive AudioWrap's static entry points and check what AudioControlService
 * posts and calls. A dynamic proxy stands in for the control binder: it records every method name
 * it receives and answers GetData with the JSON held in data. runStarted feeds the service intents
 * the app queued into one shared service controller, so state carries from one start to the next
 * as in a single running service. The view helpers apply the posted notification's RemoteViews,
 * which lets tests read the title, lyrics, cover and play/pause icon. setUp must run first,
 * because it starts the app, grants notification permission and installs the proxy.
 */
package com.jalsania.audio.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsania.audio.core.IAudioCtrlBinder;
import com.jalsania.audio.core.activity.AudioActivity;
import com.jalsania.audio.core.service.AudioControlService;
import com.norrinix.peng.gw.MainActivity;
import com.norrinix.peng.gw.UnityMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioWrapTest {
    /**
     * Binder method names in call order; tests count entries such as "Pause" to prove a method ran
     * exactly once.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Song JSON returned by GetData; tests reassign it before a refresh so the next read picks up
     * the new song.
     */
    private String data = "{\"name\":\"Tide\",\"lyrics\":\"la la\",\"isPlaying\":true}";
    private final IAudioCtrlBinder binder = (IAudioCtrlBinder) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{IAudioCtrlBinder.class}, (p, m, a) -> {
                calls.add(m.getName());
                // Every method other than GetData returns null, which suits the binder's void
                // control calls.
                return m.getName().equals("GetData") ? data : null;
            });
    private MainActivity activity;
    private Application app;
    private ServiceController<AudioControlService> service;
    /**
     * Start id shared by runStarted and direct startCommand calls; it stays 0 until some start is
     * delivered, and tests reset it to 0 so a later runStarted reports only new starts.
     */
    private int id;

    @Before
    public void setUp() {
        activity = UnityMessages.startApp();
        app = activity.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AudioWrap.SetAudioCtrlBinder(binder);
    }

    /** Runs the service with the intents the app started, as Android does. */
    private boolean runStarted() {
        // Drains the queue of started-service intents; only the first builds and creates the
        // service, and every later intent goes to that same instance.
        Intent intent = shadowOf(app).getNextStartedService();
        for (; intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (service == null) {
                service = Robolectric.buildService(AudioControlService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++id);
        }
        // Runs work the service posted to the main thread, such as notification updates, before
        // the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        // True once any start has ever been delivered, not just in this call, hence the resets of
        // id in some tests.
        return id > 0;
    }

    private Notification notification() {
        // The service posts under notification id 1; this returns null once it is cancelled, as
        // stopAudioServiceStopsIt expects.
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private View view() {
        // Applies the RemoteViews to a fresh FrameLayout so views can be found like an inflated
        // layout; each call reflects the newest notification.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Bitmap image(View v, int id) {
        return ((BitmapDrawable) ((ImageView) v.findViewById(id)).getDrawable()).getBitmap();
    }

    private boolean showsPause(View v) {
        Bitmap pause = ((BitmapDrawable) app.getDrawable(R.drawable.notification_pause_icon)).getBitmap();
        Bitmap play = ((BitmapDrawable) app.getDrawable(R.drawable.notification_play_icon)).getBitmap();
        // The button must show one of the two icons, so a missing or unexpected icon fails here
        // instead of being read as the play icon.
        assertTrue(image(v, R.id.audio_pause).sameAs(pause) || image(v, R.id.audio_pause).sameAs(play));
        // True means the pause icon, i.e. the song is shown as playing.
        return image(v, R.id.audio_pause).sameAs(pause);
    }

    private void focus(int change) {
        AudioManager am = app.getSystemService(AudioManager.class);
        // Calls the listener of the most recent focus request, then delivers any intents the
        // change caused.
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        runStarted();
    }

    @Test
    public void startShowsSongNotificationAndUpdateRefreshesIt() throws Exception {
        // Writes an 8x8 red PNG so the cover path in the song JSON names a real file; the red
        // pixel at (4,4) then proves the cover was decoded from it.
        File cover = new File(app.getCacheDir(), "cover.png");
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(cover)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        data = "{\"cover\":\"" + cover + "\",\"name\":\"Tide\",\"lyrics\":\"la la\",\"isPlaying\":true}";
        AudioWrap.StartAudioService("{}");
        assertTrue(runStarted());
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View v = view();
        assertEquals("Tide", text(v, R.id.audio_title));
        assertEquals("la la", text(v, R.id.audio_lyrics));
        assertEquals(Color.RED, image(v, R.id.audio_cover).getPixel(4, 4));
        assertTrue(showsPause(v));

        // This song has no cover key, so the cover is expected to fall back to the app icon: same
        // width as the icon and no longer red. isPlaying false shows the play icon.
        data = "{\"name\":\"Dune\",\"lyrics\":\"hum\",\"isPlaying\":false}";
        AudioWrap.UpdateRemoteView("{}");
        v = view();
        assertEquals("Dune", text(v, R.id.audio_title));
        int iconWidth = app.getPackageManager().getApplicationIcon(app.getApplicationInfo()).getIntrinsicWidth();
        assertEquals(iconWidth, image(v, R.id.audio_cover).getWidth());
        assertTrue(Color.RED != image(v, R.id.audio_cover).getPixel(4, 4));
        assertFalse(showsPause(v));
    }

    @Test
    public void notificationActionsReachBinder() throws Exception {
        AudioWrap.StartAudioService("{}");
        runStarted();
        // The click fires the button's pending intent and runStarted delivers it; while playing it
        // sends Pause and swaps the icon, and the second click sends Play.
        view().findViewById(R.id.audio_pause).performClick();
        runStarted();
        assertEquals(1, Collections.frequency(calls, "Pause"));
        assertFalse(showsPause(view()));
        view().findViewById(R.id.audio_pause).performClick();
        runStarted();
        assertEquals(1, Collections.frequency(calls, "Play"));
        assertTrue(showsPause(view()));

        // These actions go straight to the service; action.main is expected to open MainActivity,
        // as the notification's contentIntent does.
        for (String action : new String[]{"action.next", "action.prev", "action.main"}) {
            service.withIntent(new Intent(action)).startCommand(0, ++id);
        }
        assertTrue(calls.contains("Next") && calls.contains("Prev"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        notification().contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Dismissing the notification is expected to call Stop on the binder and make the service
        // stop itself.
        notification().deleteIntent.send();
        runStarted();
        assertTrue(calls.contains("Stop"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stopAudioServiceStopsIt() {
        AudioWrap.StartAudioService("{}");
        runStarted();
        AudioWrap.StopAudioService("{}");
        // No runStarted is needed: stopping is expected to take effect at once and cancel
        // notification 1.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notification());
    }

    @Test
    public void timerUpdatesUntilClosedAndNullBinderFallsBack() throws Exception {
        // With a 50 ms period Update fires repeatedly; OpenTimer without a period then replaces
        // it, and the gap between two Updates after clearing must be at least 450 ms.
        AudioWrap.OpenTimer("{\"period\":50}");
        UnityMessages.waitFor(() -> Collections.frequency(calls, "Update") >= 3);
        AudioWrap.OpenTimer("{}");
        calls.clear();
        UnityMessages.waitFor(() -> calls.contains("Update"));
        long first = System.currentTimeMillis();
        UnityMessages.waitFor(() -> Collections.frequency(calls, "Update") == 2);
        assertTrue(System.currentTimeMillis() - first >= 450);

        // With no binder, the timer is expected to keep running through a fallback that logs under
        // the AudioWrap tag instead of failing.
        AudioWrap.SetAudioCtrlBinder(null);
        UnityMessages.waitFor(() -> ShadowLog.getLogsForTag("AudioWrap").stream()
                .anyMatch(l -> l.msg.equals("==DefaultAudioBinder Update==")));
        AudioWrap.SetAudioCtrlBinder(binder);
        // After closing, pending work is drained and calls cleared, then 700 ms, longer than the
        // periods above, must pass with no binder call at all.
        AudioWrap.CloseTimer("{}");
        shadowOf(Looper.getMainLooper()).idle();
        calls.clear();
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), calls);
    }

    @Test
    public void audioActivityStartsServiceOnceAllowed() {
        ActivityController<AudioActivity> audio = Robolectric.buildActivity(AudioActivity.class).setup();
        String[] perms = {Manifest.permission.POST_NOTIFICATIONS};
        // AudioActivity uses request code 1; a denied result starts nothing and a granted one
        // starts the service.
        audio.get().onRequestPermissionsResult(1, perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(runStarted());
        audio.get().onRequestPermissionsResult(1, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(runStarted());

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // With notifications off, the dialog's positive button opens the app's notification
        // settings; resuming then starts the service only once notifications are on, and only
        // once.
        shadowOf(nm).setNotificationsEnabled(false);
        AudioWrap.StartAudioService("{}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        id = 0;
        audio.pause().resume();
        assertFalse(runStarted());
        shadowOf(nm).setNotificationsEnabled(true);
        audio.pause().resume();
        assertTrue(runStarted());
        id = 0;
        audio.pause().resume();
        assertFalse(runStarted());
    }

    @Test
    public void emptyOrBadSongDataKeepsNotification() {
        AudioWrap.StartAudioService("{}");
        runStarted();
        Notification shown = notification();
        // An empty or non-JSON GetData reply must leave the very same notification object posted,
        // still titled Tide.
        for (String bad : new String[]{"", "not json"}) {
            data = bad;
            AudioWrap.UpdateRemoteView("{}");
            assertSame(shown, notification());
        }
        assertEquals("Tide", text(view(), R.id.audio_title));
    }

    @Test
    public void startAsksPermissionThenDialogThenStarts() {
        // Three gates in order: without permission, MainActivity is asked for it with code 1; with
        // permission but notifications off, a dialog shows; only with both does the service start.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AudioWrap.StartAudioService("{}");
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(runStarted());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationsEnabled(false);
        AudioWrap.StartAudioService("{}");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(runStarted());

        shadowOf(nm).setNotificationsEnabled(true);
        AudioWrap.StartAudioService("{}");
        assertTrue(runStarted());
    }

    @Test
    public void focusLossPausesOnlyWhilePlaying() {
        AudioWrap.StartAudioService("{}");
        runStarted();
        // A transient loss while playing pauses once; the full loss that follows finds it paused
        // and must not call Pause again.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(1, Collections.frequency(calls, "Pause"));
        assertFalse(showsPause(view()));
    }
}
