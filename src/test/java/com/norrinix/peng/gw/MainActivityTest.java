/*
 * Checks what MainActivity's startup leaves in place: the application class, the UnityPlayer as
 * the content view, the window flags, the SDK's init logged by both plug-ins, and a notice board.
 */
package com.norrinix.peng.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.WindowManager;

import com.jalsania.notice.NoticeBoardWrap;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void onCreateSetsUpTheGame() {
        MainActivity activity = UnityMessages.startApp();

        assertTrue(activity.getApplication() instanceof GameApplication);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        // UnityPlayer.currentActivity is static, so this also shows it points at this activity and
        // not at one from an earlier test.
        assertSame(activity, UnityPlayer.currentActivity);

        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // The flag is one bit of flags, so it is masked out and not compared with the whole field.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                params.layoutInDisplayCutoutMode);

        // The SDK's init reached both plug-ins through the bus, with the manifest's settings.
        assertTrue(logged("TurboAgent", "init(appId=80237, appName=peng, appChannel=2_15"));
        assertTrue(logged("GDTManager2", "logActionInit("));

        assertNotNull(NoticeBoardWrap.getNoticeBoard());
    }

    private static boolean logged(String tag, String start) {
        // Matches by prefix, so extra arguments after the expected start of the message do not
        // matter.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(start));
    }
}
