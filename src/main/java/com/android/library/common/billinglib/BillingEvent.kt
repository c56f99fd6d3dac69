/*
 * Reports successful purchases to analytics channels through UniversalTracker.
 * onPurchaseSuccessEvent is the main path. It checks price and currency, then copies the Bundle
 * extras into string params. It derives the price from the ProductDetails micros. It then sends an
 * Adjust event when a subscription token is supplied, a Facebook revenue event for order ids
 * containing GPA, and finally a FireBase purchase event. onEvent separately sends a named event
 * with zero value to FaceBook and FireBase.
 */
package com.android.library.common.billinglib

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.cydelor.common.utils.LogUtils
import com.cydelor.moblie.universal_track.CHANNEL_ADDRESS
import com.cydelor.moblie.universal_track.UniversalTracker
import com.cydelor.moblie.universal_track.bean.CustomEventData
import com.cydelor.moblie.universal_track.bean.EventData
import com.cydelor.moblie.universal_track.bean.EventDataFactory

/**
 * 统计购买成功页面的事件
 */
object BillingEvent {
    /**
     * Annotated so Java callers read it as a static field; it is the Facebook event name for GPA
     * orders.
     */
    @JvmField
    val FB_EVENTTOKEN = "purchase_success_billing"

    private fun log(msg: String) {
        // Every message carries the [IAP] tag and a BillingEvent prefix.
        LogUtils.log("[IAP]", "in BillingEvent $msg")
    }

    /**
     * 记录事件
     */
    fun onEvent(event: String, param: Map<String, String>) {
        // FaceBook 打点
        val facebookData: EventData = EventDataFactory.createRevenueEvent(
            event, 0.0, null,
            null, param
        )
        // Both sends in onEvent carry value 0.0 and no currency or order id; param goes to both
        // channels unchanged.
        UniversalTracker.getInstance().trackEvent("FaceBook", facebookData, false)
        //Firebase 打点
        val firebaseData: EventData = EventDataFactory.createPurchaseEvent(
            event, 0.0, null,
            null, null, param
        )
        UniversalTracker.getInstance().trackEvent("FireBase", firebaseData, false)
    }

    /**
     * 订阅成功或购买内购的记录事件
     */
    fun onPurchaseSuccessEvent(
        context: Context,
        purchaseInfo: PurchaseInfo,
        property: Bundle
    ) {
        // Without both price and currency, nothing is sent to any channel.
        if (TextUtils.isEmpty(purchaseInfo.price) || TextUtils.isEmpty(purchaseInfo.currency)) {
            return
        }
        // Extras nested under key_event_extra become string params; non-String values go through
        // toString, so a null value is stored as the text "null".
        val eventExtras = property.getBundle("key_event_extra")
        val params: MutableMap<String, String> = LinkedHashMap()
        if (eventExtras != null) {
            val keys = eventExtras.keySet()
            if (keys != null) {
                for (key in keys) {
                    val value = eventExtras[key]
                    if (value is String) {
                        params[key] = value
                    } else {
                        params[key] = value.toString()
                    }
                }
            }
        }
        // cp is written after the extras, so it replaces any extra with the same key.
        params["cp"] = context.packageName.toString()
        // Returns here, before any tracker is called, when product details are absent.
        val skuDetails = purchaseInfo.productDetails ?: return
        // Micros to units: 4990000 micros gives 4.99.
        val price = skuDetails.priceAmountMicros / 1000000.0
        val productType = skuDetails.productType
        val currency = purchaseInfo.currency
        val orderId = purchaseInfo.orderId

        // adjust tracker
        val adjustSubsId =
            property.getString("key_event_adjust_subs_id")
        // Adjust is only notified when the caller put a subscription token in the Bundle; that
        // token becomes the Adjust event key.
        if (!adjustSubsId.isNullOrEmpty()) {
            trackAdjustEvent(
                adjustSubsId, productType, price, currency,
                orderId
            )
            log("trackAdjustEvent")
        }

        // facebook tracker
        if (orderId.contains("GPA")) {
            trackFaceBookEvent(
                context,
                price,
                currency,
                orderId,
                purchaseInfo
            )
        }
        log("trackFaceBookEvent")

        // FireBase tracker
        val eventName = if (orderId.contains("GPA")) "purchase_success" else "purchase_success_unusual"
        // The source value, if present, comes from the extras bundle; params hold every extra plus
        // cp.
        val firebaseData: EventData = EventDataFactory.createPurchaseEvent(
            eventName, price, currency,
            orderId, eventExtras?.getString("source"), params
        )
        UniversalTracker.getInstance().trackEvent("FireBase", firebaseData, false)
        log("trackFirebaseEvent")
    }

    // Adjust 打点，附带价格、币种、订单号及商品类型
    private fun trackAdjustEvent(
        eventToken: String,
        productType: String?,
        price: Double?,
        currency: String?,
        orderId: String?
    ) {
        val params = LinkedHashMap<String, String?>()
        params["af_content_type"] = productType
        val data: EventData = CustomEventData()
        data.eventKey = eventToken
        data.params = Bundle()
        // Price and currency are added only together and only for a positive price, so price 0.0
        // leaves both out.
        if (price != null && price > 0.0 && !TextUtils.isEmpty(currency)) {
            data.params!!.putDouble("price", price)
            data.params!!.putString("currency", currency)
        }
        if (!TextUtils.isEmpty(orderId)) {
            data.params!!.putString("order_Id", orderId)
        }
        if (!params.isEmpty()) {
            for (key in params.keys) {
                data.params!!.putString(key, params[key])
            }
        }
        UniversalTracker.getInstance().trackEvent(CHANNEL_ADDRESS, data, false)
    }

    // Facebook 购买事件，fb_content 中拼接订单及设备标识
    private fun trackFaceBookEvent(
        context: Context,
        price: Double,
        currency: String?,
        orderId: String,
        purchaseInfo: PurchaseInfo
    ) {
        val params = LinkedHashMap<String, String>()
        val eventName: String
        // GPA orders get FB_EVENTTOKEN; other ids get the unusual name and an extra tag.
        if (orderId.contains("GPA")) {
            eventName = FB_EVENTTOKEN
        } else {
            eventName = "purchase_success_unusual"
            params["facebook_no_purchase_tag"] = "normal"
        }
        params["fb_content_type"] = "product"

        // Builds a query-style string of the non-empty ids, each followed by &, ending with cp;
        // with only orderId O1 set it gives orderId=O1&cp= followed by the package name.
        val sb = StringBuilder()
        if (!TextUtils.isEmpty(purchaseInfo.afid)) {
            sb.append("afid=").append(purchaseInfo.afid).append('&')
        }
        if (!TextUtils.isEmpty(purchaseInfo.orderId)) {
            sb.append("orderId=").append(purchaseInfo.orderId).append('&')
        }
        if (!TextUtils.isEmpty(purchaseInfo.productId)) {
            sb.append("productId=").append(purchaseInfo.productId).append('&')
        }
        if (!TextUtils.isEmpty(purchaseInfo.idfa)) {
            sb.append("idfa=").append(purchaseInfo.idfa).append('&')
        }
        if (!TextUtils.isEmpty(purchaseInfo.firebaseid)) {
            sb.append("firebaseid=" + purchaseInfo.firebaseid).append('&')
        }
        sb.append("cp=" + context.packageName)

        params["fb_content"] = sb.toString()
        val facebookData: EventData = EventDataFactory.createRevenueEvent(eventName, price, currency,
                orderId, params)
        UniversalTracker.getInstance().trackEvent("FaceBook", facebookData, false)

    }
}
