/*
 * Forwards three kinds of window change as keyed messages: fold layout updates from the window
 * library, configuration changes, and multi-window mode changes. onStart and onStop must be called
 * in pairs. onStart attaches the one shared listener through a new tracker adapter, and onStop
 * detaches it. The other two methods only copy screen values out of the configuration they are
 * given.
 */
package com.jalsania.wrap

import android.app.Activity
import android.content.res.Configuration
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo

import com.jalsania.bridge.NativeManager

/**
 * Sends the fold state, configuration changes and multi-window changes to Unity. The fold state
 * is listened to from onStart to onStop.
 */
object FoldingFeatureWrap {
    private const val TAG = "FoldingFeatureWrap"
    private const val KEY_FOLD_STATE = "foldState"
    private const val KEY_CONFIGURATION = "configurationChanged"
    private const val KEY_MULTI_WINDOW = "multiWindowModeChanged"

    /**
     * Only the adapter from the latest onStart is kept, and onStop removes the listener through
     * it.
     */
    private var windowInfoTracker: WindowInfoTrackerCallbackAdapter? = null

    /**
     * One listener instance serves every start, so removal by reference finds the instance that
     * was added. Each layout update sends one message, with state and orientation as the library's
     * toString text.
     */
    private val layoutInfoListener = Consumer<WindowLayoutInfo> { info ->
        Log.d(TAG, "window layout info: $info")
        val result = HashMap<String, Any>()
        result["msgkey"] = KEY_FOLD_STATE
        // Without a folding feature the device is not foldable or the feature is not reported.
        val fold = info.displayFeatures.filterIsInstance<FoldingFeature>().firstOrNull()
        // The state, orientation and isSeparating keys appear only when this is true.
        result["hasFoldingFeature"] = fold != null
        if (fold != null) {
            result["state"] = fold.state.toString()
            result["orientation"] = fold.orientation.toString()
            result["isSeparating"] = fold.isSeparating
        }
        NativeManager.sendMessage(NativeManager.convertToJsonString(result))
    }

    @kotlin.jvm.JvmStatic
    fun onStart(activity: Activity) {
        Log.d(TAG, "onStart")
        val tracker = WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(activity))
        // The main executor delivers layout updates on the main thread.
        tracker.addWindowLayoutInfoListener(
            activity,
            ContextCompat.getMainExecutor(activity),
            layoutInfoListener
        )
        windowInfoTracker = tracker
    }

    @kotlin.jvm.JvmStatic
    fun onStop(activity: Activity) {
        Log.d(TAG, "onStop")
        windowInfoTracker?.removeWindowLayoutInfoListener(layoutInfoListener)
        windowInfoTracker = null
    }

    @kotlin.jvm.JvmStatic
    fun onConfigurationChanged(activity: Activity, config: Configuration) {
        Log.d(TAG, "onConfigurationChanged: $config")
        val result = configurationResult(KEY_CONFIGURATION, config)
        NativeManager.sendMessage(NativeManager.convertToJsonString(result))
    }

    @kotlin.jvm.JvmStatic
    fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, config: Configuration) {
        Log.d(TAG, "onMultiWindowModeChanged: $isInMultiWindowMode")
        val result = configurationResult(KEY_MULTI_WINDOW, config)
        // Same fields as a configuration change, plus this flag.
        result["isInMultiWindowMode"] = isInMultiWindowMode
        NativeManager.sendMessage(NativeManager.convertToJsonString(result))
    }

    /**
     * Returns a mutable map so the caller can add keys before sending.
     */
    private fun configurationResult(msgKey: String, config: Configuration): HashMap<String, Any> {
        val result = HashMap<String, Any>()
        result["msgkey"] = msgKey
        // 1 is portrait, 2 is landscape.
        result["orientation"] = config.orientation
        // Values are in dp for the current window, so they change with split screen as well as
        // rotation.
        result["screenWidthDp"] = config.screenWidthDp
        result["screenHeightDp"] = config.screenHeightDp
        result["smallestScreenWidthDp"] = config.smallestScreenWidthDp
        return result
    }
}
