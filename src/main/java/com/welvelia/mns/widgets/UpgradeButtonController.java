/*
 * Wraps a BillingManager for one upgrade button. initialize creates the manager, already
 * connecting, and once it is connected fetches the details of the discount or regular premium
 * item, which launchPurchase then needs. Purchase results go to the caller's listener if one was
 * given and are otherwise handled here. initialize has to be called before launchPurchase or
 * release, since both use the manager it creates.
 */
package com.welvelia.mns.widgets;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.welvelia.mns.R;
import com.welvelia.shades.billing.BillingHelper;
import com.welvelia.shades.billing.BillingManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The upgrade button's purchase: fetches the item once billing connects, and buys it on request.
 */
public class UpgradeButtonController {
    private final Activity activity;
    private final CardView button;
    private final boolean discount;
    private BillingManager billingManager;

    public UpgradeButtonController(Activity activity, CardView button, boolean discount) {
        this.activity = activity;
        this.button = button;
        this.discount = discount;
    }

    /**
     * @param purchasesListener told what the user owns, if not null; without one, a premium
     *                          purchase is recorded and thanked for here
     */
    public void initialize(final BillingManager.PurchasesListener purchasesListener) {
        billingManager = BillingHelper.createBillingManager(activity, new BillingManager.PurchasesListener() {
            @Override
            public void onPurchasesUpdated(List<BillingManager.PurchaseInfo> purchases) {
                // A given listener takes every update instead, and no premium purchase is recorded
                // here.
                if (purchasesListener != null) {
                    purchasesListener.onPurchasesUpdated(purchases);
                    return;
                }
                for (BillingManager.PurchaseInfo purchase : purchases) {
                    // The prefix matches both premium_discount and premium_upgrade.
                    if (purchase.sku.startsWith("premium_")) {
                        // random marker value recording the premium purchase, as on the newer screen
                        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                .putInt("premiumSignature", ThreadLocalRandom.current().nextInt(211) + 120).apply();
                        Toast.makeText(activity, R.string.pro_done_text, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onConnected() {
                // The reply's list goes unused; the call matters because BillingManager keeps the
                // fetched details, which launchPurchaseFlow looks up by the same sku.
                billingManager.querySkuDetails(Collections.singletonList(discount ? "premium_discount" : "premium_upgrade"),
                        new BillingManager.SkuDetailsListener() {
                            @Override
                            public void onSkuDetails(List<BillingManager.PurchaseInfo> skus) {
                            }
                        });
                if (purchasesListener != null) {
                    purchasesListener.onConnected();
                }
            }
        }, button);
    }

    public void launchPurchase() {
        // -1 means not yet connected, disconnected or released, so no purchase is attempted.
        if (billingManager.getConnectionState() <= -1) {
            Toast.makeText(activity, "Billing service didn't respond. Please try again later.", Toast.LENGTH_LONG).show();
        } else {
            billingManager.launchPurchaseFlow(discount);
        }
    }

    public void release() {
        billingManager.destroy();
    }
}
