/*
 * Writes the simplified text of a request exception, taken from simpleString, into the shared msg
 * holder, so any holder of that same reference can read it afterwards.
 */
package com.android.library.common.billinglib.data

import com.cydelor.network.shine.exception.RequestException
import kotlin.jvm.internal.Ref

internal class CompleteOrderMessageCapture(private val msg : Ref.ObjectRef<String>, private val shine: BillingServerManagerShine): (RequestException) -> Unit {

    override fun invoke(exception: RequestException) {
        msg.element = shine.simpleString(exception)
    }

}
