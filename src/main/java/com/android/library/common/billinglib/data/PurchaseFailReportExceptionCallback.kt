/*
 * Forwards a RequestException to the exception handler set on the wrapped request, and ignores it
 * when no handler is set.
 */
package com.android.library.common.billinglib.data

import com.cydelor.network.shine.SimpleShineRequest
import com.cydelor.network.shine.exception.RequestException

class PurchaseFailReportExceptionCallback(private val request: SimpleShineRequest): (RequestException) -> Unit {

    override fun invoke(exception: RequestException) {
        request.exception?.invoke(exception)
    }

}
