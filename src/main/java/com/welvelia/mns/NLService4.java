package com.welvelia.mns;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.welvelia.mns.notificationpanel.NotificationPanelView;
import com.welvelia.mns.notificationpanel.StatusBarWindowView;
import com.welvelia.mns.notificationpanel.TransitionOverlay;
import com.welvelia.mns.stack.ScrimView;
import com.welvelia.mns.stack.NotificationEntry;
import com.welvelia.shades.util.DisplayUtils;

import event.bus.core.Event;
import event.bus.core.EventBus;
import event.bus.core.EventListener;

public class NLService4 extends NotificationListenerService {
    public static boolean isRunning = false;
    public SharedPreferences prefs;
    public NotificationPanelView notificationPanel;
    private View anchorView; // anchor view: an empty view at the top of the screen used to detect where the window starts
    private int statusBarHeight;
    private int navBarHeight; // Navigation bar height
    private boolean anchorAtTop; // whether the anchor view sits at the very top of the screen
    private boolean scrimAdded = false; // Whether the scrim is added to the window
    private boolean canDrawOverlays; // whether overlays can be drawn
    private BroadcastReceiver dismissReceiver;
    private EventListener showPanelCallback;
    private StatusBarWindowView statusBarWindow;
    private WindowManager.LayoutParams statusBarParams;
    private WindowManager windowManager;
    private TextView carrierView;
    private String customCarrierName; // Custom carrier name
    private boolean removeOnLockscreen; // Whether should remove status bar on lock screen
    private boolean snapshotShowing = false; // Whether the snapshot is shown in place of the status bar window
    private boolean hiddenOnLockscreen = false; // Whether the status bar window is removed for the lock screen
    private boolean debug = false;
    private String tag = "YES-nls";
    private KeyguardManager keyguardManager;
    private BroadcastReceiver lockscreenReceiver;
    private BroadcastReceiver accessibilityReceiver;
    private EventListener recreateCallback;
    private final String ownPackage = "com.welvelia.mns";
    private WindowManager.LayoutParams snapshotParams;
    private TransitionOverlay snapshotView; // Shown while the status bar window is removed for an accessibility action
    private ScrimView navBarScrim; // Scrim to be added to the bottom
    private WindowManager.LayoutParams scrimParams; // LayoutParams for the scrim
    private boolean listenerConnected = false;
    private NLService6.NotificationCanceller cancelListener = new NLService6.NotificationCanceller() {
        @Override
        public void cancel(String key) {
            // Calls are dropped while the listener is unbound, because cancelling needs a
            // connected listener.
            if (listenerConnected) NLService4.this.cancelNotification(key);
        }

        @Override
        public void cancelAll() {
            if (listenerConnected) cancelAllNotifications();
        }
    };
    private BrightnessModeListener brightnessModeListener = new BrightnessModeListener() {
        @Override
        public void onBrightnessModeChanged(boolean automatic) {
            // Writing this system setting needs the write-settings permission.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    automatic ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC :
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            // Without an override the window follows the system brightness again
            statusBarParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            windowManager.updateViewLayout(statusBarWindow, statusBarParams);
        }
    };

    // Add the anchor view with the correct layout params to the window, as well as the listener
    // that determines the place of the screen
    private void addAnchorView(WindowManager.LayoutParams anchorParams) {
        windowManager.addView(anchorView, anchorParams);
        anchorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Recomputed on every layout pass. The zero-size anchor is pinned to the top, so a
                // non-zero on-screen y means the overlay's origin is pushed down. In that case the
                // bottom scrim is shown.
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                NLService4.this.anchorAtTop = location[1] == 0;
                setScrimVisible(!NLService4.this.anchorAtTop);
            }
        });
    }

    private void setScrimVisible(boolean visible) {
        // This is a no-op without overlay permission or without a navigation bar, where
        // navBarScrim is null. scrimAdded keeps add and remove paired, so the scrim is never
        // attached twice or removed when detached. On an exception, scrimAdded keeps its old
        // value.
        if (!canDrawOverlays || navBarScrim == null) return;
        try {
            if (visible && !scrimAdded) {
                windowManager.addView(navBarScrim, scrimParams);
                scrimAdded = true;
                return;
            }
            if (!visible && scrimAdded) {
                windowManager.removeView(navBarScrim);
                scrimAdded = false;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds the status bar as a window
     * Also registers the accessibility action receiver
     */
    private void createStatusBar() {
        if (debug) Log.d(tag, "Updated layout");
        statusBarWindow = (StatusBarWindowView) LayoutInflater.from(this).inflate(R.layout.super_status_bar, null, false);
        statusBarWindow.setFocusableInTouchMode(true);
        statusBarWindow.setNoMan(cancelListener);
        notificationPanel = statusBarWindow.findViewById(R.id.notification_panel);
        notificationPanel.contentView.setNavBarHeight(navBarHeight); // Set the navigation bar height
        notificationPanel.setOnCollapsedListener(new NLService6.CollapseListener() {
            @Override
            public void onCollapsed() {
                collapsePanel();
            }
        });
        notificationPanel.setVisibility(View.INVISIBLE);
        statusBarWindow.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (notificationPanel == null) {
                    return false;
                }
                // INVISIBLE means collapsed. When the anchor is not at the top, any touch expands
                // the panel. At the top, a pending reset expands after resetting. Otherwise the
                // panel's intercept check alone decides whether the touch is taken.
                if (notificationPanel.getVisibility() == View.INVISIBLE) {
                    if (!anchorAtTop) {
                        expandPanel();
                        return notificationPanel.onTouchEvent(event);
                    } else if (notificationPanel.isFullscreenSwipeReady()) {
                        notificationPanel.clearFullscreenSwipe();
                        expandPanel();
                        return notificationPanel.onTouchEvent(event);
                    } else {
                        return notificationPanel.handleFullscreenTouch(event);
                    }
                }
                return notificationPanel.onTouchEvent(event);
            }
        });
        if (listenerConnected) {
            // Skipped until the listener is bound. onListenerConnected fills the window in later,
            // whichever happens first.
            statusBarWindow.setNotifications(getActiveNotifications(), getCurrentRanking());
        }
        statusBarWindow.setScrimControllerWithNavbar(navBarScrim);
        try {
            // Below M the overlay permission is granted at install, so the window is added
            // directly. On M and later without permission, the user is sent to settings and the
            // window is not added this time. Any add failure is swallowed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                windowManager.addView(statusBarWindow, statusBarParams);
            } else {
                if (Settings.canDrawOverlays(this)) {
                    windowManager.addView(statusBarWindow, statusBarParams);
                } else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + this.getPackageName()));
                    startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        } catch (Exception ignored) {
        }
        customCarrierName = prefs.getString("custom_carrier_name", null);
        removeOnLockscreen = prefs.getBoolean("remove_on_lockscreen", false);
        registerAccessibilityReceiver();
    }

    /**
     * Registers a receiver for the accessibility action broadcast.
     * While the action runs, the status bar window is replaced by a snapshot of itself
     * and added back after a short delay.
     */
    private void registerAccessibilityReceiver() {
        // The null check registers this only once, even though the recreate callback runs
        // createStatusBar again.
        if (accessibilityReceiver == null && StatusBarWindowView.useTransitionOverlay) {
            accessibilityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    // Ignores further broadcasts while a swap is in progress, and while the window
                    // is not on screen. The flag is cleared in the delayed runnable, or at once
                    // when the swap fails to start.
                    if (!snapshotShowing && statusBarWindow.getParent() != null) {
                        snapshotShowing = true;
                        // Created on the thread that delivers the broadcast, which is the main
                        // thread for receivers registered without a handler. All three steps run
                        // there in order.
                        final Handler handler = new Handler();
                        try {
                            // The snapshot window goes up before the real window is removed, so
                            // the screen shows the image during the gap. The removal is posted to
                            // a later pass of this thread's looper.
                            snapshotView.copyFrom(statusBarWindow);
                            windowManager.addView(snapshotView, snapshotParams);
                            handler.post(new Runnable() { // Remove the status bar window immediately
                                public void run() {
                                    windowManager.removeView(statusBarWindow);
                                }
                            });
                            // After 1150 ms the real window is added back. Removing the snapshot
                            // is posted again, so the real window is in place before the image
                            // goes.
                            handler.postDelayed(new Runnable() {// Shows the window back
                                // Take the snapshot off
                                public void run() {
                                    windowManager.addView(statusBarWindow, statusBarParams);
                                    handler.post(new Runnable() {
                                        public void run() {
                                            windowManager.removeView(snapshotView);
                                            snapshotView.setImageResource(0);
                                            snapshotView.clear();
                                        }
                                    });
                                    snapshotShowing = false;
                                }
                            }, 1150);
                        } catch (Exception ignored) {
                            snapshotShowing = false;
                        }
                    }
                }
            };
            registerReceiver(accessibilityReceiver, new IntentFilter("com.welvelia.mns.ACCESSIBILITY_PERFORM_ACTION"));
        }
    }

    /**
     * On the following events the lockscreen public mode is updated from the keyguard state,
     * and the window is removed or added back when it should be removed on the lock screen:
     * ACTION_USER_PRESENT
     * ACTION_SCREEN_ON
     * ACTION_SCREEN_OFF
     */
    private void registerLockscreenReceiver() {
        if (StatusBarWindowView.lockscreenPrivacy || removeOnLockscreen) {
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            lockscreenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The three actions are handled alike. The state comes from the keyguard, not
                    // from which action arrived. hiddenOnLockscreen pairs each removal with one add.
                    if (keyguardManager.isKeyguardLocked()) {
                        statusBarWindow.setLockscreenPublicMode(true);
                        if (removeOnLockscreen && !hiddenOnLockscreen) {
                            windowManager.removeView(statusBarWindow);
                            hiddenOnLockscreen = true;
                        }
                    } else {
                        statusBarWindow.setLockscreenPublicMode(false);
                        if (removeOnLockscreen && hiddenOnLockscreen) {
                            windowManager.addView(statusBarWindow, statusBarParams);
                            hiddenOnLockscreen = false;
                        }
                    }
                }
            };
            IntentFilter lockscreenFilters = new IntentFilter();
            lockscreenFilters.addAction(Intent.ACTION_USER_PRESENT);
            lockscreenFilters.addAction(Intent.ACTION_SCREEN_OFF);
            lockscreenFilters.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(lockscreenReceiver, lockscreenFilters);
        }
    }

    // Register a callback that removes and recreates the status bar window
    private void registerRecreateCallback() {
        recreateCallback = new EventListener() {
            @Override
            public void onEvent(Event e) {
                // The old window is detached before the fields are cleared and rebuilt.
                // createStatusBar re-reads the carrier and lockscreen preferences and skips
                // registering the accessibility receiver again.
                try {
                    windowManager.removeView(statusBarWindow);
                } catch (IllegalArgumentException ignored) { // not attached, e.g. on the lock screen
                }
                // The new window is added even on the lock screen, so it is no longer hidden.
                hiddenOnLockscreen = false;
                notificationPanel = null;
                statusBarWindow = null;
                createStatusBar();
            }
        };
        EventBus.getInstance().register(0, recreateCallback);
    }

    // Register a callback to show the panel
    private void registerShowPanelCallback() {
        showPanelCallback = new EventListener() {
            @Override
            public void onEvent(Event e) {
                if (notificationPanel != null && !notificationPanel.isExpanded()) { //Proceed only if needed
                    // Makes the window full-height and focusable before the panel animates open.
                    // Otherwise the animation would be clipped to the strip.
                    expandPanel();
                    notificationPanel.expand(true);
                }
            }
        };
        EventBus.getInstance().register(1, showPanelCallback);
    }

    // Collapses the panel when system dialogs are closed or the screen turns off
    private void registerDismissReceiver() {
        dismissReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Only acts while expanded; a collapsed panel is INVISIBLE.
                if (notificationPanel != null && notificationPanel.getVisibility() != View.INVISIBLE) {
                    notificationPanel.collapse(false, 1.0f);
                }
            }
        };
        IntentFilter dismissFilters = new IntentFilter();
        dismissFilters.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        dismissFilters.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(dismissReceiver, dismissFilters);
    }

    // Changes the status bar to expanded.
    // Removes the FLAG_NOT_FOCUSABLE flag
    private void expandPanel() {
        if (statusBarWindow != null) {
            notificationPanel.setVisibility(View.VISIBLE);
            // While expanded the window covers the screen and can take key input. NOT_TOUCH_MODAL
            // stays set so touches outside the window go to windows behind it.
            statusBarParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            statusBarParams.flags = statusBarParams.flags & ~LayoutParams.FLAG_NOT_FOCUSABLE;
            statusBarParams.flags = statusBarParams.flags | LayoutParams.FLAG_NOT_TOUCH_MODAL;
            windowManager.updateViewLayout(statusBarWindow, statusBarParams);
        }
    }

    // Whether the device has a navigation bar
    private boolean hasNavigationBar() {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point(), realSize = new Point();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        realSize.x = metrics.widthPixels;
        realSize.y = metrics.heightPixels;
        DisplayMetrics metrics2 = new DisplayMetrics();
        display.getMetrics(metrics2);
        size.x = metrics2.widthPixels;
        size.y = metrics2.heightPixels;
        // A nav bar is assumed when the real display exceeds the usable area on either axis. For
        // example, real 1080x1920 against usable 1080x1794 gives 126 px, so this is true.
        return realSize.x - size.x > 0 || realSize.y - size.y > 0;
    }

    // Collapses the panel
    // Sets the status bar to the minimum size and adds the NOT_FOCUSABLE flag
    public void collapsePanel() {
        if (statusBarWindow != null) {
            notificationPanel.setVisibility(View.INVISIBLE);
            // Back to the status bar strip, so only that band catches touches.
            statusBarParams.height = statusBarHeight;
            statusBarParams.flags = statusBarParams.flags | LayoutParams.FLAG_NOT_FOCUSABLE;
            statusBarParams.flags = statusBarParams.flags & ~LayoutParams.FLAG_NOT_TOUCH_MODAL; // To allow passing events below
            windowManager.updateViewLayout(statusBarWindow, statusBarParams);
        }
    }

    public void setCarrierView(TextView carrierTextView) {
        carrierView = carrierTextView;
    }

    // Adds a snoozed notification back to the panel
    public void handleSnoozedNotification(NotificationEntry entry) {
        if (debug) Log.d(tag, "onSnoozedNotificationPosted: " + entry);
        // The app's own notifications are never shown. statusBarWindow must already exist.
        if (entry != null && !(entry.getPackageName().equals(ownPackage))) {
            statusBarWindow.addEntry(entry);
        }
    }

    public void setCarrierText(String text) {
        if (carrierView != null) {
            // An empty custom name falls back to the given text. Without a carrier view, the text
            // is dropped.
            if (customCarrierName != null && !customCarrierName.isEmpty()) {
                text = customCarrierName;
            }
            carrierView.setText(text);
        }
    }

    public BrightnessModeListener getBrightnessModeListener() {
        return brightnessModeListener;
    }

    /**
     * Cancels notifications through the listener service
     */
    public interface NotificationCancelListener {
        void cancelNotification(String notKey);

        void cancelAll();
    }

    /**
     * Sets the system brightness mode and refreshes the window's brightness
     */
    public interface BrightnessModeListener {
        void onBrightnessModeChanged(boolean automatic);
    }

    /**
     * Called when the panel has collapsed
     */
    public interface OnCollapsedListener {
        void onCollapsed();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (debug) Log.d(tag, "onCreated");
        isRunning = true;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        statusBarHeight = DisplayUtils.getStatusBarHeight(getResources());
        // if no navigation bar, set to 0 (used throughout)
        navBarHeight = hasNavigationBar() ? DisplayUtils.getNavigationBarHeight(this, getResources()) : 0;
        // A full-screen, non-focusable overlay, so the snapshot never takes key focus.
        snapshotParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);
        snapshotParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        snapshotParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        //-------------------------------------------------------------------------------------//
        statusBarParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                statusBarHeight, // Status bar height
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Full width and statusBarHeight tall, pinned at the top-left origin. This is the
        // collapsed size that collapsePanel restores.
        statusBarParams.flags |= LayoutParams.FLAG_HARDWARE_ACCELERATED;
        statusBarParams.flags |= LayoutParams.FLAG_SPLIT_TOUCH;
        statusBarParams.gravity = Gravity.TOP;
        statusBarParams.y = 0;
        statusBarParams.x = 0;
        snapshotView = new TransitionOverlay(this);
        // Checked once at creation, before the scrim is added. A permission granted later is not
        // picked up here.
        canDrawOverlays = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
        //--------------------------------------------------------------------------------------//
        // Only create if there is a navbar
        if (navBarHeight != 0) {
            navBarScrim = new ScrimView(this);
            scrimParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    navBarHeight,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            scrimParams.gravity = Gravity.BOTTOM;
            // With BOTTOM gravity, a negative y of one scrim height moves the window down past the
            // usable area, into the nav bar region. FLAG_LAYOUT_NO_LIMITS permits this. For
            // example, with navBarHeight 126 the scrim spans the 126 px below.
            scrimParams.y = -navBarHeight;
            // The net flags are LAYOUT_NO_LIMITS and NOT_FOCUSABLE. The constructor's
            // NOT_TOUCH_MODAL is cleared on the next line.
            scrimParams.flags = scrimParams.flags | LayoutParams.FLAG_NOT_FOCUSABLE;
            scrimParams.flags = scrimParams.flags & ~LayoutParams.FLAG_NOT_TOUCH_MODAL; // To allow passing events below
            setScrimVisible(true);
        } else {
            navBarScrim = null;
        }
        //----------------------------------------------------------------------------------//
        WindowManager.LayoutParams anchorParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Zero size means the anchor draws nothing and takes no touches. Only its screen position
        // is read.
        anchorParams.height = 0;
        anchorParams.width = 0;
        anchorParams.x = 0;
        anchorParams.y = 0;
        anchorParams.gravity = Gravity.TOP;
        anchorView = new View(this);
        if (canDrawOverlays) {
            addAnchorView(anchorParams);
        }
        //----------------------------------------------------------------------------------//
        registerDismissReceiver();
        registerShowPanelCallback();
        registerRecreateCallback();
        createStatusBar();
        // After createStatusBar, which reads removeOnLockscreen
        registerLockscreenReceiver();
    }

    @Override
    public void onDestroy() {
        if (debug) Log.d(tag, "onDestroyed");
        isRunning = false;
        // Undoes everything registered in onCreate. The lockscreen and accessibility receivers may
        // never have been registered, hence the null checks.
        unregisterReceiver(dismissReceiver); // clear that dismiss receiver
        EventBus.getInstance().unregister(1, showPanelCallback); //clear showpanel callback
        if (lockscreenReceiver != null) {  //clear lockscreen receiver
            unregisterReceiver(lockscreenReceiver);
        }
        if (accessibilityReceiver != null) { //clear accessibility action receiver
            unregisterReceiver(accessibilityReceiver);
        }
        EventBus.getInstance().unregister(0, recreateCallback); //clear recreate listener
        try {
            windowManager.removeView(statusBarWindow); // make sure to remove views
        } catch (IllegalArgumentException ignored) { // not attached: no permission, or on the lock screen
        }
        // scrimAdded and canDrawOverlays guard these removals, so a view that was never attached
        // is not removed.
        if (scrimAdded) { // the scrim only exists and is attached when there is a navbar
            windowManager.removeView(navBarScrim);
        }
        if (canDrawOverlays) { // the anchor view is only attached when overlays are allowed
            windowManager.removeView(anchorView);
        }
    }

    @Override
    public void onListenerConnected() {
        if (debug) Log.d(tag, "onListenerConnected");
        listenerConnected = true;
        // The window is normally created in onCreate before binding. Here it receives the
        // notifications that are already active.
        if (statusBarWindow != null) {
            statusBarWindow.setNotifications(getActiveNotifications(), getCurrentRanking());
        }
    }

    @Override
    public void onListenerDisconnected() {
        if (debug) Log.d(tag, "onListenerDisconnected");
        listenerConnected = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbNotification, RankingMap ranking) {
        if (debug) Log.d(tag, "onNotificationPosted: " + sbNotification);
        // Skips the app's own notifications.
        if (sbNotification != null && !(sbNotification.getPackageName().equals(ownPackage))) {
            statusBarWindow.addNotification(sbNotification, ranking);
        }
    }

    @Override
    public void onNotificationRankingUpdate(RankingMap ranking) {
        if (debug) Log.d(tag, "onRankingUpdate");
        // A null ranking is ignored.
        if (ranking != null) {
            statusBarWindow.updateRanking(ranking);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap ranking) {
        if (debug) Log.d(tag, "onNotificationRemoved: " + sbn);
        // A null notification is ignored. Removal is by key.
        if (sbn != null) {
            statusBarWindow.removeNotification(sbn.getKey(), ranking);
        }
    }

}
