/*
 * Gives Unity code a static way to pass the back key to the web page over the current Unity
 * activity; with no current activity it reports back as not handled.
 */
package com.jalsania.android.webview.bridge.unity;

import android.app.Activity;

import com.jalsania.android.webview.bridge.WebBridgeManager;
import com.unity3d.player.UnityPlayer;

public class UnityWebBridge {

    /**
     * Back on the Unity activity: true when a page is open there and takes the back.
     */
    public static boolean interceptBack() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return false;
        }
        return WebBridgeManager.INSTANCE.interceptBackV2(activity);
    }
}
