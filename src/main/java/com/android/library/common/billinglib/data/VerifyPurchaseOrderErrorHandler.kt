/*
 * Records a failed verification request's error by storing the shine-simplified message into a
 * shared reference that the caller reads after the request.
 */
package com.android.library.common.billinglib.data

import com.cydelor.network.shine.exception.RequestException
import kotlin.jvm.internal.Ref

internal class VerifyPurchaseOrderErrorHandler(
    private val msg: Ref.ObjectRef<String?>,
    private val shine: BillingServerManagerShine,
) : ((RequestException) -> Unit) {

    override fun invoke(exception: RequestException) {
        msg.element = shine.simpleString(exception)
    }

}
