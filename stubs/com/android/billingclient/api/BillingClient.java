// Stand-in for Google Play Billing's client (com.android.billingclient:billing is served, but it only talks to the
// Play Store app, which these machines lack). It plays the store: it connects, answers product details for the
// products of its catalogue (catalogue.json beside it), and ends every purchase flow unpaid (USER_CANCELED), so it
// holds no purchases. Only code among the tests sets `paid`: a flow then ends with a purchased product, which the
// store keeps until it is consumed and enters in the Play Store's record (playstore.PlayStore). Listeners are
// called on the main thread, as the store does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import playstore.PlayStore;

/**
 * Product and purchase queries are answered whether or not the connection is set up, while the
 * library answers SERVICE_DISCONNECTED before setup has finished.
 */
public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "fff";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** Whether a purchase flow is paid; set only by code among the tests. */
    static boolean paid;

    /** The purchases the store holds, made by paid flows. */
    static final List<Purchase> owned = new ArrayList<>();

    private static List<ProductDetails> catalogue;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /**
     * The context is ignored.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        public Builder enablePendingPurchases() { return this; }

        /**
         * build checks nothing, while the library throws when no listener is set or pending
         * purchases were not enabled.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always ends OK, and onBillingServiceDisconnected is never called.
        main.post(() -> {
            connected = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() { return connected; }

    public void endConnection() { connected = false; }

    public BillingResult isFeatureSupported(String feature) {
        // Every feature other than product details gets DEVELOPER_ERROR here, while the library
        // reports each feature the Play Store supports.
        return result(FeatureType.PRODUCT_DETAILS.equals(feature) ? BillingResponseCode.OK
                : BillingResponseCode.DEVELOPER_ERROR, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.products) {
            ProductDetails product = find(wanted.productId);
            if (product != null && product.getProductType().equals(wanted.productType)) found.add(product);
        }
        main.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            ProductDetails product = find(sku);
            if (product != null && product.getProductType().equals(params.type)) found.add(new SkuDetails(product));
        }
        main.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        synchronized (owned) {
            // Subscriptions stay listed here after their paid period ends, unlike the library,
            // which lists only active ones.
            for (Purchase purchase : owned) if (purchase.getProductType().equals(params.productType)) found.add(purchase);
        }
        main.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found));
    }

    /** Opens the purchase flow: unpaid it ends cancelled; paid it ends with the product purchased. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown and the activity is ignored, while the library opens Google
        // Play's purchase screen over that activity.
        if (find(params.productId) == null) return result(BillingResponseCode.ITEM_UNAVAILABLE, params.productId);
        if (!paid) {
            main.post(() -> listener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "no payment was made"), null));
        } else {
            // A one-time product that is still owned can be bought again here, while the library
            // answers ITEM_ALREADY_OWNED.
            Purchase purchase = new Purchase("GPA." + UUID.randomUUID(), params.productId, params.productType,
                    System.currentTimeMillis(), UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED);
            PlayStore.recordPaid(purchase.getPurchaseToken(), new PlayStore.Paid(purchase.getOrderId(),
                    params.productId, purchase.getPurchaseTime(), paidUntil(find(params.productId), purchase)));
            synchronized (owned) {
                owned.add(purchase);
            }
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases));
        }
        return result(BillingResponseCode.OK, "");
    }

    /** When a subscription's paid period ends (one billing period on); 0 for a one-time product. */
    private static long paidUntil(ProductDetails product, Purchase purchase) {
        if (product.billingPeriod == null) return 0;
        return Instant.ofEpochMilli(purchase.getPurchaseTime()).atZone(ZoneOffset.UTC)
                .plus(Period.parse(product.billingPeriod)).toInstant().toEpochMilli();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = ownedWith(params.purchaseToken);
        if (purchase != null) purchase.acknowledged = true;
        int code = purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
        main.post(() -> listener.onAcknowledgePurchaseResponse(result(code, "")));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = ownedWith(params.purchaseToken);
        synchronized (owned) {
            owned.remove(purchase);
        }
        int code = purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
        main.post(() -> listener.onConsumeResponse(result(code, ""), params.purchaseToken));
    }

    private static Purchase ownedWith(String token) {
        synchronized (owned) {
            for (Purchase purchase : owned) if (purchase.getPurchaseToken().equals(token)) return purchase;
        }
        return null;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    static String formatPrice(long micros, String currencyCode) {
        // Prices are always formatted for the US locale, e.g. 1990000 micros in USD gives $1.99,
        // while the store formats them for the user's country.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currencyCode));
        return format.format(micros / 1_000_000.0);
    }

    private static synchronized ProductDetails find(String productId) {
        if (catalogue == null) catalogue = readCatalogue();
        for (ProductDetails product : catalogue) if (product.getProductId().equals(productId)) return product;
        return null;
    }

    private static List<ProductDetails> readCatalogue() {
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
            JSONArray products = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("products");
            List<ProductDetails> list = new ArrayList<>();
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                list.add(new ProductDetails(p.getString("productId"), p.getString("type"), p.getString("title"),
                        p.getString("description"), p.optString("billingPeriod", null),
                        p.getLong("priceAmountMicros"), p.getString("currency")));
            }
            return list;
        } catch (Exception e) {
            throw new IllegalStateException("the stand-in store's catalogue.json cannot be read", e);
        }
    }
}
