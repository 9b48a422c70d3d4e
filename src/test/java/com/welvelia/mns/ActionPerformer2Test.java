package com.welvelia.mns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ActionPerformer2Test {

    @Test
    public void labelWithoutExactTileClicksTileWithItsFirstWord() throws Exception {
        QuickSettingsPanel panel = new QuickSettingsPanel("Mobile network", "Wi-Fi");
        ActionPerformer2 service = Robolectric.setupService(ActionPerformer2.class);
        panel.connect(service);
        LocalBroadcastManager.getInstance(service).sendBroadcast(
                new Intent("com.welvelia.mns.ACCESSIBILITY_PERFORM_ACTION").putExtra("label", "Mobile data"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(4, 5, 4, 5), shadowOf(service).getGlobalActionsPerformed());

        service.onAccessibilityEvent(panel.windowChanged());
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), panel.actions("Mobile network"));
    }
}
