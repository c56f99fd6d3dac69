/*
 * Keeps the simplified message of a RequestException so the caller can read it after the request.
 */
package com.android.library.common.billinglib.data

import com.cydelor.network.shine.exception.RequestException

class RetryResultCallback(private val shine: BillingServerManagerShine) :
    Function1<RequestException, Unit> {
    /**
     * Stays null until invoked, and each later call overwrites it.
     */
    var msg: String? = null

    override fun invoke(e: RequestException) {
        msg = shine.simpleString(e)
    }
}
