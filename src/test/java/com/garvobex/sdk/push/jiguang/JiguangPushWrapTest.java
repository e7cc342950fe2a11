/*
 * Calls the push wrapper's static bridge methods, which take a JSON string and answer the Unity
 * side under a message key. ok() reads the newest answer for a key and checks its success envelope
 * before the test reads any payload field. start() launches the app and calls init with an empty
 * object before anything else. The tests cover alias binding and removal, tag membership, client
 * id stability, notification permission status and the settings intent, clearing posted
 * notifications, and calls the app makes at startup.
 */
package com.garvobex.sdk.push.jiguang;

import static com.garvobex.sdk.push.jiguang.JiguangPushWrap.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.norrinix.peng.gw.MainActivity;
import com.norrinix.peng.gw.UnityMessages;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JiguangPushWrapTest {
    private static MainActivity start() {
        MainActivity activity = UnityMessages.startApp();
        init("{}");
        return activity;
    }

    /** The newest reply with this key; its envelope says success. */
    private static JSONObject ok(String msgkey) throws Exception {
        // Several calls can answer under one key, so only the newest answer is checked.
        JSONObject reply = UnityMessages.last(msgkey);
        assertEquals(0, reply.getInt("statusCode"));
        assertEquals("code = 0", reply.getString("statusDesc"));
        return reply;
    }

    @Test
    public void aliasSetReadBackAndUnbound() throws Exception {
        start();
        bindAlias("{\"alias\":\"player_1001\"}");
        ok("key_sdk_set_alias");
        getAlias("{}");
        assertEquals("player_1001", ok("key_sdk_get_alias").getString("alias"));
        unBindAlias("{}");
        ok("key_sdk_delete_alias");
        getAlias("{}");
        // After unbinding, the alias answer carries no alias field at all, not an empty one.
        assertFalse(ok("key_sdk_get_alias").has("alias"));
    }

    @Test
    public void bindAliasWithoutAliasKey() throws Exception {
        start();
        bindAlias("{\"alias\":\"player_1001\"}");
        // An object without an alias key still succeeds and leaves no alias bound, replacing the
        // one set just before.
        bindAlias("{}");
        ok("key_sdk_set_alias");
        getAlias("{}");
        assertFalse(ok("key_sdk_get_alias").has("alias"));
    }

    @Test
    public void tagsAddedListedCheckedAndCleaned() throws Exception {
        start();
        setTag("{\"tag\":\"vip\"}");
        setTag("{\"tag\":\"zone_3\"}");
        ok("key_sdk_add_tag");
        checkTagBindState("{\"tag\":\"vip\"}");
        // isBind is a string: "0" while the tag is bound and "1" once it is deleted.
        assertEquals("0", ok("key_sdk_check_tag_bind").getString("isBind"));
        deleteTag("{\"tag\":\"vip\"}");
        ok("key_sdk_delete_tag");
        checkTagBindState("{\"tag\":\"vip\"}");
        assertEquals("1", ok("key_sdk_check_tag_bind").getString("isBind"));
        getAllTag("{}");
        // The tag list comes back as a JSON array inside a string field.
        assertEquals("[\"zone_3\"]", ok("key_sdk_get_all_tag").getString("tags"));
        cleanTag("{}");
        ok("key_sdk_clean_tag");
        getAllTag("{}");
        assertEquals("[]", ok("key_sdk_get_all_tag").getString("tags"));
    }

    @Test
    public void clientIdKeptAcrossCallsAndToken() throws Exception {
        start();
        getClientId("{}");
        String id = ok("key_sdk_get_client_id").getString("clientId");
        assertFalse(id.isEmpty());
        getClientId("{}");
        assertEquals(id, ok("key_sdk_get_client_id").getString("clientId"));
        // getToken returns the same id directly rather than through a message.
        assertEquals(id, getToken("{}"));
    }

    @Test
    public void notificationStatusBothWays() throws Exception {
        NotificationManager manager = (NotificationManager) start().getSystemService(Context.NOTIFICATION_SERVICE);
        // Both states are tried: the direct boolean return and the message reply must agree with
        // the shadow manager's setting.
        for (boolean enabled : new boolean[]{false, true}) {
            shadowOf(manager).setNotificationsEnabled(enabled);
            assertEquals(enabled, isNotificationEnabled("{}"));
            checkNotificationPermissionStatus("{}");
            assertEquals(enabled, ok("key_sdk_check_notification_enable").getBoolean("enableNotification"));
        }
    }

    @Test
    public void notificationSettingAndBar() {
        MainActivity activity = start();
        goToNotificationSetting("{}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        // The settings intent names the app's own package in the package extra.
        assertEquals("com.norrinix.peng.gw", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, new Notification());
        manager.notify(2, new Notification());
        // Both notifications posted just above must be gone afterwards.
        clearNotificationBar("{}");
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void appsOwnPushCalls() {
        UnityMessages.startApp();
        // Starting the app alone makes the two push calls asserted below, logged under the push
        // manager's tag.
        String calls = ShadowLog.getLogsForTag("JiguangPushManager").toString();
        assertTrue(calls.contains("initHuaweiAGC"));
        assertTrue(calls.contains("clearBadgeNumber"));
    }
}
