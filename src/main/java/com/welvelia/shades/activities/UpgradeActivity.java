/*
 * Premium upgrade screen that opens with a shared-element card transition. The first time it
 * opens, the current time is stored, and for 36 hours after that it shows a countdown and a
 * discounted price next to a struck-through regular price. A BillingManager from BillingHelper
 * reports back through UpgradeBillingListener. On connect, the listener queries the upgrade SKU,
 * adds the discount SKU while the discount is active, fills the prices, then queries purchases.
 * Any "premium_" purchase stores a marker preference and switches to a purchased state, after
 * which Back and the repurposed cancel button open MainActivity in a fresh task.
 */
package com.welvelia.shades.activities;

import android.animation.LayoutTransition;
import android.app.SharedElementCallback;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;
import com.welvelia.mns.R;
import com.welvelia.shades.billing.BillingHelper;
import com.welvelia.shades.billing.BillingManager;
import com.welvelia.shades.util.DisplayUtils;
import com.welvelia.shades.widgets.countdownview.CountDownView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

public class UpgradeActivity extends AppCompatActivity {

    private CountDownView countDownView;
    private TextView regularPriceView, discountPriceView;
    private BillingManager billingManager;
    /**
     * Set by finishAfterTransition and read by the shared-element callback, so the card's content
     * fades only when the screen is leaving.
     */
    boolean finishing;
    private View contentView;
    /**
     * Result of startDiscountCountDown in onCreate. It decides whether the discount SKU is queried
     * and is passed to launchPurchaseFlow.
     */
    private boolean discountActive;
    /**
     * Set by showPurchasedState. While true, Back opens MainActivity.
     */
    private boolean purchased;

    /**
     * Stores the current time on the first call, then measures 36 hours from it. Example: stored
     * at time T and now is T+12h, so 24 hours are left and the countdown starts. At T+40h the
     * remainder is negative and false is returned, with no countdown started. Exactly 0 remaining
     * still starts the countdown.
     */
    private boolean startDiscountCountDown() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long firstInstallTime = prefs.getLong("firstInstallTime", -1);
        if (firstInstallTime == -1) {
            firstInstallTime = System.currentTimeMillis();
            prefs.edit().putLong("firstInstallTime", firstInstallTime).apply();
        }
        firstInstallTime += TimeUnit.HOURS.toMillis(36);
        long millisRemaining = firstInstallTime - System.currentTimeMillis();
        if (millisRemaining < 0) {
            return false;
        }

        countDownView.setTextSize(DisplayUtils.dpToPx(this, 36));
        countDownView.setStartDuration(millisRemaining);
        countDownView.start();
        return true;
    }

    /**
     * Without a discount, the regular price takes the full width, is centered, loses its
     * strike-through and takes the discount price's text color.
     */
    private void hideDiscount() {
        countDownView.setVisibility(View.GONE);
        discountPriceView.setVisibility(View.GONE);
        findViewById(R.id.pro_card_title).setVisibility(View.GONE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) regularPriceView.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.leftMargin = 0;
        regularPriceView.setGravity(Gravity.CENTER);
        regularPriceView.setPaintFlags(regularPriceView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        regularPriceView.setTextColor(discountPriceView.getCurrentTextColor());
    }

    public void onCancelClick(View view) {
        finishAfterTransition();
    }

    private void openMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        // Clearing the task makes MainActivity the only activity, so Back from it cannot return
        // here.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    public void onBuyClick(View view) {
        purchase();
    }

    private void purchase() {
        // A missing manager or a connection state of -1 or lower counts as unavailable.
        if (billingManager == null || billingManager.getConnectionState() <= -1) {
            Snackbar.make(contentView,
                    "Billing service didn't respond. Please try again later.",
                    Snackbar.LENGTH_LONG).show();
        } else
            billingManager.launchPurchaseFlow(discountActive);
    }

    @Override
    public void finishAfterTransition() {
        // The flag is set before super so that the shared-element callback, which runs during the
        // return transition, sees it.
        finishing = true;
        super.finishAfterTransition();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is passed on to the billing manager.
        if (requestCode == 1)
            billingManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (purchased) {
            openMainActivity();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent system bars let the content draw behind them. The insets listener below pads
        // the content to compensate.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.activity_upgrade);
        // The layout is shared with the older upgrade screen, whose pages have no use here.
        findViewById(R.id.upgrade_pages).setVisibility(View.GONE);
        TextView cancelButton = findViewById(R.id.pro_cancel);
        TextView buyButton = findViewById(R.id.pro_get);
        discountPriceView = findViewById(R.id.pro_discount_price);
        regularPriceView = findViewById(R.id.pro_regular_price);
        countDownView = findViewById(R.id.pro_count_down);
        // The card is the parent of card_prefs. Its transition name "card" is also the key the
        // shared-element callback uses.
        MaterialCardView cardView = (MaterialCardView) findViewById(R.id.card_prefs).getParent();
        cardView.setTransitionName("card");

        setEnterSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                super.onMapSharedElements(names, sharedElements);
                if (finishing) {
                    ViewGroup card = ((ViewGroup) sharedElements.get("card"));
                    // Fades the card's first child while the card transitions back to the previous
                    // screen.
                    card.getChildAt(0).animate().alpha(0);
                }
            }
        });

        Resources resources = getResources();
        // Starts on the first background. showPurchasedState cross-fades it to the second over 360
        // ms.
        TransitionDrawable backgroundDrawable = new TransitionDrawable(new Drawable[]{
                resources.getDrawable(R.drawable.main_cardview_bg1),
                resources.getDrawable(R.drawable.main_cardview_bg4)});

        contentView = findViewById(R.id.content);
        contentView.setBackground(backgroundDrawable);

        if (DisplayUtils.isNightMode(getResources())) {
            cardView.setCardBackgroundColor(Color.BLACK);
            countDownView.setTextColor(Color.WHITE);
            cancelButton.setBackgroundColor(0xff121212);
            buyButton.setBackgroundColor(0xff007200);
        }

        cancelButton.setOnClickListener(this::onCancelClick);
        buyButton.setOnClickListener(this::onBuyClick);

        // The regular price is struck through by default. hideDiscount removes the strike-through
        // again when no discount applies, so this must run before the discount check.
        regularPriceView.setPaintFlags(discountPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        discountActive = startDiscountCountDown();
        if (!discountActive) {
            hideDiscount();
        }
        contentView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                // Adds the top and bottom system-bar insets to the existing padding. The listener
                // then removes itself, because each later dispatch would add the insets again.
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + windowInsets.getSystemWindowInsetTop(),
                        view.getPaddingRight(), view.getPaddingBottom() + windowInsets.getSystemWindowInsetBottom());
                contentView.setOnApplyWindowInsetsListener(null);
                return windowInsets;
            }
        });

        // Its listener writes to the price views, which are assigned above.
        billingManager = BillingHelper.createBillingManager(this, new UpgradeBillingListener(), contentView);
    }

    public void onMainClick(View ignored) {
        openMainActivity();
    }

    /**
     * The first two children of card_prefs are hidden with a LayoutTransition so the change is
     * animated. The cancel button is shown again, takes the price's typeface and now opens
     * MainActivity.
     */
    private void showPurchasedState() {
        purchased = true;
        ((TextView) findViewById(R.id.big_title)).setText(R.string.pro_done_text);
        ((TransitionDrawable) contentView.getBackground()).startTransition(360);
        ViewGroup cardsParent = findViewById(R.id.card_prefs);
        cardsParent.setLayoutTransition(new LayoutTransition());
        cardsParent.getChildAt(0).setVisibility(View.GONE);
        cardsParent.getChildAt(1).setVisibility(View.GONE);
        TextView cancelView = findViewById(R.id.pro_cancel);
        cancelView.setVisibility(View.VISIBLE);
        cancelView.setTypeface(discountPriceView.getTypeface());
        cancelView.setOnClickListener(this::onMainClick);
    }

    @Override
    public void onDestroy() {
        if (billingManager != null) {
            billingManager.destroy();
        }
        if (countDownView != null) {
            countDownView.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Purchases are queried again on resume only when the manager reports state 0. This
        // catches purchases made while the screen was in the background.
        if (billingManager != null && billingManager.getConnectionState() == 0) {
            billingManager.queryPurchases();
        }
    }

    private class UpgradeBillingListener implements BillingManager.PurchasesListener {
        @Override
        public void onPurchasesUpdated(List<BillingManager.PurchaseInfo> purchases) {
            if (purchases == null) {
                return;
            }
            for (BillingManager.PurchaseInfo purchase : purchases) {
                // The prefix matches both "premium_upgrade" and "premium_discount". Each matching
                // purchase stores a new random int from 120 to 330 inclusive and calls
                // showPurchasedState.
                if (purchase.sku.startsWith("premium_")) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UpgradeActivity.this);
                    // random marker value recording the premium purchase
                    sp.edit().putInt("premiumSignature", ThreadLocalRandom.current().nextInt(211) + 120).apply();
                    showPurchasedState();
                }
            }
        }

        @Override
        public void onConnected() {
            // Same availability test as purchase(): no manager, or a state of -1 or lower, stops
            // here.
            if (billingManager == null || billingManager.getConnectionState() <= -1) return;
            List<String> skuList = new ArrayList<>();
            skuList.add("premium_upgrade");
            if (discountActive)
                skuList.add("premium_discount");

            billingManager.querySkuDetails(skuList, new BillingManager.SkuDetailsListener() {
                @Override
                public void onSkuDetails(List<BillingManager.PurchaseInfo> skus) {
                    // Each returned id fills its own price view. Purchases are queried only after
                    // the details arrive, so the prices are set before the purchased state can
                    // appear.
                    for (BillingManager.PurchaseInfo sku : skus) {
                        if (sku.sku.equals("premium_upgrade")) {
                            regularPriceView.setText(sku.price);
                        } else if (sku.sku.equals("premium_discount")) {
                            discountPriceView.setText(sku.price);
                        }
                    }
                    billingManager.queryPurchases();
                }
            });
        }
    }
}
