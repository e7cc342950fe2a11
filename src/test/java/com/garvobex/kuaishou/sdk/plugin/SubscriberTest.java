/*
 * Checks a bus subscriber that logs agent calls under "TurboAgent": init values read from manifest
 * meta-data, forwarding of account, role, payment and lifecycle events, and retention events
 * worked out from a first-launch time kept in shared preferences. launch() backdates that stored
 * time, posts an init-success event and returns only the log lines containing "Stay". Each test
 * can then state which retention event a given age produces, and whether it repeats.
 */
package com.garvobex.kuaishou.sdk.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.garvobex.onesdk.event.launch.OneSDKInitSuccessEvent;
import com.garvobex.onesdk.event.launch.OneSDKWillInitEvent;
import com.garvobex.onesdk.event.lifecycle.OnPauseEvent;
import com.garvobex.onesdk.event.lifecycle.OnResumeEvent;
import com.garvobex.onesdk.event.login.RegisterEvent;
import com.garvobex.onesdk.event.payment.PaymentSuccessEvent;
import com.garvobex.onesdk.event.role.OnCreateRoleEvent;
import com.garvobex.onesdk.event.role.OnUpgradeRoleEvent;
import com.garvobex.onesdk.oneplugin.bus.OnePluginBus;
import com.norrinix.peng.gw.UnityMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SubscriberTest {
    /**
     * Durations in milliseconds, used to backdate the stored first-launch time.
     */
    private static final long MINUTE = 60_000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    /**
     * Preference key holding the first-launch time in epoch milliseconds.
     */
    private static final String TIME = "btKuaishouStayTimeKey";
    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void start() {
        activity = UnityMessages.startApp();
        // cbtVersion 2 in the manifest
        prefs = activity.getSharedPreferences("btKuaishouStayFile_2", Context.MODE_PRIVATE);
    }

    /** What TurboAgent logged since the last clear, joined. */
    private static String agent(String part) {
        StringBuilder s = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TurboAgent")) {
            if (item.msg.contains(part)) s.append(item.msg);
        }
        // Clearing after each read means the next call sees only lines logged after this one.
        ShadowLog.clear();
        return s.toString();
    }

    /** A launch whose first launch was this long ago; returns the retention calls made. */
    private String launch(long ago) {
        // commit() writes synchronously, so the backdated time is stored before the event is
        // posted.
        prefs.edit().putLong(TIME, System.currentTimeMillis() - ago).commit();
        ShadowLog.clear();
        OnePluginBus.INSTANCE.post(new OneSDKInitSuccessEvent(activity.getApplicationContext()));
        return agent("Stay");
    }

    @Test
    public void initReadsManifestAndFallsBackToAppCode() {
        // The app name comes from manifest meta-data; once that key is removed, a fresh will-init
        // event falls back to a different name.
        assertEquals("init(appId=80237, appName=peng, appChannel=2_15, enableDebug=false)", agent("init("));
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("btKuaishouAppName");
        OnePluginBus.INSTANCE.post(new OneSDKWillInitEvent(activity));
        assertEquals("init(appId=80237, appName=penggw, appChannel=2_15, enableDebug=false)", agent("init("));
    }

    @Test
    public void forwardsAccountRolePaymentAndLifecycle() {
        ShadowLog.clear();
        OnePluginBus.INSTANCE.post(new RegisterEvent("3.2.0"));
        OnePluginBus.INSTANCE.post(new OnCreateRoleEvent("Aria", null));
        OnePluginBus.INSTANCE.post(new OnUpgradeRoleEvent(12, null));
        OnePluginBus.INSTANCE.post(new PaymentSuccessEvent(6, "gold", "order-1", "60", "alipay", "3.2.0"));
        OnePluginBus.INSTANCE.post(new OnResumeEvent(activity));
        OnePluginBus.INSTANCE.post(new OnPauseEvent(activity));
        assertEquals("onRegister()onGameCreateRole(Aria)onGameUpgradeRole(12)onPay(6.0)"
                + "onPageResume(" + activity + ")onPagePause(" + activity + ")", agent(""));
    }

    @Test
    public void firstLaunchRecordedAndSameDayReportsNothing() {
        // Starting the app alone stores a first-launch time within the last minute and logs no
        // retention event.
        long stored = prefs.getLong(TIME, 0);
        assertTrue(stored > System.currentTimeMillis() - MINUTE && stored <= System.currentTimeMillis());
        assertEquals("", agent("Stay"));
        assertEquals("", launch(0));
        long sinceMidnight = (System.currentTimeMillis() + 8 * HOUR) % DAY; // the code counts days in GMT+8
        // A first launch exactly at the last midnight is still today and logs nothing, while one
        // hour earlier is yesterday; at 10:00 that is 11 hours ago, i.e. 23:00 the day before.
        assertEquals("", launch(sinceMidnight));
        assertTrue(launch(sinceMidnight + HOUR).endsWith("onNextDayStay()"));
    }

    @Test
    public void twentyFourHourEventOnceAfterFullDay() {
        // The 24-hour event needs a full day; preferences are not cleared between these launches,
        // and at two days it is not logged again.
        assertFalse(launch(DAY - MINUTE).contains("on24hStay"));
        assertTrue(launch(DAY).contains("on24hStay"));
        assertFalse(launch(2 * DAY).contains("on24hStay"));
    }

    @Test
    public void dayBucketsReportedOnceEach() {
        // Paired with the events by index: days 7 and 13 both give the week event, 14 and 29 the
        // 14-day event, and 30 the 30-day event.
        int[] days = {1, 6, 7, 13, 14, 29, 30};
        String[] events = {"onNextDay", "on6day", "onWeek", "onWeek", "on14day", "on14day", "on30day"};
        for (int i = 0; i < days.length; i++) {
            prefs.edit().clear().commit();
            // Preferences are cleared each round, so every age is reported as if for the first
            // time, always after the 24-hour event.
            assertEquals(days[i] + " days", "on24hStay()" + events[i] + "Stay()", launch(days[i] * DAY));
        }
        // With the preferences left by the 30-day round, a launch 400 days on logs nothing.
        assertEquals("", launch(400 * DAY));
    }
}
