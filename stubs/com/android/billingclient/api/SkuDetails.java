// Stand-in for Google Play Billing's SkuDetails (see BillingClient): one product of the stand-in's catalogue, in
// the older form.
package com.android.billingclient.api;

public final class SkuDetails {
    private final ProductDetails product;

    SkuDetails(ProductDetails product) { this.product = product; }

    public String getSku() { return product.getProductId(); }
    public String getType() { return product.getProductType(); }
    public String getTitle() { return product.getTitle(); }
    public String getDescription() { return product.getDescription(); }

    public String getPrice() { return priceOf(product).getFormattedPrice(); }
    public long getPriceAmountMicros() { return priceOf(product).getPriceAmountMicros(); }
    public String getPriceCurrencyCode() { return priceOf(product).getPriceCurrencyCode(); }

    /** The billing period of a subscription, "" for a one-time product. */
    public String getSubscriptionPeriod() {
        ProductDetails.PricingPhase phase = priceOf(product);
        return phase.getBillingPeriod() == null ? "" : phase.getBillingPeriod();
    }

    private static ProductDetails.PricingPhase priceOf(ProductDetails product) {
        return new ProductDetails.PricingPhase(product);
    }

    @Override
    public boolean equals(Object other) {
        // Equality rests on the SKU alone, while the library's SkuDetails compares the whole JSON.
        return other instanceof SkuDetails && ((SkuDetails) other).getSku().equals(getSku());
    }

    @Override
    public int hashCode() { return getSku().hashCode(); }

    @Override
    public String toString() { return "SkuDetails: " + product; }
}
