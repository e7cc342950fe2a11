/*
 * Answers package queries for string-parameter callers. hasSystemFeature parses param into a map
 * and asks PackageManager about its "feature" entry. getAppBean serializes the AppUtils.getBean
 * result for the context to JSON with Gson. JvmOverloads lets Java callers omit the context, which
 * then defaults to NativeManager's.
 */
package com.jalsania.wrap

import android.content.Context
import android.util.Log

import com.jalsania.bridge.NativeManager
import com.jalsania.sdk.common.utils.AppUtils
import com.google.gson.Gson

object PackageUtilWrap {

    private const val TAG = "PackageUtilWrap"

    @kotlin.jvm.JvmStatic
    @kotlin.jvm.JvmOverloads
    fun hasSystemFeature(param: String, context: Context = NativeManager.getContext()): Boolean {
        Log.d(TAG, "hasSystemFeature $param")
        var result = false
        val paramMap: HashMap<*, *> = NativeManager.convertToJsonMap(param)
        // A missing or non-string "feature" becomes empty, which returns false without querying
        // PackageManager.
        var feature = paramMap["feature"] as? String ?: ""
        if (feature.isNotEmpty()) {
            result = context.packageManager.hasSystemFeature(feature);
            Log.d(TAG, "hasSystemFeature: $feature $result");
        } else {
            Log.d(TAG, "hasSystemFeature \"$feature\" empty or null, return false");
        }
        return result
    }

    @kotlin.jvm.JvmStatic
    @kotlin.jvm.JvmOverloads
    fun getAppBean(param: String, context: Context = NativeManager.getContext()): String {
        Log.d(TAG, "getAppBean $param")
        val appInfo = AppUtils.getBean(context)
        val appInfoJson = Gson().toJson(appInfo)
        Log.d(TAG, "appInfoJson: $appInfoJson")
        return appInfoJson
    }
}
