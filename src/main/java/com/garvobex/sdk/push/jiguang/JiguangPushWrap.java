/*
 * Exposes Jiguang push operations to the native side through NativeManager: each public method
 * takes a params string (JSON where needed) and delegates to the JiguangPushManager singleton
 * using NativeManager's activity. Replies go back as JSON messages built from maps holding msgkey,
 * statusCode and statusDesc. Some replies are sent at once (client id, notification state), while
 * alias and tag replies arrive later through the shared static listener. Only init registers that
 * listener, so alias and tag results are forwarded by this class only after init has run.
 */
package com.garvobex.sdk.push.jiguang;

import com.jalsania.bridge.NativeManager;
import com.garvobex.sdk.push.jiguang.listener.JiguangPushListener;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * @description 极光推送的包装实现类；
 */
public class JiguangPushWrap {
    /**
     * Message key of the reply from getClientId, which carries the registration ID under
     * "clientId".
     */
    public static final String KEY_GET_REGISTER_ID = "key_sdk_get_client_id";

    /**
     * Keys used to label alias and tag replies sent from the listener callbacks.
     */
    public static final String KEY_SET_ALIAS = "key_sdk_set_alias";
    public static final String KEY_DELETE_ALIAS = "key_sdk_delete_alias";
    public static final String KEY_GET_ALIAS = "key_sdk_get_alias";

    public static final String KEY_ADD_TAG = "key_sdk_add_tag";
    public static final String KEY_DELETE_TAG = "key_sdk_delete_tag";
    public static final String KEY_CLEAN_TAG = "key_sdk_clean_tag";
    public static final String KEY_GET_ALL_TAG = "key_sdk_get_all_tag";
    public static final String KEY_CHECK_TAG_BIND = "key_sdk_check_tag_bind";

    /**
     * Message key of the reply from checkNotificationPermissionStatus.
     */
    public static final String KEY_CHECK_NOTIFICATION_ENABLE = "key_sdk_check_notification_enable";

    /**
     * Shared by every call; it references RESULT_KEY_CODE and RESULT_KEY_DESC declared below,
     * which works because constant String fields are inlined at compile time.
     */
    private static final JiguangPushListener listener = new JiguangPushListener() {

        @Override
        public void setAlias(int code) {
            sendResult(KEY_SET_ALIAS, code);
        }

        @Override
        public void deleteAlias(int code) {
            sendResult(KEY_DELETE_ALIAS, code);
        }

        @Override
        public void getAlias(int code, String alias) {
            // Same reply shape as sendResult, with the looked-up alias added.
            Map<String, Object> result = new HashMap<>();
            result.put("msgkey", KEY_GET_ALIAS);
            result.put(RESULT_KEY_CODE, code);
            result.put(RESULT_KEY_DESC, "code = " + code);
            result.put("alias", alias);
            NativeManager.sendMessage(NativeManager.convertToJsonString(result));
        }

        @Override
        public void addTag(int code) {
            sendResult(KEY_ADD_TAG, code);
        }

        @Override
        public void deleteTag(int code) {
            sendResult(KEY_DELETE_TAG, code);
        }

        @Override
        public void cleanTag(int code) {
            sendResult(KEY_CLEAN_TAG, code);
        }

        @Override
        public void getAllTag(int code, Set<String> tags) {
            Map<String, Object> result = new HashMap<>();
            result.put("msgkey", KEY_GET_ALL_TAG);
            result.put(RESULT_KEY_CODE, code);
            result.put(RESULT_KEY_DESC, "code = " + code);
            // The tag set is serialized by Gson to a JSON array string, so it is nested as a
            // string inside the outer message, not as an array.
            result.put("tags", new Gson().toJson(tags));
            NativeManager.sendMessage(NativeManager.convertToJsonString(result));
        }

        @Override
        public void checkTagBindState(int code, boolean bind) {
            Map<String, Object> result = new HashMap<>();
            result.put("msgkey", KEY_CHECK_TAG_BIND);
            result.put(RESULT_KEY_CODE, code);
            result.put(RESULT_KEY_DESC, "code = " + code);
            // Encoded as a string and inverted: "0" means bound, "1" means not bound.
            result.put("isBind", bind ? "0" : "1");
            NativeManager.sendMessage(NativeManager.convertToJsonString(result));
        }
    };

    private static final String RESULT_KEY_CODE = "statusCode";
    private static final String RESULT_KEY_DESC = "statusDesc";

    /**
     * Common reply shape; statusDesc only echoes the code, so code 0 gives "code = 0".
     */
    public static void sendResult(String msgKey, int code) {
        Map<String, Object> result = new HashMap<>();
        result.put("msgkey", msgKey);
        result.put(RESULT_KEY_CODE, code);
        result.put(RESULT_KEY_DESC, "code = " + code);
        NativeManager.sendMessage(NativeManager.convertToJsonString(result));
    }

    /**
     * params is ignored; the listener is set before init so callbacks from initialization can
     * already be forwarded.
     */
    public static void init(String params) {
        JiguangPushManager.getInstance().setListener(listener);
        JiguangPushManager.getInstance().init(NativeManager.getActivity());
    }

    /**
     * Answers synchronously and always reports statusCode 0, whatever registration ID is returned.
     */
    public static void getClientId(String params) {
        String registrationId = JiguangPushManager.getInstance().getRegistrationId(NativeManager.getActivity());
        Map<String, Object> result = new HashMap<>();
        result.put("msgkey", KEY_GET_REGISTER_ID);
        result.put(RESULT_KEY_CODE, 0);
        result.put(RESULT_KEY_DESC, "code = " + 0);
        result.put("clientId", registrationId);
        NativeManager.sendMessage(NativeManager.convertToJsonString(result));
    }

    public static void bindAlias(String params) {
        // Expects params to be a JSON object; a non-string "alias" value makes the cast throw
        // ClassCastException, and a missing key passes null on.
        Map<String, Object> map = NativeManager.convertToJsonMap(params);
        String alias = (String) map.get("alias");
        JiguangPushManager.getInstance().setAlias(NativeManager.getActivity(), alias);
    }

    public static void unBindAlias(String params) {
        // No reply here; the outcome arrives later through the listener's deleteAlias.
        JiguangPushManager.getInstance().deleteAlias(NativeManager.getActivity());
    }

    public static void getAlias(String params) {
        JiguangPushManager.getInstance().getAlias(NativeManager.getActivity());
    }

    public static void setTag(String params) {
        // Same parsing as bindAlias but with the "tag" key; the result comes back through addTag.
        Map<String, Object> map = NativeManager.convertToJsonMap(params);
        String tag = (String) map.get("tag");
        JiguangPushManager.getInstance().addTags(NativeManager.getActivity(), tag);
    }

    public static void deleteTag(String params) {
        Map<String, Object> map = NativeManager.convertToJsonMap(params);
        String tag = (String) map.get("tag");
        JiguangPushManager.getInstance().deleteTags(NativeManager.getActivity(), tag);
    }

    public static void cleanTag(String params) {
        JiguangPushManager.getInstance().cleanTags(NativeManager.getActivity());
    }

    public static void getAllTag(String params) {
        JiguangPushManager.getInstance().getAllTags(NativeManager.getActivity());
    }

    public static void checkTagBindState(String params) {
        Map<String, Object> map = NativeManager.convertToJsonMap(params);
        String tag = (String) map.get("tag");
        JiguangPushManager.getInstance().checkTagBindState(NativeManager.getActivity(), tag);
    }

    /**
     * Returns the state directly to the caller, unlike checkNotificationPermissionStatus, which
     * sends it as a message.
     */
    public static boolean isNotificationEnabled(String params) {
        return JiguangPushManager.getInstance().isNotificationEnabled(NativeManager.getActivity());
    }

    public static void checkNotificationPermissionStatus(String params) {
        boolean enabled = JiguangPushManager.getInstance().isNotificationEnabled(NativeManager.getActivity());
        Map<String, Object> result = new HashMap<>();
        result.put("msgkey", KEY_CHECK_NOTIFICATION_ENABLE);
        result.put(RESULT_KEY_CODE, 0);
        result.put(RESULT_KEY_DESC, "code = " + 0);
        // Stored as a boolean, unlike the string-encoded isBind flag.
        result.put("enableNotification", enabled);
        NativeManager.sendMessage(NativeManager.convertToJsonString(result));
    }

    public static void goToNotificationSetting(String params) {
        JiguangPushManager.getInstance().goToAppNotificationSettings(NativeManager.getActivity());
    }

    public static void clearNotificationBar(String params) {
        JiguangPushManager.getInstance().clearNotificationBar(NativeManager.getActivity());
    }

    /**
     * Returned directly to the caller; no message is sent.
     */
    public static String getToken(String params) {
        return JiguangPushManager.getInstance().getToken(NativeManager.getActivity());
    }
}
