/*
 * Retries server verification of a purchase stored as failed under orderId. If no stored purchase
 * is found or verification is rejected, verifyFailed and then dismissLoading run on the main
 * thread. If verification succeeds, logRetriedPurchase runs on the main thread instead.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RetryFailedOrderTask(
    private val orderId: String,
    private val openFrom: String,
    private val dismissLoading: () -> Unit,
    private val verifyFinish: (PurchaseInfo) -> Unit,
    private val verifyFailed: () -> Unit,
) {

    fun run() {
        IapInfo.getFailedOrderPurchaseInfo(orderId) { purchaseInfo ->
            if (purchaseInfo != null) {
                // The network verification runs on the IO dispatcher, and every callback is
                // switched back to Main.
                GlobalScope.launch(Dispatchers.IO) {
                    if (CreditsGrantUtils.requestVerifyPurchaseOrder(
                            purchaseInfo,
                            openFrom
                        )
                    ) {
                        withContext(Dispatchers.Main) {
                            logRetriedPurchase(
                                purchaseInfo,
                                openFrom,
                                dismissLoading,
                                verifyFinish
                            )
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            verifyFailed.invoke()
                            dismissLoading.invoke()
                        }
                    }
                }
            } else {
                // A coroutine is still launched so the callbacks run on Main, whatever thread
                // delivered the lookup result.
                GlobalScope.launch(Dispatchers.Main) {
                    verifyFailed.invoke()
                    dismissLoading.invoke()
                }
            }
        }
    }
}
