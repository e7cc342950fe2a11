/*
 * Top-level functions that each take a string param: one forces a decor-view relayout, one resizes
 * a player view found through reflection, one returns safe-area data from CutoutHelper as JSON,
 * and one initializes CutoutHelper with an activity. Everything that touches views is posted or
 * run on the UI thread.
 */
@file:JvmName("ViewUtilWrap")

package com.jalsania.wrap

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.jalsania.bridge.NativeManager
import com.jalsania.unity.util.CutoutHelper
import com.google.gson.Gson
import java.lang.reflect.Field

/**
 * The param is only logged. The relayout can be requested from any thread because it is posted to
 * the main looper.
 */
fun forceDecorViewRequestLayout(param: String) {
    Log.d(TAG, "forceDecorViewRequestLayout param: $param")
    Handler(Looper.getMainLooper()).post {
        NativeManager.getActivity().window.decorView.requestLayout()
    }
}

/**
 * 设置layout的尺寸
 * @param param : String
 */
@Suppress("UNCHECKED_CAST")

fun setLayoutParam(param: String) {
    val currentActivity = NativeManager.getActivity()
    Log.d(TAG, "setLayoutParam: $param")
    val paramsJson = NativeManager.convertToJsonMap(param)
    // If a value is absent or not typed Int, the default is MATCH_PARENT; for example,
    // {"height":600} gives MATCH_PARENT by 600.
    val width = (paramsJson.get("width") as? Int) ?: ViewGroup.LayoutParams.MATCH_PARENT
    val height = (paramsJson.get("height") as? Int) ?: ViewGroup.LayoutParams.MATCH_PARENT
    Log.d(TAG, "setLayoutParam: $width, $height")
    currentActivity.runOnUiThread {
        try {
            // Reads the mUnityPlayer field declared in the superclass of the named class, taken
            // from the current activity. Any failure is only printed, and the layout stays
            // unchanged.
            val clazz: Class<*>? = Class.forName("com.norrinix.peng.gw.MainActivity").superclass
            val unityPlayerField: Field = clazz!!.getDeclaredField("mUnityPlayer")
            unityPlayerField.isAccessible = true
            val unityPlayer: View = unityPlayerField.get(currentActivity) as View
            val params = unityPlayer.layoutParams
            params.width = width
            params.height = height
            unityPlayer.layoutParams = params
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/**
 * 获取安全区域数据
 * @param param : String
 * @return String
 */
fun getSafeArea(param: String): String {
    Log.d(TAG, "getSafeArea: $param")
    val rect = CutoutHelper.getSafeRect()
    // The JSON field names come from the type CutoutHelper returns.
    val data =  Gson().toJson(rect)
    Log.d(TAG, "getSafeArea: $data")
    return data
}

/**
 * 初始化
 * @param activity : Activity
 */
@JvmOverloads
fun initViewUtils(activity: Activity = NativeManager.getActivity()) {
    CutoutHelper.initCutoutInfo(activity)
}

/**
 * Private to this file, so it does not clash with the TAG of the same name in the other wrap file.
 */
private const val TAG = "ViewUtil"
