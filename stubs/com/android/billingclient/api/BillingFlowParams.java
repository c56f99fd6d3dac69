// Stand-in for Google Play Billing's BillingFlowParams (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    String productId;
    String productType;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            // Only the first entry of the list is used, while the library takes the whole list.
            params.productId = list.get(0).productDetails.getProductId();
            params.productType = list.get(0).productDetails.getProductType();
            return this;
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.productId = skuDetails.getSku();
            params.productType = skuDetails.getType();
            return this;
        }

        // The stand-in store keeps no account and replaces no subscription: these are taken and left unused.
        public Builder setObfuscatedAccountId(String id) { return this; }

        public Builder setObfuscatedProfileId(String id) { return this; }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams update) { return this; }

        /**
         * build checks nothing, while the library throws when no product details were given.
         */
        public BillingFlowParams build() { return params; }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails productDetails) { this.productDetails = productDetails; return this; }

            /**
             * The offer token is dropped, while the library's build throws for a subscription that
             * has none.
             */
            public Builder setOfferToken(String offerToken) { return this; }

            public ProductDetailsParams build() { return new ProductDetailsParams(productDetails); }
        }
    }

    public static final class SubscriptionUpdateParams {
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            public Builder setOldPurchaseToken(String token) { return this; }

            public Builder setSubscriptionReplacementMode(int mode) { return this; }

            public SubscriptionUpdateParams build() { return new SubscriptionUpdateParams(); }
        }
    }
}
