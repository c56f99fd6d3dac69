/*
 * Sink that receives billing purchases and named events; only logPurchase has a default body,
 * which does nothing.
 */
package com.android.library.common.billinglib

/**
 * desc 内购打点
 */
interface IapEvent {
    fun logPurchase(from: String, purchaseInfo: PurchaseInfo) {}
    fun onEvent(eventName: String, eventMap: Map<String, String>? = null)
    val purchaseAdjustId: String
}
