/*
 * Sends an analytics event marking a retried failed order as rejected, tagged invalidOrder with
 * its orderId; no purchase is logged here.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo

internal fun PurchaseInfo.retryFailedOrderInvalidOrder() {
    IapInfo.sendEvent("IAPRetryFailedOrderInvalidOrder", linkedMapOf(
        "orderId" to this@retryFailedOrderInvalidOrder.orderId,
        "from" to "retryFailedOrder",
        "status" to "invalidOrder",
    ))
}
