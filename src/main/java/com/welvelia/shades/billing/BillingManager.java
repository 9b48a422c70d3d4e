/*
 * Owns one BillingClient for in-app items. connect builds it and starts the connection, setting
 * connectionState to 0 and calling onConnected on success. querySkuDetails caches the store's
 * details by sku, and launchPurchaseFlow can buy only an item already in that cache. Purchases
 * from the client's purchase listener or from queryPurchases are filtered to paid ones by toInfo
 * and passed to the listener, while failed or cancelled purchases show a snackbar on snackbarView
 * instead. destroy ends the connection and marks it as down.
 */
package com.welvelia.shades.billing;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The premium upgrade's purchases: connects the billing client, fetches prices, buys, and tells
 * its listener what the user owns.
 */
public class BillingManager {
    private final Activity activity;
    private final PurchasesListener listener;
    private final View snackbarView;
    /**
     * Filled only by querySkuDetails replies and read by launchPurchaseFlow.
     */
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    private BillingClient billingClient;
    /**
     * -1 until setup succeeds, and -1 again after a disconnect or destroy.
     */
    private int connectionState = -1;

    BillingManager(Activity activity, PurchasesListener listener, View snackbarView) {
        this.activity = activity;
        this.listener = listener;
        this.snackbarView = snackbarView;
    }

    void connect() {
        // The billing library requires enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        // An OK result with a null list is treated as an error and shows the
                        // generic snackbar.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            listener.onPurchasesUpdated(toInfo(purchases));
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            Snackbar.make(snackbarView, "The purchase was canceled.", Snackbar.LENGTH_LONG).show();
                        } else {
                            Snackbar.make(snackbarView, "Something went wrong. Please try again.", Snackbar.LENGTH_LONG).show();
                        }
                    }
                }).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                connectionState = -1;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A setup that fails leaves the state at -1 and never calls onConnected.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connectionState = 0;
                    listener.onConnected();
                }
            }
        });
    }

    /**
     * 0 when connected; -1 or less when not.
     */
    public int getConnectionState() {
        return connectionState;
    }

    public void querySkuDetails(List<String> skus, final SkuDetailsListener detailsListener) {
        // Asks for in-app items, not subscriptions.
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType("inapp").build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                        List<PurchaseInfo> infos = new ArrayList<>();
                        for (SkuDetails details : list) {
                            // A later reply for the same sku replaces the earlier details.
                            skuDetails.put(details.getSku(), details);
                            infos.add(new PurchaseInfo(details.getSku(), details.getPrice()));
                        }
                        detailsListener.onSkuDetails(infos);
                    }
                });
    }

    /**
     * Buys the upgrade at the discount or the regular price; its details must have been fetched.
     */
    public void launchPurchaseFlow(boolean discount) {
        // These are the same two skus that UpgradeButtonController queries, so the flag has to
        // match the one used when fetching.
        SkuDetails details = skuDetails.get(discount ? "premium_discount" : "premium_upgrade");
        if (details == null) {
            Snackbar.make(snackbarView, "Couldn't fetch the item. Please try again later.", Snackbar.LENGTH_LONG).show();
            return;
        }
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
    }

    /**
     * After a purchase screen returns, what the user owns may have changed.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked; any OK result while connected refreshes purchases.
        if (resultCode == Activity.RESULT_OK && connectionState == 0) {
            queryPurchases();
        }
    }

    public void queryPurchases() {
        // A synchronous query of the in-app purchases the client knows of; a non-OK code leaves
        // the listener uncalled.
        Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            listener.onPurchasesUpdated(toInfo(result.getPurchasesList()));
        }
    }

    /**
     * Only purchases that are paid for; a pending one is not yet.
     */
    private static List<PurchaseInfo> toInfo(List<Purchase> purchases) {
        List<PurchaseInfo> infos = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // The price stays null, as a purchase doesn't carry one.
                infos.add(new PurchaseInfo(purchase.getSku(), null));
            }
        }
        return infos;
    }

    public void destroy() {
        billingClient.endConnection();
        // Set here so that getConnectionState reports not connected right away.
        connectionState = -1;
    }

    public interface PurchasesListener {
        void onPurchasesUpdated(List<PurchaseInfo> purchases);

        void onConnected();
    }

    public interface SkuDetailsListener {
        void onSkuDetails(List<PurchaseInfo> skus);
    }

    /**
     * An item: its sku, and its price where the store gave one.
     */
    public static class PurchaseInfo {
        public final String sku;
        /**
         * Null for purchases from toInfo; set for items from querySkuDetails.
         */
        public final String price;

        PurchaseInfo(String sku, String price) {
            this.sku = sku;
            this.price = price;
        }
    }
}
