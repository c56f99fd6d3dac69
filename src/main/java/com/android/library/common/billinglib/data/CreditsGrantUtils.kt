/*
 * Verifies a purchase with the billing server through BillingServerManager, retrying a bounded
 * number of times and reporting each step as an analytics event through IapInfo.sendEvent. State
 * is shared through IapInfo: the order is saved to its failed-order store while verification is
 * unresolved and deleted once the server accepts it, and its iapResult and iapResultChanged
 * callback receive the synced user state. After acceptance the order is completed on the server,
 * while a server rejection ends verification at once without retrying.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo.deleteFailedOrder
import com.android.library.common.billinglib.IapInfo.iapResultChanged
import com.android.library.common.billinglib.IapInfo.logger
import com.android.library.common.billinglib.IapInfo.saveFailedOrder
import com.android.library.common.billinglib.IapInfo.sendEvent
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.toJsonString
import kotlinx.coroutines.delay

object CreditsGrantUtils {
    /**
     * 发送积分发放失败的firebase事件
     * @param e 异常
     */
    private fun sendFirebaseMsg(type: String, orderInfo: String, isVip: String, e: Exception?) {
        val errorMsg = e?.message?.takeIf { it.isNotEmpty() } ?: ""
        sendEvent(
            "server_grant_credits_failed",
            mapOf(
                "type" to type,
                "orderInfo" to orderInfo,
                "isVip" to isVip,
                "exception" to errorMsg
            )
        )
    }

    /**
     * Returns true only when the server reports validOrder. Returns false on a rejection or after
     * five attempts that each produced a null result or threw. Null results and exceptions wait 3
     * seconds and retry, and each saves the order to the failed-order store, so exhausting the
     * retries leaves it there. A rejection leaves the store as it was.
     */
    suspend fun requestVerifyPurchaseOrder(
        purchaseInfo: PurchaseInfo,
        from: String
    ): Boolean {
        logger.info("开始Android订单校验")
        logger.info("订单校验参数 $purchaseInfo")
        var retryCount = 0
        val maxRetry = 5
        // Shared fields of every IapVerifyOrderStep2 event; later events copy it or putAll it into
        // a new map, so per-attempt keys such as state and retryCount never build up across
        // attempts.
        val baseEvent = mutableMapOf(
            "orderId" to purchaseInfo.orderId,
            "productId" to purchaseInfo.productId,
            "step" to "IapPurchaseStep3",
            "from" to from
        )
        sendEvent("IapVerifyOrderStep1", baseEvent)
        while (retryCount < maxRetry) {
            // retryCount is zero-based here, so the first attempt logs 0 and the fifth logs 4.
            logger.info("第${retryCount}次订单校验 orderId:${purchaseInfo.orderId}")
            try {
                val (requestResult,errorMsg) = BillingServerManager.instance
                    .requestVerifyPurchaseOrder(purchaseInfo)
                if (requestResult == null) {
                    sendEvent("IapVerifyOrderStep2",baseEvent.toMutableMap().apply {
                        put("state","service requestResult is null")
                        put("retryCount",retryCount.toString())
                    })
                    logger.info("订单校验失败:请求结果为空 orderId:${purchaseInfo.orderId}")
                    saveFailedOrder(purchaseInfo.toJsonString())
                    logger.info("储存到启动重试列表 orderId:${purchaseInfo.orderId}")
                    // Incremented before the events below. On the first null result,
                    // IapVerifyOrderStep2 therefore reports retryCount 0, while
                    // IAPValidOrderResultNull and IAPVerifyAndroidPurchaseError report 1.
                    retryCount++
                    sendEvent("IAPValidOrderResultNull", mapOf("from" to from, "retryCount" to retryCount.toString()))
                    // errorMsg is the second value returned with the request result; the fixed
                    // text is used when it is null.
                    val errorText = errorMsg ?: "requestResult is null"
                    val errorDesc = "requestResult is null"
                    sendEvent(
                        "IAPVerifyAndroidPurchaseError", mapOf(
                            "errorDesc" to errorDesc,
                            "errorText" to errorText,
                            "retryCount" to retryCount.toString(),
                            "orderId" to purchaseInfo.orderId,
                            "from" to from
                        )
                    )
                    delay(3000)
                    continue
                }
                if (requestResult.validOrder) {
                    sendEvent("IapVerifyOrderStep2",mutableMapOf(
                        "isVip" to requestResult.vip.toString(),
                        "expireTime" to requestResult.expireTime.toString()
                    ).apply {
                        putAll(baseEvent)
                        put("state","service requestResult is validOrder:true")
                        put("retryCount",retryCount.toString())
                    })
                    val iapSyncUserInfoResponse = requestResult.toIapSyncUserInfoResponse()
                    logger.debug("onIapResultChanged回调来源:订单校验}")
                    // The callback runs before IapInfo.iapResult is assigned on the next line, so
                    // a listener that reads IapInfo.iapResult inside the callback still sees the
                    // previous value.
                    iapResultChanged?.onIapResultChanged(iapSyncUserInfoResponse,purchaseInfo)
                    IapInfo.iapResult = iapSyncUserInfoResponse
                    sendEvent(
                        "IAPVipStatePurchaseSaved",
                        mapOf(
                            "isVip" to requestResult.vip.toString(),
                            "expireTime" to requestResult.expireTime.toString(),
                            "from" to from
                        )
                    )
                    // Removes the entry that earlier null or exception attempts may have saved,
                    // since the order no longer needs the startup retry.
                    deleteFailedOrder(purchaseInfo.orderId)
                    logger.info("删除重试订单 orderId:${purchaseInfo.orderId}")
                    // An exception thrown by this completion call is caught below like a
                    // verification failure, so the order is saved again and verification repeats.
                    BillingServerManager.instance
                        .requestCompleteOrder(purchaseInfo.orderId, from)
                    logger.info("订单校验成功 orderId:${purchaseInfo.orderId} \n结束Android订单校验")
                    return true
                } else {
                    sendEvent("IapVerifyOrderStep2",mutableMapOf(
                        "isVip" to requestResult.vip.toString(),
                        "expireTime" to requestResult.expireTime.toString()
                    ).apply {
                        putAll(baseEvent)
                        put("state","service requestResult is validOrder:false")
                        put("retryCount",retryCount.toString())
                    })
                    logger.info("订单校验失败:无效订单 orderId:${purchaseInfo.orderId} \n结束Android订单校验")
                    sendEvent(
                        "IAPValidOrderFailed",
                        mapOf("from" to from, "orderId" to purchaseInfo.orderId)
                    )
                    sendEvent(
                        "IAPValidOrderPurchaseError", mapOf(
                            "errorDesc" to "validOrderFailed",
                            "errorText" to (errorMsg ?: "validOrderFailed"),
                            "retryCount" to retryCount.toString(),
                            "orderId" to purchaseInfo.orderId,
                            "from" to from
                        )
                    )
                    return false
                }
            } catch (e: Exception) {
                // Unlike the null path, the 3-second wait comes before the order is saved and
                // retryCount is incremented. This event carries the count from before the
                // increment, and the two error events after it carry the incremented one.
                sendEvent("IapVerifyOrderStep2",mutableMapOf("errorDesc" to (e.message ?: "")).apply {
                    putAll(baseEvent)
                    put("state","service requestResult catch exception")
                    put("retryCount",retryCount.toString())
                })
                delay(3000)
                logger.info("订单校验失败:发生异常 orderId:${purchaseInfo.orderId}")
                saveFailedOrder(purchaseInfo.toJsonString())
                logger.info("储存到启动重试列表 orderId:${purchaseInfo.orderId}")
                retryCount++
                val errorDesc = e.message ?: ""
                val errorText = e.message ?: ""
                sendEvent("IAPValidOrderError",  mapOf(
                    "errorDesc" to errorDesc,
                    "errorText" to errorText,
                    "orderId" to purchaseInfo.orderId,
                    "retryCount" to retryCount.toString(),
                    "from" to from
                ))
                sendEvent(
                    "IAPValidOrderPurchaseError", mapOf(
                        "errorDesc" to errorDesc,
                        "errorText" to errorText,
                        "orderId" to purchaseInfo.orderId,
                        "retryCount" to retryCount.toString(),
                        "from" to from
                    )
                )
            }
        }
        // Reached only after five attempts that each returned null or threw. retryCount is 5 here,
        // so the log below prints 4, the zero-based index of the last attempt.
        sendEvent("IapVerifyOrderStep2",baseEvent.toMutableMap().apply {
            put("state","service requestResult retryCount atMax end")
            put("retryCount",retryCount.toString())
        })
        logger.info("订单校验第${retryCount - 1}次失败 orderId:${purchaseInfo.orderId} \n结束Android订单校验")
        return false
    }
}
