/*
 * Stores simpleString's short text for a request exception in the msg holder, which the caller
 * shares, so the error can be reported after the request returns.
 */
package com.android.library.common.billinglib.data

import com.cydelor.network.shine.exception.RequestException
import kotlin.jvm.internal.Ref

internal class PurchaseFailMessageCapture(private val msg : Ref.ObjectRef<String>, private val shine: BillingServerManagerShine): (RequestException) -> Unit {

    override fun invoke(exception: RequestException) {
        msg.element = shine.simpleString(exception)
    }

}
