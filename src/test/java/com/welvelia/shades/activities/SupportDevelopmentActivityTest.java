/*
 * Tests the donation screen: prices from TestStore fill each item's text view, a click on an
 * item's row starts a purchase, and each response code leads to its own message. shows() is reused
 * by the other UpgradeActivityTest, and TestStore is reset after each test because its state is
 * static.
 */
package com.welvelia.shades.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.TestStore;
import com.welvelia.mns.R;
import com.welvelia.mns.Shade;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportDevelopmentActivityTest {

    /**
     * Idles the main looper first so that messages posted by billing callbacks are on screen, then
     * searches for the exact text.
     */
    static boolean shows(View root, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        return Shade.withText(root, text) != null;
    }

    @After
    public void closeStore() {
        TestStore.reset();
    }

    private static void buy(SupportDevelopmentActivity activity, int item, int outcome) {
        ((View) activity.findViewById(item).getParent()).performClick();
        TestStore.finishPurchase(outcome);
    }

    @Test
    public void pricesFillInAndPurchasesEndAsTheStoreSays() {
        TestStore.sell("coffee", "€2.00");
        // The burger row sells "burger2"; its price is registered but never checked.
        TestStore.sell("burger2", "€5.00");
        TestStore.sell("movie", "€10.00");
        SupportDevelopmentActivity activity = Robolectric.buildActivity(SupportDevelopmentActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("€2.00", ((TextView) activity.findViewById(R.id.donate_coffee)).getText().toString());
        assertEquals("€10.00", ((TextView) activity.findViewById(R.id.donate_movie)).getText().toString());
        // "croissant" is never sold, so its price view stays empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.donate_croissant)).getText().toString());

        buy(activity, R.id.donate_coffee, BillingClient.BillingResponseCode.OK);
        assertTrue(shows(screen, "Thank you! Yum. ♥"));
        buy(activity, R.id.donate_burger, BillingClient.BillingResponseCode.USER_CANCELED);
        assertTrue(shows(screen, "Thanks for your intention, but your purchase seems to have been canceled."));
        buy(activity, R.id.donate_movie, BillingClient.BillingResponseCode.ERROR);
        assertTrue(shows(screen, "Something seems to be going wrong. Please try again."));

        ((View) activity.findViewById(R.id.donate_croissant).getParent()).performClick();
        assertTrue(shows(screen, "Couldn't fetch item, please go back and try again. Sorry for that."));
    }
}
