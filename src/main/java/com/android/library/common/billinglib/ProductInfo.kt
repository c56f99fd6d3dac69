/*
 * Wraps one store product, backed by either a ProductDetails or a SkuDetails. It reads the id,
 * type, price in micros and currency from whichever source is present, going through BillingUtil
 * for the ProductDetails price fields. The companion maps store query results into lists of these.
 * buildBillingFlowParams turns one product into the parameters for launching a purchase, adding
 * the account id, a version tag and, when asked, a subscription replacement.
 */
package com.android.library.common.billinglib

import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails
import com.android.library.common.billinglib.data.IapGradeStrategy

/**
 * A product as the store describes it: from ProductDetails, or from SkuDetails on the older query path.
 */
class ProductInfo private constructor(val productDetails: ProductDetails?, val skuDetails: SkuDetails?) {
    /**
     * The constructor is private and called only from the two companion mappers, each of which
     * sets exactly one source. So whenever productDetails is null, skuDetails is present and the
     * !! in these getters holds.
     */
    val productId: String
        get() = productDetails?.productId ?: skuDetails!!.sku

    val productType: String
        get() = productDetails?.productType ?: skuDetails!!.type

    val priceAmountMicros: Long
        get() = productDetails?.let { BillingUtil.getPriceAmountMicros(it) } ?: skuDetails!!.priceAmountMicros

    val priceCurrencyCode: String
        get() = productDetails?.let { BillingUtil.getPriceCurrencyCode(it) } ?: skuDetails!!.priceCurrencyCode

    /**
     * The purchase flow for this product: [obfuscatedAccountId] ties the order to the user, [versionTag] names the
     * app version, and a valid [strategy] replaces the subscription of its old purchase token.
     */
    fun buildBillingFlowParams(
        obfuscatedAccountId: String?,
        strategy: IapGradeStrategy?,
        versionTag: String
    ): BillingFlowParams {
        val builder = BillingFlowParams.newBuilder()
        if (productDetails != null) {
            val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
            // Only the first subscription offer is used; a product with no subscription offers
            // gets no offer token.
            productDetails.subscriptionOfferDetails?.firstOrNull()?.let { params.setOfferToken(it.offerToken) }
            builder.setProductDetailsParamsList(listOf(params.build()))
        } else {
            builder.setSkuDetails(skuDetails!!)
        }
        obfuscatedAccountId?.let { builder.setObfuscatedAccountId(it) }
        // The profile id slot carries the version tag, not a profile.
        builder.setObfuscatedProfileId(versionTag)
        // The old purchase token is read only after isValid passes; a null or invalid strategy
        // starts a plain purchase.
        if (strategy != null && strategy.isValid) {
            builder.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(strategy.token!!)
                    .setSubscriptionReplacementMode(strategy.model)
                    .build()
            )
        }
        return builder.build()
    }

    override fun toString(): String =
        "ProductInfo(productId=$productId, type=$productType, price=$priceAmountMicros $priceCurrencyCode)"

    companion object {
        /**
         * Each source item yields one ProductInfo, in the same order; an empty list yields an
         * empty list.
         */
        fun mapFromSkuDetails(skuDetails: List<SkuDetails>): List<ProductInfo> = skuDetails.map { ProductInfo(null, it) }

        fun mapFromProductDetails(productDetails: List<ProductDetails>): List<ProductInfo> =
            productDetails.map { ProductInfo(it, null) }
    }
}
