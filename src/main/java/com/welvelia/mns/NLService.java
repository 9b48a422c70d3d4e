/*
 * Draws a custom status bar and notification panel as a system overlay window, and feeds it the
 * notifications this listener service receives. onCreate builds the window parameters, adds a
 * bottom scrim when a navigation bar is found and a zero-size probe view, and registers the
 * broadcast receivers and the event-bus listeners (id 0 recreates the window, id 1 expands the
 * panel). It then calls createStatusBarWindow, which inflates and adds the window. While collapsed
 * the window is as tall as the status bar, and it grows to full screen while the panel is
 * expanded; expandPanel and collapsePanel both change the shared panelParams. Notification
 * callbacks go to the window, but this app's own posted notifications are skipped.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import event.bus.core.Event;
import event.bus.core.EventBus;
import event.bus.core.EventListener;

import com.welvelia.mns.notificationpanel.NotificationPanelView;
import com.welvelia.mns.notificationpanel.StatusBarWindowView;
import com.welvelia.mns.notificationpanel.TransitionOverlay;
import com.welvelia.mns.stack.NotificationEntry;
import com.welvelia.mns.stack.ScrimView;
import com.welvelia.mns.util.FontUtils;
import com.welvelia.shades.util.DisplayUtils;

public class NLService extends NotificationListenerService {
    /**
     * Given to the window so it can dismiss notifications; it reaches the system only while the
     * listener is connected.
     */
    private NLService6.NotificationCanceller panelCallback;
    private BrightnessCallback brightnessCallback;
    public SharedPreferences prefs;

    private WindowManager windowManager;
    public NotificationPanelView notificationPanel;
    private StatusBarWindowView statusBarWindow;
    private WindowManager.LayoutParams panelParams;
    private WindowManager.LayoutParams scrimParams;

    private BroadcastReceiver closeReceiver;
    private BroadcastReceiver lockReceiver;
    private KeyguardManager keyguardManager;
    private EventListener recreateListener;

    private ScrimView scrimView;

    /**
     * Tracks whether scrimView is attached, so updateScrim adds or removes it at most once per
     * change.
     */
    private boolean scrimAdded = false;
    /**
     * Set while the remove-and-re-add sequence in actionReceiver is running; further broadcasts
     * are dropped until it is cleared.
     */
    private boolean actionInProgress = false;

    /**
     * collapsedHeight is the status bar height. navBarHeight is 0 when no navigation bar is found,
     * and in that case no scrim is created.
     */
    private int collapsedHeight, navBarHeight;
    private BroadcastReceiver actionReceiver;
    private TransitionOverlay transitionOverlay;
    private WindowManager.LayoutParams transitionParams;
    private EventListener expandListener;
    private View layoutProbe;
    /**
     * hiddenForLock is true while the lock receiver has taken the window off screen; it keeps the
     * lock receiver from removing or adding the window twice.
     */
    private boolean hiddenForLock = false, removeOnLockscreen;
    private String customCarrierName;
    private TextView carrierView;
    /**
     * overlayAllowed is computed once in onCreate. panelAtTop is set by the probe view's layout
     * listener.
     */
    private boolean overlayAllowed, panelAtTop;

    /**
     * Both callbacks use windowManager, panelParams and statusBarWindow, which are only set in
     * onCreate and createStatusBarWindow, so they must not run before then.
     */
    public NLService() {
        panelCallback = new NLService6.NotificationCanceller() {
            @Override
            public void cancelAll() {
                if (listenerConnected) {
                    cancelAllNotifications();
                }
            }

            @Override
            public void cancel(String key) {
                if (listenerConnected) {
                    cancelNotification(key);
                }
            }
        };
        brightnessCallback = new BrightnessCallback() {
            @Override
            public void onBrightnessModeChanged(boolean isAuto) {
                // Writes the system-wide brightness mode, then clears the window's brightness
                // override so the system brightness applies to the panel window.
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, isAuto ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                panelParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                windowManager.updateViewLayout(statusBarWindow, panelParams);
            }
        };
    }

    /**
     * The probe is a zero-size overlay with TOP gravity. On each layout it reads its on-screen y:
     * a y of 0 sets panelAtTop and removes the scrim, and any other y adds the scrim.
     */
    private void addLayoutProbe(WindowManager.LayoutParams params) {
        windowManager.addView(layoutProbe, params);
        layoutProbe.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                panelAtTop = location[1] == 0;
                updateScrim(!panelAtTop);
            }
        });
    }

    /**
     * Does nothing without overlay permission or a scrim. Exceptions are swallowed before the flag
     * changes, so a failed add leaves scrimAdded false and a later call tries again.
     */
    private void updateScrim(boolean showScrim) {
        if (!overlayAllowed || scrimView == null) {
            return;
        }
        try {
            if (showScrim && !scrimAdded) {
                windowManager.addView(scrimView, scrimParams);
                scrimAdded = true;
            } else if (!showScrim && scrimAdded) {
                windowManager.removeView(scrimView);
                scrimAdded = false;
            }
        } catch(Exception ignored){}
    }

    public interface OnCollapsedListener{
        void onCollapsed();
    }

    public interface CancelCallback{
        void cancelAll();
        void cancelOne(String str);
    }

    /**
     * Handed out by getBrightnessCallback; the implementation is created in the constructor.
     */
    public interface BrightnessCallback{
        void onBrightnessModeChanged(boolean isAuto);
    }

    /**
     * Set by onListenerConnected and cleared by onListenerDisconnected; guards the calls that need
     * a bound listener.
     */
    private boolean listenerConnected = false;
    /**
     * Notifications from this package are not shown in the panel.
     */
    private final String packageName = "com.welvelia.mns";

    /**
     * Inflates a new window on each call (from onCreate and from the recreate event), wires its
     * callbacks and fills it with notifications when connected. It adds the window when overlays
     * are allowed, or else opens the overlay permission screen. It then rereads the preferences
     * and registers the action and lock receivers again; those methods unregister the earlier
     * receivers first.
     */
    private void createStatusBarWindow() {
        if (debug) Log.d(logTag, "Updated layout");
        statusBarWindow = (StatusBarWindowView)
                LayoutInflater.from(this).inflate(R.layout.super_status_bar, null, false);
        statusBarWindow.setFocusableInTouchMode(true);
        statusBarWindow.setNoMan(panelCallback);
        notificationPanel = (NotificationPanelView) statusBarWindow
                .findViewById(R.id.notification_panel);
        notificationPanel.contentView.setNavBarHeight(navBarHeight);
        notificationPanel.setOnCollapsedListener(new NLService6.CollapseListener() {
            @Override
            public void onCollapsed() {
                collapsePanel();
            }
        });

        // An invisible panel is the collapsed state that the touch listener and the close receiver
        // test for.
        notificationPanel.setVisibility(View.INVISIBLE);
        statusBarWindow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While collapsed, any touch expands the panel when it is not at the top. When the
                // panel is at the top, a touch expands it only once a fullscreen swipe is ready;
                // otherwise the panel's handleFullscreenTouch handles it. While expanded, every
                // touch goes to the panel.
                boolean res = false;
                if (notificationPanel == null) {
                } else if (notificationPanel.getVisibility() == View.INVISIBLE) {
                    if (!panelAtTop) {
                        expandPanel();
                        res = notificationPanel.onTouchEvent(event);
                    } else if (notificationPanel.isFullscreenSwipeReady()) {
                        notificationPanel.clearFullscreenSwipe();
                        expandPanel();
                        res = notificationPanel.onTouchEvent(event);
                    } else {
                        res = notificationPanel.handleFullscreenTouch(event);
                    }
                } else {
                    res = notificationPanel.onTouchEvent(event);
                }
                return res;
            }
        });

        if (listenerConnected) {
            try {
                // The SecurityException from reading notifications is ignored, and the window
                // starts empty.
                statusBarWindow.setNotifications(getActiveNotifications(), getCurrentRanking());
            } catch (SecurityException ignored) {}
        }
        statusBarWindow.setScrimControllerWithNavbar(scrimView);
        try {
            // Settings.canDrawOverlays exists only from API 23 (M), so older versions add the
            // window directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                windowManager.addView(statusBarWindow, panelParams);
            }
            else if (Settings.canDrawOverlays(this)) {
                windowManager.addView(statusBarWindow, panelParams);
            }
            else {
                // No window is added in this branch. Starting an activity from a service needs
                // FLAG_ACTIVITY_NEW_TASK.
                startActivity(
                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                );
            }
        } catch (Exception e) {
        }
        // Read on every rebuild, so changed preferences take effect when the window is recreated.
        customCarrierName = prefs.getString("custom_carrier_name", null);
        removeOnLockscreen = prefs.getBoolean("remove_on_lockscreen", false);
        registerActionReceiver();
        registerLockReceiver();
    }

    private void registerActionReceiver() {
        // Only registered when the static flag on StatusBarWindowView is set; any previous
        // receiver is unregistered first, because this method runs again on every window rebuild.
        if (StatusBarWindowView.useTransitionOverlay) {
            if (actionReceiver != null)
                try {
                    unregisterReceiver(actionReceiver);
                } catch (IllegalStateException ignored) {
                }
            actionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A window that is not on screen (lockscreen, no permission) is left alone.
                    if (actionInProgress || statusBarWindow.getParent() == null) return;
                    actionInProgress = true;
                    // The handler uses the current thread's looper, so the posted steps run in
                    // order on that thread.
                    final Handler handler = new Handler();
                    try {
                        // Show a stand-in overlay while the status bar window is taken off and put back
                        transitionOverlay.copyFrom(statusBarWindow);
                        windowManager.addView(transitionOverlay, transitionParams);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted rather than run at once, so the overlay added just above
                                // is in place before the window goes away.
                                windowManager.removeView(statusBarWindow);
                            }
                        });
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // After 1150 ms the window is added again, and on the next message
                                // the overlay is removed and cleared.
                                windowManager.addView(statusBarWindow, panelParams);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        windowManager.removeView(transitionOverlay);
                                        transitionOverlay.setImageResource(0);
                                        transitionOverlay.clear();
                                    }
                                });
                                actionInProgress = false;
                            }
                        }, 1150);
                    } catch (Exception ignored) {
                        // Clears the flag when a step before the posts fails, so the next
                        // broadcast is handled.
                        actionInProgress = false;
                    }
                }
            };
            registerReceiver(actionReceiver, new IntentFilter("com.welvelia.mns.ACCESSIBILITY_PERFORM_ACTION"));
        }
    }

    private void registerLockReceiver() {
        // Registered only when lockscreen privacy or removal on the lockscreen is on. The keyguard
        // is checked on user-present, screen-off and screen-on events.
        if (StatusBarWindowView.lockscreenPrivacy || removeOnLockscreen) {
            if (lockReceiver != null)
                try {
                    unregisterReceiver(lockReceiver);
                } catch (IllegalStateException ignored) {
                }
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            lockReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // When locked, the window switches to public mode and, if removal is on, is
                    // removed once; when unlocked, it is added back once. hiddenForLock makes sure
                    // a remove is followed by an add and never by a second remove.
                    if (keyguardManager.isKeyguardLocked()) {
                        statusBarWindow.setLockscreenPublicMode(true);
                        if (removeOnLockscreen && !hiddenForLock) {
                            windowManager.removeView(statusBarWindow);
                            hiddenForLock = true;
                        }
                    } else {
                        statusBarWindow.setLockscreenPublicMode(false);
                        if (removeOnLockscreen && hiddenForLock) {
                            windowManager.addView(statusBarWindow, panelParams);
                            hiddenForLock = false;
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(lockReceiver, filter);
        }
    }

    private void registerRecreateListener() {
        // Event id 0 removes the current window, ignoring the exception when it is not attached,
        // and builds a new one.
        recreateListener = new EventListener() {
            @Override
            public void onEvent(Event e) {
                try {
                    windowManager.removeView(statusBarWindow);
                } catch (IllegalArgumentException ignored) {
                }
                // The new window is added even on the lockscreen, so it is no longer hidden.
                hiddenForLock = false;
                createStatusBarWindow();
            }
        };
        EventBus.getInstance().register(0, recreateListener);
    }

    private void registerExpandListener() {
        // Event id 1 only acts when a panel exists and is not expanded. The window is grown to
        // full screen first so that the panel's expand animation has room.
        expandListener = new EventListener() {
            @Override
            public void onEvent(Event e) {
                if (notificationPanel != null) {
                    if (!notificationPanel.isExpanded()) {
                        expandPanel();
                        notificationPanel.expand(true);
                    }
                }
            }
        };
        EventBus.getInstance().register(1, expandListener);
    }

    private void registerCloseReceiver() {
        // Collapses a visible panel when system dialogs are closed or the screen turns off.
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (notificationPanel != null)
                    if (notificationPanel.getVisibility() != View.INVISIBLE)
                        notificationPanel.collapse(false, 1.0f);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(closeReceiver, filter);
    }

    /**
     * Grows the window to full screen and makes it focusable. FLAG_NOT_TOUCH_MODAL lets touches
     * outside the window reach the windows behind it. collapsePanel reverses each of these
     * changes. The IllegalArgumentException comes when the window is not attached, for example
     * after it was removed on the lockscreen.
     */
    private void expandPanel() {
        if (statusBarWindow != null) {
            notificationPanel.setVisibility(View.VISIBLE);
            panelParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            panelParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            panelParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            try {
                windowManager.updateViewLayout(statusBarWindow, panelParams);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }


    /**
     * Compares the real display size with the size available to apps; any shortfall in either
     * dimension counts as a navigation bar. For example, a real height of 1920 and a usable height
     * of 1794 leave 126 pixels, so the result is true.
     */
    private boolean hasNavigationBar() {
        final Display d = windowManager.getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        d.getRealMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);

        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
    }

    /**
     * Called through the panel's collapse listener. It shrinks the window back to status bar
     * height and makes it non-focusable again, so the rest of the screen works normally.
     */
    public void collapsePanel() {
        if (statusBarWindow != null) {
            notificationPanel.setVisibility(View.INVISIBLE);
            panelParams.height = collapsedHeight;
            panelParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            panelParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            try {
                windowManager.updateViewLayout(statusBarWindow, panelParams);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    public void setCarrierView(TextView carrierTextView) {
        this.carrierView = carrierTextView;
    }

    /**
     * Adds the entry to the window again unless it is null or comes from this package.
     */
    public void postSnoozedNotification(NotificationEntry entry) {
        if (debug) Log.d(logTag, "onSnoozedNotificationPosted: " + entry);
        if (entry != null) {
            if (!entry.getPackageName().equals(packageName)) {
                statusBarWindow.addEntry(entry);
            }
        }
    }

    /**
     * A non-empty custom carrier name replaces the given text. Nothing happens until
     * setCarrierView has supplied a view.
     */
    public void updateCarrierText(String carrier) {
        if (carrierView != null) {
            if (customCarrierName == null || customCarrierName.isEmpty()) {
                carrierView.setText(carrier);
            } else {
                carrierView.setText(customCarrierName);
            }
        }
    }

    public BrightnessCallback getBrightnessCallback() {
        return brightnessCallback;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (debug) Log.d(logTag, "onCreated");
        // Static flag that is true from onCreate until onDestroy.
        running = true;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        collapsedHeight = DisplayUtils.getStatusBarHeight(getResources());
        navBarHeight = hasNavigationBar() ? DisplayUtils.getNavigationBarHeight(this, getResources()) : 0;
        // Full-screen, non-focusable parameters for the overlay that covers the screen while the
        // window is removed and added back.
        transitionParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSPARENT);
        transitionParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        transitionParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // The panel window starts collapsed: full width, as tall as the status bar, at the top of
        // the screen.
        panelParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                collapsedHeight,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        panelParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        panelParams.flags |= WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
        panelParams.gravity = Gravity.TOP;
        panelParams.y = 0;
        panelParams.x = 0;

        transitionOverlay = new TransitionOverlay(this);
        // Computed only here; every later check in this service uses this value.
        overlayAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
        // With BOTTOM gravity, a y of -navBarHeight moves the scrim down by its own height from
        // the usable bottom edge, which FLAG_LAYOUT_NO_LIMITS allows.
        if (navBarHeight != 0) {
            scrimView = new ScrimView(this);
            scrimParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    navBarHeight,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            scrimParams.gravity = Gravity.BOTTOM;
            scrimParams.y = -navBarHeight;
            // Clears the touch-modal bit set above; the final flags are NOT_FOCUSABLE and
            // LAYOUT_NO_LIMITS.
            scrimParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            scrimParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // The scrim is added at once; the probe's first layout may remove it again.
            updateScrim(true);
        } else {
            scrimView = null;
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.height = 0;
        params.width = 0;
        params.x = 0;
        params.y = 0;
        params.gravity = Gravity.TOP;
        layoutProbe = new View(this);

        // Without overlay permission the probe is never added, so panelAtTop keeps its default of
        // false.
        if (overlayAllowed) addLayoutProbe(params);

        registerCloseReceiver();
        registerExpandListener();
        // removeOnLockscreen has not been read yet at this point, so only the lockscreen privacy
        // flag can register the receiver here; createStatusBarWindow registers it again once the
        // preference has been read.
        registerLockReceiver();
        registerRecreateListener();

        // The font is loaded before the window is inflated, so the new views can use it.
        if (prefs.getBoolean("useProductSans", false)) FontUtils.loadProductSans(getApplicationContext());
        createStatusBarWindow();
    }

    @Override
    public void onDestroy() {
        if (debug) Log.d(logTag, "onDestroyed");
        running = false;
        unregisterReceiver(closeReceiver);
        EventBus.getInstance().unregister(1, expandListener);
        if (lockReceiver != null)
            unregisterReceiver(lockReceiver);
        if (actionReceiver != null)
            unregisterReceiver(actionReceiver);
        EventBus.getInstance().unregister(0, recreateListener);
        // Each window may be absent (removed on the lockscreen, never added, or no scrim), so each
        // removal ignores IllegalArgumentException.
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

    public static boolean running = false;
    private boolean debug = false;
    private String logTag = "YES-nls";

    /**
     * The connection can arrive after the window was built, so the current notifications are
     * pushed to the window here.
     */
    @Override
    public void onListenerConnected() {
        if (debug) Log.d(logTag, "onListenerConnected");
        listenerConnected = true;
        if (statusBarWindow != null)
            statusBarWindow.setNotifications(getActiveNotifications(), getCurrentRanking());
    }

    @Override
    public void onListenerDisconnected() {
        if (debug) Log.d(logTag, "onListenerDisconnected");
        listenerConnected = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap rankingMap) {
        if (debug) Log.d(logTag, "onNotificationPosted: " + sbn);
        if (sbn != null) {
            // Notifications from this app are not added to the window.
            if (!sbn.getPackageName().equals(packageName)) {
                statusBarWindow.addNotification(sbn, rankingMap);
            }
        }
    }

    @Override
    public void onNotificationRankingUpdate(RankingMap rankingMap) {
        if (debug) Log.d(logTag, "onRankingUpdate");
        if (rankingMap != null) {
            statusBarWindow.updateRanking(rankingMap);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap) {
        if (debug) Log.d(logTag, "onNotificationRemoved: " + sbn);
        if (sbn != null) {
            // Removal goes by the notification's key, and the new ranking is passed along with it.
            statusBarWindow.removeNotification(sbn.getKey(), rankingMap);
        }
    }
}
