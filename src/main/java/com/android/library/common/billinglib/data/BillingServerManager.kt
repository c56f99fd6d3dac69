/*
 * Sends in-app billing orders to the app's own server and reports each outcome through IapInfo's
 * logger and events. One shared instance builds a Retrofit service once, from IapInfo.host and the
 * IapInfo.dioInfo interceptors, and every request method calls through that service, silently
 * skipping the call when it could not be built. Order completion, failed-order reports and user
 * sync run asynchronously with callbacks, while the grade strategy, restore and verification calls
 * block the calling thread with execute(). A successful user sync updates IapInfo.iapResult, then
 * re-verifies stored failed orders on an IO coroutine and deletes, on the main thread, the ones
 * the server accepts.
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
import com.lanrovo.trafficsource.net.NetCallback
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The private constructor leaves instance as the only way to obtain the manager, so the Retrofit
 * client is built once per process.
 */
class BillingServerManager private constructor() {

    /**
     * Kept as a field so its level is set in buildRetrofitClient before it is added to the OkHttp
     * chain.
     */
    private val httpLoggingInterceptor = HttpLoggingInterceptor()
    private var mRetrofit: Retrofit? = null
    /**
     * Stays null if buildRetrofitClient failed, and each request method then quietly does nothing
     * or returns null.
     */
    private var service: BillingService? = null

    init {
        buildRetrofitClient()
    }

    /**
     * Any exception here, such as one from an unusable IapInfo.host in baseUrl, is only printed.
     * The manager then keeps working with a null service. Retrofit takes only a base URL that ends
     * in "/", so one is added to a host without it.
     */
    private fun buildRetrofitClient() {
        try {
            // With level NONE the interceptor is in the chain but records no request or response.
            httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            val builder = Retrofit.Builder()
            val newRetrofit = builder.baseUrl(IapInfo.host.let { if (it.endsWith("/")) it else "$it/" })
                .addConverterFactory(GsonConverterFactory.create())
            // The 60-second limits apply separately to connecting, reading and writing. A blocking
            // call can therefore wait well over a minute in total.
            val okHttpBuilder = OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(httpLoggingInterceptor)
            // Extra interceptors run after the logging interceptor, in list order. A null list
            // adds nothing.
            IapInfo.dioInfo.interceptors?.forEach {
                okHttpBuilder.addInterceptor(it)
            }
            mRetrofit = newRetrofit.client(
                okHttpBuilder.build()
            ).build()
            // This line is reached only when every earlier step succeeded, so a non-null service
            // always has a built client behind it.
            service = mRetrofit!!.create(BillingService::class.java);
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "BillingServerManager"

        /**
         * PLANT_FORM is public, so other classes may read it. No method here uses it.
         */
        const val PLANT_FORM = "1"
        private const val CP = "cp"
        private const val PLATFORM = "platform"

        /**
         * The holder object is initialized by the JVM on first access to this getter. That is when
         * the manager and its Retrofit client are created.
         */
        val instance: BillingServerManager
            get() = SingletonInstance.INSTANCE
    }

    private object SingletonInstance {
        val INSTANCE = BillingServerManager()
    }


    /**
     * 构建校验订单的请求体
     */
    private fun createVerifyOrderRequestBody(purchaseData: PurchaseInfo): RequestBody {
        val androidVerifyOrderData = AndroidVerifyOrderData()
        androidVerifyOrderData.orderId = purchaseData.orderId
        androidVerifyOrderData.currency = purchaseData.currency
        androidVerifyOrderData.purchaseTime = purchaseData.purchaseTime
        // The Firebase id is read when the body is built, not when the purchase was stored. A
        // retried order therefore carries the current id.
        androidVerifyOrderData.firebaseid = Billing.getInstance().currentFirebaseId;
        androidVerifyOrderData.price = purchaseData.price
        androidVerifyOrderData.ifBuyOut = purchaseData.ifBuyOut
        androidVerifyOrderData.productId = purchaseData.productId
        androidVerifyOrderData.token = purchaseData.token
        androidVerifyOrderData.purchaseToken = purchaseData.purchaseToken
        androidVerifyOrderData.productNum = purchaseData.productNum
        androidVerifyOrderData.quantity = purchaseData.quantity
        androidVerifyOrderData.revenue = purchaseData.revenue
        // The second field of the request is left null, so only the Android order data is filled.
        val request = IapVerifyOrderRequest(androidVerifyOrderData, null)
        val requestJsonString = GsonUtil.toJsonString(request)
        return RequestBody.create("application/json".toMediaTypeOrNull(), requestJsonString)
    }

    /**
     * 关闭订单支持重试
     */
    private fun requestCompleteOrderTryTime(
        retryCount: Int, reqBody: RequestBody, orderId: String, from: String
    ) {
        if (retryCount <= 0) {
            IapInfo.run {
                logger.info("请求关闭订单失败 第${5 - retryCount}次请求关闭订单  orderId:$orderId")
                logger.info("结束请求关闭订单 orderId:$orderId")
            }
            return
        }
        IapInfo.logger.info("第${5 - retryCount}次请求关闭订单 orderId:$orderId")
        // A null service means no request, no callback and no further retry. Only the start log is
        // written.
        service?.orderComplete(IapInfo.defaultRequestParams, reqBody)?.enqueue(object :
            NetCallback<IapOrderCompleteResponse>() {
            override fun onFail(code: Int, errMsg: String?, cause: Throwable?) {
                IapInfo.run {
                    sendEvent(
                        "IAPCompletePurchaseError",
                        mapOf(
                            "errorDesc" to "onFail",
                            "errorText" to (errMsg ?: "network error"),
                            "orderId" to orderId,
                            "retryCount" to (5 - retryCount).toString(),
                            "from" to from
                        )
                    )
                    logger.info("请求关闭订单失败:网络错误 第${5 - retryCount}次请求关闭订单 orderId:$orderId \n正在重试请求关闭订单...")
                }
                // The same request body object is reused for every attempt.
                requestCompleteOrderTryTime(retryCount - 1, reqBody, orderId, from)
            }


            override fun onSuccess(data: IapOrderCompleteResponse) {
                IapInfo.logger.info("请求关闭订单成功 第${5 - retryCount}次请求关闭订单 orderId:$orderId ")
                IapInfo.logger.info("结束请求关闭订单 orderId:$orderId")
            }

        })
    }

    /**
     * 请求关闭订单
     */
    fun requestCompleteOrder(orderId: String, from: String) {
        // Only orderId is set on the completion request. The same JSON body is then handed to
        // every retry.
        IapOrderCompleteRequest().apply {
            this.orderId = orderId
        }.also {
            val requestJsonString = GsonUtil.toJsonString(it)
            val reqBody = RequestBody.create("application/json".toMediaTypeOrNull(), requestJsonString)
            IapInfo.logger.info("开始请求关闭订单")
            requestCompleteOrderTryTime(5, reqBody, orderId, from)
        }
    }

    /**
     * 请求升降档策略
     */
    fun requestIapGradeStrategy(grade: IapGrade, from: String): IapGradeStrategy? {
        val typeIdInt = if (grade == IapGrade.UPGRADE) 1 else 2
        val response = try {
            service?.receiveIapGradeStrategy(
                IapInfo.defaultRequestParams,
                typeIdInt,
                IapInfo.userId
            )?.execute()
        } catch (e: Exception) {
            IapInfo.sendEvent(
                "IAPRequestIapGradeStrategyException", mapOf(
                    "msg" to (e.message ?: ""),
                    "from" to from
                )
            )
            null
        }
        // A null service, a failed HTTP status, a missing body or null data all return null here.
        // Each of them sends IAPRequestIapGradeStrategyFail.
        return response?.body()?.data ?: run {
            IapInfo.sendEvent(
                "IAPRequestIapGradeStrategyFail", mapOf(
                    "from" to from,
                    "msg" to "code:" + (response?.code() ?: ""
                            ) + ", c:" + response?.body()?.code + ",msg:" + (response?.body()?.msg
                        ?: "")
                )
            )
            null
        }
    }

    /**
     * 上报支付验证失败的订单
     */
    fun requestPurchaseFailReport(purchase: Purchase, uid: String?) {
        val everConfigReady = BillingManager.isEverConfigReady
        if (!everConfigReady) {
            IapInfo.logger.info("上报失败订单失败: BillingManager初始化未完成 中断上报 orderId:${purchase.orderId}, productId:${BillingUtil.getProductId(purchase)}")
            IapInfo.sendEvent(
                "IAPUploadFailedOrderError", mapOf(
                    "errorDesc" to "BillingManager isEverConfigReady false",
                    "orderId" to (purchase.orderId ?: ""),
                    "productId" to BillingUtil.getProductId(purchase),
                    "purchaseToken" to purchase.purchaseToken
                )
            )
            return
        }
        val iapUploadFailedOrderRequest = IapUploadFailedOrderRequest()
        iapUploadFailedOrderRequest.orderId = purchase.orderId ?: ""
        iapUploadFailedOrderRequest.productId = BillingUtil.getProductId(purchase)
        // The local data carries the purchase's original JSON, and the server data carries its
        // purchase token.
        iapUploadFailedOrderRequest.localVerificationData = purchase.originalJson
        iapUploadFailedOrderRequest.serverVerificationData = purchase.purchaseToken
        // A null uid is sent as an empty string.
        iapUploadFailedOrderRequest.uid = uid ?: ""
        val json = GsonUtil.toJsonString(iapUploadFailedOrderRequest)
        val reqBody = RequestBody.create("application/json".toMediaTypeOrNull(), json)
        IapInfo.logger.info("开始上报失败订单 orderId:${iapUploadFailedOrderRequest.orderId}, productId:${iapUploadFailedOrderRequest.productId}")

        service?.requestPurchaseFailReport(IapInfo.defaultRequestParams, reqBody)
            ?.enqueue(object : NetCallback<Boolean>() {
                override fun onFail(code: Int, errMsg: String?, cause: Throwable?) {
                    IapInfo.run {
                        sendEvent(
                            "IAPUploadFailedOrderError", mapOf(
                                "errorDesc" to (errMsg ?: ""),
                                "orderId" to iapUploadFailedOrderRequest.orderId,
                                "productId" to iapUploadFailedOrderRequest.productId,
                                "purchaseToken" to iapUploadFailedOrderRequest.serverVerificationData
                            )
                        )
                        logger.info("上报失败订单失败:网络错误 orderId:${iapUploadFailedOrderRequest.orderId}, productId:${iapUploadFailedOrderRequest.productId}")
                    }
                }

                override fun onSuccess(data: Boolean) {
                    IapInfo.run {
                        sendEvent(
                            "IAPUploadFailedOrderSuccess", mapOf(
                                "orderId" to iapUploadFailedOrderRequest.orderId,
                                "productId" to iapUploadFailedOrderRequest.productId
                            )
                        )
                        logger.info("上报失败订单成功 orderId:${iapUploadFailedOrderRequest.orderId}, productId:${iapUploadFailedOrderRequest.productId}")
                    }
                }

            })

    }

    /**
     * 恢复订单
     */
    fun requestRestoreOrder(
        orderId: String,
        purchaseToken: String,
        productId: String,
        userId: String
    ): IapOrderRestoreResponse? {
        val data = AndroidRestoreData()
        data.orderId = orderId
        data.purchaseToken = purchaseToken
        data.uid = userId
        data.productId = productId
        val request = IapOrderRestoreRequest(data)
        val requestJsonString = GsonUtil.toJsonString(request)
        val reqBody = RequestBody.create("application/json".toMediaTypeOrNull(), requestJsonString)
        return try {
            val code =
                service?.restoreOrder(IapInfo.defaultRequestParams, reqBody)?.execute()?.let {
                    if (it.isSuccessful && it.body() != null) {
                        it.body()
                    } else
                        null
                }
            code?.data
        } catch (e: Exception) {
            null
        }
    }


    /**
     * 同步用户信息
     */
     fun requestSyncUserInfo(
        userId: String, resultCallback: ((IapResult?) -> Unit)?, retryCount: Int = 0
    ) {
        // For example, this builds "OS:<release>-sdk:<level>-incremental:<build>" from
        // Build.VERSION. The device string joins brand, model, manufacturer, hardware and tags
        // with dashes.
        val android_os = "OS:" + Build.VERSION.RELEASE + "-sdk:" + Build.VERSION.SDK_INT +
                "-incremental:" + Build.VERSION.INCREMENTAL
        val android_dev = "${Build.BRAND}-" + "${Build.MODEL}-" + "${Build.MANUFACTURER}-" +
                "${Build.HARDWARE}-" + "${Build.TAGS}"
        val iapSyncUserInfoRequestBody = IapSyncUserInfoRequest().apply {
            this.deviceInfo = android_dev
            this.systemInfo = android_os
            this.uid = userId
        }.run {
            RequestBody.create("application/json".toMediaTypeOrNull(), GsonUtil.toJsonString(this))
        }
        IapInfo.logger.info("开始同步用户信息")
        service?.syncUserInfo(IapInfo.defaultRequestParams, iapSyncUserInfoRequestBody)
            ?.enqueue(object :
                NetCallback<IapResult>() {

                override fun onSuccess(data: IapResult) {
                    //处理成功结果

                    // vipState回传上报
                    val localVipStateData = LocalVipStateData()
                    localVipStateData.isUserServerMode = true
                    localVipStateData.isVip = data.isVip
                    localVipStateData.expireTime = data.expireTime ?: 0L
                    localVipStateData.productId = data.productId ?: ""
                    IapInfo.run {
                        logger.debug("onIapResultChanged回调来源:启动同步用户信息")
                        // The listener is called before iapResult is replaced, so during the
                        // callback IapInfo.iapResult still holds the previous value.
                        iapResultChanged?.onIapResultChanged(data, null)
                        iapResult = data
                        sendEvent("IAPRequestSyncUserInfoSuccess", "VipState", GsonUtil.toJsonString(localVipStateData))
                        logger.info("结束同步用户信息")
                        logger.info("开始恢复已存储的失败订单校验")
                        getFailedOrder { failedOrderList ->
                            if (!failedOrderList.isNullOrEmpty()) {
                                // 开启协程，放 IO 线程中处理工作
                                val deleteOrderList = mutableListOf<String>()
                                GlobalScope.launch(Dispatchers.IO) {
                                    failedOrderList.forEach {
                                        // Orders are verified one at a time, each with a blocking
                                        // request, so a long list delays the deletion step.
                                        val success = retryFailedOrder(it)
                                        if (success){
                                            deleteOrderList.add(it)
                                        }
                                    }
                                    // 切换到主线程中，删除已校验成功的失败订单
                                    withContext(Dispatchers.Main) {
                                        // The full list and the accepted subset are both passed.
                                        // Orders that were not accepted are left to
                                        // deleteFailedOrders to handle.
                                        deleteFailedOrders(failedOrderList, deleteOrderList)
                                    }
                                }
                            }
                        }
                    }
                    // The caller's callback is invoked once getFailedOrder has been called. It
                    // does not wait for the re-verification coroutine.
                    resultCallback?.invoke(data)
                }

                override fun onFail(code: Int, errMsg: String?, cause: Throwable?) {
                    IapInfo.run {
                        sendEvent(
                            "IAPRequestSyncUserInfoFail", mapOf(
                                "code" to (code).toString(),
                                "errorText" to (errMsg ?: "network error"),
                                "retryCount" to (retryCount).toString()
                            )
                        )
                        // On failure the stored result is reset before the caller receives null.
                        iapResultInit()
                        logger.info("同步用户信息网络请求失败retryCount:$retryCount")
                        logger.info("结束同步用户信息")
                        resultCallback?.invoke(null)

                    }
                }

            })
     }

    /**
     * 校验有效订单
     */
    @Throws(IOException::class)
    fun requestVerifyPurchaseOrder(purchaseData: PurchaseInfo): Pair<IapVerifyOrderResponse?, String?> {
        val reqBody = createVerifyOrderRequestBody(purchaseData)
        return service?.verifyPurchaseOrder(IapInfo.defaultRequestParams, reqBody)?.execute().let {
            Pair(it?.body()?.data, it?.body()?.msg)
        }
    }

    /**
     * 校验存储的失败订单
     */
    suspend fun retryFailedOrder(purchaseInfoJson: String?): Boolean {
        // Empty or null JSON, JSON that does not parse and a null service all return false without
        // sending an event.
        if (TextUtils.isEmpty(purchaseInfoJson)) return false
        val purchaseInfo =
            GsonUtil.parseObject(purchaseInfoJson, PurchaseInfo::class.java) ?: return false
        IapInfo.logger.info("失败订单校验 orderId:${purchaseInfo.orderId}")
        val reqBody = createVerifyOrderRequestBody(purchaseInfo)
        try {
            val data = service?.verifyPurchaseOrder(IapInfo.defaultRequestParams, reqBody)?.execute()
                ?: return false
            if (data.isSuccessful && data.body() != null) {
                // Only a successful response with a body reaches here. validOrder alone decides
                // between the success and invalid-order branches.
                val validOrder = data.body()!!.data.validOrder
                if (validOrder) {
                    // The success event and logPurchase run on the main thread. The function then
                    // resumes on its own dispatcher, IO when called from requestSyncUserInfo.
                    withContext(Dispatchers.Main){
                        IapInfo.sendEvent(
                            "IAPRetryFailedOrderSuccess", mapOf(
                                "orderId" to purchaseInfo.orderId,
                                "from" to "retryFailedOrder"
                            )
                        )
                        Billing.getInstance().logPurchase(purchaseInfo,"retryFailedOrder")
                    }
                    IapInfo.logger.info("失败订单校验成功:有效订单 orderId:${purchaseInfo.orderId}")
                    // Only this path returns true, and only true makes requestSyncUserInfo delete
                    // the stored order.
                    return true
                } else {
                    IapInfo.sendEvent(
                        "IAPRetryFailedOrderInvalidOrder", mapOf(
                            "orderId" to purchaseInfo.orderId,
                            "from" to "retryFailedOrder"
                        )
                    )
                    IapInfo.logger.info("失败订单校验失败:无效订单 orderId:${purchaseInfo.orderId}")
                }
            } else {
                // A non-2xx status or an empty body is reported as a network error, and the order
                // is kept for a later retry.
                IapInfo.sendEvent(
                    "IAPRetryFailedOrderNetworkError", mapOf(
                        "orderId" to purchaseInfo.orderId,
                        "from" to "retryFailedOrder"
                    )
                )
                IapInfo.logger.info("失败订单校验失败:网络请求失败 orderId:${purchaseInfo.orderId} ")
            }
        } catch (e: Exception) {
            // Any exception thrown inside the try is reported here instead of reaching the caller,
            // and the result is false.
            IapInfo.sendEvent(
                "IAPRetryFailedOrderException", mapOf(
                    "orderId" to purchaseInfo.orderId,
                    "from" to "retryFailedOrder"
                )
            )
            IapInfo.logger.info("失败订单校验发生异常: orderId:${purchaseInfo.orderId} ${e.message}")
        }
        return false
    }

}
