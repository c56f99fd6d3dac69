/*
 * Turns the outcome of a failed-order upload into an analytics event and a log line. A non-null
 * result sends IAPUploadFailedOrderSuccess, while a null result sends IAPUploadFailedOrderError
 * with the captured message and the purchase token.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import kotlin.jvm.internal.Ref

fun reportPurchaseFail(
    result: Boolean?,
    orderRequest: IapUploadFailedOrderRequest,
    msg: Ref.ObjectRef<String>
) {
    // Any non-null result counts as success, including false, because only null is checked here.
    if (result != null) {
        IapInfo.sendEvent(
            "IAPUploadFailedOrderSuccess", mapOf(
                "orderId" to orderRequest.orderId,
                "productId" to orderRequest.productId
            )
        )

        IapInfo.logger.info("上报失败订单成功 orderId:${orderRequest.orderId}, productId:${orderRequest.productId}")
    } else {
        IapInfo.sendEvent(
            "IAPUploadFailedOrderError", mapOf(
                "errorDesc" to (msg.element ?: ""),
                "orderId" to orderRequest.orderId,
                "productId" to orderRequest.productId,
                "purchaseToken" to orderRequest.serverVerificationData
            )
        )

        IapInfo.logger.info("上报失败订单失败:网络错误 orderId:${orderRequest.orderId}, productId:${orderRequest.productId}")
    }
}
