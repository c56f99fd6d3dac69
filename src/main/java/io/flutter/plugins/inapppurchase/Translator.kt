/*
 * Converts Play Billing results, product details and purchases into nested maps, lists and
 * primitives, keyed by the field names Dart reads. fromProducts chooses for each entry between
 * TranslatorOld's SkuDetails map and fromProductDetail, so one list can mix both shapes. Null
 * inputs become null maps or empty lists rather than throwing. The object holds no fields, and
 * every call builds new maps.
 */
package io.flutter.plugins.inapppurchase

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.ProductInfo

/** Turns the store's objects into plain maps and lists that the channel's codec carries to Dart. */
object Translator {
    /**
     * responseCode stays the billing client's raw int (BillingResponseCode.OK and the like), so
     * Dart compares the same numbers.
     */
    fun fromBillingResult(billingResult: BillingResult): Map<String, Any?> = mapOf(
        "responseCode" to billingResult.responseCode,
        "debugMessage" to billingResult.debugMessage
    )

    /**
     * A null list gives an empty list. An entry with skuDetails set uses the older map and ignores
     * productDetails; otherwise whatever fromProductDetail returns, null included, goes into the
     * list at that position.
     */
    fun fromProducts(products: List<ProductInfo>?): List<Map<String, Any?>?> = products.orEmpty().map {
        if (it.skuDetails != null) TranslatorOld.fromSkuDetail(it.skuDetails) else fromProductDetail(it.productDetails)
    }

    fun fromProductDetailsList(productDetailsList: List<ProductDetails>?): List<Map<String, Any?>?> =
        productDetailsList.orEmpty().map { fromProductDetail(it) }

    fun fromProductDetail(productDetails: ProductDetails?): Map<String, Any?>? = productDetails?.let { details ->
        mapOf(
            "productId" to details.productId,
            "productType" to details.productType,
            "title" to details.title,
            "name" to details.name,
            "description" to details.description,
            "oneTimePurchaseOfferDetails" to details.oneTimePurchaseOfferDetails?.let {
                // priceAmountMicros is the price in millionths of the currency unit, so a price of
                // 1.99 is sent as 1990000 beside its formatted text.
                mapOf(
                    "formattedPrice" to it.formattedPrice,
                    "priceAmountMicros" to it.priceAmountMicros,
                    "priceCurrencyCode" to it.priceCurrencyCode
                )
            },
            "subscriptionOfferDetails" to details.subscriptionOfferDetails?.map { offer ->
                mapOf(
                    "offerToken" to offer.offerToken,
                    "pricingPhases" to offer.pricingPhases.pricingPhaseList.map {
                        // Each pricing phase becomes one map, kept in pricingPhaseList order, so a
                        // subscription yields a list of offers that each hold a list of phases. A
                        // product without subscription offers gets null here, not an empty list.
                        mapOf(
                            "formattedPrice" to it.formattedPrice,
                            "priceAmountMicros" to it.priceAmountMicros,
                            "priceCurrencyCode" to it.priceCurrencyCode,
                            "billingPeriod" to it.billingPeriod
                        )
                    }
                )
            }
        )
    }

    /**
     * A null purchase gives null. products carries the purchase's list of product ids, and
     * originalJson carries the store's raw purchase text beside the picked fields.
     */
    fun fromPurchase(purchase: Purchase?): Map<String, Any?>? = purchase?.let {
        mapOf(
            "orderId" to it.orderId,
            "products" to it.products,
            "purchaseTime" to it.purchaseTime,
            "purchaseToken" to it.purchaseToken,
            "purchaseState" to it.purchaseState,
            "isAcknowledged" to it.isAcknowledged,
            "originalJson" to it.originalJson
        )
    }
}
