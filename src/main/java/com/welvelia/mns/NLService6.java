/*
 * Replaces the system notification shade with an overlay window fed by this notification listener.
 * onCreate prepares window parameters for a status-bar-height strip, a full-screen transition
 * overlay, a navigation bar scrim and a zero-size layout probe, registers broadcast receivers and
 * event bus listeners, then calls buildStatusBarWindow, which inflates the panel and adds its
 * window. Touches on the strip call expandPanel, which grows the window to full screen, and the
 * panel's collapse callback shrinks it back through collapsePanel. Event bus channel 0 rebuilds
 * the window, 1 expands it and 6 runs a remove-and-re-add transition, while posted, ranked and
 * removed notifications are forwarded to the window.
 */
package com.welvelia.mns;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.welvelia.mns.notificationpanel.NotificationPanelView;
import com.welvelia.mns.notificationpanel.StatusBarWindowView;
import com.welvelia.mns.notificationpanel.TransitionOverlay;
import com.welvelia.mns.stack.ScrimView;
import com.welvelia.mns.stack.NotificationEntry;
import com.welvelia.mns.util.FontUtils;
import com.welvelia.shades.util.DisplayUtils;

import event.bus.core.Event;
import event.bus.core.EventBus;
import event.bus.core.EventListener;

public class NLService6 extends NotificationListenerService {


    /**
     * True between onCreate and onDestroy; static so other classes can read it without a reference
     * to the service.
     */
    public static boolean isRunning = false;
    /**
     * Tracks whether the scrim, and with removeInFullscreen the status bar window, are currently
     * added, so setWindowsAttached never adds or removes them twice.
     */
    private boolean windowsAttached = false;
    private WindowManager windowManager;
    private int statusBarHeight;
    /**
     * panelParams is shared by every add, update and re-add of statusBarWindow; expandPanel and
     * collapsePanel change it in place.
     */
    private WindowManager.LayoutParams panelParams, transitionParams, scrimParams;
    public NotificationPanelView panel;
    /**
     * A zero-size window whose on-screen position tells whether the top of the screen is free.
     */
    private View layoutProbe;
    private BroadcastReceiver closeDialogsReceiver, userPresentReceiver;
    private KeyguardManager keyguardManager;
    /**
     * atTop comes from the layout probe, transitioning blocks overlapping transitions,
     * hiddenOnLockscreen records that the lockscreen receiver removed the window, and both remove
     * flags are read from preferences in buildStatusBarWindow.
     */
    private boolean atTop, transitioning = false, overlayAllowed, removeOnLockscreen, hiddenOnLockscreen = false, removeInFullscreen;
    private StatusBarWindowView statusBarWindow;
    private String customCarrierName;
    public SharedPreferences prefs;
    private ScrimView scrimView;
    private NotificationCanceller notificationCallbacks;
    private BrightnessListener brightnessCallbacks;
    private TransitionOverlay transitionOverlay;
    private int navBarHeight;
    private boolean debug = false;
    private String logTag = "YES-nls";
    private EventListener overlayListener;

    /**
     * The probe is added only below Android O. On each layout it reads its screen position: y 0
     * sets atTop and detaches the scrim and, if enabled, the status bar window; any other y
     * attaches them again.
     */
    private void addLayoutProbe(WindowManager.LayoutParams params) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            windowManager.addView(layoutProbe, params);
            layoutProbe.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    atTop = location[1] == 0;
                    setWindowsAttached(!atTop);
                }
            });
        }
    }

    /**
     * Acts only with overlay permission and when there is something to move: a scrim, which exists
     * only with a navigation bar, or the removeInFullscreen option. Window manager exceptions are
     * swallowed and not retried.
     */
    private void setWindowsAttached(boolean attach) {
        if (overlayAllowed && (scrimView != null || removeInFullscreen)) {
            try {
                if (attach && !windowsAttached) {
                    if (scrimView != null) {
                        windowManager.addView(scrimView, scrimParams);
                    }
                    windowsAttached = true;
                    if (removeInFullscreen) {
                        windowManager.addView(statusBarWindow, panelParams);
                        panel.resetState();
                    }
                } else if (!attach && windowsAttached) {
                    if (scrimView != null) {
                        windowManager.removeView(scrimView);
                    }
                    windowsAttached = false;
                    if (removeInFullscreen) {
                        windowManager.removeView(statusBarWindow);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Inflates a fresh window on every call, from onCreate and from the channel-0 rebuild
     * listener. Preferences are read after the window is added and the two registrations that
     * depend on them come last, so a rebuild also picks up changed settings.
     */
    private void buildStatusBarWindow() {
        if (debug) {
            Log.d(logTag, "Updated layout");
        }

        statusBarWindow = (StatusBarWindowView) LayoutInflater.from(this).inflate(R.layout.super_status_bar, null, false);
        statusBarWindow.setFocusableInTouchMode(true);
        statusBarWindow.setNoMan(notificationCallbacks);
        panel = (NotificationPanelView) statusBarWindow.findViewById(R.id.notification_panel);
        panel.contentView.setNavBarHeight(navBarHeight);
        panel.setOnCollapsedListener(new CollapseListener() {
            @Override
            public void onCollapsed() {
                collapsePanel();
            }
        });
        // The panel starts hidden while the window is only a status-bar strip; the touch listener
        // uses this visibility to tell collapsed from expanded.
        panel.setVisibility(View.INVISIBLE);

        // On the collapsed strip outside fullscreen, any touch expands the panel and is forwarded
        // to it. In fullscreen (atTop) the panel handles touches itself until it reports a swipe
        // as ready, and only then expands. Once visible, every touch goes straight to the panel.
        statusBarWindow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (panel == null) {
                    return false;
                }
                if (panel.getVisibility() == View.INVISIBLE) {
                    if (atTop) {
                        if (panel.isFullscreenSwipeReady()) {
                            panel.clearFullscreenSwipe();
                            expandPanel();
                            return panel.onTouchEvent(event);
                        } else {
                            return panel.handleFullscreenTouch(event);
                        }

                    } else {
                        expandPanel();
                        return panel.onTouchEvent(event);
                    }
                }
                return panel.onTouchEvent(event);
            }
        });

        try {
            // Seeds the panel with current notifications; a failure is ignored because
            // onListenerConnected loads them again.
            statusBarWindow.setNotifications(getActiveNotifications(),getCurrentRanking());
        } catch (Exception ignored) {
        }
        statusBarWindow.setScrimControllerWithNavbar(scrimView);
        try {
            // Below Android M overlay permission needs no grant; from M on, without it the window
            // is not added and the overlay permission screen opens instead, as a new task because
            // a service has no activity stack.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                windowManager.addView(statusBarWindow, panelParams);
            } else if (Settings.canDrawOverlays(this)) {
                windowManager.addView(statusBarWindow, panelParams);
            } else {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()))
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception ignored) {
        }
        customCarrierName = prefs.getString("custom_carrier_name", null);
        removeOnLockscreen = prefs.getBoolean("remove_on_lockscreen", false);
        removeInFullscreen = prefs.getBoolean("remove_in_fullscreen", false);
        registerTransitionListener();
        registerLockscreenReceiver();
    }

    /**
     * Registered at most once, since overlayListener stays set, and only when the window class
     * enables transition overlays. For each event with code 0 or more, a copy of the window is
     * shown in transitionOverlay, the real window is removed on the next handler turn and re-added
     * 1200 ms later, and the overlay comes off one turn after that.
     */
    private void registerTransitionListener() {
        if (StatusBarWindowView.useTransitionOverlay && overlayListener == null) {
            overlayListener = new EventListener() {
                @Override
                public void onEvent(Event e) {
                    // transitioning drops events that arrive during the 1200 ms sequence. A window
                    // that is not on screen (lockscreen, fullscreen, no permission) is left alone.
                    if (!transitioning && (e.getCode() >= 0) && statusBarWindow.getParent() != null) {
                        transitioning = true;
                        // The Handler is bound to the calling thread's looper, so every step below
                        // runs in order on that thread.
                        final Handler handler = new Handler();

                        // The overlay covers the status bar window while it is removed and added again
                        transitionOverlay.copyFrom(statusBarWindow);

                        try {
                            windowManager.addView(transitionOverlay, transitionParams);
                        } catch (IllegalStateException ignored) {
                        }

                        // The removal waits for the next message on this looper, after the overlay
                        // has been added above.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    windowManager.removeView(statusBarWindow);
                                } catch (IllegalStateException ignored) {
                                }
                            }
                        });

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    windowManager.addView(statusBarWindow, panelParams);
                                } catch (IllegalStateException ignored) {
                                }
                                // The overlay comes off one turn after the re-add, so the window
                                // is back before the cover goes; transitioning is cleared at once,
                                // before that posted step runs.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            windowManager.removeView(transitionOverlay);
                                        } catch (IllegalStateException ignored) {
                                        }
                                        transitionOverlay.clear();
                                    }
                                });

                                transitioning = false;
                            }
                        }, 1200L);
                    }
                }
            };
            EventBus.getInstance().register(6, overlayListener);
        }
    }

    /**
     * Active only when lockscreen privacy or removal is on. Any earlier receiver is unregistered
     * first, because this runs from onCreate and again from each buildStatusBarWindow. On
     * user-present and screen on/off broadcasts the keyguard state decides: locked removes the
     * window if removal is on and turns on public mode; unlocked re-adds it and turns public mode
     * off. hiddenOnLockscreen stops repeated broadcasts from removing or adding twice.
     */
    private void registerLockscreenReceiver() {
        if (StatusBarWindowView.lockscreenPrivacy || removeOnLockscreen) {
            if (userPresentReceiver != null) {
                try {
                    unregisterReceiver(userPresentReceiver);
                } catch (IllegalArgumentException ignored) {
                }
            }
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            userPresentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        if (keyguardManager.isKeyguardLocked()) {
                            if (removeOnLockscreen && !hiddenOnLockscreen) {
                                windowManager.removeView(statusBarWindow);
                                hiddenOnLockscreen = true;
                            }
                            statusBarWindow.setLockscreenPublicMode(true);
                        } else {
                            if (removeOnLockscreen && hiddenOnLockscreen) {
                                windowManager.addView(statusBarWindow, panelParams);
                                hiddenOnLockscreen = false;
                            }
                            statusBarWindow.setLockscreenPublicMode(false);
                        }
                    } catch (Exception ignored) {
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);

            registerReceiver(userPresentReceiver, intentFilter);
        }
    }

    /**
     * Unregistering channel 0 first keeps a single rebuild listener.
     */
    private void registerRebuildListener() {
        EventBus.getInstance().unregister(0);
        EventListener rebuildListener = new EventListener() {
            @Override
            public void onEvent(Event e) {
                try {
                    windowManager.removeView(statusBarWindow);
                } catch (IllegalArgumentException ignored) {
                }
                // The new window is added even on the lockscreen, so it is no longer hidden.
                hiddenOnLockscreen = false;
                buildStatusBarWindow();
            }
        };
        EventBus.getInstance().register(0, rebuildListener);
    }

    /**
     * Channel 1 expands only a panel that is not already expanded; expandPanel resizes the window
     * and makes the panel visible before panel.expand(true) is called.
     */
    private void registerExpandListener() {
        EventBus.getInstance().unregister(1);
        EventListener expandListener = new EventListener() {
            @Override
            public void onEvent(Event e) {
                if (panel != null && !panel.isExpanded()) {
                    expandPanel();
                    panel.expand(true);
                }
            }
        };
        EventBus.getInstance().register(1, expandListener);
    }

    /**
     * System dialog dismissals and screen off collapse the panel whenever it is visible.
     */
    private void registerDialogReceiver() {
        closeDialogsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (panel != null && panel.getVisibility() != View.INVISIBLE)
                    panel.collapse(false, 1.0F);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(closeDialogsReceiver, filter);
    }

    /**
     * Returns the window to a status-bar-height strip. FLAG_NOT_FOCUSABLE also makes the window
     * not touch modal, so touches outside the strip reach the apps below.
     */
    private void collapsePanel() {
        if (statusBarWindow != null) {
            panel.setVisibility(View.INVISIBLE);
            panelParams.height = statusBarHeight;
            panelParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            panelParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            updateWindowLayout();
        }
    }

    /**
     * Grows the window to full screen and clears FLAG_NOT_FOCUSABLE so it can take focus and key
     * input; the panel is made visible first.
     */
    private void expandPanel() {
        if (statusBarWindow != null) {
            panel.setVisibility(View.VISIBLE);
            panelParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            panelParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            panelParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            updateWindowLayout();
        }
    }

    /**
     * IllegalArgumentException comes when the window is not attached, for example while hidden on
     * the lockscreen or without overlay permission; the changed params still take effect at the
     * next addView because they are shared.
     */
    private void updateWindowLayout() {
        try {
            windowManager.updateViewLayout(statusBarWindow, panelParams);
        } catch (IllegalArgumentException ignored) {
        }

    }


    /**
     * Compares the real display size with the size available to apps and treats any difference as
     * a navigation bar. Example: a real height of 2340 and a usable height of 2214 differ by 126,
     * so the result is true.
     */
    private boolean hasNavigationBar() {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        display.getRealMetrics(realDisplayMetrics);
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;
        return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
    }

    /**
     * Called by the panel once it has collapsed; the service answers by shrinking its window.
     */
    public interface CollapseListener {
        void onCollapsed();
    }

    /**
     * Handed to the window so its views can dismiss notifications through this listener service.
     */
    public interface NotificationCanceller {
        void cancelAll();

        void cancel(String key);
    }

    /**
     * Exposed through getBrightnessCallbacks; the implementation is built in the constructor.
     */
    public interface BrightnessListener {
        void onBrightnessModeChanged(boolean automaticMode);
    }

    public BrightnessListener getBrightnessCallbacks() {
        return brightnessCallbacks;
    }

    /**
     * Notifications and snoozed entries from this package are never shown in the panel.
     */
    private final String ownPackage = "com.welvelia.mns";


    public void postSnoozedNotification(NotificationEntry entry) {
        if (debug) {
            Log.d(logTag, "onSnoozedNotificationPosted: " + entry);
        }

        if (entry != null && !entry.getPackageName().equals(ownPackage)) {
            statusBarWindow.addEntry(entry);
        }
    }

    /**
     * Chooses the text in this order: the custom_carrier_name preference when non-empty, then the
     * argument, then the network operator name. Example: with no preference and a null argument,
     * the operator name is shown. Nothing happens while the panel is null.
     */
    public void updateCarrierText(String customCarrier) {
        if (customCarrierName != null && !customCarrierName.isEmpty()) {
            customCarrier = customCarrierName;
        }
        if (panel != null) {
            if ((customCarrier == null || customCarrier.isEmpty())) {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                customCarrier = telephonyManager.getNetworkOperatorName();
            }
            panel.setCarrierText(customCarrier);
        }
    }

    /**
     * The callbacks are created in the constructor, before onCreate, and touch service state only
     * when invoked. A SecurityException from cancelling is swallowed, leaving the notifications in
     * place.
     */
    public NLService6() {
        notificationCallbacks = new NotificationCanceller() {
            @Override
            public void cancelAll() {
                try {
                    cancelAllNotifications();
                } catch (SecurityException ignored) {
                }
            }

            @Override
            public void cancel(String key) {
                try {
                    cancelNotification(key);
                } catch (SecurityException ignored) {
                }
            }
        };
        brightnessCallbacks = new BrightnessListener() {
            @Override
            public void onBrightnessModeChanged(boolean automaticMode) {
                // Writing SCREEN_BRIGHTNESS_MODE changes the mode for the whole device, not only
                // while the panel is open.
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        automaticMode ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                                : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                // Dropping the window's brightness override lets the system brightness apply.
                panelParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                windowManager.updateViewLayout(statusBarWindow, panelParams);
            }
        };
    }

    /**
     * Order matters: the window manager must exist before hasNavigationBar, and prefs before
     * buildStatusBarWindow, which runs last after every listener and receiver is registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (debug) {
            Log.d(logTag, "onCreated");
        }

        isRunning = true;

        windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        statusBarHeight = DisplayUtils.getStatusBarHeight(getResources());
        // A navBarHeight of 0 turns the scrim off entirely.
        navBarHeight = hasNavigationBar() ? DisplayUtils.getNavigationBarHeight(this, getResources()) : 0;

        // Full-screen, non-focusable params for the overlay shown during a channel-6 transition.
        transitionParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);

        transitionParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        transitionParams.height = WindowManager.LayoutParams.MATCH_PARENT;


        // The panel window starts as a full-width strip of status bar height at the top of the
        // screen; expandPanel and collapsePanel resize this same object.
        panelParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                statusBarHeight,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        panelParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        panelParams.flags |= WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
        panelParams.gravity = Gravity.TOP;
        panelParams.y = 0;
        panelParams.x = 0;


        transitionOverlay = new TransitionOverlay(this);

        // Decided once here, so a permission granted later leaves the probe and the attach logic
        // off until the service is created again.
        overlayAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
        if (navBarHeight != 0) {
            scrimView = new ScrimView(this);
            scrimParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    navBarHeight,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            scrimParams.gravity = Gravity.BOTTOM;
            // With bottom gravity and FLAG_LAYOUT_NO_LIMITS, a negative y moves the scrim down by
            // its own height, past the usable bottom edge onto the navigation bar area.
            scrimParams.y = -navBarHeight;
            // removeInFullscreen is still false here because buildStatusBarWindow reads it later,
            // so only the scrim is attached.
            setWindowsAttached(true);
        } else {
            scrimView = null;
        }

        // Zero-size, non-focusable, non-touch-modal params for the layout probe, anchored at the
        // top.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.height = 0;
        params.width = 0;
        params.x = 0;
        params.y = 0;
        params.gravity = Gravity.TOP;


        layoutProbe = new View(this);
        if (overlayAllowed) {
            addLayoutProbe(params);
        }


        if (prefs.getBoolean("useProductSans", false)) {
            FontUtils.loadProductSans(getApplicationContext());
        }
        registerDialogReceiver();
        registerExpandListener();
        // Runs before the preferences are read, so only lockscreenPrivacy can enable it here;
        // buildStatusBarWindow registers it again with the read values.
        registerLockscreenReceiver();
        registerRebuildListener();
        buildStatusBarWindow();
    }

    /**
     * Releases channels 0, 1 and 6 and both receivers, then removes each window;
     * IllegalArgumentException covers windows that were never added or were already removed.
     */
    @Override
    public void onDestroy() {
        if (debug) {
            Log.d(logTag, "onDestroyed");
        }

        isRunning = false;
        unregisterReceiver(closeDialogsReceiver);
        EventBus.getInstance().unregister(0);
        EventBus.getInstance().unregister(6, overlayListener);
        EventBus.getInstance().unregister(1);
        if (userPresentReceiver != null) {
            unregisterReceiver(userPresentReceiver);
        }
        try {
            windowManager.removeView(statusBarWindow);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            if (scrimView != null)
                windowManager.removeView(scrimView);
        } catch (IllegalArgumentException ignored) {
        }

        try {
            windowManager.removeView(layoutProbe);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Reloads the notifications once the listener is bound. A SecurityException causes one retry
     * after 3.6 seconds and a toast if that also fails; event 3 is posted in every case.
     */
    @Override
    public void onListenerConnected() {
        if (debug) {
            Log.d(logTag, "onListenerConnected");
        }

        if (statusBarWindow != null) {
            try {
                statusBarWindow.setNotifications(getActiveNotifications(),getCurrentRanking());
            } catch (NullPointerException ignored) {
            } catch (SecurityException e) {
                statusBarWindow.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            statusBarWindow.setNotifications(getActiveNotifications(),getCurrentRanking());
                        } catch (Exception ex) {

                            Toast.makeText(NLService6.this, "Couldn't read notifications. Please try a phone reboot.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 3600L);
            }
        }
        EventBus.getInstance().post(3);
    }

    @Override
    public void onListenerDisconnected() {
        if (debug) {
            Log.d(logTag, "onListenerDisconnected");
        }
    }


    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap ranking) {
        if (debug) {
            Log.d(logTag, "onNotificationPosted: " + sbn);
        }

        // Own notifications are filtered out; all others go to the window together with the
        // ranking.
        if (sbn != null && !sbn.getPackageName().equals(ownPackage)) {
            statusBarWindow.addNotification(sbn, ranking);
        }
    }

    @Override
    public void onNotificationRankingUpdate(RankingMap rankingMap) {
        if (debug) {
            Log.d(logTag, "onRankingUpdate");
        }
        // A null ranking map is ignored.
        if (rankingMap != null) {
            statusBarWindow.updateRanking(rankingMap);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn,RankingMap ranking) {
        if (debug) {
            Log.d(logTag, "onNotificationRemoved: " + sbn);
        }

        // Removal is by key and passes along the new ranking.
        if (sbn != null) {
            statusBarWindow.removeNotification(sbn.getKey(),ranking);
        }
    }


}
