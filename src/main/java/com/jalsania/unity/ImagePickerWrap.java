/*
 * Acts only on results carrying REQUEST_CODE_PICK_IMAGE and answers each with one message holding
 * a status code, the uri and a path. A cancel or a missing uri gives status 1 with empty strings.
 * A file uri is reported with its own path at once. Any other uri is copied into
 * cache/image_picker on the global executor. It is then reported with status 0 and the copy's
 * path, or with -1 and an empty path if copying throws.
 */
package com.jalsania.unity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.jalsania.bridge.NativeManager;
import com.jalsania.sdk.common.utils.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands the image picker's result to Unity. A picked content uri is copied into the cache, so
 * Unity gets a file path it can read.
 */
public class ImagePickerWrap {
    private static final String TAG = "ImagePickerWrap";

    /** The request code the image picker is started with. */
    public static final int REQUEST_CODE_PICK_IMAGE = 0x1A01;

    private static final String KEY_IMAGE_PICKER_RESULT = "imagePickerResult";
    private static final int CODE_PICKED = 0;
    private static final int CODE_CANCELLED = 1;
    private static final int CODE_FAILED = -1;

    public static void handlePickerResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE_PICK_IMAGE) {
            return;
        }
        Uri uri = intent != null ? intent.getData() : null;
        Log.d(TAG, "handlePickerResult resultCode = " + resultCode + ", uri = " + uri);
        // A RESULT_OK without a uri is reported as a cancel, not a failure.
        if (resultCode != Activity.RESULT_OK || uri == null) {
            sendResult(CODE_CANCELLED, "", "");
            return;
        }
        // A file uri already names a readable path. Nothing is copied, and the message goes out on
        // the calling thread.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            sendResult(CODE_PICKED, uri.toString(), uri.getPath());
            return;
        }
        // Read on the calling thread and captured by the task. The copy and its message run on a
        // pool thread.
        Context context = NativeManager.getContext();
        ThreadUtils.executeByGlobalExecutor(() -> {
            try {
                File file = copyToCache(context, uri);
                sendResult(CODE_PICKED, uri.toString(), file.getAbsolutePath());
            } catch (Exception e) {
                Log.e(TAG, "handlePickerResult copy failed", e);
                sendResult(CODE_FAILED, uri.toString(), "");
            }
        });
    }

    private static File copyToCache(Context context, Uri uri) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        // The extension comes from the MIME type the resolver reports; image/png, for example,
        // gives png. When none is found, the file name has no extension.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        File dir = new File(context.getCacheDir(), "image_picker");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        File file = new File(dir, "picked_" + System.currentTimeMillis() + (extension != null ? "." + extension : ""));
        // try-with-resources skips closing a null stream, so a null from openInputStream reaches
        // the check below and becomes an IOException.
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            // Copies in 8 KB blocks until read returns -1. Writing only n bytes keeps a short last
            // block from adding leftover buffer data.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /**
     * Every message carries all four keys; an empty string stands for a uri or path that is not
     * there.
     */
    private static void sendResult(int code, String uri, String path) {
        Map<String, Object> result = new HashMap<>();
        result.put("msgkey", KEY_IMAGE_PICKER_RESULT);
        result.put("statusCode", code);
        result.put("uri", uri);
        result.put("path", path);
        NativeManager.sendMessage(NativeManager.convertToJsonString(result));
    }
}
