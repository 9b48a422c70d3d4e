/*
 * Stand-in for the Google Play billing library, a billing service that is not rebuilt here: only
 * the members this app calls. It answers unpaid (no items, no purchases, purchase flows that never
 * complete) unless a test sets up TestStore.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
