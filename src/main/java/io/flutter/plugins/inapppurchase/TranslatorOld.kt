/*
 * Copies the older SkuDetails fields one for one into a map under the library's own names (sku,
 * type, price), which differ from fromProductDetail's keys, so Dart must tell the two shapes
 * apart; a null SkuDetails gives null.
 */
package io.flutter.plugins.inapppurchase

import com.android.billingclient.api.SkuDetails

/** Turns the store's older SkuDetails into a plain map for Dart. */
object TranslatorOld {
    fun fromSkuDetail(skuDetails: SkuDetails?): Map<String, Any?>? = skuDetails?.let {
        mapOf(
            "sku" to it.sku,
            "type" to it.type,
            "title" to it.title,
            "description" to it.description,
            "price" to it.price,
            "priceAmountMicros" to it.priceAmountMicros,
            "priceCurrencyCode" to it.priceCurrencyCode,
            "subscriptionPeriod" to it.subscriptionPeriod
        )
    }
}
