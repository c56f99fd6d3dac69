/*
 * Waits one second, then on the main thread records restoreTime and starts a BillingManager
 * restore whose success and failure callbacks both update the owner's restore flags.
 */
package com.android.library.common.billinglib.data

import android.content.Context

import androidx.fragment.app.FragmentActivity

import com.android.library.common.billinglib.IapInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun autoRestore(from: String, activity: Context, owner: BillingLifecycleCallback) {
    delay(1_000L)
    withContext(Dispatchers.Main) {
        IapInfo.logger.info("界面触发自动恢复:$from")
        BillingManager.restoreTime = System.currentTimeMillis()
        // The Context passed in must be a FragmentActivity, or this cast throws.
        BillingManager.restore(
            activity as FragmentActivity,
            true,
            from,
            false,
            null,
            AutoRestoreSuccess(owner),
            AutoRestoreFailure(owner)
        )
    }
}
