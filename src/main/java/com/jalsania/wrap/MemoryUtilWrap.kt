/*
 * Reports process and device memory figures through static methods whose param is only logged.
 * getMemoryInfo serializes the device-wide ActivityManager.MemoryInfo to JSON with Gson.
 * getDebugMemoryStats reads this process's Debug.MemoryInfo and formats selected summary stats
 * through getStatByName and toReadableString. getDebugPss returns the process PSS as an Int.
 * Kilobyte values become megabytes by dividing by 1024 and truncating.
 */
package com.jalsania.wrap

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Debug
import android.util.Log

import com.jalsania.bridge.NativeManager
import com.google.gson.Gson

import java.math.BigDecimal

object MemoryUtilWrap {
    private const val TAG = "MemoryUtilWrap"

    @kotlin.jvm.JvmStatic
    fun getMemoryInfo(param: String): String {
        Log.d(TAG, "getMemoryInfo param: $param")
        val am: ActivityManager =
            NativeManager.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        Log.d(TAG, "getMemoryInfo result: $mi")
        return Gson().toJson(mi)
    }

    /**
     * JvmOverloads gives Java callers a one-argument form that takes the activity from
     * NativeManager. Only the first array entry is read because exactly one pid is requested.
     */
    @kotlin.jvm.JvmStatic
    @kotlin.jvm.JvmOverloads
    fun getDebugMemoryStats(param: String, activity: Activity = NativeManager.getActivity()): String {
        Log.d(TAG, "getDebugMemoryStats param: $param")
        val pid = android.os.Process.myPid()
        val activityManager =
            activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processMemoryInfoArray: Array<Debug.MemoryInfo> =
            activityManager.getProcessMemoryInfo(intArrayOf(pid))
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val result = processMemoryInfoArray[0]
            val needStats = listOf(
                "summary.java-heap",
                "summary.native-heap",
                "summary.code",
                "summary.stack",
                "summary.graphics",
                "summary.private-other",
                "summary.system",
                "summary.total-pss",
                "summary.total-swap"
            ).map { getStatByName(result, it) }.toMap()
            val resultStr = needStats.toReadableString()
            Log.d(TAG, "getDebugMemoryStats result: $resultStr")
            resultStr
        } else {
            Log.d(TAG, "device api level <= m, return getDebugMemoryStats empty")
            "low api level (<= m), no memory stats";
        }
    }

    /**
     * getMemoryStat returns kilobytes as a string, and a missing stat counts as 0. Integer
     * division truncates, so "20480" gives "20mb" and "1500" gives "1mb".
     */
    private fun getStatByName(memoryInfo: Debug.MemoryInfo, name: String) =
        name to "${(memoryInfo.getMemoryStat(name)?.toInt() ?: 0) / 1024}mb"

    /**
     * Joins entries in map order as key=value, separated by a comma and five spaces, e.g. {a=1,
     * b=2}. An empty map gives "{}".
     */
    private fun <K, V> Map<out K, V>.toReadableString(): String {
        var iMax = size - 1
        if (iMax == -1) return "{}"

        val stringBuilder = java.lang.StringBuilder()
        stringBuilder.append('{')
        var i = 0
        for (entry in entries) {
            val (key, value) = entry
            stringBuilder.append(if (key === this) "(this Map)" else key)
                .append('=')
                .append(if (value === this) "(this Map)" else value);

            if (i == iMax) {
                stringBuilder.append('}')
                return stringBuilder.toString()
            }
            stringBuilder.append(',')
            stringBuilder.append("     ")
            i++
        }
        stringBuilder.append('}')
        return stringBuilder.toString()
    }

    @kotlin.jvm.JvmStatic
    fun getDebugPss(param: String): Int {
        Log.d(TAG, "getDebugPss param: $param")
        // Debug.getPss() is in kilobytes. Dividing by 1024 always terminates, so the unscaled
        // BigDecimal divide is exact, and toInt then truncates, e.g. 3000 -> 2.9296875 -> 2.
        val size = BigDecimal.valueOf(Debug.getPss()).divide(BigDecimal.valueOf(1024L)).toInt()
        Log.d(TAG, "getDebugPss result: $size")
        return size

    }
}
