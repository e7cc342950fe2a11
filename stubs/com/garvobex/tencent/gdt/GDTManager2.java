// Stand-in for the Tencent ad (GDT) action reporting wrapper (com.garvobex.tencent.gdt.GDTManager2): each call logs its name and arguments.
package com.garvobex.tencent.gdt;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class GDTManager2 {
    private static final String TAG = "GDTManager2";

    /** Params key of the SDK version. */
    public static final String TENCENT_AD_SDKVERSION = "sdk_version";

    private static void log(String call) {
        Log.i(TAG, call);
    }

    public static void logActionInit(Context context, String actionSetId, String secretKey, String channel) {
        log("logActionInit(actionSetId=" + actionSetId + ", secretKey=" + secretKey + ", channel=" + channel + ")");
    }

    public static void logActionStart() {
        log("logActionStart()");
    }

    public static void logActionRegister(Context context, Map<String, String> params) {
        log("logActionRegister(" + params + ")");
    }

    public static void logActionLogin(Context context, boolean success, String userId, Map<String, String> params) {
        log("logActionLogin(success=" + success + ", userId=" + userId + ", " + params + ")");
    }

    public static void logActionPurchase(Context context, String currencyType, String orderId, String currencyAmount,
                                         String paymentType, int totalCost, boolean success, int type,
                                         Map<String, String> params) {
        log("logActionPurchase(currencyType=" + currencyType + ", orderId=" + orderId + ", currencyAmount=" + currencyAmount
                + ", paymentType=" + paymentType + ", totalCost=" + totalCost + ", success=" + success + ", type=" + type
                + ", " + params + ")");
    }

    public static void logActionCreateRole(Context context, Map<String, String> roleInfoMap) {
        log("logActionCreateRole(" + roleInfoMap + ")");
    }

    public static void logActionUpgradeRole(Context context, Map<String, String> roleInfoMap) {
        log("logActionUpgradeRole(" + roleInfoMap + ")");
    }
}
