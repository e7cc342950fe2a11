/*
 * Checks that image-picker results reach Unity as imagePickerResult messages. pick() starts an
 * ACTION_PICK for result, feeds back a result through Robolectric's activity shadow, and returns
 * the newest such message, or null if none has been sent.
 */
package com.jalsania.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.norrinix.peng.gw.MainActivity;
import com.norrinix.peng.gw.UnityMessages;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerWrapTest {
    private static JSONObject pick(MainActivity activity, int requestCode, int resultCode, Uri uri) {
        Intent picker = new Intent(Intent.ACTION_PICK).setType("image/*");
        activity.startActivityForResult(picker, requestCode);
        // A null uri sends a result with no Intent, as a cancelled picker does.
        shadowOf(activity).receiveResult(picker, resultCode, uri == null ? null : new Intent().setData(uri));
        return UnityMessages.last("imagePickerResult");
    }

    @Test
    public void pickerResultsReachUnity() throws Exception {
        MainActivity activity = UnityMessages.startApp();
        Uri file = Uri.parse("file:///sdcard/a.png");
        // Request code 5 is not the picker's, so no message is sent; null holds only because no
        // earlier imagePickerResult exists.
        assertNull(pick(activity, 5, Activity.RESULT_OK, file));
        assertEquals("/sdcard/a.png", pick(activity, ImagePickerWrap.REQUEST_CODE_PICK_IMAGE, Activity.RESULT_OK, file).getString("path"));
        // A cancel gives status 1 with an empty path.
        JSONObject cancel = pick(activity, ImagePickerWrap.REQUEST_CODE_PICK_IMAGE, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancel.getInt("statusCode"));
        assertEquals("", cancel.getString("path"));

        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A12");
        // The shadow resolver serves these three bytes for this content URI.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        pick(activity, ImagePickerWrap.REQUEST_CODE_PICK_IMAGE, Activity.RESULT_OK, uri);
        // The content result arrives later than the call, so this waits until the newest message
        // is no longer the earlier cancel, whose status was 1.
        UnityMessages.waitFor(() -> UnityMessages.last("imagePickerResult").optInt("statusCode") != 1);
        JSONObject result = UnityMessages.last("imagePickerResult");
        assertEquals(0, result.getInt("statusCode"));
        assertEquals(uri.toString(), result.getString("uri"));
        // The reported path names a local file that holds the same three bytes the resolver
        // served.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(Paths.get(result.getString("path"))));
    }
}
