/*
 * Handles the outcome of a purchase flow as a three-argument function object. A completed purchase
 * is cached in BillingManager and verified with the server on the IO dispatcher. It is then
 * removed from the cache and reported on the main thread through verifyFinish or verifyFailed. Any
 * other outcome becomes an error code and message for purchaseFailed, and dismissLoading is called
 * on each of the three outcomes.
 */
package com.android.library.common.billinglib.data

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.BillingUtil
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PurchaseResultBlockCallback(
    private val purchaseFailed: ((Int) -> Unit)?,
    private val dismissLoading: () -> Unit,
    private val openFrom: String,
    private val verifyFinish: (PurchaseInfo) -> Unit,
    private val skuId: String,
    private val verifyFailed: (PurchaseInfo) -> Unit
) : (BillingResult?, Purchase?, PurchaseInfo?) -> Unit {
    override fun invoke(
        billingResult: BillingResult?,
        purchase: Purchase?,
        purchaseInfo: PurchaseInfo?
    ) {
        // 同步订单状态
        if (purchaseInfo != null && BillingUtil.isPurchased(purchaseInfo.purchase)) {
            // The entry stays cached while verification is in flight, so an activity destroyed
            // meanwhile saves it as a failed order; the contains check keeps repeated callbacks
            // from adding it twice.
            if (!BillingManager.cachedPurchaseInfoList.contains(purchaseInfo)) {
                BillingManager.cachedPurchaseInfoList.add(purchaseInfo)
            }
            GlobalScope.launch(Dispatchers.IO) {
                val verify =
                    CreditsGrantUtils.requestVerifyPurchaseOrder(
                        purchaseInfo,
                        openFrom
                    )
                // Removed before the result is examined, so success and failure both clear it from
                // the cache.
                BillingManager.cachedPurchaseInfoList.remove(purchaseInfo)
                if (verify) {
                    withContext(Dispatchers.Main) {
                        BillingManager.mBillingClient.logPurchase(purchaseInfo, openFrom)
                        // Loading is dismissed before verifyFinish here but after verifyFailed
                        // below.
                        dismissLoading()
                        IapInfo.sendEvent(
                            "IapPurchaseStep3", mutableMapOf(
                                "productId" to skuId,
                                "time" to System.currentTimeMillis().toString(),
                                "verifyFinish" to "verifyFinish",
                                "from" to openFrom
                            )
                        )
                        verifyFinish(purchaseInfo)
                        IapInfo.logger.info("结束购买商品 ${purchaseInfo.productId}")
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        IapInfo.sendEvent(
                            "IapPurchaseStep3", mutableMapOf(
                                "productId" to skuId,
                                "time" to System.currentTimeMillis().toString(),
                                "verifyFailed" to "verifyFailed",
                                "from" to openFrom
                            )
                        )
                        verifyFailed(purchaseInfo)
                        dismissLoading()
                        IapInfo.logger.info("结束购买商品 ${purchaseInfo.productId}")
                    }
                }
            }
        } else {
            // A missing BillingResult maps to BillingManager.UNKNOWN. Cancellation is checked
            // first: a USER_CANCELED code wins even with a null purchaseInfo, while a null result
            // with a null purchaseInfo gives "purchaseInfo is null".
            val errorCode = billingResult?.responseCode ?: BillingManager.UNKNOWN
            val errorMsg = when {
                errorCode == BillingClient.BillingResponseCode.USER_CANCELED -> "USER_CANCELED"
                purchaseInfo == null -> "purchaseInfo is null"
                else -> "purchaseState is isPurchased false"
            }

            IapInfo.sendEvent(
                "IapPurchaseStep3", mutableMapOf(
                    "productId" to skuId,
                    "time" to System.currentTimeMillis().toString(),
                    "purchaseFailed" to errorMsg,
                    "from" to openFrom
                )
            )
            // purchaseFailed is optional, but dismissLoading runs regardless.
            purchaseFailed?.invoke(errorCode)
            dismissLoading()
        }
    }

}
