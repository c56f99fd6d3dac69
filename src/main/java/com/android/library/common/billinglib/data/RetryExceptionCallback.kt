/*
 * Lets a retried request report failures through its own exception handler, and does nothing when
 * that handler is null.
 */
package com.android.library.common.billinglib.data

import com.cydelor.network.shine.SimpleShineRequest
import com.cydelor.network.shine.exception.RequestException

class RetryExceptionCallback(private val request: SimpleShineRequest) :
    Function1<RequestException, Unit> {

    override fun invoke(e: RequestException) {
        request.exception?.invoke(e)
    }
}
