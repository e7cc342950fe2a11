/*
 * Checks the device and process memory figures that MemoryUtilWrap returns. Two shadows give the
 * per-process and PSS values Robolectric lacks, and the test sets the device figures on the
 * ActivityManager shadow after the app starts. The expected strings follow from the shadows'
 * kilobyte values.
 */
package com.jalsania.wrap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.norrinix.peng.gw.UnityMessages;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDebug;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MemoryUtilWrapTest.ProcessMemory.class, MemoryUtilWrapTest.Pss.class})
public class MemoryUtilWrapTest {
    /** Android's per-process figures, which Robolectric lacks. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // Debug.MemoryInfo counts in kB, so this is 4 MB native and 3 MB Dalvik; the stats
            // report these as native-heap=4mb, java-heap=3mb and total-pss=7mb.
            info.nativePss = info.nativePrivateDirty = 4 * 1024;
            info.dalvikPss = info.dalvikPrivateDirty = 3 * 1024;
            return new Debug.MemoryInfo[]{info};
        }
    }

    @Implements(Debug.class)
    public static class Pss extends ShadowDebug {
        @Implementation
        protected static long getPss() {
            // 5632 kB, or 5.5 MB; getDebugPss returns 5, so the fraction is dropped.
            return 5 * 1024 + 512;
        }
    }

    @Test
    public void memoryFiguresOfTheDevice() throws Exception {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.availMem = 1000;
        mi.totalMem = 4000;
        mi.lowMemory = true;
        // The figures are set on the activity's own ActivityManager, the one the wrap's queries
        // reach.
        shadowOf((ActivityManager) UnityMessages.startApp().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        JSONObject info = new JSONObject(MemoryUtilWrap.getMemoryInfo("{}"));
        assertEquals(1000, info.getLong("availMem"));
        assertEquals(4000, info.getLong("totalMem"));
        assertTrue(info.getBoolean("lowMemory"));

        assertEquals("{summary.java-heap=3mb,     summary.native-heap=4mb,     summary.code=0mb,     summary.stack=0mb,"
                + "     summary.graphics=0mb,     summary.private-other=0mb,     summary.system=0mb,     summary.total-pss=7mb,"
                + "     summary.total-swap=0mb}", MemoryUtilWrap.getDebugMemoryStats("{}"));
        assertEquals(5, MemoryUtilWrap.getDebugPss("{}"));
    }
}
