/*
 * Static helpers that move data between the Java side and Unity. They expose the current Unity
 * activity and context, serialize maps into JSON text with Gson, and parse JSON text back into
 * plain maps with org.json. sendMessage delivers every outgoing string to the same Unity object
 * and method, so the receiver tells messages apart by their content.
 */
package com.jalsania.bridge;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The bridge between the wraps and Unity: the Unity activity and context, JSON in and out, and
 * messages to the one Unity object that receives them.
 */
public class NativeManager {
    private static final String TAG = "NativeManager";

    /** The Unity game object that receives every message, and its method. */
    public static final String RECEIVER_OBJECT = "NativeManager";
    public static final String RECEIVER_METHOD = "OnNativeMessage";

    /**
     * Can be null when Unity has no current activity; UnityWebBridge checks for that before using
     * it.
     */
    public static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    public static Context getContext() {
        return UnityPlayer.currentContext;
    }

    public static void sendMessage(String json) {
        Log.d(TAG, "sendMessage: " + json);
        // The message only arrives if a game object with exactly this name exists and has this
        // method.
        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT, RECEIVER_METHOD, json);
    }

    public static String convertToJsonString(Map<String, ?> map) {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(map);
    }

    /**
     * Parses a JSON object. Whole numbers come back as Integer (Long when too big), nested objects
     * and arrays as HashMap and ArrayList; empty or bad JSON gives an empty map.
     */
    public static HashMap<String, Object> convertToJsonMap(String json) {
        if (TextUtils.isEmpty(json)) {
            return new HashMap<>();
        }
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            Log.w(TAG, "convertToJsonMap: not a JSON object: " + json);
            return new HashMap<>();
        }
    }

    private static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each value is converted on its own, recursing into nested objects and arrays.
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Arrays keep their order: [1,{"a":null}] becomes a list holding 1 and a map whose
                // key a maps to null.
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // JSON null becomes Java null, so the resulting maps may hold keys with null values.
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
