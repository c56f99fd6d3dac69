/*
 * Each failure overwrites the shared reference, so after a retried order request the caller reads
 * only the most recent message, or null if none occurred.
 */
package com.android.library.common.billinglib.data

import com.cydelor.network.shine.exception.RequestException
import kotlin.jvm.internal.Ref

/**
 * 将请求异常转换为错误信息
 */
internal class RetryFailedOrderErrorHandler(
    private val msg: Ref.ObjectRef<String?>,
    private val shine: BillingServerManagerShine,
) : ((RequestException) -> Unit) {

    override fun invoke(exception: RequestException) {
        msg.element = shine.simpleString(exception)
    }

}
