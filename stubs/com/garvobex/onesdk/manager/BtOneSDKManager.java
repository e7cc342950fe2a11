// Stand-in for the game SDK's manager (com.garvobex.onesdk): no sign-in or payment; it logs the forwards and posts the SDK events on the plug-in bus.
package com.garvobex.onesdk.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.KeyEvent;

import com.garvobex.onesdk.event.launch.OnPermissionRequiredEvent;
import com.garvobex.onesdk.event.launch.OneSDKInitSuccessEvent;
import com.garvobex.onesdk.event.launch.OneSDKWillInitEvent;
import com.garvobex.onesdk.event.lifecycle.OnPauseEvent;
import com.garvobex.onesdk.event.lifecycle.OnResumeEvent;
import com.garvobex.onesdk.oneplugin.bus.OnePluginBus;

import java.util.Arrays;

public class BtOneSDKManager {
    private static final String TAG = "BtOneSDKManager";
    private static final BtOneSDKManager INSTANCE = new BtOneSDKManager();

    public static BtOneSDKManager getInstance() {
        return INSTANCE;
    }

    /** Registers the plug-ins named in the manifest, then posts the launch events. */
    public void init(Activity activity) {
        Log.i(TAG, "init " + activity);
        OnePluginBus.INSTANCE.registerPlugins(activity);
        OnePluginBus.INSTANCE.post(new OneSDKWillInitEvent(activity));
        OnePluginBus.INSTANCE.post(new OnPermissionRequiredEvent(activity));
        OnePluginBus.INSTANCE.post(new OneSDKInitSuccessEvent(activity.getApplicationContext()));
    }

    public Context attachBaseContext(Context base) {
        return base;
    }

    public void onStart(Activity activity) {
        Log.i(TAG, "onStart " + activity);
    }

    public void onRestart(Activity activity) {
        Log.i(TAG, "onRestart " + activity);
    }

    public void onResume(Activity activity) {
        Log.i(TAG, "onResume " + activity);
        OnePluginBus.INSTANCE.post(new OnResumeEvent(activity));
    }

    public void onPause(Activity activity) {
        Log.i(TAG, "onPause " + activity);
        OnePluginBus.INSTANCE.post(new OnPauseEvent(activity));
    }

    public void onStop(Activity activity) {
        Log.i(TAG, "onStop " + activity);
    }

    public void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy " + activity);
    }

    public void sdkDestroy() {
        Log.i(TAG, "sdkDestroy");
    }

    public void onNewIntent(Activity activity, Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult requestCode=" + requestCode + " permissions=" + Arrays.toString(permissions)
                + " grantResults=" + Arrays.toString(grantResults));
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged " + hasFocus);
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        Log.i(TAG, "onMultiWindowModeChanged " + isInMultiWindowMode);
    }

    public void onBackPressed(Activity activity) {
        Log.i(TAG, "onBackPressed");
    }

    /** The stand-in consumes no key. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown " + keyCode);
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyUp " + keyCode);
        return false;
    }
}
