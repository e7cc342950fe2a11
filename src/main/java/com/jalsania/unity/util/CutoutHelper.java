/*
 * Computes the part of the activity's window that the display cutout leaves free and keeps it in a
 * static field for getSafeRect. The field is all zeros until initCutoutInfo first runs.
 */
package com.jalsania.unity.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.window.layout.WindowMetrics;
import androidx.window.layout.WindowMetricsCalculator;

/**
 * Works out the part of the activity's window that the display cutout leaves free.
 */
public class CutoutHelper {
    private static final String TAG = "CutoutHelper";

    /**
     * Replaced by a new object on each call, never changed in place. A SafeRect already handed out
     * keeps its values.
     */
    private static SafeRect safeRect = new SafeRect();

    /** The safe area in window pixels, origin at the window's top left; Gson writes its fields. */
    public static class SafeRect {
        public int left;
        public int top;
        public int right;
        public int bottom;
    }

    public static void initCutoutInfo(Activity activity) {
        WindowMetrics metrics = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(activity);
        Rect bounds = metrics.getBounds();
        // From API 30 the window metrics carry the insets; before that they come from the attached
        // decor view.
        WindowInsetsCompat insets = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? metrics.getWindowInsets()
                : ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
        // With no insets, for example before the decor view is attached, the cutout counts as zero
        // and the whole window is safe.
        Insets cutout = insets != null ? insets.getInsets(WindowInsetsCompat.Type.displayCutout()) : Insets.NONE;
        SafeRect rect = new SafeRect();
        rect.left = cutout.left;
        rect.top = cutout.top;
        // right and bottom are far edges, not margins. A 1080 x 2400 window with an 80 px top
        // cutout gives 0, 80, 1080, 2400.
        rect.right = bounds.width() - cutout.right;
        rect.bottom = bounds.height() - cutout.bottom;
        safeRect = rect;
        Log.d(TAG, "initCutoutInfo: window " + bounds + ", cutout " + cutout);
    }

    public static SafeRect getSafeRect() {
        return safeRect;
    }
}
