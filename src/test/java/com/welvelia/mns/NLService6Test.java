/*
 * Robolectric tests of NLService6, a notification listener that adds a status-bar window whose
 * panel lists notifications and opens as a shade. start() grants overlay drawing and creates the
 * service, keeping the controller so the @After method destroys it. Tests then drive listener
 * callbacks, touches through the Shade helpers, EventBus channels 0 (rebuild the window), 1 (open
 * the shade) and 6 (snapshot overlay), broadcasts and keyguard state, and inspect the added
 * windows, their layout params and the panel. Static fields set by a test are reset in finally
 * blocks so the values do not carry into other tests.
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.view.WindowManager;

import com.welvelia.mns.notificationpanel.StatusBarWindowView;
import com.welvelia.mns.notificationpanel.TransitionOverlay;
import com.welvelia.mns.stack.NotificationEntry;
import com.welvelia.mns.stack.ScrimView;
import com.welvelia.mns.util.FontUtils;
import com.welvelia.shades.activities.DialogInfo;
import com.welvelia.shades.util.WallpaperUtils;

import event.bus.core.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NLService6Test {
    private ServiceController<NLService6> controller;

    private NLService6 start() {
        // The shadow reports overlay drawing as allowed before create(), since the tests expect
        // the status-bar window to exist right after creation.
        ShadowSettings.setCanDrawOverlays(true);
        // Only create() runs; tests that need the active notifications call onListenerConnected()
        // themselves.
        controller = Robolectric.buildService(NLService6.class).create();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * commit() writes synchronously, so a preference set before start() is already stored by the
     * time the service is created.
     */
    private static void prefs(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(key, value).commit();
    }

    @After
    public void destroy() {
        // Null when the test already destroyed the service itself.
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void connectedListenerListsActiveNotificationsInRankingOrder() {
        NLService6 service = start();
        assertNotNull(statusBarWindow());
        // The panel starts hidden; only a touch or channel 1 shows it.
        assertEquals(View.INVISIBLE, service.panel.getVisibility());

        ShadowNotificationListenerService listener = shadowOf(service);
        listener.addActiveNotification("com.example.mail", 1, notification("com.example.mail", 1, "Mail", "Hello").getNotification());
        listener.addActiveNotification("com.example.chat", 2, notification("com.example.chat", 2, "Chat", "Hi").getNotification());
        service.onListenerConnected();
        // With no ranking object given, the rows follow the order the notifications were added:
        // Mail, then Chat.
        assertEquals(Arrays.asList("Mail", "Chat"), titles(service.panel));
        assertNotNull(withText(service.panel, "Hello"));
    }

    @Test
    public void postedRemovedRankedAndSnoozedNotificationsUpdateThePanel() {
        NLService6 service = start();
        StatusBarNotification mail = notification("com.example.mail", 1, "Mail", "Hello");
        StatusBarNotification chat = notification("com.example.chat", 2, "Chat", "Hi");
        service.onNotificationPosted(mail, ranking(mail.getKey()));
        // The ranking lists keys top first: ranking(chat, mail) puts Chat above Mail even though
        // Mail was posted first.
        service.onNotificationPosted(chat, ranking(chat.getKey(), mail.getKey()));
        assertEquals(Arrays.asList("Chat", "Mail"), titles(service.panel));

        // A ranking update alone, with no new post, reorders the rows to Mail, Chat.
        service.onNotificationRankingUpdate(ranking(mail.getKey(), chat.getKey()));
        assertEquals(Arrays.asList("Mail", "Chat"), titles(service.panel));

        // A post under the same key updates the row in place.
        service.onNotificationPosted(notification("com.example.mail", 1, "Mail (2)", "Again"),
                ranking(mail.getKey(), chat.getKey()));
        assertEquals(Arrays.asList("Mail (2)", "Chat"), titles(service.panel));

        // Removal passes the ranking that is left afterwards, so only Chat remains.
        service.onNotificationRemoved(mail, ranking(chat.getKey()));
        assertEquals(Collections.singletonList("Chat"), titles(service.panel));

        // Notifications from this app's own package are kept out of the panel whether posted or
        // snoozed, so the rows stay just Chat.
        service.onNotificationPosted(notification("com.welvelia.mns", 3, "Own", ""), ranking());
        service.postSnoozedNotification(new NotificationEntry(notification("com.welvelia.mns", 4, "Own", "")));
        assertEquals(Collections.singletonList("Chat"), titles(service.panel));

        // A snoozed entry from another package is added after the existing row.
        service.postSnoozedNotification(new NotificationEntry(notification("com.example.todo", 5, "Todo", "Later")));
        assertEquals(Arrays.asList("Chat", "Todo"), titles(service.panel));
    }

    @Test
    public void touchExpandsAndDragUpOrClosingDialogsCollapses() {
        NLService6 service = start();
        // Collapsed bar height, read before any touch so the collapse below can be compared with
        // it.
        int barHeight = windowParams().height;
        StatusBarWindowView window = statusBarWindow();

        // A down touch alone shows the panel, grows the window to MATCH_PARENT and clears
        // FLAG_NOT_FOCUSABLE so the window can take focus.
        Shade.touch(window, MotionEvent.ACTION_DOWN, 10);
        assertEquals(View.VISIBLE, service.panel.getVisibility());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, windowParams().height);
        assertEquals(0, windowParams().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        Shade.touch(window, MotionEvent.ACTION_MOVE, 400);
        Shade.touch(window, MotionEvent.ACTION_UP, 400);
        // Moves the main looper clock 300 ms ahead so work delayed after the release has run
        // before expansion is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(service.panel.isExpanded());

        // A drag that reverses upward and is then released collapses the shade: the panel hides,
        // the window returns to the bar height and is made not focusable again.
        Shade.touch(window, MotionEvent.ACTION_DOWN, 400);
        Shade.touch(window, MotionEvent.ACTION_MOVE, 300);
        Shade.touch(window, MotionEvent.ACTION_MOVE, 100);
        Shade.touch(window, MotionEvent.ACTION_UP, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(service.panel.isExpanded());
        assertEquals(View.INVISIBLE, service.panel.getVisibility());
        assertEquals(barHeight, windowParams().height);
        assertTrue((windowParams().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);

        // Channel 1 opens the shade without a touch: the window grows at once, and the panel
        // counts as expanded only after the 300 ms of delayed work.
        EventBus.getInstance().post(1);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, windowParams().height);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(service.panel.isExpanded());
        // idle() delivers the broadcast; closing system dialogs collapses the panel and restores
        // the bar height.
        service.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle();
        assertFalse(service.panel.isExpanded());
        assertEquals(barHeight, windowParams().height);
    }

    @Test
    public void rowDismissAndClearAllCancelThroughTheService() {
        NLService6 service = start();
        ShadowNotificationListenerService listener = shadowOf(service);
        listener.addActiveNotification("com.example.mail", 1, notification("com.example.mail", 1, "Mail", "Hello").getNotification());
        listener.addActiveNotification("com.example.chat", 2, notification("com.example.chat", 2, "Chat", "Hi").getNotification());
        service.onListenerConnected();

        // Row 0 is Mail, the first one added; its Dismiss control cancels it through the service,
        // leaving Chat active in the shadow.
        withText(service.panel.contentView.getChildAt(0), "Dismiss").performClick();
        assertEquals(1, service.getActiveNotifications().length);
        assertEquals("com.example.chat", service.getActiveNotifications()[0].getPackageName());

        // Clear all cancels every remaining active notification.
        withText(service.panel, "Clear all").performClick();
        assertEquals(0, service.getActiveNotifications().length);
    }

    @Test
    public void withANavigationBarTheScrimWindowComesAndGoesWithTheShade() {
        Display display = ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Making the real display 100 px taller than the reported height stands for a navigation
        // bar; the scrim window then sits first in the window list, before the status-bar window.
        shadowOf(display).setRealHeight(display.getHeight() + 100);
        start();
        assertTrue(windows().get(0) instanceof ScrimView);
        assertNotNull(statusBarWindow());

        // Destroying removes both windows; the field is cleared so @After does not destroy again.
        controller.destroy();
        controller = null;
        assertTrue(windows().isEmpty());
    }

    @Test
    public void updatedWallpaperBacksThePanelWhenItNextOpens() throws Exception {
        NLService6 service = start();
        // A 4x4 wallpaper is set, then DialogInfo's positive button is clicked with empty text.
        // The next opening through channel 1 must leave WallpaperUtils.wallpaper set and use that
        // same drawable as the panel background.
        WallpaperManager.getInstance(service).setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Robolectric.buildActivity(DialogInfo.class, new Intent(service, DialogInfo.class).putExtra("text", "")).setup();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        try {
            EventBus.getInstance().post(1);
            assertNotNull(WallpaperUtils.wallpaper);
            assertSame(WallpaperUtils.wallpaper, service.panel.getBackground());
        } finally {
            WallpaperUtils.wallpaper = null;
        }
    }

    @Test
    public void channelZeroRebuildsTheWindow() {
        start();
        StatusBarWindowView before = statusBarWindow();
        // Channel 0 replaces the window with a new instance and removes the old one from the
        // window manager.
        EventBus.getInstance().post(0);
        assertNotSame(before, statusBarWindow());
        assertFalse(windows().contains(before));
    }

    @Test
    public void channelSixCoversTheWindowWithASnapshotWhileTheServiceActs() {
        // The snapshot path is tested with accessibility marked on in the preferences.
        prefs("isAccessibilityOn", true);
        start();
        StatusBarWindowView window = statusBarWindow();
        int count = windows().size();

        // A second value of -1 adds no window. A value of 0 adds a TransitionOverlay on top,
        // idling takes the status-bar window away, and after 1200 ms the window is back and no
        // overlay remains.
        EventBus.getInstance().post(6, -1);
        assertEquals(count, windows().size());

        EventBus.getInstance().post(6, 0);
        assertTrue(windows().get(windows().size() - 1) instanceof TransitionOverlay);
        idle();
        assertFalse(windows().contains(window));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(windows().contains(window));
        for (View view : windows()) {
            assertFalse(view instanceof TransitionOverlay);
        }
    }

    @Test
    public void carrierTextPrefersTheCustomNameThenTheGivenTextThenTheOperator() {
        NLService6 service = start();
        // The shadow telephony manager supplies the operator name used as the last fallback.
        shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Operator");
        service.updateCarrierText("Given");
        assertNotNull(withText(service.panel, "Given"));
        // null falls back to the operator name.
        service.updateCarrierText(null);
        assertNotNull(withText(service.panel, "Operator"));

        PreferenceManager.getDefaultSharedPreferences(service).edit().putString("custom_carrier_name", "Custom").commit();
        // The custom name takes effect once channel 0 rebuilds the window, and then wins over the
        // given text.
        EventBus.getInstance().post(0);
        service.updateCarrierText("Given");
        assertNotNull(withText(service.panel, "Custom"));
    }

    @Test
    public void windowLeavesWhileTheKeyguardIsLocked() {
        // Removal on the lockscreen is set along with accessibility, so channel 6 is exercised
        // while locked.
        prefs("remove_on_lockscreen", true);
        prefs("isAccessibilityOn", true);
        NLService6 service = start();
        StatusBarWindowView window = statusBarWindow();
        KeyguardManager keyguard = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);

        // Locking takes the status-bar window out of the window manager.
        Shade.lock(keyguard, true);
        assertNull(statusBarWindow());
        // The tile service acting on the lockscreen leaves the hidden window hidden.
        EventBus.getInstance().post(6, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(windows().isEmpty());

        // Unlocking adds back the very instance that left, not a rebuilt one.
        Shade.lock(keyguard, false);
        assertEquals(window, statusBarWindow());

        // A window rebuilt on the lockscreen still leaves the next time it locks.
        Shade.lock(keyguard, true);
        EventBus.getInstance().post(0);
        Shade.lock(keyguard, false);
        Shade.lock(keyguard, true);
        assertNull(statusBarWindow());
    }

    @Test
    public void productSansAndLockscreenPrivacyShapeTheRows() {
        prefs("useProductSans", true);
        // Set before start() so it is in force from the first row onward.
        StatusBarWindowView.lockscreenPrivacy = true;
        try {
            NLService6 service = start();
            service.onNotificationPosted(notification("com.example.mail", 1, "Mail", "Hello"), ranking());
            // Child 1 of the first row is a TextView expected to use the typeface cached in
            // FontUtils.productSans.
            ViewGroup row = (ViewGroup) service.panel.contentView.getChildAt(0);
            assertNotNull(FontUtils.productSans);
            assertSame(FontUtils.productSans, ((TextView) row.getChildAt(1)).getTypeface());

            KeyguardManager keyguard = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
            // With privacy on, locking keeps the window but replaces the title with the package
            // name; unlocking brings the title back.
            Shade.lock(keyguard, true);
            assertNotNull(statusBarWindow());
            assertNull(withText(service.panel, "Mail"));
            assertNotNull(withText(service.panel, "com.example.mail"));

            Shade.lock(keyguard, false);
            assertEquals(Collections.singletonList("Mail"), titles(service.panel));
        } finally {
            StatusBarWindowView.lockscreenPrivacy = false;
            FontUtils.productSans = null;
        }
    }

    @Test
    public void brightnessCallbackWritesTheModeAndDropsTheOverride() {
        NLService6 service = start();
        // 0.5 stands for a brightness override on the window. Switching to automatic mode writes
        // the system setting and sets the override back to -1, which WindowManager treats as no
        // override.
        windowParams().screenBrightness = 0.5f;
        service.getBrightnessCallbacks().onBrightnessModeChanged(true);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(-1f, windowParams().screenBrightness, 0f);
    }
}
