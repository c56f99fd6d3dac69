/*
 * Adapts a request's exception callback into a function object, forwarding each RequestException
 * to it and doing nothing when that callback is null.
 */
package com.android.library.common.billinglib.data

import com.cydelor.network.shine.SimpleShineRequest
import com.cydelor.network.shine.exception.RequestException

class VerifyPurchaseOrderExceptionHandler(private val request: SimpleShineRequest) :
    (RequestException) -> Unit {
    override fun invoke(exception: RequestException) {
        request.exception?.invoke(exception)
    }
}
