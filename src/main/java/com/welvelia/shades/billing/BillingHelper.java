package com.welvelia.shades.billing;

import android.app.Activity;
import android.view.View;

public class BillingHelper {

    /**
     * A manager already connecting; the listener hears onConnected once it is ready.
     */
    public static BillingManager createBillingManager(Activity activity, BillingManager.PurchasesListener listener, View snackbarView) {
        BillingManager manager = new BillingManager(activity, listener, snackbarView);
        manager.connect();
        return manager;
    }
}
