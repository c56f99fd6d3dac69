/*
 * Passes a RequestException to the exception handler held by the given request, and does nothing
 * when that handler is null.
 */
package com.android.library.common.billinglib.data

import com.cydelor.network.shine.SimpleShineRequest
import com.cydelor.network.shine.exception.RequestException

class RequestExceptionCallback(private val request: SimpleShineRequest): (RequestException) -> Unit {

    override fun invoke(exception: RequestException) {
        request.exception?.invoke(exception)
    }

}
