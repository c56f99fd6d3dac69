/*
 * Forwards billing events to Dart by invoking named methods on a MethodChannel. Each call is
 * launched on the main dispatcher, because Flutter channel messages must be sent from the main
 * thread. The caller returns at once, the channel call runs later, and nothing waits for or reads
 * a Dart reply.
 */
package io.flutter.plugins.inapppurchase

import com.android.library.common.billinglib.IapEvent
import com.android.library.common.billinglib.PurchaseInfo
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class IapEventCallToFlutter(private val channel: MethodChannel, override var purchaseAdjustId: String = "") :
    IapEvent {
    override fun logPurchase(from: String, purchaseInfo: PurchaseInfo) {
        GlobalScope.launch(Dispatchers.Main) {
            channel.invokeMethod(
                "IapEvent#logPurchase(String,PurchaseInfo)", mutableMapOf(
                    "from" to from,
                    "orderId" to purchaseInfo.orderId,
                    "currency" to purchaseInfo.currency,
                    "price" to purchaseInfo.price,
                    "productId" to purchaseInfo.productId,
                )
            )
        }
    }

    override fun onEvent(eventName: String, eventMap: Map<String, String>?) {
        GlobalScope.launch(Dispatchers.Main) {
            val map = mutableMapOf<String, Any?>(
                "eventName" to eventName
            )
            // When eventMap is null, the "eventMap" key is left out entirely, so Dart sees an
            // absent key rather than a null value.
            eventMap?.let {
                map["eventMap"] = it
            }
            channel.invokeMethod(
                "IapEvent#onEvent(String,EventMap)", map
            )
        }
    }
}
