/*
 * Bridges a Flutter MethodChannel to BillingManager for configuration, product queries, purchases,
 * restores and order re-verification. Each entry point first checks its activity or arguments,
 * then forwards to BillingManager. The callbacks it supplies turn each outcome into a plain map
 * sent back through MethodChannel.Result. A local flag per request lets only the first callback
 * reply, since a Flutter Result accepts a single reply. Helper functions build BillingResult
 * values and convert SkuInfo, DioInfo, IapResult and PurchaseInfo to or from maps for the channel.
 */
package io.flutter.plugins.inapppurchase

import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.library.common.billinglib.DioInfo
import com.android.library.common.billinglib.IapEvent
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.IapResultChanged
import com.android.library.common.billinglib.IapStorage
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.SkuInfo
import com.android.library.common.billinglib.data.BillingManager
import com.android.library.common.billinglib.data.IapGrade
import com.android.library.common.billinglib.data.IapResult
import com.cydelor.common.utils.Logger
import io.flutter.plugin.common.MethodChannel
import java.util.ArrayList
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object BillingManagerConnector {
    /**
     * Fixed strings naming the billing, event, storage and info methods; nothing in this file
     * parses their content.
     */
    const val CONFIGURATION = "BillingManager#Configuration([],S,S,S,)"

    const val ON_IAPREUSLTCHANGED = "BillingManager#IapResultChanged(IapResult)"

    const val QUERY_PRODUCTINFO = "BillingManager#queryProductInfos(activity, callback)"

    const val BUY_PRODUCT =
        "BillingManager#buySkuDetails(activity,skuId,from,verifyFinish,verifyFailed,purchaseFailed)"

    const val RESTORE_PURCHASES =
        "BillingManager#restorePurchases(activity,restoreSuccess,restoreFailed,noProductRestore)"

    const val VERIFY_ORDER =
        "BillingManager#retryFailedOrder(activity,orderId,from,verifyFinish,verifyFailed)"

    const val ON_EVENT = "IapEvent#onEvent(String,EventMap)"

    const val ON_LOGPURCHASE =
        "IapEvent#logPurchase(String,PurchaseInfo)"

    const val GET_STRING = "IapStorage#getString(String)String"

    const val PUT_STRING = "IapStorage#putString(String,String)"

    const val SET_ENABLE_RESTORE_TOAST = "IapInfo#setEnableRestoreToast(int)"

    const val SET_LOGLEVEL = "IapInfo#setLogLevel(int)"

    /**
     * Must be assigned before first read, or Kotlin throws UninitializedPropertyAccessException.
     */
    @JvmStatic
    lateinit var methodChannel: MethodChannel

    @JvmStatic
    fun addListener(iapResultChanged: IapResultChanged) {
        BillingManager.registerIapResultChanged(iapResultChanged)
    }

    private var isReady = false

    /**
     * Readiness is read straight from BillingManager each time it is asked.
     */
    fun isReady():Boolean{
        return BillingManager.isReady()
    }

    @Suppress("INACCESSIBLE_TYPE")
    private fun billingLog(text: String) {
        Logger.log("[IAP]", "in BillingManagerConnector : $text")
    }

    /**
     * 设置
     */
    @JvmStatic
    fun configuration(
        activity: FragmentActivity?,
        skuList: List<SkuInfo>,
        userId: String,
        dioInfo: DioInfo,
        iapEvent: IapEvent,
        storage: IapStorage? = null
    ) {
        // An empty userId is rejected first, so in that case activity and skuList are neither
        // checked nor logged.
        if (userId.isNullOrEmpty()) {
            billingLog("configuration userId isNullOrEmpty:$userId")
            return
        }
        // When either guard fails nothing reaches BillingManager, and the caller gets no signal
        // beyond the log line.
        if (activity == null || skuList.isEmpty()) {
            if (activity == null) {
                billingLog("configuration activity is null")
            } else if (skuList.isEmpty()) {
                billingLog("configuration skuList isEmpty")
            }
            return
        }
        BillingManager.configuration(
            activity,
            skuList,
            userId,
            dioInfo,
            iapEvent,
            storage
        )
    }

    /**
     * 查询商品信息
     */
    @JvmStatic
    fun queryProductInfos(
        activity: FragmentActivity?,
        result: MethodChannel.Result
    ) {
        // Without an activity the caller still gets the same two-key map, with an ERROR result and
        // a product list converted from null.
        if (activity == null) {
            val billingResult: BillingResult = buildErrorBillingResult("activity is null")
            val list = Translator.fromProductDetailsList(null)
            result.success(
                mapOf(
                    "billingResult" to Translator.fromBillingResult(billingResult),
                    "productDetailsList" to list
                )
            )
            return
        }
        // Keeps the query block from replying twice; any later invocation is dropped.
        var isCallBack = false
        BillingManager.queryProduct(activity) { productDetailsList ->
            var billingResult: BillingResult

            // A null or empty list is reported as NETWORK_ERROR, but the list is still converted
            // and sent alongside it.
            if (productDetailsList.isNullOrEmpty()) {
                val errorText = "productInfos isNullOrEmpty"
                billingResult =
                    buildBillingResult(BillingResponseCode.NETWORK_ERROR, errorText)
            } else {
                billingResult =
                    buildBillingResult(BillingResponseCode.OK, "")
            }
            val res = HashMap<String, Any>()
            res["billingResult"] = Translator.fromBillingResult(billingResult)
            res["productDetailsList"] = Translator.fromProducts(productDetailsList)
            if (!isCallBack) {
                isCallBack = true
                result.success(res)
            }
        }
    }

    /**
     * 恢复购买
     */
    @JvmStatic
    fun restorePurchase(activity: FragmentActivity?, result: MethodChannel.Result) {
        // This path replies with the bare Failed code, not a map with a restoreCode key.
        if (activity == null) {
            result.success(RestoreResult.Failed.value)
            return
        }
        var isCallback = false
        // Purchases found map to Success with their converted list, failure to Failed, and
        // completion without purchases to NoPurchased; whichever block fires first decides the
        // reply.
        BillingManager.restorePurchases(activity,
            openFrom = "RETORE",
            purchaseInfoListBlock = { list ->
                if (!isCallback) {
                    isCallback = true
                    result.success(
                        mapOf(
                            "restoreCode" to RestoreResult.Success.value,
                            "purchaseInfos" to fromPurchasesList(list)
                        )
                    )
                }
            }, failedBlock = {
                if (!isCallback) {
                    isCallback = true
                    result.success(
                        mapOf(
                            "restoreCode" to RestoreResult.Failed.value
                        )
                    )
                }
            }, completeBlock = {
                if (!isCallback) {
                    isCallback = true
                    result.success(
                        mapOf(
                            "restoreCode" to RestoreResult.NoPurchased.value
                        )
                    )
                }
            })
    }

    /**
     * 校验订单
     */
    @JvmStatic
    fun retryVerifyOrder(
        activity: FragmentActivity?,
        orderId: String,
        from: String,
        result: MethodChannel.Result
    ) {
        // Without an activity the reply carries only the None purchase code.
        if (activity == null) {
            result.success(
                mapOf(
                    "purchaseCode" to PurchaseResult.None.value
                )
            )
            return
        }
        var isCallback = false
        // A verified order replies with VerifySuccess plus the purchase as a map; a failed
        // verification replies with the code alone.
        BillingManager.retryFailedOrder(
            activity,
            orderId,
            from,
            verifyFinishBlock = {
                if (!isCallback) {
                    isCallback = true
                    result.success(
                        mapOf(
                            "purchaseCode" to PurchaseResult.VerifySuccess.value,
                            "purchaseInfo" to it.toMap()
                        )
                    )
                }
            },
            verifyFailedBlock = {
                if (!isCallback) {
                    isCallback = true
                    result.success(
                        mapOf(
                            "purchaseCode" to PurchaseResult.VerifyFailed.value
                        )
                    )
                }
            }
        )
    }

    /**
     * 发起购买
     */
    @JvmStatic
    fun buySkuDetails(
        activity: FragmentActivity?,
        skuId: String,
        from: String,
        grade: IapGrade?,
        result: MethodChannel.Result
    ) {
        // The event is sent before the activity check, so it is recorded even when no purchase can
        // start.
        IapInfo.sendEvent(
            "buySkuDetailsFlutterChannel",
            mapOf(Pair("skuId", skuId), Pair("from", from))
        )
        if (activity == null) {
            result.success(mapOf("purchaseCode" to PurchaseResult.None.value))
            return
        }
        var isCallback = false
        // Unlike retryVerifyOrder, VerifyFailed here also carries purchaseInfo, and failedBlock's
        // value is passed through unchanged as purchaseCode.
        BillingManager.buySkuDetails(
            activity,
            skuId,
            from,
            verifyFinishBlock = {
                if (!isCallback) {
                    isCallback = true
                    result.success(
                        mapOf(
                            "purchaseCode" to PurchaseResult.VerifySuccess.value,
                            "purchaseInfo" to it.toMap()
                        )
                    )
                }
            },
            verifyFailedBlock = {
                if (!isCallback) {
                    isCallback = true
                    result.success(
                        mapOf(
                            "purchaseCode" to PurchaseResult.VerifyFailed.value,
                            "purchaseInfo" to it.toMap()
                        )
                    )
                }
            },
            failedBlock = {
                if (!isCallback) {
                    isCallback = true
                    result.success(
                        mapOf(
                            "purchaseCode" to it
                        )
                    )
                }
            }, grade = grade
        )
    }

    /**
     * Single builder used by the three shortcuts below; for example, buildErrorBillingResult("x")
     * yields response code ERROR with debug message "x".
     */
    fun buildBillingResult(responseCode: Int, debugMessage: String): BillingResult {
        val builder: BillingResult.Builder = BillingResult.newBuilder()
        return builder.setResponseCode(responseCode).setDebugMessage(debugMessage).build()
    }

    fun buildErrorBillingResult(debugMessage: String): BillingResult {
        return buildBillingResult(BillingResponseCode.ERROR, debugMessage)
    }

    fun buildNetWorkErrorBillingResult(debugMessage: String): BillingResult {
        return buildBillingResult(BillingResponseCode.NETWORK_ERROR, debugMessage)
    }

    fun buildOkBillingResult(): BillingResult {
        return buildBillingResult(BillingResponseCode.OK, "")
    }


    @JvmStatic
    fun toSkuInfoList(skuList: List<Map<String, String>>): List<SkuInfo> {
        // Sized to the input up front; a map missing "skuType" or "skuId" passes null for that
        // argument to SkuInfo.
        val res = ArrayList<SkuInfo>(skuList.size)
        skuList.forEach {
            res.add(SkuInfo(it["skuType"], it["skuId"]))
        }
        return res
    }

    @JvmStatic
    fun toDioInfo(map: Map<String, String>): DioInfo {
        // A missing or empty "language" falls back to the device locale's language code, for
        // example "en".
        var language = map["language"]
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().language
        }
        val host = map["host"]
        // The language is non-null after the fallback, but a missing "host" key makes host!! throw
        // NullPointerException.
        return DioInfo(language!!, host!!, null)
    }
}

/**
 * Keeps the input order, converting each PurchaseInfo with the toMap extension below.
 */
fun fromPurchasesList(purchases: List<PurchaseInfo>): List<Map<String, Any?>> {
    val res = ArrayList<Map<String, Any?>>()
    purchases.forEach {
        res.add(it.toMap())
    }
    return res
}

/**
 * The block runs later on the main thread in GlobalScope, after the caller has returned, and is
 * not cancelled with any screen or lifecycle.
 */
fun runOnMainThread(method: () -> Unit) {
    GlobalScope.launch(Dispatchers.Main) {
        method()
    }
}

/**
 * Nulls are replaced so the channel sees concrete values: a null expireTime becomes 0L and a null
 * productId becomes "".
 */
fun IapResult.toMap(): Map<String, Any?> {
    return mapOf(
        Pair("isSuccess", isVip),
        Pair("expire_time", expireTime ?: 0L),
        Pair("hasVipRecord", hasVipRecord),
        Pair("productId", productId ?: "")
    )
}

fun PurchaseInfo.toMap(): Map<String, Any?> {
    val purchase = Translator.fromPurchase(this.purchase)
    // The older skuDetails form is used when present, through TranslatorOld; otherwise
    // productDetails is converted by Translator.
    val productDetails = (
            if (this.productDetails.skuDetails != null) TranslatorOld.fromSkuDetail(this.productDetails.skuDetails)
            else Translator.fromProductDetail(this.productDetails.productDetails)
            )
    return mapOf(
        Pair("orderId", this.orderId),
        Pair("productId", this.productId),
        Pair("price", this.price),
        Pair("productNum", this.productNum),
        Pair("currency", this.currency),
        Pair("ifBuyOut", this.ifBuyOut),
        Pair("purchaseTime", this.purchaseTime),
        Pair("purchaseToken", this.purchaseToken),
        Pair("token", this.token),
        Pair("revenue", this.revenue),
        Pair("quantity", this.quantity),
        Pair("purchase", purchase),
        Pair("productDetails", productDetails)
    )
}
