package com.android.library.common.billinglib;

import java.util.Objects;

/**
 * A product the app sells: its id and its type ("subs", "inapp", or "inapp_comsume" for a consumable).
 */
public class SkuInfo {
    public String type;
    public String sku;

    public SkuInfo(String type, String sku) {
        this.type = type;
        this.sku = sku;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SkuInfo && Objects.equals(type, ((SkuInfo) obj).type) && Objects.equals(sku, ((SkuInfo) obj).sku);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, sku);
    }
}
