/*
 * Suspends for six seconds, then reinitializes BillingManager on the main thread with the stored
 * context and userId; cancelling the caller's coroutine stops it.
 */
package com.android.library.common.billinglib.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

//延时初始化的逻辑
class DelayedInitBilling(private val context: Context, private val userId: String) : suspend () -> Unit {

    override suspend fun invoke() {
        //延时 6 秒后在主线程重新初始化
        delay(6000L)
        withContext(Dispatchers.Main) {
            BillingManager.initBilling(context, userId)
        }
    }
}
