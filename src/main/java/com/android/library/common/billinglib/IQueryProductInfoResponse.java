package com.android.library.common.billinglib;

import java.util.List;

/** Hears the product details that a query found. */
public interface IQueryProductInfoResponse {
    void onProductDetailsResponse(List<? extends ProductInfo> productDetails);
}
