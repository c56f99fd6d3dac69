/*
 * Handles a successful retried verification: logs the purchase with openFrom, hides loading, then
 * passes the purchase to the finish callback.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.PurchaseInfo

/**
 * 重试验证成功
 */
internal inline fun logRetriedPurchase(
    purchaseInfo: PurchaseInfo,
    openFrom: String,
    dismissLoading: () -> Unit,
    verifyFinish: (purchaseInfo: PurchaseInfo) -> Unit
) {
    // 重试成功，记录购买
    BillingManager.mBillingClient.logPurchase(purchaseInfo, openFrom)
    dismissLoading()

    // Runs last, so the caller sees the purchase only after it is logged and loading is gone.
    verifyFinish(purchaseInfo)
}
