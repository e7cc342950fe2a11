// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer): no engine, it logs what it gets.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";

    public static Activity currentActivity;
    public static Context currentContext;

    public UnityPlayer(Context context) {
        super(context);
        currentContext = context;
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    /** Each message to the game's scripts is one log line: "UnitySendMessage gameObject.method: message". */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs, unlike Unity, which calls the method on the named GameObject.
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + ": " + message);
    }

    public void quit() {
        // Only logs; Unity's quit stops the engine.
        Log.i(TAG, "quit");
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }
}
