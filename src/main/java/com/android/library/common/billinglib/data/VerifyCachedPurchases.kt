/*
 * Drains BillingManager's cached purchases: each order is verified one at a time and removed from
 * the cache whatever the result. Each is then reported on the main thread as an IapPurchaseStep3
 * event carrying verifyFinish or verifyFailed.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 逐个校验缓存的购买订单并上报结果
 */
suspend fun verifyCachedPurchases() {
    // Iterating over a copy lets the loop remove entries from the shared cache without disturbing
    // iteration.
    val list = mutableListOf<PurchaseInfo>()
    list.addAll(BillingManager.cachedPurchaseInfoList)
    for (purchaseInfo in list) {
        val success = CreditsGrantUtils.requestVerifyPurchaseOrder(purchaseInfo, "cachePurchaseResume")
        // Removal happens even on failure, so a failed order is not tried again by a later call.
        BillingManager.cachedPurchaseInfoList.remove(purchaseInfo)
        if (success) {
            withContext(Dispatchers.Main) {
                // Only orders that passed verification reach logPurchase.
                BillingManager.mBillingClient.logPurchase(purchaseInfo, "cachePurchaseResume")
                IapInfo.sendEvent("IapPurchaseStep3", mutableMapOf("productId" to purchaseInfo.productId, "time" to System.currentTimeMillis().toString(), "verifyFinish" to "cachePurchaseResume",
                    "from" to "cachePurchaseResume"))
                IapInfo.logger.info("结束购买商品 ${purchaseInfo.productId}")
            }
        } else {
            withContext(Dispatchers.Main) {
                IapInfo.sendEvent("IapPurchaseStep3", mutableMapOf("productId" to purchaseInfo.productId, "time" to System.currentTimeMillis().toString(), "verifyFailed" to "cachePurchaseResume",
                    "from" to "cachePurchaseResume"))
                IapInfo.logger.info("结束购买商品 ${purchaseInfo.productId}")
            }
        }
    }
}
