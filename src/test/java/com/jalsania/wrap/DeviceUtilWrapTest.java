/*
 * Checks that headphone plug state reaches Unity as headphoneState messages, both the state
 * current at startup and a later change delivered as a broadcast.
 */
package com.jalsania.wrap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.norrinix.peng.gw.MainActivity;
import com.norrinix.peng.gw.UnityMessages;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilWrapTest {
    @Test
    public void headphoneStateReachesUnity() throws Exception {
        // Sent sticky before the app starts, so the state is already there when the app registers
        // for it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        MainActivity activity = UnityMessages.startApp();
        JSONObject atStart = UnityMessages.last("headphoneState");
        assertTrue(atStart.getBoolean("isPlugged"));
        assertTrue(atStart.getBoolean("hasMicrophone"));
        activity.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // Broadcast receivers run on the main looper, so it is idled before the newest message is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UnityMessages.last("headphoneState").getBoolean("isPlugged"));
    }
}
