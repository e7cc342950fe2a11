/*
 * Checks that window-layout and configuration events reach Unity. The first test swaps in a
 * WindowInfoTracker whose flow emits one half-opened fold and reads the foldState message sent at
 * startup. The second changes the resource qualifiers, calls the activity's configuration and
 * multi-window callbacks directly, and reads the two messages they send.
 */
package com.jalsania.wrap;

import static org.junit.Assert.*;

import android.content.res.Configuration;
import android.graphics.Rect;

import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import com.norrinix.peng.gw.MainActivity;
import com.norrinix.peng.gw.UnityMessages;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import kotlinx.coroutines.flow.FlowKt;

@RunWith(RobolectricTestRunner.class)
public class FoldingFeatureWrapTest {
    @Test
    public void foldStateReachesUnity() throws Exception {
        FoldingFeature fold = new FoldingFeature() {
            // A horizontal hinge line at y = 1200 across a 1080-pixel width, with zero height.
            public Rect getBounds() { return new Rect(0, 1200, 1080, 1200); }
            public boolean isSeparating() { return false; }
            public OcclusionType getOcclusionType() { return OcclusionType.NONE; }
            public Orientation getOrientation() { return Orientation.HORIZONTAL; }
            public State getState() { return State.HALF_OPENED; }
        };
        WindowLayoutInfo info = new WindowLayoutInfo(Collections.singletonList(fold));
        // Every tracker is decorated to return a flow of this one layout, so the activity sees the
        // fold as soon as it starts collecting.
        WindowInfoTracker.overrideDecorator(tracker -> activity -> FlowKt.flowOf(info));
        try {
            UnityMessages.startApp();
        } finally {
            // Resetting in finally restores the default tracker for later tests even if start
            // fails.
            WindowInfoTracker.reset();
        }
        JSONObject state = UnityMessages.last("foldState");
        assertTrue(state.getBoolean("hasFoldingFeature"));
        assertEquals("HALF_OPENED", state.getString("state"));
        assertEquals("HORIZONTAL", state.getString("orientation"));
        assertFalse(state.getBoolean("isSeparating"));
    }

    @Test
    public void configurationAndMultiWindowChangesReachUnity() throws Exception {
        MainActivity activity = UnityMessages.startApp();
        // Puts the resources into a 640 x 360 dp landscape configuration, which the activity's
        // callbacks then pass on.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        Configuration config = activity.getResources().getConfiguration();
        activity.onConfigurationChanged(config);
        activity.onMultiWindowModeChanged(true, config);
        JSONObject changed = UnityMessages.last("configurationChanged");
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, changed.getInt("orientation"));
        assertEquals(640, changed.getInt("screenWidthDp"));
        assertEquals(360, changed.getInt("screenHeightDp"));
        assertTrue(UnityMessages.last("multiWindowModeChanged").getBoolean("isInMultiWindowMode"));
    }
}
