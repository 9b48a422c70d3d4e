/*
 * Drives the upgrade screen's pager with touch flings and its upgrade button through TestStore,
 * then checks the stored premium signature and the toast. TestStore is reached through static
 * calls shared by every test, so closeStore resets it after each one.
 */
package com.welvelia.mns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.TestStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    @After
    public void closeStore() {
        TestStore.reset();
    }

    /** A quick horizontal fling across the view, by dx pixels. */
    private static void fling(View view, float dx) {
        // Four events 10 ms apart on one down time; with dx -150, x runs 160, 110, 60, 10 at a
        // fixed y of 100, a 150 px move in 30 ms.
        long start = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(start, start + i * 10, actions[i], 160 + dx * i / 3, 100, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void pagesSwipeAndTheButtonBuys() {
        // The product is registered before the activity is built, so that its setup can find a
        // price.
        TestStore.sell("premium_upgrade", "€4.99");
        ActivityController<UpgradeActivity> controller = Robolectric.buildActivity(UpgradeActivity.class).setup();
        UpgradeActivity activity = controller.get();
        // Idling runs the work posted during setup before the pages are checked.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup pages = (ViewGroup) activity.findViewById(R.id.upgrade_viewPager);
        assertEquals(View.VISIBLE, pages.getChildAt(0).getVisibility());
        assertFalse(activity.findViewById(R.id.pro_get).isShown());

        // A leftward fling hides the first page (GONE) and shows the second.
        fling(pages, -150);
        assertEquals(View.GONE, pages.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, pages.getChildAt(1).getVisibility());

        activity.findViewById(R.id.upgrade_button).performClick();
        // Throws unless the button opened the purchase flow.
        TestStore.finishPurchase(BillingClient.BillingResponseCode.USER_CANCELED);
        // A second click after a canceled purchase has to open the flow again, or the next
        // finishPurchase fails.
        activity.findViewById(R.id.upgrade_button).performClick();
        TestStore.finishPurchase(BillingClient.BillingResponseCode.OK);
        int signature = PreferenceManager.getDefaultSharedPreferences(activity).getInt("premiumSignature", -1);
        // A completed purchase writes a signature that has to fall within 120 to 330; -1 means
        // nothing was stored.
        assertTrue(signature >= 120 && signature <= 330);
        assertEquals(activity.getString(R.string.pro_done_text), ShadowToast.getTextOfLatestToast());

        // After the activity is destroyed, a rightward fling must leave the second page showing.
        controller.pause().stop().destroy();
        fling(pages, 150);
        assertEquals(View.VISIBLE, pages.getChildAt(1).getVisibility());
    }
}
