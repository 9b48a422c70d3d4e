/*
 * Watches accessibility events and relays them to the rest of the app as broadcasts. When a window
 * comes to the front, it broadcasts ".START" with the package name, or ".PAUSE" for a blacklisted
 * package. It sends that broadcast only when the window's class resolves to a registered activity
 * or the window belongs to the system UI. On releases before Jelly Bean MR2, notifications from
 * other packages are also forwarded locally as an ADD intent. The blacklist is loaded from
 * preferences when the service connects, through a runnable held in a static field next to a
 * static handler.
 */
package com.welvelia.mns;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.HashSet;
import java.util.Set;

public class MaterialAccessibilityService extends AccessibilityService {
    Set<String> blacklist;
    private BroadcastReceiver receiver;
    public static Handler handler;
    public static Runnable blacklistLoader;

    /**
     * Looks up the activity registered under this package and class name. It returns null when
     * there is none, which the caller treats as "not an activity window".
     */
    private ActivityInfo getActivityInfo(final ComponentName component) {
        final PackageManager pm = getPackageManager();
        ActivityInfo info = null;
        try {
            info = pm.getActivityInfo(component, 0);
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        return info;
    }

    @Override
    public void onAccessibilityEvent(final AccessibilityEvent event) {
        // Only window-state and notification-state events are handled; every other event type is
        // ignored.
        if (event != null && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            final CharSequence capp = event.getPackageName();
            final String app = capp != null ? capp.toString() : "";
            final Intent broadcast = new Intent("com.welvelia.mns.WINDOW");
            // Only this app learns which app is in front.
            broadcast.setPackage(getPackageName());
            // Example: with "panel" false, the system UI is in the blacklist, so its windows send
            // ".PAUSE" with no "name" extra.
            if (blacklist.contains(app))
                broadcast.putExtra("action", ".PAUSE");
            else if (!blacklist.contains(app)) {
                broadcast.putExtra("action", ".START");
                broadcast.putExtra("name", app);
            }
            final CharSequence ccomponent = event.getClassName();
            final String component = ccomponent != null ? ccomponent.toString() : "";
            // The event's class name is paired with its package so the package manager can tell
            // whether the window is a registered activity.
            final ComponentName cn = new ComponentName(app, component);
            final ActivityInfo activityInfo = getActivityInfo(cn);
            final boolean isAct = activityInfo != null;
            // Only real activity windows (or the system UI) are reported
            if (isAct || app.equals("com.android.systemui"))
                sendBroadcast(broadcast);
        } else       if (event != null && event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            try {
                // The notification branch does nothing from Jelly Bean MR2 onward, and on those
                // releases only window events are requested anyway.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Notification notification = (Notification) event.getParcelableData();

                    if (notification != null) {
                        String pack = event.getPackageName().toString();
                        // Notifications posted by this app itself are not forwarded.
                        if (!pack.equals(getPackageName())) {
                            boolean isOngoing = (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0;
                            Intent intent = new Intent("com.welvelia.mns.action.ADD");
                            intent.putExtra("notification", notification);
                            intent.putExtra("packageName", pack);
                            intent.putExtra("isOngoing", isOngoing);
                            intent.putExtra("time", event.getEventTime());
                            // Sent through LocalBroadcastManager, so only receivers registered in
                            // this process get it. Any failure while building it, such as a null
                            // package name, is swallowed.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                    }
                }
            } catch (Exception ignored) {
            }

        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onServiceConnected() {
        final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Above JELLY_BEAN_MR1 only window changes are requested; older releases request every
        // event type, which is where notification events come from.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
            info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        else
            info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        setServiceInfo(info);
        // The no-argument Handler binds to the looper of the thread running this callback.
        handler = new Handler();
        blacklistLoader = new Runnable() {
            @Override
            public void run() {
                try {
                    // A value stored under "blacklist" that is not a string set throws
                    // ClassCastException; it is reset to an empty set and the field keeps its
                    // previous value. A copy, so the panel rule below leaves the stored set alone.
                    blacklist = new HashSet<>(getSharedPreferences("colorPrefs", MODE_PRIVATE).getStringSet("blacklist", new HashSet<String>()));
                } catch (ClassCastException ignored) {
                    getSharedPreferences("colorPrefs", MODE_PRIVATE).edit().putStringSet("blacklist", new HashSet<String>()).apply();
                }
            }
        };
        // Loaded at once, so the panel rule below applies to the stored blacklist.
        blacklistLoader.run();

        try {
            // "panel" lives in the default preferences, not in "colorPrefs". False or absent
            // blocks the system UI; true lets it through. The rule is applied only here, so a
            // later run of blacklistLoader replaces the set with the stored one alone.
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("panel", false))
                blacklist.add("com.android.systemui");
            else
                blacklist.remove("com.android.systemui");
        } catch (Exception e) {
            // Falls back to an empty set when none was loaded, so events can still query it.
            blacklist = new HashSet<>();
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
    }

    @Override
    public void onDestroy() {
    }
}
