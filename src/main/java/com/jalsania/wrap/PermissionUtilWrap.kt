/*
 * onRequestPermissionsResultV2 splits the raw platform result into granted and denied lists and
 * sends them in one message. The two callbacks each forward an already split list under their own
 * key. Every message carries the request code next to the permission names.
 */
package com.jalsania.wrap

import android.app.Activity
import android.content.pm.PackageManager
import android.util.Log

import com.jalsania.bridge.NativeManager

/**
 * Sends permission request results to Unity: the whole result, then the granted and the denied
 * permissions as EasyPermissions reports them.
 */
object PermissionUtilWrap {
    private const val TAG = "PermissionUtilWrap"
    private const val KEY_PERMISSIONS_RESULT = "permissionsResult"
    private const val KEY_PERMISSIONS_GRANTED = "permissionsGranted"
    private const val KEY_PERMISSIONS_DENIED = "permissionsDenied"

    @kotlin.jvm.JvmStatic
    fun onRequestPermissionsResultV2(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        Log.d(TAG, "onRequestPermissionsResultV2 requestCode = $requestCode")
        val granted = ArrayList<String>()
        val denied = ArrayList<String>()
        // permissions and grantResults are read at the same index, so they must be the same
        // length. An empty array, as the platform sends when a request is interrupted, gives two
        // empty lists.
        permissions.forEachIndexed { i, permission ->
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission)
            } else {
                denied.add(permission)
            }
        }
        val result = HashMap<String, Any>()
        result["msgkey"] = KEY_PERMISSIONS_RESULT
        result["requestCode"] = requestCode
        result["granted"] = granted
        result["denied"] = denied
        NativeManager.sendMessage(NativeManager.convertToJsonString(result))
    }

    @kotlin.jvm.JvmStatic
    fun onPermissionsUtilWrapGranted(requestCode: Int, perms: List<String>) {
        send(KEY_PERMISSIONS_GRANTED, requestCode, perms)
    }

    @kotlin.jvm.JvmStatic
    fun onPermissionsUtilWrapDenied(requestCode: Int, perms: List<String>) {
        send(KEY_PERMISSIONS_DENIED, requestCode, perms)
    }

    /**
     * Shared by both callbacks; the list is sent in the order it was given.
     */
    private fun send(msgKey: String, requestCode: Int, perms: List<String>) {
        Log.d(TAG, "$msgKey requestCode = $requestCode, perms = $perms")
        val result = HashMap<String, Any>()
        result["msgkey"] = msgKey
        result["requestCode"] = requestCode
        result["permissions"] = perms
        NativeManager.sendMessage(NativeManager.convertToJsonString(result))
    }
}
