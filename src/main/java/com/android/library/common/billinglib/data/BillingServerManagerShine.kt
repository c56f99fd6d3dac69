/*
 * Talks to the billing backend over HTTP to verify purchases, complete orders, sync user info,
 * fetch upgrade or downgrade strategies, restore orders and report failed orders. Every call
 * serializes a request object to JSON with GsonUtil, wraps it in a SimpleShineRequest built from
 * the base URL in shineOptions plus IapInfo.defaultRequestParams, and sends it through
 * SimpleShineKit.request. Failures arrive through each request's onException callback, which
 * stores a short text in a local errorMsg that the code checks after the request returns. Suspend
 * methods hand the parsed response back to the caller. The fire-and-forget methods run on
 * GlobalScope with Dispatchers.IO and switch to Dispatchers.Main for logging and callbacks.
 */
package com.android.library.common.billinglib.data

import android.os.Build
import android.text.TextUtils
import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.Billing
import com.android.library.common.billinglib.BillingUtil
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.gson.GsonUtil
import com.cydelor.network.shine.ShineKit
import com.cydelor.network.shine.SimpleShineKit
import com.cydelor.network.shine.SimpleShineRequest
import com.cydelor.network.shine.config.RequestMethod
import com.cydelor.network.shine.config.ReturnType
import com.cydelor.network.shine.config.ShineOptions
import com.cydelor.network.shine.exception.RequestException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * The constructor is private, so the only instance is the one created by SingletonInstance. This
 * matters because init wraps the global ShineKit exception hook, and each extra instance would add
 * one more reporting layer.
 */
class BillingServerManagerShine private constructor() :
    IBillingService {

    /**
     * IapInfo.host and IapInfo.packageName are read only when the singleton is built. Nothing here
     * reassigns shineOptions, so every request uses the base URL captured at that moment.
     */
    private var shineOptions: ShineOptions? =
        ShineOptions.Builder()
            .baseUrl(IapInfo.host)
            .packageName(IapInfo.packageName).build()

    /**
     * ShineKit异常上报
     */
    init {
        ShineKit.options.let {
            // Keep whatever handler was installed before, so the wrapper below can still call it
            // after reporting. Exceptions then reach both this reporter and the earlier handler.
            val onException = it.onException
            // This is a process-wide hook, not a per-request one. It logs the failure and sends a
            // ShineKitRequestException event with the simpleString text and the URL, using an
            // empty string when the URL is null. It then chains to the earlier handler.
            it.onException = { exception ->
                IapInfo.logger.debug("[IAP] ShineKit request error:${exception.message}")
                IapInfo.iapEvent.onEvent(
                    "ShineKitRequestException",
                    mutableMapOf("errMsg" to exception.simpleString(), "url" to (exception.url ?: ""))
                )
                onException?.invoke(exception)
            }
        }
    }


    companion object {
        @JvmStatic
        private val TAG = "BillingServerManagerShine"

        @JvmStatic
        private val PLATFORM = "platform"

        @JvmStatic
        private val CP = "cp"

        const val PLANT_FORM = "1"

        /**
         * The getter delegates to the SingletonInstance object, which the JVM initializes on first
         * access. That gives one lazily created instance without explicit locking.
         */
        val instance: BillingServerManagerShine
            get() = SingletonInstance.instance
    }

    private object SingletonInstance {
        val instance = BillingServerManagerShine()
    }

    /**
     * 创建订单校验请求body
     */
    private fun createVerifyOrderRequestBody(purchaseInfo: PurchaseInfo): RequestBody {
        val androidVerifyOrderData = AndroidVerifyOrderData()
        with(androidVerifyOrderData) {
            orderId = purchaseInfo.orderId
            currency = purchaseInfo.currency
            purchaseTime = purchaseInfo.purchaseTime
            // The firebase ID comes from the live Billing instance when the body is built, not
            // from PurchaseInfo. A retried order is therefore sent with the current ID, not the
            // one at purchase time.
            firebaseid = Billing.getInstance().currentFirebaseId
            price = purchaseInfo.price
            ifBuyOut = purchaseInfo.ifBuyOut
            productId = purchaseInfo.productId
            token = purchaseInfo.token
            purchaseToken = purchaseInfo.purchaseToken
            productNum = purchaseInfo.productNum
            quantity = purchaseInfo.quantity
            revenue = purchaseInfo.revenue
        }
        val iapVerifyOrderRequest = IapVerifyOrderRequest(androidVerifyOrderData)
        // The verify data is wrapped in IapVerifyOrderRequest before serialization, so the JSON
        // has one outer object around the order fields. It is sent as application/json.
        return GsonUtil.toJsonString(iapVerifyOrderRequest)
            .toRequestBody("application/json".toMediaTypeOrNull())
    }

    /**
     * 验证订单购买
     * @param purchaseInfo 购买信息
     * @return IapVerifyOrderResponse 校验后的响应 msg错误信息, 成功时为null
     */
    @Throws(IOException::class)
    override suspend fun requestVerifyPurchaseOrder(purchaseInfo: PurchaseInfo): Pair<IapVerifyOrderResponse?, String?> {

        val requestBody = createVerifyOrderRequestBody(purchaseInfo)

        // Only the onException lambda writes errorMsg, so it stays null unless that callback runs.
        var errorMsg: String? = null
        val request = SimpleShineRequest(
            requestMethod = RequestMethod.POST,
            baseUrl = shineOptions?.baseUrl,
            path = "/new/billing/property/issuePrivilegeV2",
            queryParams = IapInfo.defaultRequestParams,
            requestBody = requestBody,
            returnType = ReturnType.ParseType,
            defaultCatchException = true, // 启用默认异常捕获
            onException = { exception ->

                IapInfo.logger
                    .error(TAG, "requestVerifyPurchaseOrder onException:${exception}")

                errorMsg = exception.simpleString()
                IapInfo.sendEvent(
                    "IAPRequestVerifyPurchaseOrderException",
                    mapOf("msg" to errorMsg.orEmpty())
                )
            }
        )

        // The pair is read right after this call, so the second element reflects the exception
        // callback only if it ran before request returned. A failure gives (response,
        // "RequestException(type=..., statusCode=..., ...)"); a clean call gives (response, null).
        val response = SimpleShineKit.request<IapVerifyOrderResponse>(request)

        return Pair(response, errorMsg)
    }


    /**
     *  订单关闭
     */
    override fun requestCompleteOrder(orderId: String, from: String) {
        val iapOrderCompleteRequest = IapOrderCompleteRequest()
        iapOrderCompleteRequest.orderId = orderId
        // The body is built once and shared by every attempt in the retry chain below. The order
        // ID is the only field set on IapOrderCompleteRequest.
        val requestBody = GsonUtil.toJsonString(iapOrderCompleteRequest)
            .toRequestBody("application/json".toMediaTypeOrNull())
        IapInfo.logger.info("开始请求关闭订单")
        // Start with a budget of 5 outer attempts. Each attempt also passes retryCount = 5 to its
        // own request, so inner and outer retries stack.
        requestCompleteOrderTryTime(5, requestBody, orderId, from)
    }

    /**
     *  订单关闭
     */
    private fun requestCompleteOrderTryTime(
        tryTime: Int,
        requestBody: RequestBody,
        orderId: String,
        from: String
    ) {
        // The chain stops once the budget is used up. Starting from 5, the final call has tryTime
        // 0, so the log prints 5 - 0 = 5 attempts.
        if (tryTime <= 0) {
            IapInfo.logger.info("请求关闭订单失败 第${5 - tryTime}次请求关闭订单  orderId:${orderId}")
            IapInfo.logger.info("结束请求关闭订单 orderId:${orderId}")
            return
        }
        IapInfo.logger.info("开始请求关闭订单 orderId:${orderId}")
        // Each attempt runs on GlobalScope with no lifecycle owner, and the caller returns at
        // once. An attempt can outlive the screen that started it.
        GlobalScope.launch(Dispatchers.IO) {
            // 定义一个变量来存储错误信息
            var errorMsg: String? = null

            val request = SimpleShineRequest(
                requestMethod = RequestMethod.POST,
                baseUrl = shineOptions?.baseUrl,
                path = "/new/billing/property/complete",
                queryParams = IapInfo.defaultRequestParams,
                requestBody = requestBody,
                onException = { exception ->
                    errorMsg = exception.simpleString()
                },
                retryCount = 5
            )

            val response = SimpleShineKit.request<IapOrderCompleteResponse>(request)

            // Success means only that onException never set errorMsg. The parsed response is not
            // inspected.
            withContext(Dispatchers.Main) {
                if (errorMsg == null) {
                    IapInfo.logger.info("订单完成(关闭)成功 orderId:${orderId}")
                } else {
                    IapInfo.logger.info("订单完成(关闭)失败 orderId:${orderId} msg:${errorMsg}")
                    // A failure schedules the next attempt with one less try. Because that attempt
                    // launches its own coroutine, the call stack does not grow. With a start of 5
                    // the budget goes 5, 4, 3, 2, 1, 0, so at most five requests are sent.
                    requestCompleteOrderTryTime(tryTime - 1, requestBody, orderId, from)
                }
                from?.let {
                    // A result event is sent for every attempt, success or failure. It carries
                    // orderid and from, and adds msg only when the attempt failed.
                    val hashMap = HashMap<String, String>()
                    hashMap["orderid"] = orderId
                    from.let { from ->
                        hashMap["from"] = from
                    }
                    errorMsg?.let { msg ->
                        hashMap["msg"] = msg
                    }
                    IapInfo.sendEvent(StatisticsEventId.IAP_REQUEST_COMPLETE_ORDER_RESULT, hashMap)
                }
            }
        }
    }

    override fun requestSyncUserInfo(
        userId: String,
        resultCallback: ((iapResult: IapResult, code: Int, message: String) -> Unit)?,
        retryCount: Int,
        startTime: Long,
    ) {
        // Build fields are joined with "-" into labelled segments, and deviceInfo is built the
        // same way from brand, model, manufacturer, hardware and tags. Both are sent together with
        // the user ID.
        val systemInfo = StringBuilder("OS:").append(Build.VERSION.RELEASE).append("-")
            .append("sdk:").append(Build.VERSION.SDK_INT).append("-")
            .append("incremental:").append(Build.VERSION.INCREMENTAL).toString()
        val deviceInfo =
            Build.BRAND + "-" + Build.MODEL + "-" + Build.MANUFACTURER + "-" + Build.HARDWARE + "-" + Build.TAGS

        val iapSyncUserInfoRequest = IapSyncUserInfoRequest()
        iapSyncUserInfoRequest.deviceInfo = deviceInfo
        iapSyncUserInfoRequest.systemInfo = systemInfo
        iapSyncUserInfoRequest.uid = userId
        val requestBody = GsonUtil.toJsonString(iapSyncUserInfoRequest)
            .toRequestBody("application/json".toMediaTypeOrNull())

        IapInfo.logger.info("开始同步用户信息")
        // The request runs on IO, and resultCallback is always called on Main.
        GlobalScope.launch(Dispatchers.IO) {
            var errorMsg: String? = null

            val request = SimpleShineRequest(
                requestMethod = RequestMethod.POST,
                baseUrl = shineOptions?.baseUrl,
                path = "/new/billing/property/initUserInfo",
                queryParams = IapInfo.defaultRequestParams,
                requestBody = requestBody,
                returnType = ReturnType.ParseType,
                onException = { exception ->
                    errorMsg = exception.simpleString()
                }
            )

            // The response body is discarded. Success or failure depends only on whether
            // onException set errorMsg.
            SimpleShineKit.request<Any>(request)

            withContext(Dispatchers.Main) {
                // isNullOrEmpty means an empty exception text also counts as success. The callback
                // code is always 0, and on failure the message carries the simpleString text.
                if (errorMsg.isNullOrEmpty()) {
                    IapInfo.logger.info("同步用户信息成功")
                    resultCallback?.run { this.invoke(IapResult.SUCCESS, 0, "") }
                } else {
                    IapInfo.logger.info("同步用户信息失败,msg:${errorMsg}")
                    resultCallback?.run { this.invoke(IapResult.FAILED, 0, errorMsg ?: "") }
                }

            }
        }
    }

    override suspend fun requestIapGradeStrategy(iapGrade: IapGrade, from: String): IapGradeStrategy? {
        try {
            // Any grade other than UPGRADE maps to flag "2".
            val flag = if (iapGrade == IapGrade.UPGRADE) "1" else "2"
            val queryParams = mutableMapOf<String, String>().apply {
                put("flag", flag)
                put("uid", IapInfo.userId)
            }
            // The defaults are added after flag and uid, so a default with the same key replaces
            // the value set above. For example, a "uid" entry in defaultRequestParams would
            // replace IapInfo.userId.
            queryParams.putAll(IapInfo.defaultRequestParams)
            val request = SimpleShineRequest(
                requestMethod = RequestMethod.GET,
                baseUrl = shineOptions?.baseUrl,
                path = "/new/billing/property/getUpgradeInfo",
                queryParams = queryParams,
                returnType = ReturnType.ParseType,
                defaultCatchException = true,
                onException = { exception ->
                    IapInfo.logger.debug("requestIapGradeStrategy error:$exception")
                    IapInfo.sendEvent(
                        "IAPRequestIapGradeStrategyException",
                        mutableMapOf("msg" to exception.simpleString(), "from" to from)
                    )
                }
            )

            val response = SimpleShineKit.request<IapGradeStrategy>(request)
            return response

        } catch (e:Throwable){
            IapInfo.sendEvent("IAPRequestIapGradeStrategyException", mutableMapOf("msg" to e.message.orEmpty(), "from" to from))
        }
        return null
    }

    /**
     * 恢复订单购买
     * @param orderId 订单号
     * @param purchaseToken 票据
     * @return IapOrderRestoreResponse
     */
    override suspend fun requestRestoreOrder(
        orderId: String,
        purchaseToken: String,
        productId: String,
        userId: String?
    ): IapOrderRestoreResponse? {
        val androidRestoreData = AndroidRestoreData()
        androidRestoreData.orderId = orderId
        androidRestoreData.purchaseToken = purchaseToken
        // A null userId is passed through as uid as it is.
        androidRestoreData.uid = userId
        androidRestoreData.productId = productId
        val iapOrderRestoreRequest = IapOrderRestoreRequest(androidRestoreData)

        val requestBody = GsonUtil.toJsonString(iapOrderRestoreRequest)
            .toRequestBody("application/json".toMediaTypeOrNull())

        val request = SimpleShineRequest(
            requestMethod = RequestMethod.POST,
            baseUrl = shineOptions?.baseUrl,
            path = "/new/billing/property/restore",
            queryParams = IapInfo.defaultRequestParams,
            requestBody = requestBody,
            returnType = ReturnType.ParseType,
            defaultCatchException = true,
            onException = null
        )

        val response = SimpleShineKit.request<IapOrderRestoreResponse>(request)

        return response
    }

    /**
     * 订单上报失败后上报服务器
     * @param purchase 失败订单
     * @param userId 用户ID
     */
    override fun requestPurchaseFailReport(purchase: Purchase, userId: String?) {
        // Nothing is uploaded until BillingManager has had its config ready at least once.
        // Otherwise the attempt is logged and reported with the order ID (or an empty string), the
        // product ID and the token, then dropped without retry.
        if (!BillingManager.isEverConfigReady) {
            IapInfo.logger.info("上报失败订单失败: BillingManager初始化未完成 中断上报 orderId:${purchase.orderId}, productId:${BillingUtil.getProductId(purchase)}")
            IapInfo.sendEvent("IAPUploadFailedOrderError", mutableMapOf("errorDesc" to "BillingManager isEverConfigReady false", "orderId" to (purchase.orderId ?: ""), "productId" to BillingUtil.getProductId(purchase), "purchaseToken" to purchase.purchaseToken))
            return
        }
        val iapFailedOrderRequest =
            IapUploadFailedOrderRequest(
                orderId = purchase.orderId?:"",
                productId = BillingUtil.getProductId(purchase),
                uid = userId?:"",
                localVerificationData = purchase.originalJson,
                serverVerificationData = purchase.purchaseToken
            )

        val requestBody = GsonUtil.toJsonString(iapFailedOrderRequest)
            .toRequestBody("application/json".toMediaTypeOrNull())

        IapInfo.logger.info("开始上报失败订单 orderId:${iapFailedOrderRequest.orderId}, productId:${iapFailedOrderRequest.productId}")

        // Fire-and-forget: the result is only logged, with no retry and no callback. Unlike the
        // other launched requests, logging here stays on the IO thread.
        GlobalScope.launch(Dispatchers.IO) {
            var errorMsg: String? = null

            val request = SimpleShineRequest(
                requestMethod = RequestMethod.POST,
                baseUrl = shineOptions?.baseUrl,
                path = "/new/billing/property/uploadV3",
                queryParams = IapInfo.defaultRequestParams,
                requestBody = requestBody,
                onException = { exception ->
                    errorMsg = exception.simpleString()
                }
            )

            SimpleShineKit.request<Any>(request)

            if (errorMsg == null) {
                IapInfo.logger.info("上报失败订单成功")
            } else {
                IapInfo.logger.info("上报失败订单失败,msg:${errorMsg}")
            }
        }
    }

    /**
     *  失败订单校验
     *  @return true 订单校验成功 false 订单校验失败或网络原因校验失败
     */
    @Throws(IOException::class)
    suspend fun retryFailedOrder(orderInfo: String): Boolean {
        // Null or empty input returns false before any network call.
        if (TextUtils.isEmpty(orderInfo)) {
            return false
        }
        val purchaseOrderInfo = GsonUtil.parseObject(
            orderInfo,
            PurchaseInfo::class.java
        )
            ?: return false
        IapInfo.logger.info("失败订单校验 orderId:${purchaseOrderInfo.orderId}")
        val requestBody = createVerifyOrderRequestBody(purchaseOrderInfo)
        var errorMsg: String? = null
        // This sends the same request as requestVerifyPurchaseOrder, to the same path, but the
        // result drives the failed-order handlers instead of being returned.
        val request = SimpleShineRequest(
            requestMethod = RequestMethod.POST,
            baseUrl = shineOptions?.baseUrl,
            path = "/new/billing/property/issuePrivilegeV2",
            queryParams = IapInfo.defaultRequestParams,
            requestBody = requestBody,
            returnType = ReturnType.ParseType,
            defaultCatchException = true,
            onException = { exception ->
                IapInfo.logger.error(
                    tag = TAG,
                    msg = "retryFailedOrderRequest error:${exception}"
                )
                errorMsg = exception.simpleString()
            }
        )

        val response = SimpleShineKit.request<IapVerifyOrderResponse>(request)

        // There are three outcomes. A response marked valid goes to markFailedOrderValid and
        // returns true. A response marked invalid goes to markFailedOrderInvalid and returns
        // false. A null response goes to the network-error handler and also returns false. Each
        // handler runs on Main before the result is logged.
        if (response != null && response.validOrder) { // 有效订单
            withContext(Dispatchers.Main) {
                markFailedOrderValid(purchaseOrderInfo)
            }
            IapInfo.logger.info("失败订单校验成功:有效订单 orderId:" + purchaseOrderInfo.orderId)
            return true
        } else if (response != null && !response.validOrder) { // 无效订单,删除
            withContext(Dispatchers.Main) {
                markFailedOrderInvalid(purchaseOrderInfo)
            }
            IapInfo.logger.info("失败订单校验失败:无效订单 orderId:" + purchaseOrderInfo.orderId)
            return false
        } else {  // 网络请求失败
            withContext(Dispatchers.Main) {
                markFailedOrderNetworkError(purchaseOrderInfo)
            }
            IapInfo.logger.info("失败订单校验失败:网络请求失败 orderId:" + purchaseOrderInfo.orderId + " msg:" + errorMsg)
            return false
        }
    }

    /**
     * 未完成订单校验
     */
    suspend fun retryUnFinishedVerifiedOrder(orderInfo: String): Boolean {
        // This has the same input checks and request as retryFailedOrder, but it routes results to
        // the unfinished-order handlers and passes "retryUnFinishedOrder" as the source label.
        if (TextUtils.isEmpty(orderInfo)) {
            return false
        }
        val purchaseOrderInfo = GsonUtil.parseObject(
            orderInfo,
            PurchaseInfo::class.java
        )
            ?: return false
        IapInfo.logger.info("未完成校验订单 orderId:${purchaseOrderInfo.orderId}")
        val requestBody = createVerifyOrderRequestBody(purchaseOrderInfo)

        var errorMsg: String? = null
        val request = SimpleShineRequest(
            requestMethod = RequestMethod.POST,
            baseUrl = shineOptions?.baseUrl,
            path = "/new/billing/property/issuePrivilegeV2",
            queryParams = IapInfo.defaultRequestParams,
            requestBody = requestBody,
            returnType = ReturnType.ParseType,
            defaultCatchException = true,
            onException = { exception ->
                IapInfo.logger.error(
                    tag = TAG,
                    msg = "retryLocalOrderRequest() requestVerifiedOrder error:${exception}"
                )
                errorMsg = exception.simpleString()
            }
        )

        val response = SimpleShineKit.request<IapVerifyOrderResponse>(request)

        // Valid leads to markUnFinishedOrderValid and true. A non-null but invalid response leads
        // to markUnFinishedOrderInvalid and false. A null response leads to
        // markUnFinishedOrderNetworkError and false. Each handler is called on Main.
        if (response != null && response.validOrder) { // 有效订单
            withContext(Dispatchers.Main) {
                markUnFinishedOrderValid(purchaseOrderInfo, "retryUnFinishedOrder")
            }
            IapInfo.logger.info("未完成校验订单校验成功:有效订单 orderId:" + purchaseOrderInfo.orderId)
            return true
        } else if (response != null && !response.validOrder) { // 无效订单,删除
            withContext(Dispatchers.Main) {
                markUnFinishedOrderInvalid(purchaseOrderInfo, "retryUnFinishedOrder")
            }
            IapInfo.logger.info("未完成校验订单校验失败:无效订单 orderId:" + purchaseOrderInfo.orderId)
            return false
        } else { // 网络原因
            withContext(Dispatchers.Main) {
                markUnFinishedOrderNetworkError(purchaseOrderInfo, "retryUnFinishedOrder")
            }
            IapInfo.logger.info("未完成校验订单校验失败:网络请求失败 orderId:" + purchaseOrderInfo.orderId + " msg:" + errorMsg)
            return false
        }
    }

    /**
     * This is a member extension, so it can only be called inside this class. It produces the
     * one-line text stored as errorMsg, for example "RequestException(type=..., statusCode=500,
     * errCode=..., errMsg=...)". A non-null errorMsg is how every method here detects failure.
     */
    fun RequestException.simpleString(): String {
        return "RequestException(type=$type, statusCode=$statusCode, errCode=$errCode, errMsg=$errMsg)"
    }

}
