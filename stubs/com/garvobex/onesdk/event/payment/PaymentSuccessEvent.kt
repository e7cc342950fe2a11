// Stand-in for the game SDK's event (com.garvobex.onesdk): a payment succeeded.
package com.garvobex.onesdk.event.payment

class PaymentSuccessEvent(
    val money: Double,
    val gameGold: String?,
    val productName: String?,
    val goodsId: String?,
    val targetPlatformId: String?,
    val frameSdkVersion: String?
)
