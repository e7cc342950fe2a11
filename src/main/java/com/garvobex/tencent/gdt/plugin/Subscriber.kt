/*
 * Forwards SDK events from the plugin bus to GDTManager2 as Tencent ad action reports. Each
 * @Subscribe method handles one event type and maps its fields into a GDTManager2 call. The
 * permission handler initialises reporting with manifest metadata and the channel id, then logs a
 * start. Later handlers pass the context held by ContextUtil2.getInstance() instead of an event's
 * activity.
 */
package com.garvobex.tencent.gdt.plugin

import android.content.Context

import com.garvobex.onesdk.common.utils.BtParamUtil
import com.garvobex.onesdk.common.utils.ContextUtil2
import com.garvobex.onesdk.common.utils.ManifestUtil
import com.garvobex.onesdk.event.launch.OnPermissionRequiredEvent
import com.garvobex.onesdk.event.lifecycle.OnResumeEvent
import com.garvobex.onesdk.event.login.LoginVerifiedSuccessEvent
import com.garvobex.onesdk.event.login.RegisterEvent
import com.garvobex.onesdk.event.payment.PaymentSuccessEvent
import com.garvobex.onesdk.event.role.OnCreateRoleEvent
import com.garvobex.onesdk.event.role.OnUpgradeRoleEvent
import com.garvobex.onesdk.oneplugin.bus.annotation.Subscribe
import com.garvobex.tencent.gdt.GDTManager2

import java.math.BigDecimal

class Subscriber {
    @Subscribe(event = OnPermissionRequiredEvent::class)
    fun onGdtInit(event: OnPermissionRequiredEvent) {
        // Only this handler uses the event's own activity, both for reading manifest metadata and
        // as the context passed to init.
        val activity: Context = event.activity
        //广点通actionSetID
        GDTManager2.logActionInit(
            activity,
            ManifestUtil.getMetaData(activity, "btgdtActionSetID"),
            ManifestUtil.getMetaData(activity, "btgdtAppSecretKey"),
            BtParamUtil.getBtChannelId(activity).toString()
        )
        // Start is logged right after logActionInit has received the action set ID, secret key and
        // channel id.
        GDTManager2.logActionStart()
    }

    @Subscribe(event = OnResumeEvent::class)
    fun onResume(event: OnResumeEvent) {
        // A start is logged on every resume, in addition to the one logged at permission time.
        GDTManager2.logActionStart()
    }
    //注册事件
    @Subscribe(event = RegisterEvent::class)
    fun onRegister(event: RegisterEvent) {
        val frameSdkVersion = event.frameSdkVersion
        // The map allows null values, so a missing frameSdkVersion is still stored under the key.
        val params = HashMap<String, String?>()
        params["sdk_version"] = frameSdkVersion
        GDTManager2.logActionRegister(ContextUtil2.getInstance().context, params)
    }
    //登录事件触发
    @Subscribe(event = LoginVerifiedSuccessEvent::class)
    fun onLogin(event: LoginVerifiedSuccessEvent) {
        val sdkVersion: String? = event.frameSdkVersion
        val userId: String? = event.userId
        // Unlike register, which uses the literal "sdk_version" key, login stores the version
        // under GDTManager2.TENCENT_AD_SDKVERSION and passes a fixed true flag.
        GDTManager2.logActionLogin(ContextUtil2.getInstance().context,true,userId,HashMap<String,String?>().also { it[GDTManager2.TENCENT_AD_SDKVERSION] = sdkVersion})
    }
    //支付成功事件触发
    @Subscribe(event = PaymentSuccessEvent::class)
    fun onPaySuccess(event: PaymentSuccessEvent) {
        val currencyType: String? = event.gameGold
        val orderID: String? = event.productName
        val currencyAmount = event.goodsId
        val paymentType: String? = event.targetPlatformId
        // The money is converted to hundredths by going through its string form, then truncated by
        // toInt: "6.5" gives 650, and "0.015" gives 1.5, which becomes 1.
        val totalCost = BigDecimal(event.money.toString())
            .multiply(BigDecimal("100"))
            .toInt()
        val sdkVersion = event.frameSdkVersion
        // The true flag and 0 are fixed arguments, the same for every purchase.
        GDTManager2.logActionPurchase(ContextUtil2.getInstance().context,currencyType,orderID,currencyAmount,paymentType,totalCost,true,0,HashMap<String,String?>().also {
            it[GDTManager2.TENCENT_AD_SDKVERSION] = sdkVersion
        })
    }

    @Subscribe(event = OnUpgradeRoleEvent::class)
    fun onUpgradeRole(event: OnUpgradeRoleEvent) {
        // The role info map is passed on unchanged.
        GDTManager2.logActionUpgradeRole(ContextUtil2.getInstance().context,event.roleInfoMap)
    }

    @Subscribe(event = OnCreateRoleEvent::class)
    fun onCreateRole(event: OnCreateRoleEvent) {
        GDTManager2.logActionCreateRole(ContextUtil2.getInstance().context,event.roleInfoMap)
    }

}
