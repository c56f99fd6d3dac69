// Stand-in for Google Play Billing's Purchase (see BillingClient): a purchase the stand-in store made.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String orderId;
    private final String productId;
    private final String productType;
    private final long purchaseTime;
    private final String purchaseToken;
    private final int purchaseState;
    /**
     * Set by acknowledgePurchase, so getOriginalJson changes with it, while the library's JSON
     * stays as the store sent it.
     */
    boolean acknowledged;

    Purchase(String orderId, String productId, String productType, long purchaseTime, String purchaseToken,
             int purchaseState) {
        this.orderId = orderId;
        this.productId = productId;
        this.productType = productType;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    String getProductType() { return productType; }

    public String getOrderId() { return orderId; }
    public List<String> getProducts() { return Collections.singletonList(productId); }
    public long getPurchaseTime() { return purchaseTime; }
    public String getPurchaseToken() { return purchaseToken; }
    public int getPurchaseState() { return purchaseState; }
    public boolean isAcknowledged() { return acknowledged; }

    /** The purchase as the store reports it, in JSON. */
    public String getOriginalJson() {
        try {
            return new JSONObject().put("orderId", orderId).put("productIds", new JSONArray(getProducts()))
                    .put("purchaseTime", purchaseTime).put("purchaseToken", purchaseToken)
                    .put("purchaseState", purchaseState).put("acknowledged", acknowledged).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Equality rests on the purchase token alone, while the library's Purchase compares its
        // JSON and signature.
        return other instanceof Purchase && ((Purchase) other).purchaseToken.equals(purchaseToken);
    }

    @Override
    public int hashCode() { return purchaseToken.hashCode(); }

    @Override
    public String toString() { return "Purchase. Json: " + getOriginalJson(); }
}
