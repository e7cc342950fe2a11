/*
 * Registers a receiver for the headset plug broadcast on the given activity. Each broadcast
 * becomes one message with plugged and microphone flags. Only one receiver is remembered, so start
 * must not run again before stop. Stop must get the same activity that start registered on.
 */
package com.jalsania.wrap

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.util.Log

import com.jalsania.bridge.NativeManager

/**
 * Reports wired headset plug changes to Unity. The plug broadcast is sticky, so the current state
 * is sent as soon as observing starts.
 */
object DeviceUtilWrap {
    private const val TAG = "DeviceUtilWrap"
    private const val KEY_HEADPHONE_STATE = "headphoneState"

    /**
     * Set by start and cleared by stop; null means nothing is being observed.
     */
    private var headphoneReceiver: BroadcastReceiver? = null

    @kotlin.jvm.JvmStatic
    fun startObserveHeadphoneStateV2(activity: Activity) {
        Log.d(TAG, "startObserveHeadphoneStateV2")
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // "state" is 1 when plugged in, "microphone" is 1 when the headset has one.
                val plugged = intent.getIntExtra("state", 0) == 1
                val microphone = intent.getIntExtra("microphone", 0) == 1
                Log.d(TAG, "headphone plugged = $plugged, microphone = $microphone")
                val result = HashMap<String, Any>()
                result["msgkey"] = KEY_HEADPHONE_STATE
                result["isPlugged"] = plugged
                result["hasMicrophone"] = microphone
                NativeManager.sendMessage(NativeManager.convertToJsonString(result))
            }
        }
        // No handler is given, so onReceive runs on the main thread.
        activity.registerReceiver(receiver, IntentFilter(AudioManager.ACTION_HEADSET_PLUG))
        headphoneReceiver = receiver
    }

    @kotlin.jvm.JvmStatic
    fun stopObserveHeadphoneStateV2(activity: Activity) {
        Log.d(TAG, "stopObserveHeadphoneStateV2")
        // Unregisters from the activity passed here; a stop without a start does nothing.
        headphoneReceiver?.let { activity.unregisterReceiver(it) }
        headphoneReceiver = null
    }
}
