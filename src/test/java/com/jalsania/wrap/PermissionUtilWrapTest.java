/*
 * Checks that a permission result reaches Unity three ways: one permissionsResult message that
 * splits granted from denied names, and separate permissionsGranted and permissionsDenied messages
 * for each side.
 */
package com.jalsania.wrap;

import static org.junit.Assert.*;

import android.content.pm.PackageManager;

import com.norrinix.peng.gw.UnityMessages;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilWrapTest {
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String MIC = "android.permission.RECORD_AUDIO";

    /**
     * Builds the one-name JSON array text that the messages carry, such as
     * ["android.permission.CAMERA"].
     */
    private static String only(String permission) {
        return "[\"" + permission + "\"]";
    }

    @Test
    public void permissionResultsReachUnity() throws Exception {
        // The result is passed straight to the activity, with CAMERA granted and RECORD_AUDIO
        // denied under request code 7.
        UnityMessages.startApp().onRequestPermissionsResult(7, new String[]{CAMERA, MIC},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        JSONObject result = UnityMessages.last("permissionsResult");
        assertEquals(7, result.getInt("requestCode"));
        assertEquals(only(CAMERA), result.getString("granted"));
        assertEquals(only(MIC), result.getString("denied"));
        assertEquals(only(CAMERA), UnityMessages.last("permissionsGranted").getString("permissions"));
        JSONObject denied = UnityMessages.last("permissionsDenied");
        assertEquals(7, denied.getInt("requestCode"));
        assertEquals(only(MIC), denied.getString("permissions"));
    }
}
