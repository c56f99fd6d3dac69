/*
 * Handles a retried failed order that the server confirmed valid: it sends an analytics event
 * tagged validOrder with its orderId, then logs the purchase through the Billing singleton with
 * source retryFailedOrder.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.Billing
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo

internal fun PurchaseInfo.retryFailedOrderSuccess() {
    IapInfo.sendEvent("IAPRetryFailedOrderSuccess", linkedMapOf(
        "orderId" to this@retryFailedOrderSuccess.orderId,
        "from" to "retryFailedOrder",
        "status" to "validOrder",
    ))
    Billing.getInstance().logPurchase(this@retryFailedOrderSuccess, "retryFailedOrder")
}
