/*
 * Starts PermissionRequestActivity with a "list" string-array extra and checks that it requests
 * exactly those permissions and finishes straight away.
 */
package com.welvelia.shades.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestActivityTest {

    @Test
    public void requestsTheListedPermissionsAndCloses() {
        String[] list = {Manifest.permission.READ_PHONE_STATE};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionRequestActivity.class)
                .putExtra("list", list);
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, intent)
                .setup().get();
        // The shadow records the array passed to the last permission request; assertArrayEquals
        // compares it element by element, in order.
        assertArrayEquals(list, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Finishing is asserted right after setup, with no permission result delivered.
        assertTrue(activity.isFinishing());
    }
}
