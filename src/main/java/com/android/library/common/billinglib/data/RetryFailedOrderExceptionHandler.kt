/*
 * Forwards each RequestException to the wrapped request's exception callback, if one is set; with
 * no callback the exception is dropped silently.
 */
package com.android.library.common.billinglib.data

import com.cydelor.network.shine.SimpleShineRequest
import com.cydelor.network.shine.exception.RequestException

class RetryFailedOrderExceptionHandler(private val request: SimpleShineRequest) :
    (RequestException) -> Unit {
    override fun invoke(exception: RequestException) {
        request.exception?.invoke(exception)
    }
}
