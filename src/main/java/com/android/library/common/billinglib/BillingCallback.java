package com.android.library.common.billinglib;

import com.android.billingclient.api.BillingResult;

import java.util.List;

/** Hears what Billing's store connection reports: the connection, product details, purchases. */
public interface BillingCallback extends IQueryProductInfoResponse {
    void onConnectedResponse(boolean success);

    void onPurchaseSuccess(PurchaseInfo purchaseInfo);

    void onQueryPurchasedResponse(List<? extends PurchaseInfo> purchases);

    void onPurchaseFailed(BillingResult billingResult);
}
