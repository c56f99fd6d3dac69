/*
 * Passes a RequestException through to the exception handler stored on the request, and skips it
 * when that handler is null.
 */
package com.android.library.common.billinglib.data

import com.cydelor.network.shine.SimpleShineRequest
import com.cydelor.network.shine.exception.RequestException

class RestoreOrderExceptionCallback(private val request: SimpleShineRequest): (RequestException) -> Unit {

    override fun invoke(exception: RequestException) {
        request.exception?.invoke(exception)
    }

}
