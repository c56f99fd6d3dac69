// Stand-in for Google Play Billing's ProductDetails (see BillingClient): one product of the stand-in's catalogue.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    final String billingPeriod;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    ProductDetails(String productId, String productType, String title, String description, String billingPeriod,
                   long priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.billingPeriod = billingPeriod;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getProductId() { return productId; }
    public String getProductType() { return productType; }
    public String getTitle() { return title; }
    /**
     * Gives the title, while the library's name leaves out the app name that its title adds.
     */
    public String getName() { return title; }
    public String getDescription() { return description; }

    /** The price of a one-time product; null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails(this) : null;
    }

    /** A subscription's one base offer; null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        // There is always one base offer with one pricing phase here, while the library lists
        // every offer and phase the store holds, such as free trials.
        return BillingClient.ProductType.SUBS.equals(productType)
                ? Collections.singletonList(new SubscriptionOfferDetails(this)) : null;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId='" + productId + "', type='" + productType + "', price="
                + BillingClient.formatPrice(priceAmountMicros, priceCurrencyCode) + "}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final ProductDetails product;

        OneTimePurchaseOfferDetails(ProductDetails product) { this.product = product; }

        public String getFormattedPrice() {
            return BillingClient.formatPrice(product.priceAmountMicros, product.priceCurrencyCode);
        }
        public long getPriceAmountMicros() { return product.priceAmountMicros; }
        public String getPriceCurrencyCode() { return product.priceCurrencyCode; }
    }

    public static final class SubscriptionOfferDetails {
        private final ProductDetails product;

        SubscriptionOfferDetails(ProductDetails product) { this.product = product; }

        /**
         * A token made of the product id plus ":base", e.g. "pro:base", while the library returns
         * the store's opaque token.
         */
        public String getOfferToken() { return product.productId + ":base"; }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(Collections.singletonList(new PricingPhase(product)));
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> phases;

        PricingPhases(List<PricingPhase> phases) { this.phases = phases; }

        public List<PricingPhase> getPricingPhaseList() { return phases; }
    }

    public static final class PricingPhase {
        private final ProductDetails product;

        PricingPhase(ProductDetails product) { this.product = product; }

        public String getFormattedPrice() {
            return BillingClient.formatPrice(product.priceAmountMicros, product.priceCurrencyCode);
        }
        public long getPriceAmountMicros() { return product.priceAmountMicros; }
        public String getPriceCurrencyCode() { return product.priceCurrencyCode; }
        public String getBillingPeriod() { return product.billingPeriod; }
    }
}
