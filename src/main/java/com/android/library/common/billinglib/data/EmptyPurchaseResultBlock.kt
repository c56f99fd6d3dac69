/*
 * A no-op purchase result callback that ignores its billing result, purchase and purchase info.
 */
package com.android.library.common.billinglib.data

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.PurchaseInfo

//空的购买回调实现
object EmptyPurchaseResultBlock : (BillingResult, Purchase?, PurchaseInfo) -> Unit {
    override fun invoke(billingResult: BillingResult, purchase: Purchase?, purchaseInfo: PurchaseInfo) {

    }
}
