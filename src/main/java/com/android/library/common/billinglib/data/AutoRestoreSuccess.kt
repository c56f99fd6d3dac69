/*
 * Restore-success callback that ignores the purchase list and sets the same two owner flags as the
 * failure callback.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.PurchaseInfo

class AutoRestoreSuccess(private val owner: BillingLifecycleCallback) : (List<PurchaseInfo>) -> Unit {
    override fun invoke(purchases: List<PurchaseInfo>) {
        owner.autoRestoring = false
        owner.everRestoreWhenLaunch = true
    }
}
