/*
 * Keeps one connection to Google Play Billing (through Billing.getInstance()) together with shared
 * caches of product details and purchased orders, and callback maps keyed by string tags.
 * configuration must run first: it stores the SKU list, sets up IapInfo, marks the config as ready
 * and starts the first connection. Before that, every connection attempt fails. The public entry
 * points (queryProduct, buySkuDetails, restorePurchases) go through initBillingClient. It parks a
 * finish/failed block pair in the setup maps and then runs one side at once or starts a
 * connection, and billingCallback later drains the maps. Results from the store come back through
 * billingCallback into the tag-keyed maps. VIP state from server checks reaches registered
 * listeners through iapResultChanged.
 */
package com.android.library.common.billinglib.data

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.Billing
import com.android.library.common.billinglib.BillingCallback
import com.android.library.common.billinglib.BillingUtil
import com.android.library.common.billinglib.DefaultStorage
import com.android.library.common.billinglib.DioInfo
import com.android.library.common.billinglib.IapEvent
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.IapInfo.enableRestoreHintToast
import com.android.library.common.billinglib.IapInfo.iapEvent
import com.android.library.common.billinglib.IapInfo.logger
import com.android.library.common.billinglib.IapInfo.purchaseAdjustId
import com.android.library.common.billinglib.IapInfo.sendEvent
import com.android.library.common.billinglib.IapInfo.userId
import com.android.library.common.billinglib.IapResultChanged
import com.android.library.common.billinglib.IapStorage
import com.android.library.common.billinglib.NoopConsumer
import com.android.library.common.billinglib.ProductInfo
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.R
import com.android.library.common.billinglib.SkuInfo
import com.android.library.common.billinglib.loading.IapLoadingDialog
import com.android.library.common.billinglib.toast.ToastWrapper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.cydelor.common.utils.DebugUtil
import launcher.IntentLauncher
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.Volatile
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object BillingManager {

    private const val TAG = "BillingManager"

    /**
     * Cached VIP flag, taken from the last IapResult passed to iapResultChanged; it stays false
     * until the first result arrives.
     */
    private var vip = false

    internal val mBillingClient = Billing.getInstance()

    /**
     * Library-local status codes, placed at -100 and below so an Int handed to callers can be told
     * apart from the small BillingResponseCode values.
     */
    internal const val UNKNOWN = -100
    internal const val GRADEREQUESTFAIL = -101
    internal const val SETUPFAILED = -102

    /**
     * Set only when a connect attempt ends with the client not ready, and nothing in this object
     * clears it again. After that, attempts fail at once unless they pass ignoreDisconnect, as
     * initBilling does.
     */
    private var mBillingClientDisconnect = false


    /**
     * Set by configuration; initBillingClient fails every request until it is true.
     */
    @Volatile
    private var isConfigReady = false

    // 是否正在初始化中
    @Volatile
    private var doingInitBillingClient = false

    /**
     * These no-op defaults replace null blocks, because the ConcurrentHashMap maps below reject
     * null values.
     */
    private val emptySetupBlock: () -> Unit = { /*NO-OP*/ }
    private val emptyPurchaseResultBlock: (BillingResult?, Purchase?, PurchaseInfo?) -> Unit =
        { _, _, _ -> /*NO-OP*/ }


    // key:tag   value:finishBlock
    private val clientSetupFinishBlockMap: MutableMap<String, () -> Unit> =
        ConcurrentHashMap<String, () -> Unit>()

    // key:tag   value:failedBlock
    private val clientSetupFailedBlockMap: MutableMap<String, () -> Unit> =
        ConcurrentHashMap<String, () -> Unit>()

    /**
     * purchaseProduct clears this map before inserting, so only the latest purchase request
     * receives results from billingCallback.
     */
    private val purchaseResultBlockMap: MutableMap<String, (BillingResult?, Purchase?, PurchaseInfo?) -> Unit> =
        ConcurrentHashMap<String, (BillingResult?, Purchase?, PurchaseInfo?) -> Unit>()

    // key:tag
    internal val productDetailsQueryFinishBlockMap: MutableMap<String, (List<ProductInfo>?) -> Unit> =
        ConcurrentHashMap<String, (List<ProductInfo>?) -> Unit>()

    /**
     * Entries are keyed by subTag and stay after they are invoked, so every later purchase query
     * notifies them again until clearTargetContext or release removes them.
     */
    internal val purchaseQueryFinishBlockMap: MutableMap<String, (List<PurchaseInfo>?) -> Unit> =
        ConcurrentHashMap<String, (List<PurchaseInfo>?) -> Unit>()


    // skuId -> ProductInfo
    internal val productInfoMap: MutableMap<String, ProductInfo> =
        ConcurrentHashMap<String, ProductInfo>()

    // 商品列表
    internal var skuInfoList: List<SkuInfo>? = null

    /**
     * This is a read-only view of the live concurrent map, not a copy, so it changes as product
     * details arrive or are cleared.
     */
    val allProductInfoMap: Map<String, ProductInfo>
        get() = productInfoMap

    // 已购订单列表
    private var purchaseInfoList: MutableList<PurchaseInfo> =
        Collections.synchronizedList(arrayListOf<PurchaseInfo>())

    /**
     * This exposes the synchronized list itself. The wrapper does not lock iteration, so a caller
     * walking it can overlap with the replacement done in onQueryPurchasedResponse.
     */
    val allPurchaseInfo: List<PurchaseInfo>
        get() = purchaseInfoList

    internal var cachedPurchaseInfoList: MutableList<PurchaseInfo> =
        Collections.synchronizedList(arrayListOf<PurchaseInfo>())

    // userReport
    internal var userReportDone: Boolean = false

    /**
     * Set before the sync request is sent, so a second userReport call made while it is pending
     * returns early.
     */
    internal var userReportDoing: Boolean = false

    // IapResultChanged
    private val iapResultChangedList: MutableList<IapResultChanged> =
        Collections.synchronizedList(arrayListOf<IapResultChanged>())

    /**
     * Reports whether configuration has completed at least once in this process.
     */
    val isEverConfigReady: Boolean
        get() = isConfigReady

    /**
     * 是否为VIP用户
     * @return true:是VIP用户;false:不是VIP用户
     */
    val isVip: Boolean
        get() = vip

    /**
     * 是否vip改变回调
     */
    private val iapResultChanged: IapResultChanged = object : IapResultChanged {
        // The cached vip flag is updated before any listener runs, so a listener that reads isVip
        // already sees the new value. Listeners run in list order, which puts the most recently
        // registered first.
        override fun onIapResultChanged(iapResult: IapResult, purchaseInfo: PurchaseInfo?) {
            vip = iapResult.isVip
            logger.debug("onIapResultChanged:$iapResult, purchaseInfo:$purchaseInfo")
            for (iapChanged in iapResultChangedList) {
                iapChanged.onIapResultChanged(iapResult, purchaseInfo)
            }
        }
    }

    // 本地恢复订阅时间
    internal var restoreTime = 0L

    internal var restoreOffsetTime = 5000L

    /**
     * A single instance, registered with the Application at most once by
     * registerLifecycleCallback.
     */
    internal val lifecycleCallback: BillingLifecycleCallback = BillingLifecycleCallback()

    @Volatile
    private var everRegisterActivityLifecycleCallbacks = false


    // 移除同一context 前缀
    internal fun clearTargetContext(subTag: String) {
        // Removes the given tag from all five callback maps. Callers should pass the same tag they
        // registered with, for example the value from key(activity).
        purchaseResultBlockMap.remove(subTag)
        clientSetupFinishBlockMap.remove(subTag)
        clientSetupFailedBlockMap.remove(subTag)
        productDetailsQueryFinishBlockMap.remove(subTag)
        purchaseQueryFinishBlockMap.remove(subTag)
    }

    /**
     * 初始化谷歌商店连接
     */
    internal fun initBilling(context: Context, userId: String) {
        // The user report runs only once per configuration, because configuration resets
        // userReportDone to false before calling this.
        if (!userReportDone) {
            userReport(userId)
        }

        // No context or userId is passed here, so the connection uses IapInfo.context and the
        // default "defaultInit" key. The given context only reaches InitBillingAction.
        // ignoreDisconnect=true lets this call try again even after an earlier failed connection.
        initBillingClient(
            setupFinishBlock = InitBillingAction(context),
            setupFailedBlock = InitBillingRetry(context, userId),
            ignoreDisconnect = true,
        )
    }

    /**
     * 初始化谷歌商店连接
     */
    private fun initBillingClient(
        context: Context = IapInfo.context,
        userId: String = "defaultInit",
        setupFinishBlock: (() -> Unit)?,
        setupFailedBlock: (() -> Unit)?,
        ignoreDisconnect: Boolean = false,
    ) {

        // Cleared first so that after a failure the field holds only the reason from this attempt.
        clientSetupFailedBlockReason = ""

        // 检查谷歌服务是否可用
        if (!isGooglePlayServiceReady(context)) {
            // On this path the failed block is invoked directly and is never stored in the maps,
            // and doingInitBillingClient is left unchanged.
            logger.debug("谷歌服务不可用 setupFailedBlock")
            iapEvent.onEvent("billing_google_service_not_available")
            clientSetupFailedBlockReason = "billing_google_service_not_available"
            setupFailedBlock?.invoke()
            return
        }

        // Every caller in this object uses the default key, so a second request made before the
        // first one settles replaces the pair that was waiting. The pair that remains runs once,
        // when a traversal drains the maps.
        clientSetupFinishBlockMap.put(userId, setupFinishBlock ?: emptySetupBlock)
        clientSetupFailedBlockMap.put(userId, setupFailedBlock ?: emptySetupBlock)

        // While a connection is in progress, the pair just stored waits in the maps and is run
        // later by onConnectedResponse.
        if (doingInitBillingClient) {
            logger.debug("正在初始化中")
            return
        }
        // Each early return below goes through a traversal that resets this flag. On the
        // startConnect path, billingCallback.onConnectedResponse resets it instead.
        doingInitBillingClient = true

        if (!isConfigReady) {
            logger.debug("初始化未完成 traversFailedBlockMap")
            clientSetupFailedBlockReason = "isConfigReady.not()"
            traversSetupFailedBlockMap()
            return
        }

        // When already connected, the finish blocks run synchronously on the calling thread,
        // before initBillingClient returns.
        if (mBillingClient.isReady) {
            logger.debug("BillingClient已完成 traversFinishedBlockMap")
            traversSetupFinishedBlockMap()
            return
        }


        // This check is skipped when ignoreDisconnect is true. Only initBilling passes true, so
        // the buy, restore and query paths fail fast once a disconnect has been recorded.
        if (!ignoreDisconnect && mBillingClientDisconnect) {
            logger.debug("谷歌商店未连接 traversFailedBlockMap")
            clientSetupFailedBlockReason = "mBillingClientDisconnect"
            traversSetupFailedBlockMap()
            return
        }

        // 检查网络状况
        if (!IntentLauncher.isNetworkAvailable(context)) {
            sendEvent("IAP_no_Internet")
            logger.debug("网络连接失败 traversFailedBlockMap")
            clientSetupFailedBlockReason = "NetUtils.isConnected:false"
            traversSetupFailedBlockMap()
            return
        }

        registerLifecycleCallback(context)

        // setupBilling
        // 先移除再连接，避免重复注册回调
        mBillingClient.removeBillingCallback(billingCallback)
        // The current SKU list is handed over here, so products added later through
        // appendSkuInfoList take the separate appendSkuList route.
        mBillingClient.startConnect(context, skuInfoList, billingCallback)
        logger.info("BillingClient请求连接")
    }

    // 监听生命周期
    private fun registerLifecycleCallback(context: Context) {
        // Registers the lifecycle callback only for an Activity (through its Application) or an
        // Application. For any other Context the flag stays false and registration is tried again
        // on the next connection.
        if (everRegisterActivityLifecycleCallbacks) {
            return
        }
        if (context is Activity) {
            context.application.registerActivityLifecycleCallbacks(
                lifecycleCallback
            )
            everRegisterActivityLifecycleCallbacks = true
        }

        if (context is Application) {
            context.registerActivityLifecycleCallbacks(
                lifecycleCallback
            )
            everRegisterActivityLifecycleCallbacks = true
        }
    }


    /**
     * 判断谷歌服务是否可用
     */
    private fun isGooglePlayServiceReady(context: Context): Boolean {
        // Only ConnectionResult.SUCCESS counts as ready; every other code, such as an update being
        // required, makes the method return false.
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        return googleApiAvailability.isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS
    }

    /**
     * The tag is built from the Activity's class name alone, so two instances of the same Activity
     * class share one tag in the callback maps.
     */
    internal fun key(activity: Activity): String {
        return "${activity.localClassName}"
    }

    /**
     * A single instance, so the removeBillingCallback call before startConnect matches the
     * callback added on an earlier attempt.
     */
    private val billingCallback = object : BillingCallback {

        // 连接完成回调
        override fun onConnectedResponse(isSuccess: Boolean) {
            logger.debug("谷歌商店连接${if (isSuccess) "成功" else "失败"}")
            // The outcome is decided by mBillingClient.isReady, not by isSuccess, which is only
            // logged.
            if (!mBillingClient.isReady) {
                mBillingClientDisconnect = true
                logger.info("BillingClient未完成")
                traversSetupFailedBlockMap()
            } else {
                sendEvent("billing_connect_success")
                logger.info("BillingClient已完成")

                logger.debug("开始查询商品信息")
                // The product query is started before the finish blocks run. A block that reads
                // productInfoMap right away may therefore find it empty until
                // onProductDetailsResponse arrives.
                mBillingClient.syncProductInfo()

                traversSetupFinishedBlockMap()
            }

        }

        // 商品信息查询完成回调
        override fun onProductDetailsResponse(productDetails: List<ProductInfo>?) {
            logger.debug("结束查询商品信息,商品数量:${productDetails?.size ?: 0}:谷歌商店返回")
            val iterator = productDetails?.iterator()
            while (iterator != null && iterator.hasNext()) {
                val skuDetails = iterator.next()
                // Entries are merged into the map and never cleared here, so products missing from
                // this response keep their earlier details.
                productInfoMap[skuDetails.productId] = skuDetails
            }

            // Every registered block receives the raw response, including null, and stays
            // registered for later responses.
            val blockIterator = productDetailsQueryFinishBlockMap.iterator()
            while (blockIterator.hasNext()) {
                val block = blockIterator.next().value ?: continue
                block.invoke(productDetails)
            }
        }


        // 订阅购买回调
        override fun onPurchaseSuccess(purchaseInfo: PurchaseInfo) {
            logger.info("购买成功: ${purchaseInfo.purchase}")

            // 通知adjust 当前购买商品id
            mBillingClient.setEventAdjustSubsId(purchaseAdjustId)

            val iterator = purchaseResultBlockMap.iterator()
            while (iterator.hasNext()) {
                val block = iterator.next().value ?: continue
                // A null BillingResult together with a non-null Purchase tells the block that the
                // purchase succeeded.
                block.invoke(null, purchaseInfo.purchase, purchaseInfo)
            }
        }

        //查询订阅购买回调
        override fun onQueryPurchasedResponse(purchaseInfoList: List<PurchaseInfo>?) {
            logger.debug("结束查询已购订单,已查到:${purchaseInfoList?.size ?: 0}个订单")
            purchaseInfoList?.forEach {
                logger.debug("$it")
            }

            // The cache is replaced only when the list is non-null. For example, an empty list
            // empties the cache, while null keeps the previous orders.
            purchaseInfoList?.apply {
                this@BillingManager.purchaseInfoList.clear()
                this@BillingManager.purchaseInfoList.addAll(this)
            }

            val iterator = purchaseQueryFinishBlockMap.iterator()
            while (iterator.hasNext()) {
                val block = iterator.next().value ?: continue
                block.invoke(purchaseInfoList)
            }
        }


        // 购买取消或者失败回调
        override fun onPurchaseFailed(billingResult: BillingResult) {
            logger.info("购买失败: $billingResult")
            // USER_CANCELED only changes the log message; every failure reaches the blocks as
            // (billingResult, null, null).
            if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
                logger.debug("取消购买")
            } else {
                logger.debug("购买失败,code:${billingResult.responseCode}, msg:${billingResult.debugMessage}")
            }
            val iterator = purchaseResultBlockMap.iterator()
            while (iterator.hasNext()) {
                val block = iterator.next().value ?: continue
                block.invoke(billingResult, null, null)
            }
        }
    }


    internal fun purchaseProduct(
        key: String,
        productId: String,
        context: FragmentActivity,
        inappCache: IapGradeStrategy?,
        callback: ((BillingResult?, Purchase?, PurchaseInfo?) -> Unit)?
    ) {
        // When the client is not ready, the method returns before storing the callback, so this
        // request gets no result.
        if (!mBillingClient.isReady) {
            logger.info("mBillingClient未完成")
            return
        }

        purchaseResultBlockMap.clear()
        purchaseResultBlockMap[key] = callback ?: emptyPurchaseResultBlock

        val productInfo = productInfoMap[productId]
        // When the product is missing, the callback is already stored but no purchase is launched.
        // It stays in the map until the next purchase request clears it.
        if (productInfo == null) {
            logger.info("购买失败:无法获取商品信息")
            return
        }

        logger.info("开始购买商品:${productInfo}")
        mBillingClient.launchPurchase(context, productId, inappCache)
    }


    /**
     * Builds the single result block that purchaseProduct stores, bundling the loading dismissal
     * with the verify and failure callbacks for this SKU.
     */
    internal fun purchaseResultBlockCallback(
        skuId: String,
        openFrom: String,
        dismissLoading: () -> Unit,
        verifyFinishBlock: (purchaseInfo: PurchaseInfo) -> Unit,
        verifyFailedBlock: (PurchaseInfo) -> Unit,
        failedBlock: ((Int) -> Unit)?,
    ): (BillingResult?, Purchase?, PurchaseInfo?) -> Unit {
        return PurchaseResultBlockCallback(
            failedBlock,
            dismissLoading,
            openFrom,
            verifyFinishBlock,
            skuId,
            verifyFailedBlock
        )
    }


    /**
     * This is a suspend function: it sends SKUs that are not the in-app type from isInappCmType to
     * the server restore, and the others to order verification, then logs on Main.
     */
    suspend fun verifyPurchaseInfoByService(
        purchaseInfo: PurchaseInfo,
        scene: String
    ): Boolean {
        // Classification uses the SKU list stored by configuration, keyed by the purchase's
        // productId.
        if (!BillingUtil.isInappCmType(skuInfoList, purchaseInfo.productId)) {
            return requestServerRestore(purchaseInfo, scene)
        }
        // The value returned below is read from this ref after VerifyPurchaseInfoLog has run on
        // Main. Any change it makes to the ref is what the caller receives.
        val isGradeRequestSuccess = Ref.BooleanRef()

        // The verification request runs on the caller's dispatcher before the switch to Main.
        isGradeRequestSuccess.element =
            CreditsGrantUtils.requestVerifyPurchaseOrder(purchaseInfo, scene)

        withContext(Dispatchers.Main) {
            VerifyPurchaseInfoLog(
                isGradeRequestSuccess,
                purchaseInfo,
                scene
            ).run()

        }
        return isGradeRequestSuccess.element
    }


    /**
     * 查询谷歌订单已购状况
     */
    internal fun queryPurchasedSubsProduct(
        subTag: String,
        callback: (List<PurchaseInfo>?) -> Unit
    ) {
        // When the client is not ready, the method returns without registering the callback, so
        // the caller is never notified.
        if (!mBillingClient.isReady) {
            logger.debug("查询已购订单失败: BillingClient未完成")
            return
        }

        logger.debug("开始查询已购订单")
        // Reusing a subTag replaces its earlier callback, so each tag keeps one listener.
        purchaseQueryFinishBlockMap[subTag] = callback
        mBillingClient.syncPurchaseList()

    }

    /**
     * 资源释放
     */
    private fun release() {
        // Empties every callback map and detaches billingCallback from the client, so pending
        // blocks are dropped without being invoked.
        purchaseResultBlockMap.clear()
        clientSetupFailedBlockMap.clear()
        clientSetupFinishBlockMap.clear()
        productDetailsQueryFinishBlockMap.clear()
        purchaseQueryFinishBlockMap.clear()

        mBillingClient.removeBillingCallback(billingCallback)
    }

    /**
     * Public failure reason, reset at the start of each initBillingClient call and set just before
     * each failure traversal.
     */
    var clientSetupFailedBlockReason = ""

    /**
     * 谷歌商店连接失败,traversSetupFailedBlockMap 执行回调
     */
    private fun traversSetupFailedBlockMap() {
        // The flag is reset before the blocks run, so a block that calls initBillingClient again
        // starts a fresh attempt instead of waiting for one. The maps are cleared after the loop,
        // so a pair registered by a block during the loop is removed as well.
        doingInitBillingClient = false
        val iterator = clientSetupFailedBlockMap.iterator()
        while (iterator.hasNext()) {
            val block = iterator.next().value ?: continue
            block.invoke()
        }
        clientSetupFailedBlockMap.clear()
        clientSetupFinishBlockMap.clear()
    }

    /**
     * 谷歌商店连接成功traversSetupFinishedBlockMap 执行回调
     */
    private fun traversSetupFinishedBlockMap() {
        // Clearing both maps afterwards means each pair runs exactly once, on one side only.
        doingInitBillingClient = false

        val iterator = clientSetupFinishBlockMap.iterator()
        while (iterator.hasNext()) {
            val block = iterator.next().value ?: continue
            block.invoke()
        }
        clientSetupFailedBlockMap.clear()
        clientSetupFinishBlockMap.clear()
    }

    /**
     * Asks the server to restore an order; an empty or null orderId returns false before any
     * request is made.
     */
    private suspend fun requestServerRestore(purchaseInfo: PurchaseInfo, scene: String): Boolean {

        val orderId = purchaseInfo.orderId
        logger.info("开始请求服务器恢复订单 orderId:${orderId}")
        if (orderId.isNullOrEmpty()) {
            logger.info("请求服务器恢复订单 订单为空")
            return false
        }

        val iapSyncUserInfoResponse =
            BillingServerManager.instance.requestRestoreOrder(
                orderId,
                purchaseInfo.purchaseToken,
                purchaseInfo.productId,
                userId
            )

        return iapSyncUserInfoResponse?.let {
            val eventParam = mapOf<String, String>(
                "isVip" to "${it.vip}",
                "expireTime" to "${it.expireTime}",
                "validOrder" to "${it.validOrder}",
                "validOrderType" to "${it.validOrderType}",
                "productId" to "${it.productId}",
                "status" to "validOrder:${it.validOrder}",
                "from" to scene
            )
            // The purchase is consumed with NoopConsumer as soon as the server answers, before the
            // result is spread.
            mBillingClient.consumePurchase(
                purchaseInfo,
                NoopConsumer
            )

            val iapResult = it.toIapSyncUserInfoResponse()
            logger.debug("onIapResultChanged回调来源:请求服务器恢复订单")
            // Both the listener and IapInfo.iapResult get the converted result before the restore
            // event is sent.
            IapInfo.iapResultChanged?.onIapResultChanged(iapResult, purchaseInfo)
            IapInfo.iapResult = iapResult
            sendEvent("IAPVipServerRestore", eventParam)


            BillingServerManager.instance.requestCompleteOrder(purchaseInfo.orderId, scene)
            logger.info("结束请求服务器恢复订单:订单 orderId:${orderId}")
            // This returns the object's vip field as it stands after the notifications above, not
            // it.vip from the response directly.
            vip
        } ?: let {
            logger.info("结束请求服务器恢复订单:请求失败 orderId:${orderId}")
            sendEvent(
                "IAPVipServerRestore",
                mapOf(
                    "from" to scene,
                    "orderId" to orderId,
                    "productId" to purchaseInfo.productId,
                    "status" to "responseNull"
                )
            )
            false
        }
    }


    /**
     * 恢复已购订单
     */
    internal fun restore(
        activity: FragmentActivity,
        silent: Boolean,
        scene: String = "default",
        showHintToast: Boolean = IapInfo.enableRestoreHintToast,
        failedBlock: (() -> Unit)? = null,
        purchaseInfoListBlock: ((List<PurchaseInfo>) -> Unit)? = null,
        completeBlock: (() -> Unit)? = null,
    ) {
        // The start event is sent before the connection attempt, so it is logged even when setup
        // fails.
        sendEvent(
            "IAPVipServerRestore", mapOf(
                "from" to scene,
                "status" to "start"
            )
        )
        initBillingClient(
            context = activity,
            setupFinishBlock = RestoreAction(
                activity,
                purchaseInfoListBlock,
                scene,
                completeBlock,
                silent,
                showHintToast
            ),
            setupFailedBlock = RestoreSetupFailedAction(
                silent,
                showHintToast,
                activity,
                failedBlock,
                scene
            )
        )
    }

    /**
     * Stops once retryCount reaches 5. For example, counts 0 through 4 send the request and 5
     * returns at once, so there are at most five attempts. The count goes to both the request and
     * the callback.
     */
    internal fun userReport(userId: String, retryCount: Int = 0) {
        if (retryCount >= 5) {
            logger.info("同步用户信息达到重试上线，不再重试")
            return
        }

        if (userReportDoing) {
            logger.info("正在同步用户信息中")
            return
        }

        userReportDoing = true

        BillingServerManager.instance.requestSyncUserInfo(
            userId,
            UserReportCallback(userId, retryCount),
            retryCount
        )
    }


    /**
     * 增加商品id
     */
    fun appendSkuInfoList(skuList: List<SkuInfo>) {
        // Cached product details are dropped only when appendSkuList reports a change, so they are
        // fetched again for the full list.
        if (mBillingClient.appendSkuList(skuList)) {
            logger.debug("新增商品id成功，清空已查询商品信息缓存")
            productInfoMap.clear()
        }
    }

    /**
     * 初始化方法
     */
    fun configuration(
        context: Context,
        skuList: List<SkuInfo>,
        userId: String,
        dioInfo: DioInfo,
        iapEvent: IapEvent,
        storage: IapStorage? = null
    ): Boolean {
        // An empty userId is rejected before any state is touched, so isConfigReady stays false.
        if (userId.isEmpty()) {
            logger.debug("userId不能为空:$userId")
            return false
        }

        // The caller's list is copied, so changes made to it afterwards do not reach skuInfoList.
        val list = mutableListOf<SkuInfo>()
        list.addAll(skuList)
        skuInfoList = list

        IapInfo.init(
            context,
            userId,
            dioInfo,
            iapEvent,
            storage ?: DefaultStorage(context),
            iapResultChanged
        )

        val billing = mBillingClient
        billing.setDebug(DebugUtil.enableLog())
        billing.setHost(dioInfo.host)
        billing.setFirebaseId(userId)

        // isConfigReady must be true before initBilling runs, or initBillingClient would fail at
        // once. userReportDone is reset so the new userId is reported.
        isConfigReady = true
        userReportDone = false

        initBilling(context, userId)

        // The object's hashCode is sent as billingInstance, which lets events from separate
        // configuration calls in one process share a value.
        sendEvent("billing_configuration_success", "billingIns", hashCode().toString())
        return true
    }

    /**
     * 此方法请在商品信息回调之后再调用
     */
    fun getProductInfoById(skuId: String): ProductInfo? {
        // Returns null before the first product response and after appendSkuInfoList clears the
        // cache.
        return productInfoMap[skuId]
    }

    fun isReady(): Boolean {
        return mBillingClient.isReady
    }

    /**
     * 单独查询商品数据
     *
     */
    fun queryProduct(
        activity: FragmentActivity,
        callback: (List<ProductInfo>?) -> Unit,
    ) {
        // The callback is wrapped for both outcomes, so it is called on success and on setup
        // failure.
        initBillingClient(
            context = activity,
            setupFinishBlock = QueryProductAction(activity, callback),
            setupFailedBlock = QueryProductEmptyCallback(callback)
        )
    }

    /**
     * 恢复已购订单
     * activity
     * openFrom 打开来源
     */
    fun restorePurchases(
        activity: FragmentActivity,
        openFrom: String,
        purchaseInfoListBlock: ((List<PurchaseInfo>) -> Unit)? = null,
        failedBlock: (() -> Unit)? = null,
        completeBlock: (() -> Unit)? = null,
    ) {
        // Passes silent=false, together with the global restore toast setting, into restore.
        restore(
            activity,
            false,
            openFrom,
            enableRestoreHintToast,
            failedBlock,
            purchaseInfoListBlock,
            completeBlock
        )
    }

    /**
     * 购买订阅商品
     * openFrom 打开来源
     * verifyFinishBlock 验证成功回调
     * verifyFailedBlock 验证失败回调
     * failedBlock（购买失败code）
     * grade 购买档次
     */
    fun buySkuDetails(
        activity: FragmentActivity,
        skuId: String,
        openFrom: String,
        verifyFinishBlock: (PurchaseInfo) -> Unit,
        verifyFailedBlock: ((purchaseInfo: PurchaseInfo) -> Unit),
        failedBlock: ((Int) -> Unit)? = null,
        showLoading: Boolean = true,
        grade: IapGrade? = null
    ) {
        // When offline, a toast is shown and failedBlock gets NETWORK_ERROR.
        if (!IntentLauncher.isNetworkAvailable(activity)) {
            // This offline check comes before any connection attempt. It reports NETWORK_ERROR
            // directly, unlike initBillingClient's own check, which goes through the setup failed
            // block.
            ToastWrapper.showLongToast(activity, R.string.str_network_error)
            failedBlock?.invoke(BillingResponseCode.NETWORK_ERROR)
            return
        }
        // On failure, the setup failed path gets failedBlock, skuId and openFrom.
        initBillingClient(
            context = activity,
            setupFinishBlock = BuySkuDetailsAction(
                showLoading,
                activity,
                grade,
                skuId,
                openFrom,
                verifyFinishBlock,
                verifyFailedBlock,
                failedBlock
            ),
            setupFailedBlock = PurchaseSetupFailedAction(failedBlock, skuId, openFrom)
        )
    }


    /**
     * 重试恢复失败订单
     * openFrom 打开来源
     * verifyFinishBlock 验证成功回调
     * verifyFailedBlock 验证失败回调
     */
    fun retryFailedOrder(
        activity: FragmentActivity,
        orderId: String,
        openFrom: String,
        verifyFinishBlock: (PurchaseInfo) -> Unit,
        verifyFailedBlock: () -> Unit,
        showLoading: Boolean = true
    ) {
        var loadingDialog: IapLoadingDialog? = null

        // The dialog is created and shown on the calling thread, so this method must be called on
        // the main thread when showLoading is true.
        if (showLoading) {
            loadingDialog = IapLoadingDialog(activity)
            loadingDialog.show()
        }
        // The dialog is null when showLoading is false and is wrapped as it is.
        val dismissLoading = DismissLoadingDialog(loadingDialog)

        // The retry runs in GlobalScope on IO, so it is not tied to the activity's lifecycle and
        // keeps running if the activity finishes.
        GlobalScope.launch(Dispatchers.IO) {
            RetryFailedOrderTask(
                orderId,
                openFrom,
                dismissLoading,
                verifyFinishBlock,
                verifyFailedBlock
            ).run()
        }
    }


    fun registerIapResultChanged(iapResultChanged: IapResultChanged) {
        // Registering the same listener twice has no effect, so each listener is notified once per
        // result.
        if (iapResultChangedList.contains(iapResultChanged)) {
            return
        }
        // 在前方添加，优先回调
        iapResultChangedList.add(0, iapResultChanged)
    }

    fun unRegisterIapResultChanged(iapResultChanged: IapResultChanged) {
        // Removing a listener that was never registered has no effect.
        iapResultChangedList.remove(iapResultChanged)
    }
}
