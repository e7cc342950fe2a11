/*
 * Launches the app under Robolectric and reads back what it sent to Unity, as lines logged under
 * the tag Unity. sent parses each matching line into JSON in log order, and last searches that
 * list from the newest end. Neither clears the log, so each call rescans everything logged so far.
 * waitFor keeps draining the main looper until a condition holds, and fails after ten seconds.
 */
package com.norrinix.peng.gw;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app as Android does and reads what it sent to Unity. */
public final class UnityMessages {
    /**
     * Only Unity log lines that start with this exact text count as messages, and whatever follows
     * it must be one JSON object.
     */
    private static final String PREFIX = "UnitySendMessage NativeManager.OnNativeMessage: ";

    private UnityMessages() {
    }

    /** GameApplication, then MainActivity through create, start and resume. */
    public static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks that startup posted to the main looper, so the messages they send are
        // logged before startApp returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Every message sent to Unity so far, oldest first. */
    public static List<JSONObject> sent() {
        List<JSONObject> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(PREFIX)) {
                try {
                    messages.add(new JSONObject(item.msg.substring(PREFIX.length())));
                } catch (JSONException e) {
                    // A matching line that is not JSON fails the test instead of being skipped,
                    // and the failure message is the whole line.
                    throw new AssertionError(item.msg, e);
                }
            }
        }
        return messages;
    }

    /** The newest message with this msgkey, or null. */
    public static JSONObject last(String msgkey) {
        List<JSONObject> messages = sent();
        // Scans from the end so that the newest match wins.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (msgkey.equals(messages.get(i).optString("msgkey"))) {
                return messages.get(i);
            }
        }
        return null;
    }

    /** Runs main-looper work until the condition holds, for work that other threads post. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is ten seconds of wall time; a condition that already holds returns at once
        // without running the looper.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The pause gives other threads time to post their work before the next idle; an
                // interrupt fails the test.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
