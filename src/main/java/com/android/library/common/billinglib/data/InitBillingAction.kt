/*
 * When invoked, auto-restores purchases through BillingManager's lifecycle callback, tagged with
 * the source "configuration".
 */
package com.android.library.common.billinglib.data

import android.content.Context

//初始化时自动恢复的逻辑抽象
class InitBillingAction(private val context: Context) : () -> Unit {

    override fun invoke() {
        //自动恢复购买
        BillingManager.lifecycleCallback.autoRestore(context, "configuration")
    }
}
