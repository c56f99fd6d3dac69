package com.android.library.common.billinglib

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase

/** A consume result nobody waits for. */
object NoopConsumer : (Boolean) -> Void? {
    override fun invoke(success: Boolean): Void? = null
}

/** Hands a consume result back to Billing. */
class ConsumeCallback(private val billing: Billing, private val purchase: Purchase) : (BillingResult) -> Void? {
    override fun invoke(result: BillingResult): Void? = billing.onConsumeResponse(purchase, result)
}

/** Hands an acknowledge result back to Billing. */
class AcknowledgeCallback(private val billing: Billing, private val purchase: Purchase) : (BillingResult) -> Void? {
    override fun invoke(result: BillingResult): Void? = billing.onAcknowledgeResponse(purchase, result)
}

/** Tells the waiting caller whether consuming went through. */
class ConsumeResultTask(private val result: (Boolean) -> Void?, private val billingResult: BillingResult) : Runnable {
    override fun run() {
        result(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
    }
}

/** Delivers the product details of both types that the store answered. */
class ProductResponseTask(private val billing: Billing) : Runnable {
    override fun run() {
        val details = (billing.mMapProductDetails["subs"] ?: emptyList()) + (billing.mMapProductDetails["inapp"] ?: emptyList())
        billing.onProductDetailsResponse(ProductInfo.mapFromProductDetails(details))
    }
}

/** Passes the store's consume answer on to the callback. */
class ConsumeResultCallback(private val callback: (BillingResult) -> Void?) : ConsumeResponseListener {
    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        callback(billingResult)
    }
}
