/*
 * Records a failed request's outcome into the shared refs. The code is errCode, else statusCode,
 * else -1.
 */
package com.android.library.common.billinglib.data

import com.cydelor.network.shine.exception.RequestException
import kotlin.jvm.internal.Ref

internal class RequestErrorHandler(
    private val code: Ref.IntRef,
    private val msg: Ref.ObjectRef<String>,
    private val shine: BillingServerManagerShine,
) : (RequestException) -> Unit {

    override fun invoke(exception: RequestException) {
        // For example, a null errCode with a statusCode of 404 yields 404.
        code.element = exception.errCode ?: exception.statusCode ?: -1
        msg.element = shine.simpleString(exception)
    }
}
