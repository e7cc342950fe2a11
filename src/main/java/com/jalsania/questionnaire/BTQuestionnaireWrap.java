/*
 * Wraps a survey list result in the fixed envelope Unity expects, tags it with msgkey, and sends
 * it through NativeManager.
 */
package com.jalsania.questionnaire;

import com.jalsania.bridge.NativeManager;

import java.util.HashMap;
import java.util.Map;

public class BTQuestionnaireWrap {
    public static final String KEY_QUESTIONNAIRE_LIST = "questionnaireList";

    /**
     * Sends the survey list to Unity: "data" is the list as JSON text, "statusCode" 0 on success.
     */
    public static void notifyQuestionnaireList(String json, int code, String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("msgkey", KEY_QUESTIONNAIRE_LIST);
        result.put("statusCode", code);
        result.put("statusDesc", msg);
        // Put in as a string, so the list arrives inside the envelope as escaped JSON text, not as
        // a nested array.
        result.put("data", json);
        NativeManager.sendMessage(NativeManager.convertToJsonString(result));
    }
}
