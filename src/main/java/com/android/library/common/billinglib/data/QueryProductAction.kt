/*
 * Lets a FragmentActivity ask for product details: the callback is registered under the activity's
 * key, then answered at once from cached product info or left waiting while the billing client
 * syncs products.
 */
package com.android.library.common.billinglib.data

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.ProductInfo

class QueryProductAction(
    private val activity: FragmentActivity,
    private val callback: (List<ProductInfo>?) -> Unit
) : () -> Unit {
    override fun invoke() {
        IapInfo.logger.debug("开始查询商品信息")
        val productDetailsQueryFinishBlockKey = BillingManager.key(activity)
        // Replaces any earlier callback for the same activity key and stays in the map even when
        // the cache answers.
        BillingManager.productDetailsQueryFinishBlockMap[productDetailsQueryFinishBlockKey] =
            callback // 配置 查询结束 处理事件
        if (BillingManager.productInfoMap.isNotEmpty()) {
            IapInfo.logger.debug("结束查询商品信息,商品数量:${BillingManager.productInfoMap.values?.size ?: 0}:读取已缓存商品信息")
            callback(BillingManager.productInfoMap.values.toList())
        } else {
            BillingManager.mBillingClient.syncProductInfo()
        }
    }
}
