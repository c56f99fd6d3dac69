/*
 * Ends a restore attempt that cannot run. It may show a failure toast, then calls the optional
 * restoreFailed callback and sends the restore event.
 */
package com.android.library.common.billinglib.data

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.R
import com.android.library.common.billinglib.toast.ToastWrapper

internal class RestoreSetupFailedAction(
    private val defaultLaunch:Boolean,
    private val enableToast:Boolean,
    private val activity: FragmentActivity,
    private val restoreFailed:(()-> Unit)?,
    private val openFrom: String
):()->Unit {
    override fun invoke() {
        // The toast is skipped on default launch or when toasts are disabled; the callback and
        // event always fire.
        if(!defaultLaunch
            && enableToast
        ){
            ToastWrapper.showToast(activity, R.string.str_failed_to_restore_purchase)
        }

        restoreFailed?.invoke()

        // This uses the same event name as RestoreAction's outcomes, and the status value tells
        // them apart. Like the success event, this one carries openFrom as "from"; the no-product
        // event does not.
        val failedMap = mutableMapOf("from" to openFrom, "status" to "end:restoreFailed")
        IapInfo.sendEvent("IAPVipServerRestore", failedMap)
    }

}
