/*
 * Logs how a complete-order request ended. When the result is null, it also sends an
 * IAPCompletePurchaseError event carrying the captured error text, or "network error" if no text
 * was captured.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import kotlin.jvm.internal.Ref

fun reportCompleteOrderTryTime(
    result: IapOrderCompleteResponse?,
    msg: Ref.ObjectRef<String>, orderId: String, retryCount: Int, from: String
) {
    if (result == null) {
        IapInfo.sendEvent(
            "IAPCompletePurchaseError", mapOf(
                "errorDesc" to "onFail",
                "errorText" to (msg.element ?: "network error"),
                "orderId" to orderId,
                "retryCount" to (5 - retryCount).toString(),
                "from" to from
            )
        )

        IapInfo.logger.info("请求关闭订单失败:网络错误 请求关闭订单 orderId:${orderId} ")
    } else {
        IapInfo.logger.info("请求关闭订单成功 请求关闭订单 orderId:${orderId} ")
    }
    IapInfo.logger.info("结束请求关闭订单 orderId:${orderId}")
}
