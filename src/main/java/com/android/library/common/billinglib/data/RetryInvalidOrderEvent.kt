/*
 * Reports that a retried unfinished order was invalid; unlike the valid-order path, it logs no
 * purchase.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo

fun retryInvalidOrderEvent(purchaseInfo: PurchaseInfo, from: String) {
    IapInfo.sendEvent("IAPRetryUnFinishedOrder", linkedMapOf<String, String>().apply {
        put("orderId", purchaseInfo.orderId)
        put("from", from)
        put("status", "invalidOrder")
    })
}
