// Stand-in for the OpenRUM APM agent's Gson hooks (com.openrum.sdk.agent.engine.external): each call goes straight to the given Gson.
package com.openrum.sdk.agent.engine.external;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonInstrumentation {
    public static Object fromJson(Gson gson, String json, Class<?> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public static Object fromJson(Gson gson, String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }
}
