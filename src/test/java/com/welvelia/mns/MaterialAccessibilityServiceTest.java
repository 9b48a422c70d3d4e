/*
 * Robolectric tests of how MaterialAccessibilityService turns window-state events into
 * "com.welvelia.mns.WINDOW" broadcasts limited to this package. An activity window reports
 * ".START" with its package under "name". A package in the "blacklist" set of "colorPrefs" reports
 * ".PAUSE" with no name. System UI windows report ".PAUSE" unless the default preference "panel"
 * is true. Each test changes settings with commit() and then calls onServiceConnected() again
 * before sending the next event.
 */
package com.welvelia.mns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaterialAccessibilityServiceTest {

    /**
     * Only the package and class name are set, so the service has nothing else to judge the window
     * by.
     */
    private static AccessibilityEvent windowOf(String packageName, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        return event;
    }

    @Test
    public void activityWindowsAreReportedAndBlacklistedOnesPaused() {
        MaterialAccessibilityService service = Robolectric.setupService(MaterialAccessibilityService.class);
        service.onServiceConnected();
        shadowOf(Looper.getMainLooper()).idle();

        service.onAccessibilityEvent(windowOf("com.welvelia.mns", AdInfoActivity.class.getName()));
        // A window that is no activity of that package, such as a popup, is not reported.
        service.onAccessibilityEvent(windowOf("com.welvelia.mns", "android.widget.PopupWindow"));
        // Broadcasts are collected in send order, so the single entry is the activity window's;
        // the popup event added none.
        List<Intent> sent = shadowOf(service.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.welvelia.mns.WINDOW", sent.get(0).getAction());
        assertEquals("com.welvelia.mns", sent.get(0).getPackage());
        assertEquals(".START", sent.get(0).getStringExtra("action"));
        assertEquals("com.welvelia.mns", sent.get(0).getStringExtra("name"));

        service.getSharedPreferences("colorPrefs", 0).edit()
                .putStringSet("blacklist", Collections.singleton("com.welvelia.mns")).commit();
        service.onServiceConnected();
        shadowOf(Looper.getMainLooper()).idle();
        service.onAccessibilityEvent(windowOf("com.welvelia.mns", AdInfoActivity.class.getName()));
        // Index 1, because index 0 is still the ".START" sent in the first half.
        Intent paused = shadowOf(service.getApplication()).getBroadcastIntents().get(1);
        assertEquals(".PAUSE", paused.getStringExtra("action"));
        assertTrue(!paused.hasExtra("name"));
        // The stored blacklist is still the one written above after the reconnect and the event.
        assertEquals(Collections.singleton("com.welvelia.mns"),
                service.getSharedPreferences("colorPrefs", 0).getStringSet("blacklist", null));
    }

    @Test
    public void systemUiWindowsArePausedUnlessThePanelSettingIsOn() {
        MaterialAccessibilityService service = Robolectric.setupService(MaterialAccessibilityService.class);
        service.onServiceConnected();
        // The first event runs with "panel" unset, giving the ".PAUSE" at index 0. The second,
        // sent after "panel" is set and the service reconnects, gives ".START" naming the system
        // UI package.
        service.onAccessibilityEvent(windowOf("com.android.systemui", "com.android.systemui.statusbar.StatusBarWindow"));
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("panel", true).commit();
        service.onServiceConnected();
        service.onAccessibilityEvent(windowOf("com.android.systemui", "com.android.systemui.statusbar.StatusBarWindow"));

        List<Intent> sent = shadowOf(service.getApplication()).getBroadcastIntents();
        assertEquals(".PAUSE", sent.get(0).getStringExtra("action"));
        assertEquals(".START", sent.get(1).getStringExtra("action"));
        assertEquals("com.android.systemui", sent.get(1).getStringExtra("name"));
    }
}
