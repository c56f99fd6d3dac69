/*
 * Reports each billing result change to Dart as a map on the MethodChannel, switching to the main
 * thread as channel calls require.
 */
package io.flutter.plugins.inapppurchase

import com.android.library.common.billinglib.IapResultChanged
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.data.IapResult
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class IapResultChangedCallToFlutter(private val channel: MethodChannel) :
    IapResultChanged {
    override fun onIapResultChanged(iapResult: IapResult, purchaseInfo: PurchaseInfo?) {
        GlobalScope.launch(Dispatchers.Main) {
            val map = mutableMapOf<String, Any?>(
                "iapResult" to iapResult.toMap()
            )
            // purchaseInfo is added only when present; for a null purchase the key is omitted
            // instead of being sent as null.
            purchaseInfo?.let {
                map["purchaseInfo"] = it.toMap()
            }
            channel.invokeMethod(
                "BillingManager#IapResultChanged(IapResult)",
                map
            )
        }
    }
}
