/*
 * Reports a retried order that failed on the network, under its own event name.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo

fun retryNetworkErrorEvent(purchaseInfo: PurchaseInfo, from: String, msg: String?) {
    IapInfo.sendEvent("IAPRetryFailedOrderNetworkError", linkedMapOf<String, String>().apply {
        put("orderId", purchaseInfo.orderId)
        put("from", from)
        // A null msg becomes the text "null" through the string template.
        put("status", "networkError:${msg}")
    })
}
