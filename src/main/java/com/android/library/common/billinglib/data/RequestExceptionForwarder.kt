/*
 * Passes each RequestException on to the request's own exception handler, and does nothing when
 * none is set.
 */
package com.android.library.common.billinglib.data

import com.cydelor.network.shine.SimpleShineRequest
import com.cydelor.network.shine.exception.RequestException

class RequestExceptionForwarder(
    private val request: SimpleShineRequest
) : (RequestException) -> Unit {
    override fun invoke(exception: RequestException) {
        request.exception?.invoke(exception)
    }
}
