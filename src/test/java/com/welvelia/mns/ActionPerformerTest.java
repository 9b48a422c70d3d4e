/*
 * Robolectric tests for accessibility services that, on a local broadcast carrying a label, open
 * quick settings and click the tile with that label. A QuickSettingsPanel supplies tile nodes and
 * records the actions done on each; request drives one broadcast and the window change that
 * follows. The tests cover an exact match, an unknown label reported through DialogInfo, and
 * ActionPerformer2 clicking "Mobile network" for the request "Mobile data".
 */
package com.welvelia.mns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvelia.shades.activities.DialogInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * ActionPerformer and ActionPerformer2 click the tile named in a local broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionPerformerTest {

    /** Connects and interrupts the service, asks it for the label and lets quick settings open. */
    private static void request(AccessibilityService service, QuickSettingsPanel panel, String label) throws Exception {
        panel.connect(service);
        panel.interrupt();
        LocalBroadcastManager.getInstance(service).sendBroadcast(
                new Intent("com.welvelia.mns.ACCESSIBILITY_PERFORM_ACTION").putExtra("label", label));
        // Local broadcasts are delivered through the main looper, so idling it runs the service's
        // receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // 4 and 5 are AccessibilityService's notifications and quick settings global actions; the
        // service must issue each twice, in that order.
        assertEquals(Arrays.asList(4, 5, 4, 5), shadowOf(service).getGlobalActionsPerformed());
        // The window change event is what lets the service search the opened panel for the label.
        service.onAccessibilityEvent(panel.windowChanged());
    }

    @Test
    public void labelBroadcastOpensPanelsAndClicksTile() throws Exception {
        QuickSettingsPanel panel = new QuickSettingsPanel("Wi-Fi", "Mobile data");
        ActionPerformer service = Robolectric.setupService(ActionPerformer.class);
        request(service, panel, "Mobile data");
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), panel.actions("Mobile data"));
        // A handled request also records in default preferences that accessibility is on.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(service).getBoolean("isAccessibilityOn", false));
        // Only the matching tile is clicked.
        assertEquals(Collections.emptyList(), panel.actions("Wi-Fi"));
    }

    @Test
    public void unknownLabelShowsNotFoundDialog() throws Exception {
        ActionPerformer service = Robolectric.setupService(ActionPerformer.class);
        request(service, new QuickSettingsPanel("Wi-Fi"), "Flashlight");
        Intent dialog = shadowOf(service.getApplication()).getNextStartedActivity();
        assertEquals(DialogInfo.class.getName(), dialog.getComponent().getClassName());
        // The dialog text quotes the requested label.
        assertTrue(dialog.getStringExtra("text").contains("\"Flashlight\""));
    }

    @Test
    public void actionPerformer2ClicksTheTileWithTheLabelsFirstWord() throws Exception {
        QuickSettingsPanel panel = new QuickSettingsPanel("Mobile network", "Wi-Fi");
        request(Robolectric.setupService(ActionPerformer2.class), panel, "Mobile data");
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), panel.actions("Mobile network"));
    }
}
