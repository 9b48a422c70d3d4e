/*
 * Runs the NLService6 scenarios against NLService, NLService35 and NLService4 through two generic
 * helpers. checkShade walks one service through listing, ranking and removing notifications,
 * swiping the shade open and closing it by broadcast, dismissing a row, channels 1 and 0, and a
 * snapshot overlay. checkLockscreen checks that the window leaves and returns around keyguard
 * changes. Each helper is told how that service's panel is reached, since the field name differs,
 * and which accessibility action triggers the snapshot: a broadcast for NLService and NLService4,
 * and EventBus channel 6 with 0 for NLService35.
 */
package com.welvelia.mns;

import static com.welvelia.mns.Shade.notification;
import static com.welvelia.mns.Shade.ranking;
import static com.welvelia.mns.Shade.statusBarWindow;
import static com.welvelia.mns.Shade.titles;
import static com.welvelia.mns.Shade.windowParams;
import static com.welvelia.mns.Shade.windows;
import static com.welvelia.mns.Shade.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.welvelia.mns.notificationpanel.NotificationPanelView;
import com.welvelia.mns.notificationpanel.StatusBarWindowView;
import com.welvelia.mns.notificationpanel.TransitionOverlay;
import com.welvelia.mns.stack.ScrimView;

import event.bus.core.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The earlier versions of the shade, each on the same panel classes as NLService6.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderShadeServicesTest {
    /**
     * Wildcard type so one field can hold any of the three controllers; start() replaces it, so a
     * test running several services destroys each one before the next start.
     */
    private ServiceController<? extends NotificationListenerService> controller;

    @After
    public void destroy() {
        controller.destroy();
    }

    private static void performAction(NotificationListenerService service) {
        // The action broadcast that NLService and NLService4 receive in place of channel 6.
        service.sendBroadcast(new Intent("com.welvelia.mns.ACCESSIBILITY_PERFORM_ACTION"));
    }

    private <S extends NotificationListenerService> S start(Class<S> type) {
        ShadowSettings.setCanDrawOverlays(true);
        // The typed controller gives back S; the field only keeps it for destruction.
        ServiceController<S> serviceController = Robolectric.buildService(type).create();
        controller = serviceController;
        return serviceController.get();
    }

    private <S extends NotificationListenerService> void checkShade(Class<S> type, Function<S, NotificationPanelView> panelOf,
                                                                   Consumer<S> accessibilityAction, long snapshotMillis) {
        // Accessibility is marked on before create(), as the snapshot step at the end is tested
        // with it on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isAccessibilityOn", true).commit();
        S service = start(type);
        // Collapsed bar height, read before the swipe for comparison after closing.
        int barHeight = windowParams().height;

        StatusBarNotification mail = notification("com.example.mail", 1, "Mail", "Hello");
        // Added before onListenerConnected() so the initial listing already holds Mail.
        shadowOf(service).addActiveNotification(mail);
        service.onListenerConnected();
        assertEquals(Collections.singletonList("Mail"), titles(panelOf.apply(service)));
        StatusBarNotification chat = notification("com.example.chat", 2, "Chat", "Hi");
        // ranking(chat, mail) puts Chat first; removing Chat with a ranking of Mail alone leaves
        // Mail.
        service.onNotificationPosted(chat, ranking(chat.getKey(), mail.getKey()));
        assertEquals(Arrays.asList("Chat", "Mail"), titles(panelOf.apply(service)));
        service.onNotificationRemoved(chat, ranking(mail.getKey()));
        assertEquals(Collections.singletonList("Mail"), titles(panelOf.apply(service)));

        Shade.swipeDown(statusBarWindow());
        assertEquals(View.VISIBLE, panelOf.apply(service).getVisibility());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, windowParams().height);
        service.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(barHeight, windowParams().height);

        // Mail is the only row left, so dismissing it leaves no active notification.
        withText(panelOf.apply(service), "Dismiss").performClick();
        assertEquals(0, service.getActiveNotifications().length);

        // Channel 1 opens the shade at once; channel 0 then rebuilds the window as a new instance.
        EventBus.getInstance().post(1);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, windowParams().height);
        StatusBarWindowView before = statusBarWindow();
        EventBus.getInstance().post(0);
        assertNotSame(before, statusBarWindow());

        StatusBarWindowView window = statusBarWindow();
        accessibilityAction.accept(service);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the status-bar window is gone and a TransitionOverlay is the top window.
        // snapshotMillis later (1150 ms for NLService and NLService4, 1200 ms for NLService35) the
        // same window is back and the overlay is no longer on top.
        assertFalse(windows().contains(window));
        assertTrue(windows().get(windows().size() - 1) instanceof TransitionOverlay);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(snapshotMillis));
        assertTrue(windows().contains(window));
        assertFalse(windows().get(windows().size() - 1) instanceof TransitionOverlay);
    }

    private <S extends NotificationListenerService> void checkLockscreen(Class<S> type, Consumer<S> accessibilityAction) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isAccessibilityOn", true).putBoolean("remove_on_lockscreen", true).commit();
        S service = start(type);
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);

        Shade.lock(keyguard, true);
        // Locking is followed by ACTION_SCREEN_ON before the window is checked.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(statusBarWindow());
        // The tile service acting on the lockscreen leaves the hidden window hidden.
        accessibilityAction.accept(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertNull(statusBarWindow());

        // A window rebuilt on the lockscreen is shown, and leaves again the next time it locks.
        EventBus.getInstance().post(0);
        Shade.lock(keyguard, false);
        assertNotNull(statusBarWindow());
        Shade.lock(keyguard, true);
        assertNull(statusBarWindow());
    }

    @Test
    public void windowLeavesWhileTheKeyguardIsLocked() {
        // Each run is destroyed before the next starts; the last is destroyed by @After.
        checkLockscreen(NLService.class, OlderShadeServicesTest::performAction);
        controller.destroy();
        checkLockscreen(NLService35.class, s -> EventBus.getInstance().post(6, 0));
        controller.destroy();
        checkLockscreen(NLService4.class, OlderShadeServicesTest::performAction);
    }

    @Test
    public void withANavigationBarNlService35AddsTheScrimWindow() {
        Display display = ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The 100 px gap between real and reported height stands for a navigation bar, as in
        // NLService6Test.
        shadowOf(display).setRealHeight(display.getHeight() + 100);
        start(NLService35.class);
        assertTrue(windows().get(0) instanceof ScrimView);
    }

    @Test
    public void nlServiceShade() {
        checkShade(NLService.class, s -> s.notificationPanel, OlderShadeServicesTest::performAction, 1150);
    }

    @Test
    public void nlService35Shade() {
        checkShade(NLService35.class, s -> s.panel, s -> EventBus.getInstance().post(6, 0), 1200);
    }

    @Test
    public void nlService4Shade() {
        checkShade(NLService4.class, s -> s.notificationPanel, OlderShadeServicesTest::performAction, 1150);
    }
}
