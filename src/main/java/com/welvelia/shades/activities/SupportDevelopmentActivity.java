/*
 * Donation screen selling four in-app items through the Play Billing client. onCreate wires the
 * price tiles, builds the client and starts the connection. When setup succeeds, the SKU details
 * for the four ids are queried and cached in skuDetailsMap, and their prices are shown. A tile tap
 * looks up the cached details and launches the billing flow, and the outcome comes back to
 * purchaseListener as a snackbar message. onDestroy ends the connection and nulls the client,
 * views and listeners, and the SKU callback checks for the null client before touching views.
 */
package com.welvelia.shades.activities;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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
import com.welvelia.mns.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SupportDevelopmentActivity extends AppCompatActivity {

    private View donateGrid;
    private BillingClient billingClient;

    /**
     * Gets the result of each billing flow. Response code 0 with a list thanks the user for every
     * purchase, USER_CANCELED and other codes show matching messages, and any exception while
     * showing them is swallowed. For example, Snackbar.make throws when donateGrid has already
     * been nulled by onDestroy.
     */
    private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            try {
                if (billingResult.getResponseCode() == 0 && list != null) {
                    for (Purchase purchase : list) {
                        handlePurchase(purchase);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Snackbar.make(donateGrid, "Thanks for your intention, but your purchase seems to have been canceled.",
                            Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(donateGrid, "Something seems to be going wrong. Please try again.",
                            Snackbar.LENGTH_SHORT).show();
                }
            } catch (Exception ignored) {

            }
        }
    };

    /**
     * Connection callbacks for startConnection in onCreate. A disconnect only shows a message,
     * because the connection is started just once. A successful setup triggers the SKU query.
     */
    private BillingClientStateListener billingStateListener =
            new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    Snackbar.make(donateGrid, "The billing service got disconnected. Please try again shortly.",
                            Snackbar.LENGTH_SHORT).show();
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        querySkuDetails();
                    }
                }
            };
    /**
     * Price labels filled from the SKU query. The parent of each label is the clickable tile.
     */
    private TextView croissantPrice, coffeePrice, burgerPrice, moviePrice;
    /**
     * SKU id to details, filled by querySkuDetails and read by launchPurchaseFlow. An id is
     * present only after a successful query returned it.
     */
    private final Map<String, SkuDetails> skuDetailsMap = new ArrayMap<>(4);

    private void querySkuDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add("coffee");
        skuList.add("burger2");
        skuList.add("movie");
        skuList.add("croissant");
        SkuDetailsParams.Builder params =
                SkuDetailsParams.newBuilder();
        // All four ids are queried as one-time "inapp" products in a single asynchronous call.
        params.setSkusList(skuList).setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // A null client means onDestroy has run and the price views are already
                        // null, so the late response is dropped.
                        if (billingClient == null) return;
                        if (billingResult.getResponseCode() == 0 && skuDetailsList != null) {
                            for (SkuDetails detail : skuDetailsList) {
                                String sku = detail.getSku();
                                skuDetailsMap.put(sku, detail);
                                // Each returned id is cached. Only the four known ids update a
                                // label, and any other id is cached without being shown.
                                switch (sku) {
                                    case "croissant":
                                        croissantPrice.setText(detail.getPrice());
                                        break;
                                    case "coffee":
                                        coffeePrice.setText(detail.getPrice());
                                        break;
                                    case "burger2":
                                        burgerPrice.setText(detail.getPrice());
                                        break;
                                    case "movie":
                                        moviePrice.setText(detail.getPrice());
                                        break;
                                }
                            }
                        }
                    }
                });
    }

    private void handlePurchase(Purchase purchase) {
        // Any SKU other than "gym" gets the first message.
        if (!purchase.getSku().equals("gym")) {
            Snackbar.make(donateGrid, "Thank you! Yum. ♥", Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(donateGrid, "Thank you! ♥ Gotta get strong!",
                    Snackbar.LENGTH_LONG).show();
        }
    }

    private void launchPurchaseFlow(String sku) {
        SkuDetails skuDetails = skuDetailsMap.get(sku);
        // Details are missing if the tap comes before the query returned, or after it failed or
        // left this id out.
        if (skuDetails == null) {
            Snackbar.make(donateGrid, "Couldn't fetch item, please go back and try again. Sorry for that.",
                    Snackbar.LENGTH_LONG).show();
            return;
        }
        BillingFlowParams.Builder
                billingFlowParams = BillingFlowParams
                .newBuilder();
        billingFlowParams.setSkuDetails(skuDetails);
        try {
            // A non-OK response code, or an exception thrown while starting the flow, each shows
            // its own message. A successful flow reports back through purchaseListener.
            int response = billingClient.launchBillingFlow(this, billingFlowParams.build()).getResponseCode();
            if (response != BillingClient.BillingResponseCode.OK) {
                Snackbar.make(donateGrid, "Something seems to be going wrong. Please check your internet connection and try again.",
                        Snackbar.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Snackbar.make(donateGrid, "Something seems to be misaligned on the servers. Please try again later.",
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * These handlers are attached in onCreate to each price label's parent view.
     */
    public void onCroissantClick(View ignored) {
        launchPurchaseFlow("croissant");
    }

    public void onCoffeeClick(View ignored) {
        launchPurchaseFlow("coffee");
    }

    public void onBurgerClick(View ignored) {
        launchPurchaseFlow("burger2");
    }

    public void onMovieClick(View ignored) {
        launchPurchaseFlow("movie");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);
        ((TextView) findViewById(R.id.big_title)).setText("Support development");
        getSupportActionBar().setTitle("Support development 💛");

        // On API 23 and later, light system-bar icons are requested unless colorPrimaryDark is
        // black, and on API 26 and later the navigation bar also gets that color and light icons.
        // Below API 23, where the light status bar flag does not exist, the status bar is set to
        // light gray.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int color = getResources().getColor(R.color.colorPrimaryDark);
            if (color != Color.BLACK) {
                //noinspection deprecation
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().setNavigationBarColor(color);
            }
        } else {
            getWindow().setStatusBarColor(Color.LTGRAY);
        }

        donateGrid = findViewById(R.id.grid_donate);
        croissantPrice = findViewById(R.id.donate_croissant);
        coffeePrice = findViewById(R.id.donate_coffee);
        burgerPrice = findViewById(R.id.donate_burger);
        moviePrice = findViewById(R.id.donate_movie);

        ((View) croissantPrice.getParent()).setOnClickListener(this::onCroissantClick);
        ((View) coffeePrice.getParent()).setOnClickListener(this::onCoffeeClick);
        ((View) burgerPrice.getParent()).setOnClickListener(this::onBurgerClick);
        ((View) moviePrice.getParent()).setOnClickListener(this::onMovieClick);

        BillingClient.Builder
                billingBuilder = BillingClient.newBuilder(this);
        // The billing library requires pending purchases to be enabled before build.
        billingBuilder.enablePendingPurchases();
        billingBuilder.setListener(purchaseListener);
        billingClient = billingBuilder.build();
        // The connection result arrives in billingStateListener, which starts querySkuDetails on
        // success.
        billingClient.startConnection(billingStateListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the client makes any SKU response that arrives later return early at its null
        // check.
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        donateGrid = null;
        purchaseListener = null;
        billingStateListener = null;
        croissantPrice = null;
        burgerPrice = null;
        coffeePrice = null;
        moviePrice = null;
    }
}
