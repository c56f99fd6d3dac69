/*
 * Sends an analytics event for a retried order that hit a network error, embedding the shared
 * error message into the status string.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import kotlin.jvm.internal.Ref

/**
 * A null message is rendered by the string template as the text null, giving status
 * networkError:null.
 */
internal fun PurchaseInfo.retryFailedOrderNetworkError(msg: Ref.ObjectRef<String?>) {
    IapInfo.sendEvent("IAPRetryFailedOrderNetworkError", linkedMapOf(
        "orderId" to this@retryFailedOrderNetworkError.orderId,
        "from" to "retryFailedOrder",
        "status" to "networkError:${msg.element}",
    ))
}
