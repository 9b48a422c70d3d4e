package com.welvelia.mns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.welvelia.shades.activities.DialogInfo;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ActionPerformerTest {

    @Test
    public void labelBroadcastOpensPanelsAndClicksTile() throws Exception {
        QuickSettingsPanel panel = new QuickSettingsPanel("Wi-Fi", "Mobile data");
        ActionPerformer service = Robolectric.setupService(ActionPerformer.class);
        panel.connect(service);
        LocalBroadcastManager.getInstance(service).sendBroadcast(
                new Intent("com.welvelia.mns.ACCESSIBILITY_PERFORM_ACTION").putExtra("label", "Mobile data"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(4, 5, 4, 5), shadowOf(service).getGlobalActionsPerformed());

        service.onAccessibilityEvent(panel.windowChanged());
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), panel.actions("Mobile data"));
        assertEquals(Collections.emptyList(), panel.actions("Wi-Fi"));
    }

    @Test
    public void unknownLabelShowsNotFoundDialog() throws Exception {
        QuickSettingsPanel panel = new QuickSettingsPanel("Wi-Fi");
        ActionPerformer service = Robolectric.setupService(ActionPerformer.class);
        panel.connect(service);
        LocalBroadcastManager.getInstance(service).sendBroadcast(
                new Intent("com.welvelia.mns.ACCESSIBILITY_PERFORM_ACTION").putExtra("label", "Flashlight"));
        shadowOf(Looper.getMainLooper()).idle();
        service.onAccessibilityEvent(panel.windowChanged());

        Intent dialog = shadowOf(service.getApplication()).getNextStartedActivity();
        assertEquals(DialogInfo.class.getName(), dialog.getComponent().getClassName());
        assertTrue(dialog.getStringExtra("text").contains("\"Flashlight\""));
    }
}
