/*
 * Hosts the Unity player and forwards most Android lifecycle, result, permission and key callbacks
 * to BtOneSDKManager and the helper wraps. onCreate turns on keep-screen-on and cutout fullscreen,
 * then starts the SDK, the notice board, the headphone observer and push. onDestroy tears these
 * pieces down and ends the process when the activity is finishing. Back handling is layered: the
 * web bridge, then the SDK, decide whether a back key is consumed before the default handling
 * runs.
 */
package com.norrinix.peng.gw;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.jalsania.android.webview.bridge.unity.UnityWebBridge;
import com.jalsania.notice.NoticeBoardWrap;
import com.jalsania.unity.ImagePickerWrap;
import com.jalsania.wrap.DeviceUtilWrap;
import com.jalsania.wrap.FoldingFeatureWrap;
import com.jalsania.wrap.OneSDKWrap;
import com.jalsania.wrap.PermissionUtilWrap;
import com.garvobex.onesdk.manager.BtOneSDKManager;
import com.garvobex.sdk.push.jiguang.JiguangPushManager;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends com.unity3d.player.UnityPlayerActivity implements EasyPermissions.PermissionCallbacks {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Window flags are applied right after super.onCreate, before any SDK initialization runs.
        keepScreenOn();
        setDisplayCutoutMode();
        
        OneSDKWrap.init(this);

        NoticeBoardWrap.initNoticeBoard();

        DeviceUtilWrap.startObserveHeadphoneStateV2(this);
        
        JiguangPushManager.getInstance().init(this);
    }

    /**
     * 游戏进行中强制保持屏幕常亮
     */
    private void keepScreenOn() {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
    }

    /**
     * 开启异形屏模式：允许内容显示在刘海区域内，并且全屏隐藏状态栏
     */
    private void setDisplayCutoutMode() {
        View decorView = getWindow().getDecorView();
        
        // LAYOUT_FULLSCREEN lets content draw under the status bar and FULLSCREEN hides it; this
        // runs on every API level, while the cutout mode below needs API 28.
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;

        decorView.setSystemUiVisibility(option);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // SHORT_EDGES lets the window extend into a cutout on the short edges of the screen in
            // both orientations.
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        FoldingFeatureWrap.onConfigurationChanged(this, configuration);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);

        BtOneSDKManager.getInstance().onMultiWindowModeChanged(isInMultiWindowMode, newConfig);

        FoldingFeatureWrap.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();

        BtOneSDKManager.getInstance().onStart(this);

        FoldingFeatureWrap.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        BtOneSDKManager.getInstance().onRestart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BtOneSDKManager.getInstance().onStop(this);

        FoldingFeatureWrap.onStop(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BtOneSDKManager.getInstance().onNewIntent(this, intent);
    }

    @Override
    protected void onDestroy() {
        // Destroy player
        mUnityPlayer.quit();
        // The SDK's per-activity onDestroy is called before the SDK-wide sdkDestroy teardown.
        BtOneSDKManager.getInstance().onDestroy(this);
        BtOneSDKManager.getInstance().sdkDestroy();

        NoticeBoardWrap.destroyNoticeView();

        DeviceUtilWrap.stopObserveHeadphoneStateV2(this);

        super.onDestroy();
        // isFinishing is false when the activity is destroyed for recreation, so the process is
        // killed only on a real finish, after super.onDestroy has run.
        if (isFinishing()) {
            // finish时退出进程
            Process.killProcess(Process.myPid());
            System.exit(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The Unity player is paused after the framework's onPause and resumed after its onResume,
        // which keeps it in step with the activity.
        mUnityPlayer.pause();
        BtOneSDKManager.getInstance().onPause(this);

        NoticeBoardWrap.onActivityPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
        // Tells the player it has focus on every resume, without waiting for onWindowFocusChanged.
        mUnityPlayer.windowFocusChanged(true);

        BtOneSDKManager.getInstance().onResume(this);

        NoticeBoardWrap.onActivityResume();
        
        JiguangPushManager.getInstance().clearBadgeNumber(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        BtOneSDKManager.getInstance().onActivityResult(this, requestCode, resultCode, intent);

        // Called after the SDK, so both see every result; the picker wrap receives all request
        // codes, not only its own.
        ImagePickerWrap.handlePickerResult(requestCode, resultCode, intent);
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context passes through the SDK manager first, so the activity runs with
        // whatever context that call returns.
        super.attachBaseContext(BtOneSDKManager.getInstance().attachBaseContext(newBase));

    }

    /**
     * Static, so it can be called without an Activity reference; it ends the process the same way
     * onDestroy does on finish.
     */
    public static void ExitGame() {
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BtOneSDKManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

        // By this point EasyPermissions has already called back onPermissionsGranted or
        // onPermissionsDenied on this activity; this V2 handler then gets the raw arrays.
        PermissionUtilWrap.onRequestPermissionsResultV2(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        PermissionUtilWrap.onPermissionsUtilWrapGranted(requestCode, perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        PermissionUtilWrap.onPermissionsUtilWrapDenied(requestCode, perms);
    }

    @Override
    public void onWindowFocusChanged(boolean isFocus){
        super.onWindowFocusChanged(isFocus);
        BtOneSDKManager.getInstance().onWindowFocusChanged(this, isFocus);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the default finish does not happen here; the SDK
        // manager decides what back does.
        BtOneSDKManager.getInstance().onBackPressed(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // On back key up, the web bridge gets the first chance, then the SDK; returning true
            // consumes the key before the base handling runs.
            if (UnityWebBridge.interceptBack()) {
                return true;
            }

            if (BtOneSDKManager.getInstance().onKeyUp(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the SDK sees back key down; the web bridge is consulted only on key up.
            if (BtOneSDKManager.getInstance().onKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
