/*
 * Checks ViewUtilWrap's effect on the real view tree: resizing the Unity player from JSON, forcing
 * a decor-view layout, and the safe area computed from window metrics. Each check idles the main
 * looper so the layout has run before sizes or layout counts are read.
 */
package com.jalsania.wrap;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.window.layout.WindowMetrics;
import androidx.window.layout.WindowMetricsCalculator;

import com.norrinix.peng.gw.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilWrapTest {
    /**
     * Counts global-layout passes on the decor view.
     */
    private int layouts;

    private static void assertSize(View view, int width, int height) {
        // The layout pass waits on the main looper, so sizes stay stale until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        View parent = (View) view.getParent();
        // MATCH_PARENT here means "expect the parent's size", since the view's real size is only
        // known after layout.
        assertEquals(width == MATCH_PARENT ? parent.getWidth() : width, view.getWidth());
        assertEquals(height == MATCH_PARENT ? parent.getHeight() : height, view.getHeight());
    }

    @Test
    public void setLayoutParamResizesUnityPlayer() {
        // The player is the first child of the content frame.
        View player = ((ViewGroup) UnityMessages.startApp().findViewById(android.R.id.content)).getChildAt(0);
        ViewUtilWrap.setLayoutParam("{\"width\":200,\"height\":100}");
        assertSize(player, 200, 100);
        // An omitted height falls back to match-parent, so the player keeps the parent's height.
        ViewUtilWrap.setLayoutParam("{\"width\":150}");
        assertSize(player, 150, MATCH_PARENT);
        ViewUtilWrap.setLayoutParam("{}");
        assertSize(player, MATCH_PARENT, MATCH_PARENT);
    }

    @Test
    public void forceDecorViewRequestLayoutLaysOut() {
        View decor = UnityMessages.startApp().getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> layouts++);
        ViewUtilWrap.forceDecorViewRequestLayout("{}");
        // The request only schedules layout, so nothing has run right after the call.
        assertEquals(0, layouts);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, layouts);
    }

    @Test
    public void safeAreaLeavesOutTheCutout() {
        UnityMessages.startApp();
        // A 1080 x 2400 window whose cutout takes 80 px at the top and 40 px at the bottom.
        WindowMetrics metrics = new WindowMetrics(new Rect(0, 0, 1080, 2400), new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 80, 0, 40)).build());
        WindowMetricsCalculator.overrideDecorator(calculator -> new WindowMetricsCalculator() {
            public WindowMetrics computeCurrentWindowMetrics(Activity activity) { return metrics; }
            public WindowMetrics computeMaximumWindowMetrics(Activity activity) { return metrics; }
        });
        try {
            // initViewUtils reads the metrics here; getSafeArea is called after the reset, so the
            // value must have been kept from this call.
            ViewUtilWrap.initViewUtils();
        } finally {
            WindowMetricsCalculator.reset();
        }
        // Bottom is 2400 - 40 = 2360; the left and right edges are untouched because the cutout
        // has no side insets.
        assertEquals("{\"left\":0,\"top\":80,\"right\":1080,\"bottom\":2360}", ViewUtilWrap.getSafeArea("{}"));
    }
}
