/*
 * Loads SkuDetails for a configured SkuInfo list by firing two asynchronous queries, one for
 * subscriptions and one for in-app items, and merges both answers into mSkuDetails. Skus of type
 * "inapp_comsume" are queried as in-app items. hasGetSubsSku and hasGetInAppSku record which
 * answers have arrived. Each callback sets its own flag and calls onSkuDetailsResponseAttach,
 * which hands the listener the mapped ProductInfo list once both flags are set. isSyncProductInfo
 * blocks a new sync in the meantime.
 */
package com.android.library.common.billinglib;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

class BillingV3 {
    /**
     * Same log tag as BillingUtil.printInfos, so both appear under one log filter.
     */
    protected final static String TAG = "BillingV2";
    protected boolean hasGetSubsSku = false;
    protected boolean hasGetInAppSku = false;
    protected List<SkuDetails> mSkuDetails = new ArrayList<>();
    protected Context mContext;
    protected BillingClient billingClient;
    protected int disConnectCountTime = 3;
    protected boolean isDebug = false;
    /**
     * True from the start of syncProductInfo until both answers have arrived; a call in that
     * window returns at once and its listener is never called.
     */
    protected boolean isSyncProductInfo = false;

    private void log(List<SkuDetails> skuDetailsList, String prefix) {
        if (!isDebug || skuDetailsList == null || skuDetailsList.isEmpty()) {
            return;
        }
        for (SkuDetails skuDetails : skuDetailsList) {
            Log.e(TAG,prefix + skuDetails.toString());
        }
    }

    public BillingV3(Context context, BillingClient billingClient,boolean isDebug) {
        this.billingClient = billingClient;
        this.mContext = context;
        this.isDebug = isDebug;
    }

    public static class Util {
        public static List<String> findSkuListBy(List<SkuInfo> skuInfos, String type) {
            List<String> ret = new ArrayList<>();
            if (skuInfos != null) {
                for (SkuInfo skuInfo : skuInfos) {
                    if (skuInfo.type.equals(type)) {
                        ret.add(skuInfo.sku);
                    }
                }
            }
            return ret;
        }

        /**
         * Formats micros as symbol plus two decimals; for example, 4990000 micros in USD gives
         * "$4.99" where the USD symbol is "$". Throws for an unknown or null currency code.
         */
        public static String getPrice(SkuDetails skuDetails) {
            float price = skuDetails.getPriceAmountMicros() / 1000000f;

            String symbol = getSymbol(skuDetails.getPriceCurrencyCode());
            return String.format("%s%.2f", symbol, price);
        }

        private static String getSymbol(String currencyCode) {
            Currency currency = Currency.getInstance(currencyCode);
            return currency.getSymbol();
        }

        public static boolean includePurchaseList(List<SkuInfo> skuInfos, Purchase purchase) {
            return BillingUtil.includePurchaseList(skuInfos, purchase);
        }
        public static boolean isMainThread() {
            return Looper.myLooper() == Looper.getMainLooper();
        }

        /**
         * Unlike BillingUtil.isPurchased, a purchase with an empty token still counts.
         */
        public static boolean isPurchased(Purchase purchase) {
            return purchase != null && purchase.getPurchaseState() != Purchase.PurchaseState.PENDING;
        }
        public static void printInfos(BillingV3 billing) {
            if (billing.isDebug) {
                Log.e(TAG, "billingClient is " + (billing.billingClient == null ? "null" : "not null") + " disConnectCountTime = " + billing.disConnectCountTime + " isReady " + (billing.billingClient != null && billing.billingClient.isReady()));
            }

        }
    }

    /**
     * Reports only when both flags are set, and clears isSyncProductInfo first, so the listener
     * may start the next sync from inside its callback.
     */
    private void onSkuDetailsResponseAttach(final IQueryProductInfoResponse listener) {
        if (hasGetInAppSku && hasGetSubsSku) {
            isSyncProductInfo = false;
            if (listener != null) {
                //回调
                listener.onProductDetailsResponse(ProductInfo.Companion.mapFromSkuDetails(mSkuDetails));
            }
        }
    }
    public void syncProductInfo(ArrayList<SkuInfo> skuInfoList, final IQueryProductInfoResponse listener) {
        if (isSyncProductInfo) {
            return;
        }
        isSyncProductInfo = true;
        // Clearing the list and both flags starts each sync from nothing, so results from an
        // earlier sync are not mixed in.
        mSkuDetails.clear();
        hasGetInAppSku = false;
        hasGetSubsSku = false;
        SkuDetailsParams.Builder paramsSubs = SkuDetailsParams.newBuilder();
        List<String> subsSkuList = Util.findSkuListBy(skuInfoList, BillingClient.SkuType.SUBS);
        List<String> appsSkuList = Util.findSkuListBy(skuInfoList, BillingClient.SkuType.INAPP);
        // Consumable skus carry their own type in SkuInfo but are queried as in-app items, so they
        // join the in-app list.
        appsSkuList.addAll(Util.findSkuListBy(skuInfoList, "inapp_comsume"));
        paramsSubs.setSkusList(subsSkuList).setType(BillingClient.SkuType.SUBS);
        SkuDetailsParams.Builder paramsInApp = SkuDetailsParams.newBuilder();
        paramsInApp.setSkusList(appsSkuList).setType(BillingClient.SkuType.INAPP);
        // When there are no skus of a kind, its flag is set up front, so the other query's answer
        // alone can complete the sync.
        if (subsSkuList.isEmpty()) {
            hasGetSubsSku = true;
        }
        if (appsSkuList.isEmpty()) {
            hasGetInAppSku = true;
        }
        //查询 订阅 类型
        SkuDetailsResponseListener responseListenerSubs = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (isDebug) {
                    Log.e(TAG, "onSkuDetailsResponse Subs response: " + billingResult.getResponseCode() + "," + billingResult.getDebugMessage());
                }
                // A null list still sets the flag below, so a failed query completes the sync with
                // whatever the other query returned.
                if (skuDetailsList != null) {
                    for (SkuDetails sku : skuDetailsList) {
                        // contains relies on SkuDetails.equals, so an entry already present is not
                        // added twice.
                        if (!mSkuDetails.contains(sku)) {
                            mSkuDetails.add(sku);
                        }
                    }
                }
                hasGetSubsSku = true;
                log(skuDetailsList, "onSkuDetailsResponse subs ");
                onSkuDetailsResponseAttach(listener);
            }
        };
        billingClient.querySkuDetailsAsync(paramsSubs.build(), responseListenerSubs);
        //查询 内购 类型
        SkuDetailsResponseListener responseListenerApps = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (isDebug) {
                    Log.e(TAG, "onSkuDetailsResponse InApps response: " + billingResult.getResponseCode() + "," + billingResult.getDebugMessage());
                }
                if (skuDetailsList != null) {
                    for (SkuDetails sku : skuDetailsList) {
                        if (!mSkuDetails.contains(sku)) {
                            mSkuDetails.add(sku);
                        }
                    }
                }
                hasGetInAppSku = true;
                log(skuDetailsList, "onSkuDetailsResponse inapps ");
                onSkuDetailsResponseAttach(listener);
            }
        };

        billingClient.querySkuDetailsAsync(paramsInApp.build(), responseListenerApps);
    }
}
