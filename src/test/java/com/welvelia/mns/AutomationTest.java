/*
 * Robolectric tests of the automation wizard and ActionPerformer14. connectActionPerformer14 marks
 * the service enabled in secure settings, creates it and connects it to a QuickSettingsPanel,
 * keeping the controller for the @After method to destroy. tap feeds the service a click event
 * from a node with a content description. The tests record three tiles through the wizard, block
 * progress without the service, keep NLService6 answering channel 6 after the service is
 * destroyed, and click saved labels on request.
 */
package com.welvelia.mns;

import static com.welvelia.mns.Shade.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.welvelia.mns.notificationpanel.TransitionOverlay;
import com.welvelia.shades.activities.DialogInfo;

import event.bus.core.Event;
import event.bus.core.EventBus;
import event.bus.core.EventListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The automation wizard records tile labels through ActionPerformer14, which later clicks them.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomationTest {
    /**
     * Default preferences of the test application, which Robolectric builds afresh for each test.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ServiceController<ActionPerformer14> service;

    @After
    public void destroy() {
        if (service != null) {
            service.destroy();
        }
    }

    private ActionPerformer14 connectActionPerformer14(QuickSettingsPanel panel) throws Exception {
        // The enabled-services entry is what the wizard sees as the service being on; without it,
        // as the second test shows, Next goes nowhere.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.welvelia.mns/com.welvelia.mns.ActionPerformer14");
        service = Robolectric.buildService(ActionPerformer14.class).create();
        panel.connect(service.get());
        return service.get();
    }

    private static void tap(ActionPerformer14 service, String description) {
        AccessibilityNodeInfo tile = AccessibilityNodeInfo.obtain();
        tile.setContentDescription(description);
        // The event's source is set through Robolectric's shadow, and the service takes the tile's
        // description from that source node.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(tile);
        service.onAccessibilityEvent(event);
    }

    @Test
    public void wizardRecordsTheTappedTileAndSavesTheLabels() throws Exception {
        prefs.edit().putString("autoTileLabels", "Data,Place,Plane").commit();
        QuickSettingsPanel panel = new QuickSettingsPanel();
        ActionPerformer14 performer = connectActionPerformer14(panel);
        // Once connected, the service listens only to window state changes.
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, panel.info.eventTypes);
        final List<Integer> rebuilds = new ArrayList<>();
        // Records every code posted on channel 0, to count rebuild requests.
        EventBus.getInstance().register(0, new EventListener() {
            @Override
            public void onEvent(Event e) {
                rebuilds.add(e.getCode());
            }
        });

        ActivityController<AutomationWizard> wizard = Robolectric.buildActivity(AutomationWizard.class).setup();
        View screen = wizard.get().getWindow().getDecorView();
        // With the service enabled, the wizard opens on its completion text rather than the setup
        // prompt.
        assertNotNull(withText(screen, "The setup was completed"));
        // Opening the wizard widens the service's event types to clicks and touch-interaction
        // ends, so taps on tiles reach it.
        assertEquals(AccessibilityEvent.TYPE_VIEW_CLICKED | AccessibilityEvent.TYPE_TOUCH_INTERACTION_END,
                panel.info.eventTypes);

        withText(screen, "Next").performClick();
        assertNotNull(withText(screen, "Mobile Data"));
        withText(screen, "Start").performClick();
        // The description carries a state word that the saved label drops, so "Mobile data on" is
        // saved as "Mobile data".
        tap(performer, "Mobile data on");
        assertNotNull(withText(screen, "Location"));
        // Lets 600 ms of queued main-looper work run before the next Start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        withText(screen, "Start").performClick();
        tap(performer, "Location");
        assertNotNull(withText(screen, "Airplane mode"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        withText(screen, "Start").performClick();
        tap(performer, "Airplane mode off");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        // After the wizard is destroyed, the labels are saved comma-separated in tap order, the
        // service is back to window state changes only, and channel 0 has received exactly one
        // post, with code 0.
        wizard.pause().stop().destroy();
        assertEquals("Mobile data,Location,Airplane mode", prefs.getString("autoTileLabels", null));
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, panel.info.eventTypes);
        assertEquals(Collections.singletonList(0), rebuilds);
        // EventBus is a process-wide singleton, so this listener must be removed or it would see
        // posts in later tests.
        EventBus.getInstance().unregister(0);
    }

    @Test
    public void withoutTheServiceForwardIsBlockedAndNothingSaved() {
        ActivityController<AutomationWizard> wizard = Robolectric.buildActivity(AutomationWizard.class).setup();
        View screen = wizard.get().getWindow().getDecorView();
        assertNotNull(withText(screen, "Additional setup"));
        withText(screen, "Next").performClick();
        assertNotNull(withText(screen, "Additional setup"));

        withText(screen, "Enable permission").performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(wizard.get()).getNextStartedActivity().getAction());
        wizard.pause().stop().destroy();
        assertNull(prefs.getString("autoTileLabels", null));
    }

    @Test
    public void stoppingTheServiceKeepsTheShadesSnapshotListener() throws Exception {
        prefs.edit().putBoolean("isAccessibilityOn", true).commit();
        // Overlay permission and the accessibility flag are set before NLService6 is created.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<NLService6> shade = Robolectric.buildService(NLService6.class).create();
        connectActionPerformer14(new QuickSettingsPanel());
        service.destroy();
        service = null;

        // Channel 6 with code 0 is posted after ActionPerformer14 is gone, and the shade must
        // still react by adding a TransitionOverlay as its newest window.
        EventBus.getInstance().post(6, 0);
        assertTrue(Shade.windows().get(Shade.windows().size() - 1) instanceof TransitionOverlay);
        shade.destroy();
    }

    @Test
    public void savedLabelsAreClickedOnRequestAndMissingOnesReported() throws Exception {
        prefs.edit().putString("autoTileLabels", "Mobile data,Location,Airplane mode").commit();
        QuickSettingsPanel panel = new QuickSettingsPanel("Mobile data", "Location");
        ActionPerformer14 performer = connectActionPerformer14(panel);
        panel.interrupt();
        // The panel's root becomes the active window's root, so the service can search it for
        // tiles.
        shadowOf(performer).setRootInActiveWindow(panel.root);

        // Code 1 asks for the second saved label, Location, which the panel has; code 2 below asks
        // for Airplane mode, which it lacks.
        EventBus.getInstance().post(6, 1);
        performer.onAccessibilityEvent(panel.windowChanged());
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), panel.actions("Location"));
        assertTrue(panel.actions("Mobile data").isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1150));
        EventBus.getInstance().post(6, 2);
        performer.onAccessibilityEvent(panel.windowChanged());
        // A saved label with no matching tile is reported through DialogInfo, naming that label.
        Intent dialog = shadowOf(performer.getApplication()).getNextStartedActivity();
        assertEquals(DialogInfo.class.getName(), dialog.getComponent().getClassName());
        assertTrue(dialog.getStringExtra("text").contains("Airplane mode"));
    }
}
