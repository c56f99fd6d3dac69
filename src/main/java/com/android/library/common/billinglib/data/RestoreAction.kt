/*
 * Restores subscription purchases for an activity. It queries the purchased subscriptions, marks
 * that a restore has happened, and checks each purchased item with the verification service on the
 * IO dispatcher. It may show a toast for each item. It then reports either the verified list or
 * "nothing restored" through the optional callbacks and an IAPVipServerRestore event.
 */
package com.android.library.common.billinglib.data

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.BillingUtil
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.R
import com.android.library.common.billinglib.toast.ToastWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The instance is a () -> Unit, so callers start the restore by invoking it; all settings are
 * fixed at construction.
 */
internal class RestoreAction(
    private val activity: FragmentActivity,
    private val restoreSuccess: ((purchaseInfoList: List<PurchaseInfo>) -> Unit)?,
    private val openFrom: String,
    private val noProductRestore: (() -> Unit)?,
    private val defaultLaunch: Boolean,
    private val enableToast: Boolean
): () -> Unit {
    override fun invoke() {
        // The same key is removed from purchaseQueryFinishBlockMap once the query answers.
        val key = BillingManager.key(activity)
        BillingManager.queryPurchasedSubsProduct(key) { purchaseInfoList ->
            // 标记已经Restore过
            BillingManager.lifecycleCallback.everRestoreWhenLaunch = true
            BillingManager.purchaseQueryFinishBlockMap.remove(key)
            // A null result counts as an empty list, which leads to the noProductRestore branch.
            val purchaseInfoList = purchaseInfoList ?: arrayListOf()
            GlobalScope.launch(Dispatchers.Main) {
                val successList = arrayListOf<PurchaseInfo>()
                // The suspending withContext is allowed here because forEach is inline, so
                // purchases are verified one after another, not in parallel.
                purchaseInfoList.forEach { purchaseInfo ->
                    if (BillingUtil.isPurchased(purchaseInfo.purchase)) {
                        withContext(Dispatchers.IO) {
                            // The service call runs on IO; only a true result puts the purchase in
                            // successList.
                            val verifyResult = BillingManager.verifyPurchaseInfoByService(purchaseInfo, openFrom)
                            if (verifyResult) {
                                successList.add(purchaseInfo)
                            }
                            // A toast appears only when defaultLaunch is false, enableToast is
                            // true, and skuInfoList does not mark the product as an in-app cm
                            // type.
                            if (!defaultLaunch
                                && !BillingUtil.isInappCmType(BillingManager.skuInfoList, purchaseInfo.productId)
                                && enableToast) {
                                // The toast has to be shown from the main thread, so this switches
                                // back from IO.
                                withContext(Dispatchers.Main) {
                                    ToastWrapper.showToast(activity, if (verifyResult) {
                                        R.string.str_success_to_restore_purchase
                                    } else {
                                        R.string.str_failed_to_restore_purchase
                                    })
                                }
                            }
                        }
                    }
                }
                if (successList.isNotEmpty()) {
                    // Runs on the main thread, where Dart gets its reply.
                    restoreSuccess?.invoke(successList)

                    val restoreSuccessMap = mutableMapOf("from" to openFrom, "status" to "end:restoreSuccess")
                    // For verified products A and B, this adds productId0=A and productId1=B.
                    successList.forEachIndexed { index, purchaseInfo ->
                        restoreSuccessMap["productId$index"] = purchaseInfo.productId
                    }
                    IapInfo.sendEvent("IAPVipServerRestore", restoreSuccessMap)
                } else {
                    noProductRestore?.invoke()

                    // Unlike the success event, this map has no "from" entry.
                    val noProductMap = mutableMapOf<String, String>()
                    noProductMap["status"] = "end:noProductRestore"
                    IapInfo.sendEvent("IAPVipServerRestore", noProductMap)
                }
            }
        }
    }
}
