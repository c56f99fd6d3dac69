/*
 * Retry callback for a failed billing init: it logs, then launches DelayedInitBilling for the same
 * context and user on GlobalScope, so it returns at once.
 */
package com.android.library.common.billinglib.data

import android.content.Context

import com.android.library.common.billinglib.IapInfo

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class InitBillingRetry(private val context: Context, private val userId: String) : () -> Unit {
    override fun invoke() {
        IapInfo.logger.debug("初始化失败 延迟6秒重试")
        GlobalScope.launch { DelayedInitBilling(context, userId)() }
    }
}
