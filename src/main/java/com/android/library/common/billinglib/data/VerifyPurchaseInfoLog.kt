/*
 * Ends a consumable-order server check. It logs the purchase only when success is set, then writes
 * a log line and sends a tracking event with the outcome.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import kotlin.jvm.internal.Ref

class VerifyPurchaseInfoLog(
    private val success: Ref.BooleanRef,
    private val purchaseInfo: PurchaseInfo,
    private val from: String
) {

    fun run() {
        if (success.element) {
            BillingManager.mBillingClient.logPurchase(purchaseInfo, from)
        }
        // The log text uses 成功 for success and 失败 for failure, while the event status carries the
        // raw Boolean.
        val tips = if (success.element) {
            "成功"
        } else {
            "失败"
        }
        IapInfo.logger.info("结束服务器消耗类商品订单校验：$tips ${purchaseInfo.productId}")
        IapInfo.sendEvent(
            "IAPVipServerRestore",
            mapOf(
                "from" to from,
                "orderId" to purchaseInfo.orderId,
                "productId" to purchaseInfo.productId,
                "status" to "end:cmVerify:${success.element}"
            )
        )
    }
}
