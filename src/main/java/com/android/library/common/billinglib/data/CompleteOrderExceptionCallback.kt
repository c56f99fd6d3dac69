/*
 * Hands a RequestException on to the exception callback stored in the given request, and drops it
 * when that callback is null.
 */
package com.android.library.common.billinglib.data

import com.cydelor.network.shine.SimpleShineRequest
import com.cydelor.network.shine.exception.RequestException

class CompleteOrderExceptionCallback(private val request: SimpleShineRequest): (RequestException) -> Unit {

    override fun invoke(exception: RequestException) {
        request.exception?.invoke(exception)
    }

}
