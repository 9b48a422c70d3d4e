/*
 * Robolectric tests that an explicit broadcast to LicenceReceiver leaves an int "premiumSignature"
 * between 120 and 320 in the default shared preferences, and that the manifest guards the receiver
 * with a named permission.
 */
package com.welvelia.mns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceReceiverTest {

    @Test
    public void transferBroadcastStoresPremiumSignature() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, LicenceReceiver.class)));
        // Delivery runs on the main looper, so it must be idled before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The default -1 lies outside 120 to 320, so an absent value fails the check.
        int signature = PreferenceManager.getDefaultSharedPreferences(app).getInt("premiumSignature", -1);
        assertTrue(signature >= 120 && signature <= 320);
    }

    @Test
    public void receiverIsGuardedBySignaturePermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.welvelia.mns.permission.TRANSFER_LICENCE", app.getPackageManager()
                .getReceiverInfo(new ComponentName(app, LicenceReceiver.class), 0).permission);
    }
}
