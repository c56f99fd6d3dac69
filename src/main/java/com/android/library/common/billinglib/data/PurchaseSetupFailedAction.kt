/*
 * Reports a billing setup failure for one purchase. It logs a step 3 event that carries
 * BillingManager's recorded setup failure reason, passes SETUPFAILED to the optional
 * purchaseFailed callback, and logs the end of the purchase for skuId.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo

class PurchaseSetupFailedAction(
    private val purchaseFailed: ((Int) -> Unit)?,
    private val skuId: String,
    private val openFrom: String
) : () -> Unit {

    override fun invoke() {
        //执行失败回调
        IapInfo.apply {
            sendEvent(
                "IapPurchaseStep3",
                mutableMapOf(
                    "productId" to skuId,
                    "time" to System.currentTimeMillis().toString(),
                    "purchaseFailed" to "setupFailedBlock",
                    "actReason" to BillingManager.clientSetupFailedBlockReason,
                    "from" to openFrom
                )
            )
            purchaseFailed?.invoke(BillingManager.SETUPFAILED)
            logger.info("结束购买商品 $skuId")
        }
    }
}
