/*
 * Implements IapEvent with methods that do nothing, so a subclass can override only the ones it
 * needs.
 */
package com.android.library.common.billinglib

/**
 * desc 内购事件回调空实现
 */
open class EmptyIapEvent : IapEvent {
    override val purchaseAdjustId: String
        get() = ""

    override fun logPurchase(from: String, purchaseInfo: PurchaseInfo) {

    }

    override fun onEvent(eventName: String, eventMap: Map<String, String>?) {

    }

}
