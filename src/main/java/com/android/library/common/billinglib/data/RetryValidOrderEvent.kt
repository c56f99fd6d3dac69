/*
 * Reports that a retried unfinished order was valid, then logs that purchase through the shared
 * Billing instance.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.Billing
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo

fun retryValidOrderEvent(purchaseInfo: PurchaseInfo, from: String) {
    // The linked map keeps the parameters in insertion order: orderId, from, status.
    IapInfo.sendEvent("IAPRetryUnFinishedOrder", linkedMapOf<String, String>().apply {
        put("orderId", purchaseInfo.orderId)
        put("from", from)
        put("status", "validOrder")
    })
    Billing.getInstance().logPurchase(purchaseInfo, from)
}
