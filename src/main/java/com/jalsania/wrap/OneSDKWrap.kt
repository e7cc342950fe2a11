/*
 * Passes the activity to the manager singleton's init, after logging the activity's class name.
 */
package com.jalsania.wrap

import android.app.Activity
import android.util.Log

import com.garvobex.onesdk.manager.BtOneSDKManager

object OneSDKWrap {
    private const val TAG = "OneSDKWrap"

    @kotlin.jvm.JvmStatic
    fun init(activity: Activity) {
        Log.d(TAG, "init: ${activity.javaClass.name}")
        BtOneSDKManager.getInstance().init(activity)
    }
}
