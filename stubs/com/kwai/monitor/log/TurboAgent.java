// Stand-in for the Kuaishou ad SDK's reporting agent (com.kwai.monitor.log.TurboAgent): each call logs its name and arguments.
package com.kwai.monitor.log;

import android.app.Activity;
import android.util.Log;

/**
 * Each method in this stub only writes a log line, whereas the Kuaishou SDK's TurboAgent reports
 * these events to its service.
 */
public class TurboAgent {
    private static final String TAG = "TurboAgent";

    private static void log(String call) {
        Log.i(TAG, call);
    }

    public static void init(TurboConfig config) {
        log("init(" + config + ")");
    }

    public static void onAppActive() {
        log("onAppActive()");
    }

    public static void onPageResume(Activity activity) {
        log("onPageResume(" + activity + ")");
    }

    public static void onPagePause(Activity activity) {
        log("onPagePause(" + activity + ")");
    }

    public static void onGameCreateRole(String roleName) {
        log("onGameCreateRole(" + roleName + ")");
    }

    public static void onGameUpgradeRole(int level) {
        log("onGameUpgradeRole(" + level + ")");
    }

    public static void onPay(double purchaseAmount) {
        log("onPay(" + purchaseAmount + ")");
    }

    public static void onGameConsumption(double money) {
        log("onGameConsumption(" + money + ")");
    }

    public static void onVipLevelUp(int vipLevel) {
        log("onVipLevelUp(" + vipLevel + ")");
    }

    public static void onRegister() {
        log("onRegister()");
    }

    public static void onGameWatchRewardVideo() {
        log("onGameWatchRewardVideo()");
    }

    public static void onWatchAppAd() {
        log("onWatchAppAd()");
    }

    public static void onPassKeyGameCard() {
        log("onPassKeyGameCard()");
    }

    public static void onNextDayStay() {
        log("onNextDayStay()");
    }

    public static void on2dayStay() {
        log("on2dayStay()");
    }

    public static void on3dayStay() {
        log("on3dayStay()");
    }

    public static void on4dayStay() {
        log("on4dayStay()");
    }

    public static void on5dayStay() {
        log("on5dayStay()");
    }

    public static void on6dayStay() {
        log("on6dayStay()");
    }

    public static void onWeekStay() {
        log("onWeekStay()");
    }

    public static void on14dayStay() {
        log("on14dayStay()");
    }

    public static void on30dayStay() {
        log("on30dayStay()");
    }

    public static void on24hStay() {
        log("on24hStay()");
    }
}
