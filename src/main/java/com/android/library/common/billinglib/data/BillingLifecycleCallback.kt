/*
 * Lifecycle hooks that drive purchase restoration and cleanup. Creating a FragmentActivity starts
 * one background auto-restore guarded by two volatile flags. Each resume may run a restore
 * throttled by a doubling, capped interval and, once the billing client is ready, checks cached
 * purchases on the IO dispatcher. Destroying an activity drops its target context and saves cached
 * purchases as failed orders.
 */
package com.android.library.common.billinglib.data

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.adjust.sdk.Adjust
import com.android.library.common.billinglib.Billing
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.toJsonString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BillingLifecycleCallback : Application.ActivityLifecycleCallbacks {

    /**
     * While true, autoRestore always takes the logging branch.
     */
    @Volatile
    var everRestoreWhenLaunch = false

    // 解决重复自动恢复问题
    @Volatile
    var autoRestoring = false

    /**
     * Only a FragmentActivity can start a restore. Setting autoRestoring before the coroutine
     * launches makes any later call return early, without sending the event, for as long as the
     * flag stays true.
     */
    fun autoRestore(activity: Context, from: String = "onActivityCreated") {
        if (!everRestoreWhenLaunch && activity is FragmentActivity) {
            //唯一一次自动恢复，解决重复自动恢复问题
            if (autoRestoring) {
                return
            }
            autoRestoring = true

            // Stamping restoreTime here makes the resume throttle wait a full restoreOffsetTime
            // after this restore.
            BillingManager.restoreTime = System.currentTimeMillis()
            GlobalScope.launch(Dispatchers.IO) {
                // These argument types select a different autoRestore, not this member, so this is
                // not recursion.
                autoRestore(from, activity, this@BillingLifecycleCallback)
            }
        } else {
            IapInfo.sendEvent(
                "IAPVipServerRestore", mapOf(
                    "from" to from,
                    "everRestoreWhenLaunch" to everRestoreWhenLaunch.toString(),
                    "isFragAct" to (activity is FragmentActivity).toString(),
                    "status" to "autoRestoreUnable"
                )
            )
            IapInfo.logger.debug("everRestoreWhenLaunch = $everRestoreWhenLaunch, context is FragmentActivity = ${activity is FragmentActivity}")
            IapInfo.logger.info("条件不满足触发自动恢复:$from")
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        autoRestore(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        BillingManager.clearTargetContext(BillingManager.key(activity))
        // In PurchaseResultBlockCallback, entries leave the cache only after verification returns,
        // so any still present here are each saved as a failed order JSON string.
        if (BillingManager.cachedPurchaseInfoList.isNotEmpty()) {
            BillingManager.cachedPurchaseInfoList.forEach {
                IapInfo.saveFailedOrder(it.toJsonString())
            }
        }

    }

    override fun onActivityResumed(activity: Activity) {
        // Retried on every resume until Billing holds an ad id.
        if (Billing.getInstance().currentAdjustAdId == null) {
            IapInfo.logger.info("界面onResume设置adjust adid")
            Billing.getInstance().setAdjustAdId(Adjust.getAdid())
        }
        val billingReady = BillingManager.mBillingClient.isReady()
        if (billingReady) {
            val currentTimeMillis = System.currentTimeMillis()
            // Each qualifying restore doubles the millisecond wait before the next. Example: with
            // 400000 stored, a restore makes it 800000, which the cap below clamps to 600000.
            if (activity is FragmentActivity && (currentTimeMillis - BillingManager.restoreTime) >= BillingManager.restoreOffsetTime) {
                IapInfo.logger.info("界面(${activity::class.java.simpleName})onResume 满足restore条件(上一次restore时间与现在间隔>=${BillingManager.restoreOffsetTime})")
                BillingManager.restoreTime = System.currentTimeMillis()
                BillingManager.restoreOffsetTime *= 2
                // 限制递增的最大值为 600000
                if (BillingManager.restoreOffsetTime >= 600000L) {
                    BillingManager.restoreOffsetTime = 600000L
                }
                //每次取值后 restoreOffsetTime *= 2 ==>最终==> restoreOffsetTime=Max
                BillingManager.restore(activity, false, "onResumeOffset", false)
            } else {
                IapInfo.logger.info("界面(${activity::class.java.simpleName})onResume 不满足restore条件(上一次restore时间与现在间隔>=${BillingManager.restoreOffsetTime})")
            }
        } else {
            IapInfo.logger.info("界面(${activity::class.java.simpleName})onResume 不满足restore条件(billingReady:$billingReady)")
        }
        // Cached purchases are verified only with a ready client.
        if (!billingReady) {
            return
        }
        GlobalScope.launch(Dispatchers.IO) {
            verifyCachedPurchases()
        }
    }

    override fun onActivityPaused(activity: Activity) {
    }


    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

}
