/*
 * Finishes a user-info sync. A null result resets the stored IAP state. Otherwise the result is
 * published to IapInfo, a success event is sent with a serialized VIP snapshot and the elapsed
 * time, and stored unverified orders are retried in the background. The callback reports the
 * outcome, taking the status and message from the code and msg refs.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.gson.GsonUtil
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SyncUserInfoTask(
    private val iapResult: IapResult?,
    private val retryCount: Int,
    private val resultCallback: ((IapResult?, statusCode: Int, msg: String?) -> Unit)?,
    private val code: Ref.IntRef,
    private val msg: Ref.ObjectRef<String>,
    private val startTime: Long,
    private val shine: BillingServerManagerShine,
) {

    /**
     * Either branch runs first, then resultCallback is invoked with the values the refs hold at
     * that point.
     */
    fun execute() {
        val response = iapResult
        if (response == null) {
            IapInfo.iapResultInit()
            IapInfo.logger.info("同步用户信息网络请求失败retryCount:$retryCount")
            IapInfo.logger.info("结束同步用户信息")
        } else {
            onSuccess(retryCount, startTime, resultCallback, shine, response)
        }
        resultCallback?.invoke(iapResult, code.element, msg.element)
    }

    private fun onSuccess(
        retryCount: Int,
        startTime: Long,
        callback: ((IapResult?, statusCode: Int, msg: String?) -> Unit)?,
        shine: BillingServerManagerShine,
        result: IapResult
    ) {
        // This snapshot is used only for the event payload. A missing expireTime becomes 0 and a
        // missing productId becomes an empty string.
        val vipState = LocalVipStateData().apply {
            userServerMode = true
            vip = result.isVip
            expireTime = result.expireTime ?: 0L
            productId = result.productId ?: ""
        }

        IapInfo.logger.debug("onIapResultChanged回调来源:启动同步用户信息")
        // The listener runs before IapInfo.iapResult is replaced, so it still sees the previously
        // stored value there.
        IapInfo.iapResultChanged?.onIapResultChanged(result, null)
        IapInfo.iapResult = result
        // costTime is measured from startTime. For example, a startTime of 1000 ms and a current
        // time of 1450 ms give "450".
        IapInfo.sendEvent(
            "IAPRequestSyncUserInfoSuccess", mapOf(
                "VipState" to GsonUtil.toJsonString(vipState),
                "retryCount" to retryCount.toString(),
                "costTime" to (System.currentTimeMillis() - startTime).toString()
            )
        )
        IapInfo.logger.info("结束同步用户信息")

        //处理未验证完成的订单
        IapInfo.logger.info("开始恢复已存储的失败订单校验")
        // Orders whose earlier verification failed are retried one at a time on the IO dispatcher.
        // Only those that shine reports as successful are collected.
        IapInfo.getUnFinishedVerifiedOrder { orders ->
            if (!orders.isNullOrEmpty()) {
                val willDelOrderList = arrayListOf<String>()
                GlobalScope.launch(Dispatchers.IO) {
                    orders.forEach {
                        val success = shine.retryUnFinishedVerifiedOrder(it)
                        if (success) {
                            willDelOrderList.add(it)
                        }
                    }

                    // The full list and the successful subset are both passed to the delete call
                    // on the main thread.
                    withContext(Dispatchers.Main) {
                        IapInfo.deleteUnFinishedVerifiedOrders(orders, willDelOrderList)
                    }
                }
            }
        }

        //成功回调
        callback?.invoke(result, 200, null)
    }
}
