/*
 * Stand-in for the Google Play billing library, a billing service that is not rebuilt here: only
 * the members this app calls. It answers unpaid (no items, no purchases, purchase flows that never
 * complete) unless a test sets up TestStore.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku, price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
