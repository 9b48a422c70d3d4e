package com.welvelia.mns.widgets;

import android.app.Activity;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.welvelia.shades.billing.BillingHelper;
import com.welvelia.shades.billing.BillingManager;

import java.util.Collections;
import java.util.List;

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
     * @param purchasesListener told what the user owns, if not null
     */
    public void initialize(final BillingManager.PurchasesListener purchasesListener) {
        billingManager = BillingHelper.createBillingManager(activity, new BillingManager.PurchasesListener() {
            @Override
            public void onPurchasesUpdated(List<BillingManager.PurchaseInfo> purchases) {
                if (purchasesListener != null) {
                    purchasesListener.onPurchasesUpdated(purchases);
                }
            }

            @Override
            public void onConnected() {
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
