/*
 * Builds notifications and rankings shaped as the system hands them to a listener, and reads back
 * what the shade puts on screen through Robolectric's window manager shadow. windows() feeds
 * statusBarWindow(), which windowParams() builds on, so both fail or return null when no status
 * bar window is attached. titles() and withText() walk view trees. lock() and swipeDown() drive
 * input: lock() idles the main looper so that the broadcast it sends has been delivered before it
 * returns.
 */
package com.welvelia.mns;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService.Ranking;
import android.service.notification.NotificationListenerService.RankingMap;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.welvelia.mns.notificationpanel.NotificationPanelView;
import com.welvelia.mns.notificationpanel.StatusBarWindowView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * What the tests of the notification services share: notifications and rankings as the system
 * hands them over, and a look at the windows and the panel's rows.
 */
public class Shade {

    /**
     * The package serves as both the posting and the op package, with a null tag, uid and pid 0
     * and the test process's user; the resulting getKey() is what ranking() must be given to match
     * this notification.
     */
    static StatusBarNotification notification(String packageName, int id, String title, String text) {
        Context context = RuntimeEnvironment.getApplication();
        Notification notification = new Notification.Builder(context, "default")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification(packageName, packageName, id, null, 0, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** A ranking that puts the keys in the given order. */
    static RankingMap ranking(String... keys) {
        Ranking[] rankings = new Ranking[keys.length];
        for (int i = 0; i < keys.length; i++) {
            rankings[i] = new Ranking();
            // Rank i puts keys[0] first and each later key one place lower, so the order of the
            // arguments is the order the ranking reports.
            rankings[i].populate(keys[i], i, true, 0, 0, 3, null, null, null, null, null, false, 0, false,
                    0, false, null, null, false, false, false, null, 0, false, 0, false);
        }
        return new RankingMap(rankings);
    }

    /**
     * Only views added through this application's WindowManager are returned, as the shadow
     * recorded them.
     */
    static List<View> windows() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /**
     * Returns the first StatusBarWindowView among the attached windows, or null when the shade has
     * not added one.
     */
    static StatusBarWindowView statusBarWindow() {
        for (View view : windows()) {
            if (view instanceof StatusBarWindowView) {
                return (StatusBarWindowView) view;
            }
        }
        return null;
    }

    static WindowManager.LayoutParams windowParams() {
        // Throws a NullPointerException when no status bar window is attached, since
        // statusBarWindow() then returns null.
        return (WindowManager.LayoutParams) statusBarWindow().getLayoutParams();
    }

    /** The titles of the panel's rows, top to bottom. */
    static List<String> titles(NotificationPanelView panel) {
        List<String> titles = new ArrayList<>();
        // Each row must be a ViewGroup whose child at index 1 is a TextView; any other row shape
        // throws a ClassCastException.
        for (int i = 0; i < panel.contentView.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) panel.contentView.getChildAt(i);
            titles.add(((TextView) row.getChildAt(1)).getText().toString());
        }
        return titles;
    }

    /**
     * Depth-first search, the root before its children, returning the first TextView whose whole
     * text equals text exactly, or null when none does.
     */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Locks or unlocks the keyguard and sends what the system sends then. */
    static void lock(KeyguardManager keyguard, boolean locked) {
        // The shadow's lock state is set before the broadcast, so a receiver that asks
        // KeyguardManager sees the new state.
        shadowOf(keyguard).setKeyguardLocked(locked);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(locked ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_USER_PRESENT));
        // Idling runs the broadcast delivery queued on the main looper before the caller makes its
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A swipe down from the top edge, which opens the panel whether or not the bar is hidden. */
    static void swipeDown(View window) {
        // Three events at x 10 moving down to y 60 and then 120, with no ACTION_UP, so the gesture
        // is still in progress when this returns.
        touch(window, MotionEvent.ACTION_DOWN, 0);
        touch(window, MotionEvent.ACTION_MOVE, 60);
        touch(window, MotionEvent.ACTION_MOVE, 120);
    }

    static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, so each event carries its own down time, and its
        // raw and local coordinates are equal.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
