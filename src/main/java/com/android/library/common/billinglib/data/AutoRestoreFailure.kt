/*
 * Restore-failure callback that clears the owner's autoRestoring flag and still sets
 * everRestoreWhenLaunch.
 */
package com.android.library.common.billinglib.data

class AutoRestoreFailure(private val owner: BillingLifecycleCallback) : () -> Unit {
    override fun invoke() {
        owner.autoRestoring = false
        owner.everRestoreWhenLaunch = true
    }
}
