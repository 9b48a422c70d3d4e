/*
 * Tests the upgrade screen's prices and purchase: a discount with a 36-hour countdown measured
 * from firstInstallTime, the premiumSignature written once a purchase completes, and what happens
 * when billing is unavailable. start() sells both products, builds the activity and idles the
 * looper; prefs reads the same default preferences the activity writes. TestStore's static state
 * is reset after each test.
 */
package com.welvelia.shades.activities;

import static com.welvelia.shades.activities.SupportDevelopmentActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.TestStore;
import com.welvelia.mns.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
    /**
     * JUnit builds a new instance for each test, so this field is fetched again for every test.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void closeStore() {
        TestStore.reset();
    }

    private static String text(UpgradeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Both products are registered before the activity is built; idling then runs the work its
     * setup posted, such as filling in prices.
     */
    private static UpgradeActivity start() {
        TestStore.sell("premium_upgrade", "€4.99");
        TestStore.sell("premium_discount", "€2.49");
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void discountCountsDownAndAPurchaseMakesThePro() {
        UpgradeActivity activity = start();
        // With no stored firstInstallTime, the first launch writes one.
        assertTrue(prefs.getLong("firstInstallTime", -1) > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pro_count_down).getVisibility());
        // Just under 36 hours remain right after the install time is stored, so the countdown
        // reads 35:59:59 or a little less.
        assertTrue(text(activity, R.id.pro_count_down).startsWith("35:59:"));
        assertEquals("€4.99", text(activity, R.id.pro_regular_price));
        assertEquals("€2.49", text(activity, R.id.pro_discount_price));
        assertEquals(-1, prefs.getInt("premiumSignature", -1));
        assertFalse(activity.findViewById(R.id.upgrade_button).isShown());

        // Not paid yet: nothing is stored and the screen still sells.
        activity.findViewById(R.id.pro_get).performClick();
        TestStore.finishPendingPurchase();
        // The pending purchase leaves -1 stored and the buy button still on screen.
        assertEquals(-1, prefs.getInt("premiumSignature", -1));
        assertTrue(activity.findViewById(R.id.pro_get).isShown());

        activity.findViewById(R.id.pro_get).performClick();
        TestStore.finishPurchase(BillingClient.BillingResponseCode.OK);
        int signature = prefs.getInt("premiumSignature", -1);
        // The same 120 to 330 range holds as in the other upgrade test.
        assertTrue(signature >= 120 && signature <= 330);
        // Success replaces the big title with pro_done_text, hides the prices and the buy button,
        // and shows pro_cancel.
        assertEquals(activity.getString(R.string.pro_done_text), text(activity, R.id.big_title));
        assertFalse(activity.findViewById(R.id.pro_regular_price).isShown());
        assertFalse(activity.findViewById(R.id.pro_get).isShown());
        assertTrue(activity.findViewById(R.id.pro_cancel).isShown());

        activity.findViewById(R.id.pro_cancel).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // intent started by the back press.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Back opens MainActivity without finishing this activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void afterThirtySixHoursOnlyTheRegularPriceIsAsked() {
        // 37 hours is past the 36-hour window, so the discount has run out.
        prefs.edit().putLong("firstInstallTime", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(37)).commit();
        UpgradeActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.pro_count_down).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pro_discount_price).getVisibility());
        assertEquals("€4.99", text(activity, R.id.pro_regular_price));
        // The discount text stays empty even though the discount product was sold.
        assertEquals("", text(activity, R.id.pro_discount_price));
    }

    @Test
    public void withoutBillingBuyingOnlyExplains() {
        // Billing is turned off before start(), so the activity sees it as unavailable from setup
        // onwards.
        TestStore.setAvailable(false);
        UpgradeActivity activity = start();
        activity.findViewById(R.id.pro_get).performClick();
        assertTrue(shows(activity.getWindow().getDecorView(), "Billing service didn't respond. Please try again later."));
        // Only the message appears; no signature is stored.
        assertEquals(-1, prefs.getInt("premiumSignature", -1));
    }
}
