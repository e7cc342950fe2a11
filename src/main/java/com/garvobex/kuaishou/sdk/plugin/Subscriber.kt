/*
 * Subscribes to SDK init, lifecycle, registration, role and payment events and forwards each to
 * BtKuaishouSDKManager. On init success it also reports device retention: the first launch time is
 * stored in a preferences file, and later launches compare against it to fire a 24-hour event and
 * day-bucketed stay events. Each retention event has its own boolean flag in the same file, so it
 * fires at most once. onSdkWillInit must run before onSdkInitSuccess, because it sets the
 * preferences file name that every retention read and write uses.
 */
package com.garvobex.kuaishou.sdk.plugin

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.garvobex.kuaishou.sdk.BtKuaishouSDKManager
import com.garvobex.kuaishou.sdk.util.DateUtil
import com.garvobex.onesdk.common.utils.BtParamUtil
import com.garvobex.onesdk.common.utils.DebugUtil
import com.garvobex.onesdk.common.utils.ManifestUtil
import com.garvobex.onesdk.common.utils.SharedPreferencesUtil
import com.garvobex.onesdk.event.launch.OneSDKInitSuccessEvent
import com.garvobex.onesdk.event.launch.OneSDKWillInitEvent
import com.garvobex.onesdk.event.lifecycle.OnPauseEvent
import com.garvobex.onesdk.event.lifecycle.OnResumeEvent
import com.garvobex.onesdk.event.login.RegisterEvent
import com.garvobex.onesdk.event.payment.PaymentSuccessEvent
import com.garvobex.onesdk.event.role.OnCreateRoleEvent
import com.garvobex.onesdk.event.role.OnUpgradeRoleEvent
import com.garvobex.onesdk.oneplugin.bus.annotation.Subscribe

class Subscriber {

    /**
     * Rewritten in onSdkWillInit to carry the cbtVersion suffix, so retention records are kept per
     * version; for example, cbtVersion 3 gives btKuaishouStayFile_3.
     */
    private var SP_KUAISHOU_FILE_NAME: String = "btKuaishouStayFile"
    private val SP_KUAISHOU_STAY_TIME_KEY: String = "btKuaishouStayTimeKey"
    private val SP_KUAISHOU_STAY_UPLOAD_KEY: String = "btKuaishouStayUploadKey"
    private val LOG_TAG: String = "BtKuaishouSDK"

    @Subscribe(event = OneSDKWillInitEvent::class)
    fun onSdkWillInit(event: OneSDKWillInitEvent) {
        val activity: Activity = event.activity

        // The int meta-data is turned into a string, so the app id reaches init as text.
        val appId = ManifestUtil.getIntMetaData(event.activity, "btKuaishouAppId").toString()
        // If the app-name meta-data is empty, btAppCode is used instead.
        var appName = ManifestUtil.getMetaData(event.activity, "btKuaishouAppName")
        if (TextUtils.isEmpty(appName)) {
            appName = ManifestUtil.getMetaData(event.activity, "btAppCode")
        }

        // Defaults to 0 when absent; this value feeds both the channel id and the preferences file
        // suffix.
        val cbtVersion = ManifestUtil.getIntMetaData(event.activity, "cbtVersion", 0)
        // Gives values such as "3_" followed by the channel id.
        val channelId = cbtVersion.toString() + "_" + BtParamUtil.getBtChannelId(event.activity).toString()
        val isDebug = DebugUtil.getInstance().isLogFlag
        SP_KUAISHOU_FILE_NAME = "${SP_KUAISHOU_FILE_NAME}_${cbtVersion}"
        Log.v(LOG_TAG, "onSdkWillInit spFileName = $SP_KUAISHOU_FILE_NAME")
        BtKuaishouSDKManager.init(activity, appId, appName, channelId, isDebug)
    }

    @Subscribe(event = OneSDKInitSuccessEvent::class)
    fun onSdkInitSuccess(event: OneSDKInitSuccessEvent) {
        val context = event.context
        // App activation is reported on every init success, not just the first one.
        BtKuaishouSDKManager.AppActive()

        val currentTimeMillis = System.currentTimeMillis()
        /**
         * 第一次进入游戏记录现在时间
         */
        val registerDeviceTime = SharedPreferencesUtil.getLong(context, SP_KUAISHOU_FILE_NAME, SP_KUAISHOU_STAY_TIME_KEY)
        // A stored 0 is treated as the first launch: the current time is saved and no retention
        // events fire on this run.
        if (registerDeviceTime == 0L) {
            SharedPreferencesUtil.setLong(context, SP_KUAISHOU_FILE_NAME, SP_KUAISHOU_STAY_TIME_KEY, currentTimeMillis)
            Log.v(LOG_TAG, "onSdkInitSuccess setLong spFileName = $SP_KUAISHOU_FILE_NAME , spKey = $SP_KUAISHOU_STAY_TIME_KEY , spValue = $currentTimeMillis")
        } else {
            /**
             * 24小时留存只上报一次
             */
            upload24th(context, registerDeviceTime, currentTimeMillis)
            // Whole days since the first launch are bucketed so that 8–13 count as 7, 15–29 as 14,
            // and 30 or more as 30; for example, 20 days maps to 14, so each bucket shares one
            // upload flag.
            var currentDeviceStayDay = DateUtil.calculateDaysEndTimeToStartTime(registerDeviceTime, currentTimeMillis)
            ///上报的天数按照 7 14 30 处理上报
            if (currentDeviceStayDay in 7..13) {
                currentDeviceStayDay = 7
            } else if (currentDeviceStayDay in 14..29) {
                currentDeviceStayDay = 14
            } else if (currentDeviceStayDay >= 30) {
                currentDeviceStayDay = 30
            }

            // For example, btKuaishouStayUploadKey_7, read and set below to stop repeat reports.
            val uploadStayKey = SP_KUAISHOU_STAY_UPLOAD_KEY + "_" + currentDeviceStayDay
            Log.v(LOG_TAG, "onSdkInitSuccess currentDeviceStayDay = $currentDeviceStayDay")

            /**
             * 保存的天数如果 <= 0 或者 已经上报过，直接不上报啦
             */
            if (currentDeviceStayDay <= 0 || SharedPreferencesUtil.getBoolean(context, SP_KUAISHOU_FILE_NAME, uploadStayKey)) {
                Log.v(LOG_TAG, "onSdkInitSuccess stayDay = $currentDeviceStayDay 留存天数<=0天或者已经上报过对应留存事件，不做处理")
                return
            }
            // Only 1–7, 14 and 30 can reach here, so each branch matches one bucket. The flag is
            // written after the call, so if the call throws, the flag stays unset.
            if (currentDeviceStayDay == 1) {
                BtKuaishouSDKManager.onNextDayStay()
            } else if (currentDeviceStayDay == 2) {
                BtKuaishouSDKManager.on2dayStay()
            } else if (currentDeviceStayDay == 3) {
                BtKuaishouSDKManager.on3dayStay()
            } else if (currentDeviceStayDay == 4) {
                BtKuaishouSDKManager.on4dayStay()
            } else if (currentDeviceStayDay == 5) {
                BtKuaishouSDKManager.on5dayStay()
            } else if (currentDeviceStayDay == 6) {
                BtKuaishouSDKManager.on6dayStay()
            } else if (currentDeviceStayDay == 7) {
                BtKuaishouSDKManager.onWeekStay()
            } else if (currentDeviceStayDay == 14) {
                BtKuaishouSDKManager.on14dayStay()
            } else if (currentDeviceStayDay == 30) {
                BtKuaishouSDKManager.on30dayStay()
            }
            /**
             * 存储上报状态
             */
            SharedPreferencesUtil.setBoolean(context, SP_KUAISHOU_FILE_NAME, uploadStayKey, true)
        }
    }

    /**
     * Runs before the day check and keeps its own _24th flag, so the 24-hour event is independent
     * of day 0 returning early. Here the flag is set before the event call: an hour count of 23
     * does nothing, while 24 or more fires once.
     */
    private fun upload24th(context: Context, currentDeviceFirstStartTime: Long, currentTimeMillis: Long) {
        /**
         * 24小时上报只需要判定时间是否满足24小时即可
         */
        val currentDeviceStayHour = DateUtil.calculateHoursBetweenTimes(currentDeviceFirstStartTime, currentTimeMillis)
        val uploadStayKey: String = "${SP_KUAISHOU_STAY_UPLOAD_KEY}_24th"
        val has24thUpload = SharedPreferencesUtil.getBoolean(context, SP_KUAISHOU_FILE_NAME, uploadStayKey)
        if (currentDeviceStayHour >= 24 && !has24thUpload) {
            SharedPreferencesUtil.setBoolean(context, SP_KUAISHOU_FILE_NAME, uploadStayKey, true)
            BtKuaishouSDKManager.on24thStay()
        }
    }

    /**
     * This and the handlers below pass the event on unchanged, each with only the single field it
     * needs.
     */
    @Subscribe(event = OnResumeEvent::class)
    fun onResume(event: OnResumeEvent) {
        BtKuaishouSDKManager.onResume(event.activity)
    }

    @Subscribe(event = OnPauseEvent::class)
    fun onPause(event: OnPauseEvent) {
        BtKuaishouSDKManager.onPause(event.activity)
    }

    @Subscribe(event = RegisterEvent::class)
    fun onRegister(event: RegisterEvent) {
        BtKuaishouSDKManager.onRegister()
    }

    @Subscribe(event = OnCreateRoleEvent::class)
    fun onCreateRole(event: OnCreateRoleEvent) {
        BtKuaishouSDKManager.onGameCreateRole(event.roleName)
    }

    @Subscribe(event = OnUpgradeRoleEvent::class)
    fun onUpgradeRole(event: OnUpgradeRoleEvent) {
        BtKuaishouSDKManager.onGameUpgradeRole(event.roleLevel)
    }

    @Subscribe(event = PaymentSuccessEvent::class)
    fun onPaymentSuccess(event: PaymentSuccessEvent) {
        BtKuaishouSDKManager.onPay(event.money)
    }
}
