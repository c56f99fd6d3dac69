/*
 * Keeps the billing library's shared state in one singleton that init fills in. The VIP result is
 * cached in memory, saved through IapStorage as JSON and loaded back by iapResultInit, which also
 * migrates an older stored layout. Failed orders are kept in storage as a JSON array of
 * PurchaseInfo strings. Each change reads that list through a callback, edits a copy and writes
 * the whole list back.
 */
package com.android.library.common.billinglib

import android.annotation.SuppressLint
import android.content.Context
import com.android.library.common.billinglib.data.IapResult
import com.android.library.common.billinglib.data.LocalVipStateData
import com.android.library.common.billinglib.gson.GsonUtil
import com.cydelor.common.utils.ContextInit

const val IAP_PRICE_ERROR = "IAP_price_error"
const val IAP_NO_INTERNET = "IAP_no_Internet"

/**
 * desc PurchaseInfo内扩展方法
 */
fun PurchaseInfo.toJsonString(): String = GsonUtil.toJsonString(this)

/**
 * desc String内扩展方法
 */
fun String.toPurchaseInfo(): PurchaseInfo? = GsonUtil.parseObject(this, PurchaseInfo::class.java)

fun String.md5Convert(): String = BillingUtil.encryptMD5ToString(this)

/**
 * desc 内购所需相关信息
 */
@SuppressLint("StaticFieldLeak")
object IapInfo {

    /*该用户是否为会员的SpKey*/
    private const val IS_VIP = "is_vip"

    /*用户补单列表SpKey*/
    private const val SP_KEY_FAILED_ORDER = "sp_key_failed_order"

    /*平台：Android*/
    private const val PLANT_FORM = "1"

    // Only init sets this. Reading it, or any member that uses it, before init throws because it
    // is lateinit.
    lateinit var context: Context
        private set

    // Built once on the first read, so the version, userId and language it holds are fixed at that
    // moment and later values are not picked up.
    val defaultRequestParams: Map<String, String> by lazy {
        mapOf(
            "version" to ContextInit.getVersionCode(context).toString(),
            "cp" to packageName,
            "platform" to PLANT_FORM,
            "userId" to userId,
            "language" to dioInfo.language,
        )
    }

    lateinit var dioInfo: DioInfo
        private set

    val host: String
        get() = dioInfo.host

    lateinit var iStorage: IapStorage
        private set

    var packageName: String = ""
        private set

    var iapEvent: IapEvent = EmptyIapEvent()
        private set

    private var defaultPurchaseAdjustId: String = ""

    val purchaseAdjustId: String
        get() = iapEvent.purchaseAdjustId

    private var defaultHost: String = ""

    var userId: String = ""
        private set

    private var lastIapResult: IapResult? = null

    private var localVipStateData: IapResult? = null

    // The getter returns only the in-memory value. It stays null until iapResultInit's callback or
    // this setter fills it.
    var iapResult: IapResult?
        get() {
            return localVipStateData
        }
        set(value) {
            // Assigning null is ignored, so both the cache and the stored JSON keep their previous
            // value.
            if (value!=null) {
                localVipStateData = value
                iStorage.putString(
                    IS_VIP,
                    GsonUtil.toJsonString(value)
                )
                lastIapResult = value
            }
        }

    //按以前的写法采用query product查询商品
    @JvmField
    var useOldQueryProduct : Boolean = false

    // Stored text containing isUserServerMode is in the older layout. It must first parse as
    // LocalVipStateData; its keys are then renamed and the result is written back. For example,
    // {"isVip":true,"isUserServerMode":false} becomes {"vip":true,"hasVipRecord":false}.
    private fun getIapResult1(callBack: (IapResult?) -> Unit) {
        iStorage.getString(IS_VIP, "") { str ->
            if (str?.contains("isUserServerMode") == true){
                val localVipStateData = GsonUtil.parseObject(str, LocalVipStateData::class.java)
                if (localVipStateData != null) {
                    val iapResultStr = str.replace("isVip","vip").replace("isUserServerMode","hasVipRecord")
                    iStorage.putString(IS_VIP, iapResultStr)
                    callBack(GsonUtil.parseObject(iapResultStr, IapResult::class.java))
                } else {
                    callBack(null)
                }
            }else {
                callBack(GsonUtil.parseObject(str, IapResult::class.java))
            }
        }
    }

    fun iapResultInit(){
        // Reads storage only when nothing is cached. The value is set inside the storage callback,
        // so iapResult can still be null right after this returns if storage answers later.
        if (localVipStateData == null) {
            getIapResult1 { result ->
                localVipStateData = result
            }
        }
    }

    /*
     * 内购结果通道  用户状态变更回调
     * */
    var iapResultChanged: IapResultChanged? = null

    //是否显示订阅后点击恢复订阅按钮的Toast，默认显示
    var enableRestoreHintToast: Boolean = true

    /**
     * 初始化购买必备数据
     *
     * @param context 上下文
     * @param userId 当前用户的userId
     * @param iapEvent 购买事件打点，详情<[IapEvent]>
     */
    fun init(
        context: Context,
        userId: String,
        dioInfo: DioInfo,
        iapEvent: IapEvent,
        iStorage: IapStorage,
        iapResultChanged: IapResultChanged? = null
    ) {
        // Must run before any storage, failed-order or request-parameter call, because those read
        // the lateinit fields set here.
        this@IapInfo.userId = userId
        this@IapInfo.context = context
        this@IapInfo.packageName = context.packageName
        this@IapInfo.dioInfo = dioInfo
        this@IapInfo.iapEvent = iapEvent
        this@IapInfo.iStorage = iStorage
        this@IapInfo.iapResultChanged = iapResultChanged
    }

    /**
     * 保存失败的订单
     */
    private fun saveFailedOrderList(failedOrders: List<String>?) {
        iStorage.putString(SP_KEY_FAILED_ORDER, GsonUtil.toJsonString(failedOrders))
    }

    fun deleteFailedOrder(orderId: String) {
        // Keeps every entry whose parsed orderId differs from the argument. Entries that do not
        // parse as PurchaseInfo are skipped, so they are not written back. When no list is stored,
        // storage is left untouched.
        getFailedOrder { list ->
            list ?: return@getFailedOrder
            val failedList = mutableListOf<String>()
            for (value in list) {
                val purchaseInfo = value.toPurchaseInfo() ?: continue
                if (purchaseInfo.orderId == orderId) {
                    logger.debug("delete retry order orderId : ${purchaseInfo.orderId} ")
                } else {
                    failedList.add(value)
                }
            }
            saveFailedOrderList(failedList)
        }
    }

    /*
    * 从补单列表中删除orderString中包含的订单
    * */
    fun deleteFailedOrders(orderStrings: List<String>, orderString: List<String>){
        try {
            // Keeps each entry of orderStrings that is not in orderString by exact string
            // equality, then saves the kept entries as the new list.
            val failedList = mutableListOf<String>()
            orderStrings.forEach { purchaseInfoString->
                if (!orderString.contains(purchaseInfoString)){
                    failedList.add(purchaseInfoString)
                }
            }
            logger.info("从失败订单列表中删除已校验成功的订单")
            saveFailedOrderList(failedList)
        }catch (e : Exception){

        }
    }

    fun getFailedOrder(callBack: (List<String>?) -> Unit) {
        iStorage.getString(SP_KEY_FAILED_ORDER, "") { successOrders ->
            callBack(
                GsonUtil.parseArray(
                    successOrders ?: "",
                    String::class.java
                )
            )
        }
    }

    fun getFailedOrderPurchaseInfo(orderId: String, callBack: (PurchaseInfo?) -> Unit) {
        // Calls back exactly once: with the first entry whose orderId matches, or with null when
        // the list is missing or has no match.
        getFailedOrder {
            if (it == null) {
                callBack(null)
                return@getFailedOrder
            }
            for (value in it) {
                val purchaseInfo = value.toPurchaseInfo() ?: continue
                if (purchaseInfo.orderId == orderId) {
                    callBack(purchaseInfo)
                    return@getFailedOrder
                }
            }
            callBack(null)
        }
    }

    /*
    * 保存失败的订单到补单列表中
    * */
    fun saveFailedOrder(orderString: String) {
        // New entries are inserted at the front, so the list runs newest first. An entry already
        // present as the same string is not added again. When no list is stored, a one-item list
        // is written.
        getFailedOrder { list ->
            if (list == null) {
                saveFailedOrderList(mutableListOf(orderString))
            } else if (!list.contains(orderString)){
                logger.debug("add retry order : $orderString")
                val failedOrders = list.toMutableList()
                failedOrders.add(0, orderString)
                saveFailedOrderList(failedOrders)
            }
        }
    }

    var logger: Logger = Logger()
        private set

    // Changes the level on the existing logger instance.
    fun setLogLevel(logLevel: LogLevel) {
        logger.setLogLevel(logLevel)
    }

    //发送purchase事件打点
    fun logPurchase(purchaseInfo: PurchaseInfo, openFrom: String) {
        // The arguments are forwarded to IapEvent.logPurchase in the reverse order.
        iapEvent.logPurchase(openFrom, purchaseInfo)
    }

    //发送event事件打点
    fun sendEvent(event: String, key: String, value: String) {
        // Each sendEvent overload forwards to both the configured IapEvent and BillingEvent.
        iapEvent.onEvent(event, mapOf(key to value))
        BillingEvent.onEvent(event, mapOf(key to value))
    }

    //发送event事件打点
    fun sendEvent(event: String, eventMap: Map<String, String>) {
        iapEvent.onEvent(event, eventMap)
        BillingEvent.onEvent(event, eventMap)
    }

    fun sendEvent(event: String) {
        // Here IapEvent receives its default null map, while BillingEvent receives an empty map.
        iapEvent.onEvent(event)
        BillingEvent.onEvent(event, emptyMap())
    }
}
