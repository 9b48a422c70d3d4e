/*
 * Stand-in for the Google Play billing library, a billing service that is not rebuilt here: only
 * the members this app calls. It answers unpaid (no items, no purchases, purchase flows that never
 * complete) unless a test sets up TestStore.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to TestStore in place of the Play Store; like the real client, it answers on the main
 * thread after the call returns.
 */
public class BillingClient {
    final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected = TestStore.available;
                stateListener.onBillingSetupFinished(new BillingResult(
                        connected ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE));
            }
        });
    }

    public void endConnection() {
        connected = false;
        handler.removeCallbacksAndMessages(null);
    }

    private BillingResult result() {
        return new BillingResult(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            if (connected && TestStore.prices.containsKey(sku)) {
                details.add(new SkuDetails(sku, TestStore.prices.get(sku)));
            }
        }
        final BillingResult result = result();
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result, details);
            }
        });
    }

    /**
     * Opens the store's purchase screen; what the buyer does there comes back to the listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (connected) {
            TestStore.flowClient = this;
            TestStore.flowSku = params.skuDetails.getSku();
        }
        return result();
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        if (connected) {
            for (String sku : TestStore.owned) {
                purchases.add(new Purchase(sku, Purchase.PurchaseState.PURCHASED));
            }
        }
        return new Purchase.PurchasesResult(result(), purchases);
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /** A pending purchase comes only from a test's TestStore.finishPendingPurchase(). */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
