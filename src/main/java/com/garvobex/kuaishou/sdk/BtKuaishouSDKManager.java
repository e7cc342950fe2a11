/*
 * Bridges game analytics calls to the TurboAgent SDK. init builds a TurboConfig and starts the
 * agent, and each other public method reports one game or retention event. Most methods log at
 * verbose level, call the matching TurboAgent method, then post an OnMethodInvokeEvent on
 * OnePluginBus with a Chinese title and a key=value message. The static isInitSuccess flag is the
 * only shared state, and it gates only the page resume and pause hooks. The other reporting
 * methods call TurboAgent whether or not init has run.
 */
package com.garvobex.kuaishou.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.garvobex.onesdk.event.callback.OnMethodInvokeEvent;
import com.garvobex.onesdk.oneplugin.bus.OnePluginBus;
import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;

public class BtKuaishouSDKManager {

    public static final String LOG_TAG = "BtKuaishouSDK";

    /**
     * Set to true only after TurboAgent.init returns, so an init that throws leaves it false;
     * nothing in this class resets it.
     */
    private static boolean isInitSuccess = false;

    /**
     * The tag is repeated inside the text, so printLog("onPay") logs "[BtKuaishouSDK] msg :
     * onPay".
     */
    private static void printLog(String msg) {
        Log.v(LOG_TAG, "[" + LOG_TAG + "] msg : " + msg);
    }

    /**
     * Every event shares the same fixed first argument, and only title and msg vary; events with
     * no arguments send an empty msg.
     */
    private static void postEvent(String title, String msg) {
        OnePluginBus.INSTANCE.post(new OnMethodInvokeEvent("快手", title, msg));
    }


    public static void init(Context context, String appId, String appName, String appChannel, boolean enableDebug) {
        // For example, appId "123", appName "Demo", appChannel "ch" and enableDebug true give
        // "AppId=123,AppName=Demo,AppChannel=ch,EnableDebug=true", which is used for both the log
        // and the bus event.
        String msg = "AppId=" + appId + ",AppName=" + appName + ",AppChannel=" + appChannel + ",EnableDebug=" + enableDebug;
        printLog("init " + msg);

        TurboConfig turboConfig = TurboConfig.TurboConfigBuilder.create(context)
                .setAppId(appId)
                .setAppName(appName)
                .setAppChannel(appChannel)
                .setEnableDebug(enableDebug)
                .build();
        TurboAgent.init(turboConfig);
        // Set only after the agent is started, so onResume and onPause skip page tracking until
        // init has completed.
        isInitSuccess = true;

        // Posted last, so bus listeners see initialization only once the agent has been
        // configured.
        postEvent("初始化", msg);
    }

    public static void AppActive() {
        printLog("AppActive");
        TurboAgent.onAppActive();

        postEvent("活跃", "");
    }

    public static void onResume(Activity activity) {
        // Lifecycle hooks can fire before init is called, so page tracking is skipped silently
        // until the flag is set; no bus event is posted here or in onPause.
        if (!isInitSuccess) {
            return;
        }

        printLog("onResume");
        TurboAgent.onPageResume(activity);
    }

    public static void onPause(Activity activity) {
        if (!isInitSuccess) {
            return;
        }

        printLog("onPause");
        TurboAgent.onPagePause(activity);
    }

    public static void onRegister() {
        printLog("onRegister");
        TurboAgent.onRegister();

        postEvent("注册", "");
    }

    public static void onGameCreateRole(String roleName) {
        String msg = "RoleName=" + roleName;
        printLog("onGameCreateRole, " + msg);
        TurboAgent.onGameCreateRole(roleName);

        postEvent("创建角色", msg);
    }

    public static void onGameUpgradeRole(int level) {
        String msg = "Level=" + level;
        printLog("onGameUpgradeRole, " + msg);
        TurboAgent.onGameUpgradeRole(level);

        postEvent("角色升级", msg);
    }

    public static void onPay(double purchaseAmount) {
        // Doubles use Java's default string formatting, so 6 becomes "PurchaseAmount=6.0".
        String msg = "PurchaseAmount=" + purchaseAmount;
        printLog("onPay, " + msg);
        TurboAgent.onPay(purchaseAmount);

        postEvent("付费", msg);
    }

    public static void onGameWatchRewardVideo() {
        printLog("onGameWatchRewardVideo");
        TurboAgent.onGameWatchRewardVideo();

        postEvent("观看激励视频", "");
    }

    public static void onGameConsumption(double money) {
        String msg = "Money=" + money;
        printLog("onGameConsumption " + msg);
        TurboAgent.onGameConsumption(money);

        postEvent("游戏消费", msg);
    }

    public static void onWatchAppAd() {
        printLog("onWatchAppAd");
        TurboAgent.onWatchAppAd();

        postEvent("首日观看广告", "");
    }

    public static void onPassKeyGameCard() {
        printLog("onPassKeyGameCard");
        TurboAgent.onPassKeyGameCard();

        postEvent("通过游戏关键卡点", "");
    }

    public static void onVipLevelUp(int vipLevel) {
        String msg = "VipLevel=" + vipLevel;
        printLog("onVipLevelUp, " + msg);
        TurboAgent.onVipLevelUp(vipLevel);

        postEvent("VIP等级升级", msg);
    }

    public static void onNextDayStay() {
        printLog("onNextDayStay");
        TurboAgent.onNextDayStay();

        postEvent("次日留存", "");
    }

    public static void on2dayStay() {
        printLog("on2dayStay");
        TurboAgent.on2dayStay();

        postEvent("2日留存", "");
    }

    public static void on3dayStay() {
        printLog("on3dayStay");
        TurboAgent.on3dayStay();

        postEvent("3日留存", "");
    }

    public static void on4dayStay() {
        printLog("on4dayStay");
        TurboAgent.on4dayStay();

        postEvent("4日留存", "");
    }

    public static void on5dayStay() {
        printLog("on5dayStay");
        TurboAgent.on5dayStay();

        postEvent("5日留存", "");
    }

    public static void on6dayStay() {
        printLog("on6dayStay");
        TurboAgent.on6dayStay();

        postEvent("6日留存", "");
    }

    public static void onWeekStay() {
        printLog("onWeekStay");
        TurboAgent.onWeekStay();

        postEvent("7日留存", "");
    }

    public static void on14dayStay() {
        printLog("on14dayStay");
        TurboAgent.on14dayStay();

        postEvent("14日留存", "");
    }

    public static void on30dayStay() {
        printLog("on30dayStay");
        TurboAgent.on30dayStay();

        postEvent("30日留存", "");
    }

    /**
     * Forwards to TurboAgent.on24hStay, the 24-hour retention event, even though this method's
     * name differs.
     */
    public static void on24thStay() {
        printLog("on24thStay");
        TurboAgent.on24hStay();

        postEvent("24小时留存", "");
    }
}
