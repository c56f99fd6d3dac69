/*
 * Wraps the Play Billing client in a process-wide singleton. It connects to the store, loads
 * product details, syncs owned purchases, launches purchase flows, and consumes or acknowledges
 * purchases, fanning each result out to every registered BillingCallback. startConnect(Context,
 * list, callback) has to run first: it registers the callback, merges SKUs into the static skuList
 * and builds a client with this object as both its purchase listener and its connection listener.
 * Once the client is ready, syncProductInfo fills mProductDetails, which every
 * purchase-to-PurchaseInfo lookup depends on, and syncPurchaseList rebuilds mPurchaseList from two
 * async queries joined by a pair of flags. Purchase updates go through the replaceable
 * purchasesUpdatedListener into handlePurchase, then to consume or acknowledge, whose responses
 * report success and write a legacy purchase log through the main-thread Handler.
 */
package com.android.library.common.billinglib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.library.common.billinglib.data.BillingManager;
import com.android.library.common.billinglib.data.BillingServerManager;
import com.android.library.common.billinglib.data.IapGradeStrategy;
import com.cydelor.common.utils.ContextInit;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import launcher.IntentLauncher;

/**
 * Implements BillingCallback as well as the client listeners so that BillingV3 and the tasks built
 * with this can report back through the same fan-out methods at the bottom of the class.
 */
public class Billing implements BillingCallback, PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Keys into mPropertys; the id keys hold whatever the matching setters stored, and
     * createPurchaseInfoByPurchase copies the adjust, firebase and af ids onto each PurchaseInfo
     * when non-empty.
     */
    public static final String CONST_KEY_ADJUSTADID = "key_adjustAdid";

    public static final String CONST_KEY_AFID = "key_afid";

    public static final String CONST_KEY_FIREBASEID = "key_firebaseid";

    /**
     * The boolean under this key tells handlePurchase whether this class consumes or acknowledges
     * purchases itself; when the key was never set it reads as true.
     */
    public static final String CONST_KEY_CONSUMABLE = "key_confirm_comsumable";

    /**
     * CONST_KEY_EXTRA is rewritten on every logPurchase from fixed fields plus the caller's bundle
     * stored under CONST_KEY_EXTRA_EX by setEventExtraParam.
     */
    public static final String CONST_KEY_EXTRA = "key_event_extra";

    public static final String CONST_KEY_EXTRA_EX = "key_event_extra_ex";

    public static final String CONST_KEY_EVENT_ADJUST_SUBS_ID = "key_event_adjust_subs_id";


    protected Context mContext;

    /**
     * Holds every caller-set id and flag plus the event extra bundles, and is passed whole to
     * BillingEvent.onPurchaseSuccessEvent.
     */
    protected volatile Bundle mPropertys = new Bundle();

    protected BillingClient billingClient;

    /**
     * Created once in startConnect(Context) on the main looper; the callbacks that post to it rely
     * on that call having happened.
     */
    private volatile Handler mainHandler;

    /**
     * Rebuilt with every new client; used for product queries when the ProductDetails feature is
     * unsupported or IapInfo.useOldQueryProduct is set.
     */
    private volatile BillingV3 billingV3;

    /**
     * Replaced wholesale in onProductDetailsResponse; findProductDetailsBySku searches it, so
     * purchases of products missing here cannot become PurchaseInfo objects.
     */
    protected List<ProductInfo> mProductDetails = new ArrayList<>();
    /**
     * Cleared at the start of each syncPurchaseList and refilled by both query callbacks;
     * isProductPurchased and launchPurchase read it.
     */
    protected List<Purchase> mPurchaseList = new ArrayList<>();
    //同步已购买情况
    protected volatile boolean mSyncPurchaseInApp = false; //消耗型
    /**
     * Each flag is set true by one of the two purchase queries; ensureQueryPurchasedResponse acts
     * only when both are true.
     */
    protected volatile boolean mSyncPurchaseSubs = false;//订阅
    /**
     * Keyed "subs" and "inapp", with one entry per completed product query; its size is compared
     * with mBillingTypeCount to detect the end of a round.
     */
    protected volatile Map<String, List<ProductDetails>> mMapProductDetails = new HashMap<>(2);
    /**
     * Number of product query responses that make a round complete: 2 when skuList holds both
     * subscription and in-app types, otherwise 1, recomputed by appendSkuList.
     */
    protected volatile int mBillingTypeCount = 2;



    //同连接次数限制
    protected int disConnectCountTime = 3;
    //服务器提交服务
    protected SendService sendService = new SendService();

    /*-----------------------测试环境--------------------------*/
    protected static final String TAG = "BillingV2";
    /**
     * Gates the verbose logs and is handed to each new BillingV3.
     */
    protected boolean isDebug = false;

    //是否开始同步商品信息
    protected boolean isSyncProductInfo = false;

    //是否开始同步购买信息
    protected boolean isSyncPurchaseInfo = false;

    /**
     * Volatile so the double-checked locking in getInstance does not publish a partly built
     * object.
     */
    private volatile static Billing _instance;

    /**
     * startConnect installs a default only when this is null, so a listener set earlier through
     * setPurchasesUpdatedListener stays in place and replaces the built-in route to
     * handlePurchase.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClientStateListener billingClientStateListener;

    /**
     * When true, logPurchase also sends the purchase to sendService for server verification.
     */
    private boolean validSendService = false;

    /**
     * Product ids whose acknowledge is in flight; acknowledgePurchase skips products already here
     * until onAcknowledgeResponse removes them.
     */
    private volatile List<String> acknowledgingList = new ArrayList<>();

    /**
     * Static and only ever merged into, so it survives reconnects; it drives product queries and
     * the consume-or-acknowledge choice made through BillingUtil.
     */
    protected static ArrayList<SkuInfo> skuList = new ArrayList();


    /**
     * Notified in insertion order by every fan-out; the add paths reject duplicates.
     */
    List<BillingCallback> billingCallbacks = new ArrayList<>();

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private Billing() {
    }

    /**
     * 单例获取
     */
    public static Billing getInstance() {
        // The outer check skips locking once the instance exists; the inner one stops two threads
        // that both saw null from each creating an instance.
        if (_instance == null) {
            synchronized (Billing.class) {
                if (_instance == null) {
                    _instance = new Billing();
                }
            }
        }
        return _instance;
    }

    /**
     * 添加本地商品
     */
    public boolean appendSkuList(List<SkuInfo> list) {
        // True only when at least one entry was new; contains relies on SkuInfo equality, and a
        // null list returns false and leaves mBillingTypeCount unchanged.
        boolean isFind = false;
        //添加
        if (list != null) {
            for (SkuInfo s : list) {
                if (!skuList.contains(s)) {
                    skuList.add(s);
                    isFind = true;
                }
            }

            //判断订阅和消耗型存在情况,设置订阅消耗类型总数
            boolean hasInApp = false;
            boolean hasSubs = false;
            // Scans the whole merged list, not just the new entries, so earlier SKUs still count.
            for (SkuInfo sku : skuList) {
                if (sku.type.equals("inapp") || sku.type.equals("inapp_comsume")) {
                    hasInApp = true;
                }

                if (sku.type.equals("subs")) {
                    hasSubs = true;
                }
            }
            // Example: SKUs typed "subs" and "inapp_comsume" give 2, only "subs" gives 1, and a
            // list holding none of the three recognised types also gives 1.
            if (hasSubs && hasInApp) {
                mBillingTypeCount = 2;
            } else {
                mBillingTypeCount = 1;
            }
        }

        return isFind;
    }

    /**
     * 初始化连接
     */
    private void startConnect(Context context) {
        // Created on the first connect and reused afterwards, so every posted task runs on the
        // main thread.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        // The application context is stored instead of the one passed in; getPackageName and the
        // version lookup in launchPurchase use it.
        mContext = context.getApplicationContext();

        boolean isNetworkAvailable = IntentLauncher.isNetworkAvailable(mContext);
        // When offline, the callbacks receive false and no client is built; nothing in this class
        // retries later.
        if (!isNetworkAvailable) {
            // 网络不可用
            billingLog("billing connectFailed because network error!");
            onConnectedResponse(false);
            return;
        }

        //谷歌创建需要在主线程
        if (purchasesUpdatedListener == null) {
            // Hops to the main thread and logs the step event; an OK code goes to handlePurchase,
            // and any other code, such as a cancel or error, is reported as onPurchaseFailed to
            // each callback.
            purchasesUpdatedListener = (billingResult, purchases) -> mainHandler.post(() -> {
                IapInfo.INSTANCE.sendEvent("IapPurchaseStep2", "onPurchaseCallback", BillingUtil.getStringResponseCode(billingResult.getResponseCode()));
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    handlePurchase(purchases, billingResult);
                } else {
                    for (BillingCallback callback : billingCallbacks) {
                        callback.onPurchaseFailed(billingResult);
                    }
                }
            });
        }

        if (billingClientStateListener == null) {
            // Inside these methods, this refers to the anonymous listener itself, so the two tasks
            // receive the listener rather than Billing.
            billingClientStateListener = new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    mainHandler.post(new SetupFinishedTask(this));
                }

                @Override
                public void onBillingServiceDisconnected() {
                    mainHandler.post(new ServiceDisconnectedTask(this));
                }
            };
        }

        //创建客户端
        // A client from an earlier start is ended first, so its connection and listener go with it.
        if (billingClient != null) billingClient.endConnection();
        // This object is registered as the purchase listener here and as the connection listener
        // below; both routes forward to the replaceable listener fields.
        billingClient = BillingClient.newBuilder(mContext)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // BillingV3 receives the context as passed, not the stored application context.
        billingV3 = new BillingV3(context, billingClient, isDebug);

        billingLog("billing startConnection");
        billingClient.startConnection(this);
    }

    /**
     * Writes an info log, merges the extras, optionally sends server verification, fires the
     * success event, and calls IapInfo.logPurchase only when config is ready and the order id
     * begins with "GPA".
     */
    public void logPurchase(PurchaseInfo data, String from) {
        StringBuilder log = new StringBuilder();
        log.append("Android购买成功打点 orderId:");
        log.append(data.orderId);
        log.append(" 来源:");
        log.append(from);
        IapInfo.INSTANCE.getLogger().info(log.toString());

        // These four keys are written first, so entries with the same name in the
        // CONST_KEY_EXTRA_EX bundle overwrite them. Values that are not strings are stored through
        // String.valueOf, so a null value is kept as the text "null".
        Bundle extra = new Bundle();
        extra.putString("from", from);
        extra.putString("type", data.productId);
        extra.putString("source", from);
        extra.putString("product_id", data.productId);
        Bundle extraMsg = mPropertys.getBundle(CONST_KEY_EXTRA_EX);
        if (extraMsg != null) {
            Set<String> keys = extraMsg.keySet();
            for (String key : keys) {
                Object val = extraMsg.get(key);
                if (val instanceof String) {
                    extra.putString(key, (String) val);
                }else {
                    extra.putString(key, String.valueOf(val));
                }
            }
        }
        // Every call overwrites the previous extra bundle, so the event only ever sees the latest
        // purchase's fields.
        mPropertys.putBundle(CONST_KEY_EXTRA, extra);

        if (validSendService) {
            sendService.sendBillingVerify(mContext, data);
        }

        BillingEvent.INSTANCE.onPurchaseSuccessEvent(mContext, data, mPropertys);

        // The config check runs first, so orderId is only read once config is ready.
        if (BillingManager.INSTANCE.isEverConfigReady() && data.orderId.startsWith("GPA")) {
            IapInfo.INSTANCE.logPurchase(data, from);
        }
    }


    public void setEnableValidSendService(boolean b) {
        this.validSendService = b;
    }

    /**
     * 连接完成启动的逻辑
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        // Forwards to the state listener, which is the default posting listener unless
        // setBillingClientStateListener replaced it.
        ensureMainThread("onBillingSetupFinished");
        billingLog("billing connectFinish");
        if (billingClientStateListener != null) {
            billingClientStateListener.onBillingSetupFinished(billingResult);
        }
    }

    /**
     * 断开连接
     */
    @Override
    public void onBillingServiceDisconnected() {
        ensureMainThread("onBillingServiceDisconnected");
        // Example: the counter starts at 3, so the first disconnect logs "connectFailed 0", drops
        // it to 2 and logs "reConnect try 1"; after three disconnects it is 0, and the fourth goes
        // to the state listener. This class only ever decrements it, so the three retries are
        // shared across the object's lifetime.
        billingLog("billing connectFailed " + (3 - disConnectCountTime));

        mainHandler.post(() -> {
            if (disConnectCountTime > 0) {
                disConnectCountTime -= 1;
                billingLog("billing reConnect try " + (3 - disConnectCountTime) + "...");
                if (billingClient != null) {
                    // Reconnects the existing client rather than building a new one.
                    billingClient.startConnection(this);
                }
            } else {
                if (billingClientStateListener != null) {
                    billingClientStateListener.onBillingServiceDisconnected();
                }
            }
        });
    }

    public boolean isReady() {
        ensureMainThread("isReady");
        // Many public methods begin with this check and return silently when it fails, after
        // BillingUtil.printInfos has logged the state.
        boolean isReady = billingClient != null && billingClient.isReady();
        //打印log
        if (!isReady) {
            BillingUtil.printInfos(this);
        }

        return isReady;
    }

    /**
     * Returns null instead of a client that is not connected.
     */
    public BillingClient getBillingClient() {
        if (isReady()) {
            return billingClient;
        }

        return null;
    }

    /*
     * 是否已购买
     * @param sku 商品标识
     */
    public boolean isProductPurchased(String sku) {
        // The first purchase that lists the sku decides the answer; while syncPurchaseList is
        // running, the list has been cleared and this returns false.
        if (mPurchaseList != null) {
            for (Purchase purchase : mPurchaseList) {
                if (purchase.getProducts().contains(sku)) {
                    return BillingUtil.isPurchased(purchase);
                }
            }
        }
        return false;
    }

    /**
     * 拉起购买流程
     *
     * @param activity
     * @param sku      商品id
     */
    public void launchPurchase(Activity activity, String sku, IapGradeStrategy strategy) {
        // Returns without any callback when the client is not ready.
        if (!isReady()) return;
        ensureMainThread("launchPurchase");

        ProductInfo skuDetails = findProductDetailsBySku(sku);
        if (skuDetails != null) {

            //判断是否已经购买过
            if (mPurchaseList != null && mPurchaseList.size() > 0) {
                for (Purchase purchase : mPurchaseList) {
                    if (purchase.getProducts().contains(sku)) {
                        if (BillingUtil.isPurchased(purchase)) {
                            billingLog("already purchased " + sku);
                            break;
                        }
                    }
                }
            }

            if (billingClient != null) {
                String firebaseid = mPropertys.getString(CONST_KEY_FIREBASEID);
                String encrypt = null;
                if (!TextUtils.isEmpty(firebaseid)) {
                    encrypt = BillingUtil.encryptMD5ToString(firebaseid);
                    if (!TextUtils.isEmpty(encrypt)) {
                        if (isDebug) billingLog("setObfuscatedAccountId:" + encrypt);
                    } else {
                        encrypt = null;
                    }
                }

                //拉起流程
                BillingFlowParams billingParams = skuDetails
                        .buildBillingFlowParams(encrypt, strategy, ContextInit.getVersionName(mContext) + "_2.0.1.15");
                billingClient.launchBillingFlow(activity, billingParams);
            }
        } else {
            if (isDebug) billingLog("could not found right sku:" + sku);
        }
    }

    /**
     *  退出结束客户端
     */
    public void endConnect() {
        // The connection is ended only when ready, but the reference is always dropped, so isReady
        // stays false until the next startConnect.
        if (isReady()) {
            billingClient.endConnection();
        }

        billingClient = null;
    }

    public String getCurrentAdjustAdId() {

        return mPropertys.getString(CONST_KEY_ADJUSTADID);
    }

    public String getCurrentAfId() {
        return mPropertys.getString(CONST_KEY_AFID);
    }

    public String getCurrentFirebaseId() {
        return mPropertys.getString(CONST_KEY_FIREBASEID);
    }
    public String getEventAdjustSubsId() {
        return mPropertys.getString(CONST_KEY_EVENT_ADJUST_SUBS_ID);
    }

    /**
     * 获取包名
     */
    public String getPackageName() {
        return mContext.getPackageName();
    }

    /**
     * Replaces the default set in startConnect; with a custom listener, handlePurchase and the
     * built-in failure fan-out are no longer reached from purchase updates.
     */
    public void setPurchasesUpdatedListener(PurchasesUpdatedListener updatedListener) {
        this.purchasesUpdatedListener = updatedListener;
    }

    /**
     * Replaces the default posting listener; setup results and exhausted reconnects go here
     * instead.
     */
    public void setBillingClientStateListener(BillingClientStateListener clientStateListener) {
        this.billingClientStateListener = clientStateListener;
    }

    /**
     * 设置是否打开调试信息
     */
    public void setDebug(boolean enable) {
        isDebug = enable;
    }

    /**
     * 打印日志
     */
    private void billingLog(String msg) {
        IapInfo.INSTANCE.getLogger().debug(msg);
    }

    /************
     * AdjustAdid事件(可能为空)
     *
     ********/
    public void setAdjustAdId(String id) {
        if (isDebug) billingLog("setAdjustAdId " + id);
        mPropertys.putString(CONST_KEY_ADJUSTADID, id);
    }

    /************
     * Afid事件(可能为空)
     *
     ********/
    public void setAfId(String id) {
        if (isDebug) billingLog("setAfid " + id);
        mPropertys.putString(CONST_KEY_AFID, id);
    }

    /************
     * Adjust订阅事件(可能为空)
     *
     ********/
    public void setEventAdjustSubsId(String id) {
        mPropertys.putString(CONST_KEY_EVENT_ADJUST_SUBS_ID, id);
    }
    /*********
     * firebaseId事件(可能为空)
     *
     *******/
    public void setFirebaseId(String id) {
        if (isDebug) {
            if (TextUtils.isEmpty(id)) {
                billingLog("setFirebaseId " + id);
            } else {
                String str = "setFirebaseId " + id + ", encrypt:" + BillingUtil.encryptMD5ToString(id);
                billingLog(str);
            }
        }

        // Stored raw; it is hashed only when launchPurchase builds the account id.
        mPropertys.putString(CONST_KEY_FIREBASEID, id);
    }

    /****
     * host环境设置(可能为空)
     ********/
    public void setHost(String host) {
        // Recreates the service if it was cleared, so the host always lands on a live instance.
        if (sendService == null) {
            sendService = new SendService();
        }

        if (isDebug) billingLog("setHost " + host);
        sendService.setHost(host);
    }

    /*****
     * 默认的商品入账方式
     *****/
    public void setDefaultConsumeEnable(boolean enable) {
        if (isDebug) billingLog("setDefaultConsumeEnable " + enable);
        // False makes handlePurchase hand each purchase to the callbacks without consuming or
        // acknowledging it.
        mPropertys.putBoolean(CONST_KEY_CONSUMABLE, enable);
    }

    public void setEventExtraParam(Bundle b) {
        // Merged into the event extras at each logPurchase; a null bundle is skipped there.
        mPropertys.putBundle(CONST_KEY_EXTRA_EX, b);
    }

    /************
     *  询问商品详情(可能为空)
     *
     ************/
    @SuppressLint("WrongConstant")
    public void syncProductInfo() {
        // A call made before the client is ready leaves isSyncProductInfo untouched, so a later
        // call can still start a round.
        if (!isReady()) {
            if (isDebug) {
                billingLog("BillingClient未完成");
            }
            return;
        }

        ensureMainThread("查询商品信息");

        //如果已经在同步
        if (isSyncProductInfo) {
            return;
        }

        isSyncProductInfo = true;
        // Cleared so that ensureQueryProductResponse counts only this round's responses.
        mMapProductDetails.clear();

        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        billingLog("BillingClient.FeatureType.PRODUCT_DETAILS " + (result.getResponseCode() == BillingClient.BillingResponseCode.OK ? "支持" : "不支持"));
        // This setting forces the BillingV3 query even when ProductDetails is supported.
        if (IapInfo.useOldQueryProduct) {
            IapInfo.INSTANCE.sendEvent("IapFeatureProductUseV3");
            billingV3.syncProductInfo(skuList, this);
            return;
        }

        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            //支持ProductDetails
            List<QueryProductDetailsParams.Product> productsSubs = new ArrayList<>();
            List<QueryProductDetailsParams.Product> productsInApp = new ArrayList<>();
            for (SkuInfo skuInfo : skuList) {
                // Every type other than "subs", including "inapp_comsume", goes into the INAPP
                // query.
                if (skuInfo.type.equals("subs")) {

                    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(skuInfo.sku)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build();
                    productsSubs.add(product);

                } else {
                    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(skuInfo.sku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
                    productsInApp.add(product);
                }
            }

            //订阅类型
            if (!productsSubs.isEmpty()) {
                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(productsSubs)
                        .build();

                billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, details) -> {
                    ensureMainThread("订阅类型回调");
                    log(details, "");
                    //谷歌支持型类型的ProductDetails
                    mMapProductDetails.put("subs", details);
                    ensureQueryProductResponse();
                });
            }


            //消耗型商品
            if (!productsInApp.isEmpty()) {
                final QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(productsInApp)
                        .build();

                billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, details) -> {
                    ensureMainThread("消耗类型回调");
                    // Consumable and non-consumable in-app products share the "inapp" slot, so one
                    // response covers both.
                    log(details, "");
                    //谷歌支持型类型的ProductDetails
                    mMapProductDetails.put("inapp", details);
                    ensureQueryProductResponse();
                });
            }
        } else {
            //不支持ProductDetails,走老的流程
            billingV3.syncProductInfo(skuList, this);
        }
    }

    /*****
     * 调试信息
     ****/
    private void log(List<ProductDetails> detailsList, String msg) {
        if (isDebug && detailsList != null && !detailsList.isEmpty()) {
            for (ProductDetails details : detailsList) {
                billingLog(msg + details.toString());
            }
        }
    }

    /*****
     * event 拆分
     * ProductDetails监控
     */
    private void ensureQueryProductResponse() {
        // Example: with a count of 2, the subs response makes the size 1 and nothing happens, and
        // the inapp response makes it 2 and posts ProductResponseTask. With "subs" plus an
        // unrecognised type, the count is 1 but both queries run, so the first response to arrive
        // posts and the second does not.
        if (mMapProductDetails.size() == mBillingTypeCount) {
            mainHandler.post(new ProductResponseTask(this));
        }
    }

    /**
     * Linear search by product id that returns the first match, or null when the list is empty or
     * holds no such id.
     */
    private ProductInfo findProductDetailsBySku(String sku) {
        if (mProductDetails != null && mProductDetails.size() > 0) {
            for (ProductInfo productDetails : mProductDetails) {
                if (productDetails.getProductId().equals(sku)) {
                    return productDetails;
                }
            }
        }
        return null;
    }

    //购买情况
    public void syncPurchaseList() {

        if (!isReady()) {
            return;
        }

        //如果已经在同步
        if (isSyncPurchaseInfo) {
            // A second call while both queries are pending returns here; the flag is cleared in
            // the task posted by ensureQueryPurchasedResponse.
            return;
        }

        isSyncPurchaseInfo = true;
        // Both flags reset so the join waits for this round's two responses.
        mSyncPurchaseInApp = false;
        mSyncPurchaseSubs = false;

        mPurchaseList.clear();

        //谷歌查询订阅的购买情况
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        ensureMainThread("onQueryPurchasesResponseSubs " + (list == null));
                        // A failed query is only logged; its flag is still set below, so the join
                        // completes with whatever the other query returned.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            //查询失败
                            billingLog("purchasesResultSubs errCode = " + billingResult.getResponseCode());
                        }

                        if (list != null) {
                            for (Purchase purchase : list) {
                                if (purchase != null) {
                                    // Duplicate detection relies on Purchase equality.
                                    if (!mPurchaseList.contains(purchase)) {
                                        mPurchaseList.add(purchase);
                                    }
                                }
                            }
                        }

                        mSyncPurchaseSubs = true;
                        ensureQueryPurchasedResponse();
                    }
                });

        //谷歌查询消耗型的购买情况
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        ensureMainThread("onQueryPurchasesResponseInApp " + (list == null));
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            //查询失败
                            billingLog("purchasesResultInApp errCode = " + billingResult.getResponseCode());
                        }

                        if (list != null) {
                            for (Purchase purchase : list) {
                                if (purchase != null) {
                                    if (!mPurchaseList.contains(purchase)) {
                                        mPurchaseList.add(purchase);
                                    }
                                }
                            }
                        }

                        mSyncPurchaseInApp = true;
                        ensureQueryPurchasedResponse();
                    }
                });
    }

    //回调给监听者
    private PurchaseInfo onPurchaseInfoCallBack(Purchase purchase) {
        PurchaseInfo purchaseInfo = createPurchaseInfoByPurchase(purchase);
        HashMap<String, String> map = new HashMap<>();
        map.put("productID", BillingUtil.getProductId(purchase));
        map.put("step", "IapPurchaseStep2");

        if (purchaseInfo == null) {
            map.put("state", "ProductInfo is null");
            IapInfo.INSTANCE.sendEvent("IAPPurchaseInfoGetFailed", map);
        } else {
            IapInfo.INSTANCE.sendEvent("IAPPurchaseInfoSuccess", map);
            onPurchaseSuccess(purchaseInfo);
        }

        return purchaseInfo;
    }

    /**
     * 已购列表
     */
    @Override
    public void onQueryPurchasedResponse(@NotNull List<? extends PurchaseInfo> purchases) {
        for (BillingCallback callback : billingCallbacks) {
            callback.onQueryPurchasedResponse(purchases);
        }
    }

    /*****
     * 查询购买情况监控
     * event 拆分
     */
    private void ensureQueryPurchasedResponse() {

        //0,吧订阅和购买全部存储完毕后回调结果
        if (mSyncPurchaseInApp && mSyncPurchaseSubs) {
            // The flag is cleared first so a new sync can start once this round is handled.
            mainHandler.post(() -> {
                isSyncPurchaseInfo = false;
                //1,创建PurchaseInfo
                ArrayList<Purchase> prs = new ArrayList<>();
                for (Purchase purchase : mPurchaseList) {
                    if (purchase != null) {
                        prs.add(purchase);
                    }
                }

                ArrayList<PurchaseInfo> cpis = new ArrayList<>();
                for (Purchase p : prs) {
                    // Purchases without loaded product details are dropped, so syncProductInfo
                    // should complete before this runs.
                    PurchaseInfo cpi = createPurchaseInfoByPurchase(p);
                    if (cpi == null) {
                        continue;
                    }
                    cpis.add(cpi);
                }

                //2, 回调给购买情况原来
                onQueryPurchasedResponse(cpis);

                //3, 逐个消耗或确认
                for (PurchaseInfo purchaseInfo : cpis) {
                    // Each reported purchase goes through consume or acknowledge again with a
                    // no-op result; the type string is chosen by isInappCmType.
                    consumePurchase(purchaseInfo, NoopConsumer.INSTANCE);
                }
            });
        }
    }

    /**
     * Returns null when the product has no loaded details; the ids are copied only when non-empty,
     * leaving PurchaseInfo's own values otherwise.
     */
    private PurchaseInfo createPurchaseInfoByPurchase(Purchase purchase) {
        String sku = BillingUtil.getProductId(purchase);
        ProductInfo productDetails = findProductDetailsBySku(sku);
        if (productDetails == null) {
            return null;
        }

        PurchaseInfo cpi = new PurchaseInfo(purchase, productDetails);
        String adID = getCurrentAdjustAdId();
        if (!TextUtils.isEmpty(adID)) {
            cpi.idfa = adID;
        }

        String firebaseId = getCurrentFirebaseId();
        if (!TextUtils.isEmpty(firebaseId)) {
            cpi.firebaseid = firebaseId;
        }

        String afId = getCurrentAfId();
        if (!TextUtils.isEmpty(afId)) {
            cpi.afid = afId;
        }
        return cpi;
    }

    /**
     * 购买回调入户
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> list) {
        ensureMainThread("onPurchasesUpdated");
        if (isDebug) billingLog("onPurchasesUpdated " + billingResult.getResponseCode());

        // With no listener set, the purchase update is dropped.
        if (purchasesUpdatedListener != null) {
            purchasesUpdatedListener.onPurchasesUpdated(billingResult, list);
        }
    }


    /***总结**
     * 回调总结
     */
    private void handlePurchase(List<Purchase> purchases, BillingResult billingResult) {
        //支持内部确认,true的话需要内部自己确认
        boolean isConfirmByMe = mPropertys.getBoolean(CONST_KEY_CONSUMABLE, true);

        // When false, each entry, null ones included, goes to onPurchaseInfoCallBack, which
        // reports success only if the product is known; nothing is consumed or acknowledged here.
        if (!isConfirmByMe) {
            //回调给调用者处理
            Purchase purchase = null;
            for (int i = 0; purchases != null && i < purchases.size(); i++) {
                purchase = purchases.get(i);
                onPurchaseInfoCallBack(purchase);
            }
            return;
        }

        //非空
        if (purchases == null || purchases.isEmpty()) {
            // A null or empty list with an OK code ends here with no callback.
            return;
        }

        for (Purchase purchase : purchases) {
            if (purchase == null) {
                continue;
            }

            HashMap<String, String> map = new HashMap<>();
            map.put("status", BillingUtil.getPurchaseState(purchase));
            map.put("productID", BillingUtil.getProductId(purchase));
            map.put("orderId", purchase.getOrderId());
            map.put("errorMsg", billingResult.getDebugMessage());
            map.put("step", "IapPurchaseStep2");
            IapInfo.INSTANCE.sendEvent("IAPHandlePurchaseCallBack", map);

            // Pending and other non-purchased states report failure to each callback and to the
            // server, then move on to the next purchase.
            if (!BillingUtil.isPurchased(purchase)) {
                //商品购买错误 RESULT CODE
                HashMap<String, String> map1 = new HashMap<>();
                map1.put("productID", BillingUtil.getProductId(purchase));
                map1.put("orderId", purchase.getOrderId());
                map1.put("step", "IapPurchaseStep2");
                IapInfo.INSTANCE.sendEvent("IAPUploadFailedOrder", map1);

                //回调调用者购买失败
                for (BillingCallback callback : billingCallbacks) {
                    callback.onPurchaseFailed(billingResult);
                }

                //服务器回调错误的订单
                BillingServerManager.Companion.getInstance().requestPurchaseFailReport(purchase, getCurrentFirebaseId());
                continue;
            }

            // Only products listed in skuList are consumed or acknowledged; any other purchase is
            // just reported as an event.
            if (BillingUtil.includePurchaseList(skuList, purchase)) {
                if (isDebug) {
                    List<String> products = purchase.getProducts();
                    if (products != null && !products.isEmpty()) {
                        IapInfo.INSTANCE.getLogger().info("购买商品成功 " + products.get(0) + " 准备消耗或确认购买流程");
                    }
                }

                // Products that isInappCmType marks as consumable are consumed; everything else,
                // subscriptions included, is acknowledged.
                if (BillingUtil.isInappCmType(skuList, purchase)) {
                    consumePurchase(purchase);
                } else {
                    acknowledgePurchase(purchase);
                }

            } else {
                HashMap<String, String> map1 = new HashMap<>();
                map1.put("productID", BillingUtil.getProductId(purchase));
                map1.put("step", "IapPurchaseStep2");
                IapInfo.INSTANCE.sendEvent("IAPHandlePurchaseSkuNotInclude", map1);
            }
        }
    }

    /**
     * 消耗订单
     */
    private void consumePurchase(Purchase purchase) {
        if (purchase == null) {
            return;
        }

        // The "inapp" type string asks BillingUtil to consume; the response returns through
        // ConsumeCallback to onConsumeResponse.
        BillingUtil.consume(billingClient, "inapp", purchase, new ConsumeCallback(this, purchase));
    }

    private void acknowledgePurchase(Purchase purchase) {
        if (purchase == null) {
            return;
        }

        // Example: for products ["gold"], the first call records "gold" and a second call before
        // the response returns here. A purchase with no products also returns at once, because
        // containsAll of an empty list is true.
        if (acknowledgingList.containsAll(purchase.getProducts())) {
            return;
        }

        acknowledgingList.addAll(purchase.getProducts());
        //用订阅
        BillingUtil.consume(billingClient, "subs", purchase, new AcknowledgeCallback(this, purchase));

    }

    /**
     * 订单确认结果
     * 需要异步
     */
    public Void onAcknowledgeResponse(Purchase purchase, BillingResult result) {
        // The posted work calls onPurchaseInfoCallBack before any result check, so callbacks get
        // onPurchaseSuccess whenever the product is known, whatever the code; only the legacy log
        // requires OK.
        ensureMainThread("onAcknowledgePurchaseResponse");
        if (isDebug) {
            billingLog("onAcknowledgePurchaseResponse");
        }

        mainHandler.post(() -> {
            acknowledgingList.removeAll(purchase.getProducts());
            ensureOldReport(result, onPurchaseInfoCallBack(purchase), "oldAcknowledge");

        });
        return null;
    }

    /**
     * 消耗结果
     */
    public Void onConsumeResponse(Purchase purchase, BillingResult result) {
        // As with acknowledge, onPurchaseSuccess reaches the callbacks whenever the product is
        // known; the result code gates only the legacy log.
        ensureMainThread("onConsumeResponse");
        if (isDebug) {
            billingLog("onConsumeResponse");
        }

        mainHandler.post(() -> ensureOldReport(result, onPurchaseInfoCallBack(purchase), "oldConsume"));
        return null;
    }

    //消耗购买
    public void consumePurchase(PurchaseInfo purchaseInfo, Function1<Boolean, Void> result) {

        // When the client is not ready, the result function is never invoked.
        if (isReady()) {
            BillingUtil.consume(billingClient, BillingUtil.isInappCmType(skuList, purchaseInfo.purchase) ? "inapp" : "subs", purchaseInfo.purchase, new Function1<BillingResult, Void>() {
                @Override
                public Void invoke(BillingResult billingResult) {
                    ensureMainThread("consumePurchaseResponse");
                    if (isDebug) {
                        billingLog("consumePurchaseResponse");
                    }

                    ensureOldReport(billingResult, purchaseInfo, "oldConsumeResponse");
                    // The legacy log runs immediately, while the caller's function runs later on
                    // the main handler through ConsumeResultTask.
                    mainHandler.post(new ConsumeResultTask(result, billingResult));
                    return null;
                }
            });
        }
    }

    /**
     * A callback that is already registered returns before its SKUs are merged or a connection
     * starts; a new callback always builds a fresh client.
     */
    public void startConnect(Context context, List<SkuInfo> list, BillingCallback callback) {
        ensureMainThread("startConnect");
        if (billingCallbacks.contains(callback)) return;
        billingCallbacks.add(callback);
        appendSkuList(list);
        startConnect(context);
    }

    /**
     * Writes the legacy log only for a known product, an OK code, and config that has never been
     * ready.
     */
    private void ensureOldReport(BillingResult billingResult, PurchaseInfo purchaseInfo, String message) {
        //兼容老版上报
        if (purchaseInfo != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !BillingManager.INSTANCE.isEverConfigReady()) {
            logPurchase(purchaseInfo, message);
        }
    }

    private void ensureMainThread(String tag) {
    }

    /**
     * Registering triggers both syncs, which do nothing if the client is not ready or a round is
     * already running.
     */
    public void addBillingCallback(BillingCallback billingCallback) {
        if (billingCallback == null) return;
        ensureMainThread("addBillingCallback");

        if (billingCallbacks.contains(billingCallback)) return;
        billingCallbacks.add(billingCallback);
        syncProductInfo();
        syncPurchaseList();
    }

    public void removeBillingCallback(BillingCallback billingCallback) {
        if (billingCallback == null) return;
        ensureMainThread("removeBillingCallback");
        if (billingCallbacks.contains(billingCallback)) {
            billingCallbacks.remove(billingCallback);
        }
    }
    /*****回调外层*/
    @Override
    public void onProductDetailsResponse(List<? extends ProductInfo> productDetails) {
        // Clearing the flag here is what lets syncProductInfo start another round.
        isSyncProductInfo = false;
        mProductDetails.clear();
        mProductDetails.addAll(productDetails);
        for (BillingCallback callback : billingCallbacks) {
            // Callbacks receive the shared mProductDetails list itself, which the next round
            // clears and refills.
            callback.onProductDetailsResponse(mProductDetails);
        }
    }

    @Override
    public void onPurchaseSuccess(PurchaseInfo purchaseInfo) {
        // Called by onPurchaseInfoCallBack for each purchase that resolved to a PurchaseInfo.
        for (BillingCallback callback : billingCallbacks) {
            callback.onPurchaseSuccess(purchaseInfo);
        }
    }

    @Override
    public void onPurchaseFailed(BillingResult billingResult) {
        for (BillingCallback callback : billingCallbacks) {
            callback.onPurchaseFailed(billingResult);
        }
    }

    @Override
    public void onConnectedResponse(boolean success) {
        // Called with false from startConnect when the network is unavailable; other callers of it
        // are outside this class.
        for (BillingCallback callback : billingCallbacks) {
            callback.onConnectedResponse(success);
        }
    }


}
