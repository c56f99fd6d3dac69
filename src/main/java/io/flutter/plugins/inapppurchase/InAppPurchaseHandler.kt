package io.flutter.plugins.inapppurchase

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.IapEvent
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.IapStorage
import com.android.library.common.billinglib.LogLevel
import com.android.library.common.billinglib.data.IapGrade
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The purchase channel: hands each of Dart's BillingManagerConnector calls to the connector, with the events and
 * the storage that go back to Dart. Arguments: configuration {skuList: [{skuType, skuId}], userId, dioInfo: {host,
 * language}}; buy {skuId, from, grade: GradeLevel value or null}; retry {orderId, from}; the two settings an int
 * (the restore toast: 0 off, else on; the log level: a LogLevel's position, 0 DEBUG to 3 NONE).
 */
class InAppPurchaseHandler(
    private val activity: FragmentActivity,
    private val iapEvent: IapEvent,
    private val storage: IapStorage
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            BillingManagerConnector.CONFIGURATION -> {
                BillingManagerConnector.configuration(
                    activity,
                    BillingManagerConnector.toSkuInfoList(call.argument("skuList")!!),
                    call.argument("userId")!!,
                    BillingManagerConnector.toDioInfo(call.argument("dioInfo")!!),
                    iapEvent,
                    storage
                )
                result.success(null)
            }
            BillingManagerConnector.QUERY_PRODUCTINFO -> BillingManagerConnector.queryProductInfos(activity, result)
            BillingManagerConnector.BUY_PRODUCT -> BillingManagerConnector.buySkuDetails(
                activity,
                call.argument("skuId")!!,
                call.argument("from")!!,
                when (call.argument<Int>("grade")) {
                    GradeLevel.Upgrade.value -> IapGrade.UPGRADE
                    GradeLevel.Downgrade.value -> IapGrade.DOWNGRADE
                    else -> null
                },
                result
            )
            BillingManagerConnector.RESTORE_PURCHASES -> BillingManagerConnector.restorePurchase(activity, result)
            BillingManagerConnector.VERIFY_ORDER -> BillingManagerConnector.retryVerifyOrder(
                activity, call.argument("orderId")!!, call.argument("from")!!, result
            )
            BillingManagerConnector.SET_ENABLE_RESTORE_TOAST -> {
                IapInfo.enableRestoreHintToast = call.arguments<Int>() != 0
                result.success(null)
            }
            BillingManagerConnector.SET_LOGLEVEL -> {
                IapInfo.setLogLevel(LogLevel.values()[call.arguments<Int>()!!])
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
