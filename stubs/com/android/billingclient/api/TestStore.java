/*
 * Stand-in for the Google Play billing library, a billing service that is not rebuilt here: only
 * the members this app calls. It answers unpaid (no items, no purchases, purchase flows that never
 * complete) unless a test sets up TestStore.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The store behind the stand-in. Nothing in the app calls it: it sells nothing, nobody owns
 * anything and no purchase completes until a test's own call says otherwise.
 */
public final class TestStore {
    static final Map<String, String> prices = new LinkedHashMap<>();
    static final List<String> owned = new ArrayList<>();
    static boolean available = true;
    static BillingClient flowClient;
    static String flowSku;

    public static void sell(String sku, String price) {
        prices.put(sku, price);
    }

    public static void own(String sku) {
        owned.add(sku);
    }

    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /**
     * Ends the purchase flow that was launched last, as the buyer did: OK buys the item.
     */
    public static void finishPurchase(int responseCode) {
        finish(responseCode, Purchase.PurchaseState.PURCHASED);
    }

    /**
     * Ends the purchase flow that was launched last with a payment still to come: the item is
     * handed over as pending and is not owned.
     */
    public static void finishPendingPurchase() {
        finish(BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PENDING);
    }

    private static void finish(int responseCode, int purchaseState) {
        BillingClient client = flowClient;
        if (client == null) {
            throw new IllegalStateException("No purchase flow is open");
        }
        flowClient = null;
        List<Purchase> purchases = null;
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                owned.add(flowSku);
            }
            purchases = Collections.singletonList(new Purchase(flowSku, purchaseState));
        }
        client.listener.onPurchasesUpdated(new BillingResult(responseCode), purchases);
    }

    public static void reset() {
        prices.clear();
        owned.clear();
        available = true;
        flowClient = null;
    }
}
