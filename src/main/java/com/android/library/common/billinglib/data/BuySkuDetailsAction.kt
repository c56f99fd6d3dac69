/*
 * Starts the purchase of one product as a callable with no arguments. It optionally shows a
 * loading dialog, logs the first purchase step, and then takes one of two paths. With an IapGrade,
 * it fetches an upgrade or downgrade strategy from the server on the IO dispatcher and, back on
 * the main thread, either starts the purchase with that strategy or reports failure. Without one,
 * it calls purchaseProduct right away with a null strategy. Each result goes through
 * purchaseResultBlockCallback, which receives dismissLoading and the caller's callbacks.
 */
package com.android.library.common.billinglib.data

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.loading.IapLoadingDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

//购买商品操作抽象出来
class BuySkuDetailsAction(private val showLoading: Boolean,
                          private val activity: FragmentActivity,
                          private val iapGrade: IapGrade?,
                          private val skuId: String,
                          private val openFrom: String,
                          private val verifyFinish: (PurchaseInfo) -> Unit,
                          private val verifyFailed: (PurchaseInfo) -> Unit,
                          private val purchaseFailed: ((Int) -> Unit)?) : () -> Unit {

    override fun invoke() {
        //显示loading
        val loadingDialog = if (showLoading) {
            IapLoadingDialog(activity).apply {
                show()
            }
        } else {
            null
        }
        // dismissLoading is handed to the result callback and is also called on strategy failure;
        // the isShowing check keeps it from dismissing a dialog that is already closed.
        val dismissLoading: () -> Unit = {
            if (loadingDialog?.isShowing == true) {
                loadingDialog.dismiss()
            }
        }
        BillingManager.apply {
            // The key is read once, before any coroutine starts, so both branches pass the same
            // value.
            val googleBillingKey = key(activity)
            IapInfo.sendEvent(
                "IapPurchaseStep1",
                mutableMapOf(
                    "productId" to skuId,
                    "time" to System.currentTimeMillis().toString(),
                    "from" to openFrom
                )
            )
            //启动拉起支付
            iapGrade?.run {
                //订阅升级降级,需要从远程服务器请求 token 和 strategy
                GlobalScope.launch(Dispatchers.IO) {
                    // this@run is the IapGrade itself, sent to the server together with openFrom.
                    val strategy = BillingServerManager.instance.requestIapGradeStrategy(this@run, openFrom)
                    if (strategy?.isValid == true) {
                        // The purchase is started on the main thread, the same thread the direct
                        // branch runs on when invoke is called from the main thread.
                        withContext(Dispatchers.Main) {
                            purchaseProduct(
                                googleBillingKey,
                                skuId,
                                activity,
                                strategy,
                                purchaseResultBlockCallback(skuId, openFrom, dismissLoading, verifyFinish, verifyFailed, purchaseFailed)
                            )
                        }
                    } else {
                        // A null or invalid strategy logs step 3, reports -101, so callers can
                        // tell it apart from a setup failure, and closes the loading dialog.
                        withContext(Dispatchers.Main) {
                            IapInfo.sendEvent(
                                "IapPurchaseStep3",
                                mutableMapOf(
                                    "productId" to skuId,
                                    "time" to System.currentTimeMillis().toString(),
                                    "purchaseFailed" to "strategy is null or invalid",
                                    "from" to openFrom
                                )
                            )
                            //执行失败回调
                            purchaseFailed?.invoke(GRADEREQUESTFAIL)
                            dismissLoading()
                            // The log says whether the strategy was missing or present but
                            // invalid, which the event above does not record.
                            val logInfo = if (strategy == null) "返回strategy为空" else "返回strategy值无效:$strategy"
                            IapInfo.logger.info("订阅升级降级服务器请求token和策略requestIapGradeStrategy失败, $logInfo")
                        }
                    }
                }
            } ?: run {
                //内购
                purchaseProduct(
                    googleBillingKey,
                    skuId,
                    activity,
                    null,
                    purchaseResultBlockCallback(skuId, openFrom, dismissLoading, verifyFinish, verifyFailed, purchaseFailed)
                )
            }
        }
    }
}
