/*
 * Runs a notification listener that builds its own status bar window, with a pull-down
 * notification panel inside it, and adds and removes overlay windows through the WindowManager.
 * onCreate builds the window parameters, the optional navigation-bar scrim and the position probe,
 * and registers the receivers and event-bus listeners. It then calls createStatusBar, which
 * inflates the view and adds it. Posted, removed and re-ranked notifications go straight to the
 * status bar view. The flags attached, peeking and hiddenForLockscreen record which windows are on
 * screen, so that each add or remove of a view is not repeated.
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

/**
 * Notification listener that draws its own status bar and notification panel as overlay windows.
 * It feeds them the posted, removed and re-ranked notifications, and can add a scrim over the
 * navigation bar, a transition overlay and a zero-sized position probe.
 */
public class NLService35 extends NotificationListenerService {

    /**
     * True once setWindowsAttached has added the scrim (and, with removeInFullscreen, the status
     * bar), so a second add or remove of the same views is skipped.
     */
    private boolean attached = false;
    /**
     * peeking is true during the 1200 ms that a peek keeps the transition overlay up;
     * hiddenForLockscreen is true while the lock receiver has taken the status bar off screen.
     */
    private boolean peeking = false, hiddenForLockscreen = false;
    /**
     * Only the listener registered for key 6 is kept here, so onDestroy can unregister it. The
     * listeners for keys 0 and 1 are locals and are dropped with unregister(key).
     */
    private event.bus.core.EventListener peekListener;
    /**
     * Fetched in registerLockReceiver and read in its receiver to get the current lock state.
     */
    private KeyguardManager keyguardManager;
    private WindowManager windowManager;
    public SharedPreferences prefs;

    /**
     * Window height while the panel is collapsed, taken from the system status bar height in
     * onCreate.
     */
    private int collapsedHeight;
    /**
     * Zero when hasNavigationBar finds no gap between the real and the usable display size; a
     * nonzero value is what creates the scrim.
     */
    private int navBarHeight;
    private BroadcastReceiver dialogReceiver, lockReceiver;
    /**
     * Replaced each time createStatusBar inflates a new view.
     */
    public NotificationPanelView panel;
    private StatusBarWindowView statusBarView;
    /**
     * Set by the position probe's layout listener; the touch listener uses it to choose between
     * expanding at once and fullscreen swipe handling.
     */
    private boolean atTop;


    /**
     * Null when there is no navigation bar, which every use checks for.
     */
    private ScrimView scrim;
    private WindowManager.LayoutParams scrimParams;
    private WindowManager.LayoutParams statusBarParams;

    private View positionProbe;
    private boolean canShowOverlay;
    private TransitionOverlay transitionOverlay;
    private WindowManager.LayoutParams transitionParams;
    private String customCarrierName;
    /**
     * Both are read in createStatusBar, after onCreate's first setWindowsAttached and
     * registerLockReceiver calls, so those calls still see false.
     */
    private boolean removeOnLockscreen, removeInFullscreen;
    /**
     * Static, so other components can check it; true from onCreate until onDestroy.
     */
    public static boolean running;
    private boolean debug = false;
    private String logTag = "YES-nls";

    /**
     * Notifications posted by this package are not shown in the panel.
     */
    private final String ownPackage = "com.welvelia.mns";
    /**
     * Handed to the status bar view; a refused cancel call raises SecurityException, which is
     * swallowed so the panel keeps working.
     */
    private NLService6.NotificationCanceller notificationCanceller = new NLService6.NotificationCanceller() {
        @Override
        public void cancelAll() {
            try {
                NLService35.this.cancelAllNotifications();
            } catch (SecurityException ignored) {

            }
        }

        @Override
        public void cancel(String key) {
            try {
                NLService35.this.cancelNotification(key);
            } catch (SecurityException ignored) {

            }
        }
    };
    private BrightnessCallback brightnessCallback = new BrightnessCallback() {
        @Override
        public void onAutoBrightnessChanged(boolean automatic) {
            // true maps to automatic brightness mode and false to manual.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    automatic ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            // Dropping this window's brightness override lets the system setting just written take
            // effect.
            statusBarParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            windowManager.updateViewLayout(statusBarView, statusBarParams);
        }
    };

    /**
     * Adds the probe only below Android O; on O and later it is never attached, atTop stays false,
     * and the removeView in onDestroy falls into its catch.
     */
    private void addPositionProbe(WindowManager.LayoutParams windowParams) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            windowManager.addView(positionProbe, windowParams);
            positionProbe.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Each layout reads the probe's screen y: a y of 0 sets atTop to true and
                    // detaches the windows, while any other y, such as the probe placed just below
                    // a visible status bar, attaches them.
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    atTop = location[1] == 0;
                    setWindowsAttached(!atTop);
                }
            });
        }
    }

    /**
     * Returns early without overlay permission, or when there is no scrim and no fullscreen
     * removal, since then nothing would change. Otherwise it acts only when the requested state
     * differs from the attached flag. WindowManager errors are swallowed.
     */
    private void setWindowsAttached(boolean attached) {
        if (!canShowOverlay || (scrim==null && !removeInFullscreen)) {
            return;
        }
        try {
            // The scrim goes on first, then the bar; the panel is reset so it comes back
            // collapsed.
            if (attached && !this.attached) {
                if (scrim!=null) windowManager.addView(scrim, scrimParams);
                this.attached = true;
                if (removeInFullscreen) {
                    windowManager.addView(statusBarView, statusBarParams);
                    panel.resetState();
                }
            } else if (!attached && this.attached) {
                if (scrim!=null) windowManager.removeView(scrim);
                this.attached = false;
                if (removeInFullscreen) {
                    windowManager.removeView(statusBarView);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a new status bar view each time it runs, from onCreate and from the recreate
     * listener, so all view state comes from the inflate and the notifications loaded here.
     */
    private void createStatusBar() {
        if (debug)
            Log.d(logTag, "Updated layout");

        statusBarView = (StatusBarWindowView) LayoutInflater.from(this)
                .inflate(R.layout.super_status_bar, null, false);
        statusBarView.setFocusableInTouchMode(true);
        statusBarView.setNoMan(notificationCanceller);
        panel = (NotificationPanelView) statusBarView.findViewById(R.id.notification_panel);
        // Gives the panel content the navigation bar height, 0 when there is none.
        panel.contentView.setNavBarHeight(navBarHeight);

        panel.setOnCollapsedListener(new NLService6.CollapseListener() {
            @Override
            public void onCollapsed() {
                collapsePanel();
            }
        });
        // An invisible panel marks the collapsed state, which the touch listener and the dialog
        // receiver test.
        panel.setVisibility(View.INVISIBLE);
        statusBarView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (panel == null) {
                    return false;
                }
                // While collapsed with the bar visible, any touch expands the window and goes to
                // the panel. At the top of the screen, touches go to handleFullscreenTouch until
                // it reports a ready swipe, and only then does the panel expand.
                if (panel.getVisibility() == View.INVISIBLE) {
                    if (!atTop) {
                        expandPanel();
                        return panel.onTouchEvent(motionEvent);
                    }
                    if (panel.isFullscreenSwipeReady()) {
                        panel.clearFullscreenSwipe();
                        expandPanel();
                        return panel.onTouchEvent(motionEvent);
                    }
                    return panel.handleFullscreenTouch(motionEvent);
                }
                // Once the panel is visible, every touch goes to the panel.
                return panel.onTouchEvent(motionEvent);
            }
        });


        // Reading notifications can fail before the listener connects; onListenerConnected loads
        // them again.
        try {
            statusBarView.setNotifications(getActiveNotifications(), getCurrentRanking());
        } catch (Exception e) {
        }

        statusBarView.setScrimControllerWithNavbar(scrim);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            windowManager.addView(statusBarView, statusBarParams);
        } else {
            // Without overlay permission the settings screen opens and the view stays unattached,
            // so later layout updates end in the catch in updateStatusBarLayout.
            if (!Settings.canDrawOverlays(this)) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                windowManager.addView(statusBarView, statusBarParams);
            }
        }
        // A non-empty custom name overrides every carrier text passed to updateCarrierText.
        customCarrierName = prefs.getString("custom_carrier_name", null);
        removeOnLockscreen = prefs.getBoolean("remove_on_lockscreen", false);
        removeInFullscreen = prefs.getBoolean("remove_in_fullscreen", false);

        // The peek listener is registered only once and reads the statusBarView field, so after a
        // recreate it works on the new view.
        registerPeekListener();
        registerLockReceiver();
    }

    /**
     * Does nothing when the transition overlay feature is off or a listener already exists.
     */
    private void registerPeekListener() {
        if (!StatusBarWindowView.useTransitionOverlay || peekListener != null) return;

        peekListener = new event.bus.core.EventListener() {
            @Override
            public void onEvent(event.bus.core.Event event) {
                // Ignores events with a negative value, events that arrive while a peek is in
                // progress and events while the status bar is not on screen.
                if (peeking || event.getCode() < 0 || statusBarView.getParent() == null)
                    return;
                peeking = true;
                // new Handler() binds to the looper of the thread that delivers the event, so both
                // delays run on that thread.
                final Handler handler = new Handler();
                // The transition overlay goes on top before the status bar is removed and comes off
                // only after the bar is re-added. One of the two is always on screen.
                transitionOverlay.copyFrom(statusBarView);
                try {
                    windowManager.addView(transitionOverlay, transitionParams);
                } catch (IllegalStateException ignored) {
                }

                // Removal of the bar is posted to a later pass, after the overlay has been added.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            windowManager.removeView(statusBarView);
                        } catch (IllegalStateException ignored) {
                        }
                    }
                });
                // After 1200 ms the bar is added back, and the overlay is removed on a later pass
                // so the bar can draw first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            windowManager.addView(statusBarView, statusBarParams);
                        } catch (IllegalStateException ignored) {
                        }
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

                        // Cleared right after the bar is re-added, before the overlay removal
                        // runs.
                        peeking = false;
                    }
                }, 1200L);
            }
        };
        event.bus.core.EventBus.getInstance().register(6, peekListener);
    }

    /**
     * Skipped when neither lockscreen privacy nor removal is on; any earlier receiver is
     * unregistered first, so the calls from onCreate and createStatusBar leave one registered.
     */
    private void registerLockReceiver() {
        if (!StatusBarWindowView.lockscreenPrivacy && !removeOnLockscreen) {
            return;
        }
        if (lockReceiver != null) {
            try {unregisterReceiver(lockReceiver);} catch (IllegalArgumentException ignored) {}
        }
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        lockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // The action is not checked; lock state is read again on each broadcast, so,
                    // for example, a screen-on while still locked takes the locked branch.
                    if (keyguardManager.isKeyguardLocked()) {
                        // hiddenForLockscreen pairs the two branches: locking removes the bar once
                        // and unlocking adds it back once.
                        if (removeOnLockscreen && !hiddenForLockscreen) {
                            windowManager.removeView(statusBarView);
                            hiddenForLockscreen = true;
                        }
                        statusBarView.setLockscreenPublicMode(true);
                    } else {
                        if (removeOnLockscreen && hiddenForLockscreen) {
                            windowManager.addView(statusBarView, statusBarParams);
                            hiddenForLockscreen = false;
                        }
                        statusBarView.setLockscreenPublicMode(false);
                    }
                } catch (Exception ignored) {
                }
            }
        };
        IntentFilter lockIntent = new IntentFilter();
        lockIntent.addAction(Intent.ACTION_USER_PRESENT);
        lockIntent.addAction(Intent.ACTION_SCREEN_OFF);
        lockIntent.addAction(Intent.ACTION_SCREEN_ON);

        registerReceiver(lockReceiver, lockIntent);
    }

    private void registerRecreateListener() {
        // Leaves exactly one listener on key 0 even when this runs again.
        event.bus.core.EventBus.getInstance().unregister(0); //remove any old one's
        event.bus.core.EventListener recreateListener = new event.bus.core.EventListener() {
            @Override
            public void onEvent(event.bus.core.Event event) {
                try {
                    // Fails with IllegalArgumentException when the old view is not attached, for
                    // example while hidden for the lockscreen or without permission.
                    windowManager.removeView(statusBarView);
                } catch (IllegalArgumentException ignored) {
                }
                // The new window is added even on the lockscreen, so it is no longer hidden.
                hiddenForLockscreen = false;
                createStatusBar();
            }
        };
        event.bus.core.EventBus.getInstance().register(0, recreateListener);
    }

    /**
     * Key 1 opens the panel from outside: the window is enlarged first so the panel has room, then
     * the panel is expanded.
     */
    private void registerExpandListener() {
        event.bus.core.EventBus.getInstance().unregister(1);
        event.bus.core.EventListener expandListener = new event.bus.core.EventListener() {
            @Override
            public void onEvent(event.bus.core.Event event) {
                // Ignored while no panel exists or it is already expanded.
                if (panel == null || panel.isExpanded())
                    return;
                expandPanel();
                panel.expand(true);
            }
        };
        event.bus.core.EventBus.getInstance().register(1, expandListener);
    }

    /**
     * Collapses an open panel when the system asks dialogs to close or the screen turns off.
     */
    private void registerDialogReceiver() {
        dialogReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (panel != null && panel.getVisibility() != View.INVISIBLE) {
                    panel.collapse(false, 1.0f);
                }
            }
        };
        IntentFilter dialogIntent = new IntentFilter();
        dialogIntent.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        dialogIntent.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(dialogReceiver, dialogIntent);
    }

    /**
     * Shrinks the window back to status bar height and makes it not focusable; expandPanel undoes
     * exactly these three changes.
     */
    private void collapsePanel() {
        if (statusBarView == null) {
            return;
        }
        panel.setVisibility(View.INVISIBLE);
        statusBarParams.height = collapsedHeight;
        statusBarParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        statusBarParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        updateStatusBarLayout();
    }

    /**
     * Makes the window full height and focusable so the open panel gets touches and keys.
     */
    private void expandPanel() {
        if (statusBarView == null) {
            return;
        }
        panel.setVisibility(View.VISIBLE);
        statusBarParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        statusBarParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        statusBarParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        updateStatusBarLayout();
    }

    /**
     * Swallows the error raised when the view is not attached, for example before overlay
     * permission or during a peek.
     */
    private void updateStatusBarLayout() {
        try {
            windowManager.updateViewLayout(statusBarView, statusBarParams);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Compares the full display size with the size left to apps; for example, 1080x2280 against
     * 1080x2154 leaves a gap of 126 and returns true. Any decoration that shrinks the usable area
     * counts.
     */
    private boolean hasNavigationBar() {
        Display d = windowManager.getDefaultDisplay();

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

    public BrightnessCallback getBrightnessCallback() {
        return brightnessCallback;
    }

    /**
     * Order matters: window parameters and the scrim must exist before setWindowsAttached and
     * createStatusBar use them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (debug)
            Log.d(logTag, "onCreated");
        running = true;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        collapsedHeight = DisplayUtils.getStatusBarHeight(getResources());
        navBarHeight = hasNavigationBar() ? DisplayUtils.getNavigationBarHeight(this, getResources()) : 0;

        // Full-screen and not focusable, so the overlay covers the bar during a peek without
        // taking input.
        transitionParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                , PixelFormat.TRANSPARENT);
        transitionParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        transitionParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // TYPE_SYSTEM_ERROR is used below Android O; from O on, apps must use
        // TYPE_APPLICATION_OVERLAY.
        statusBarParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, //Width
                collapsedHeight,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? //Type
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,       //Flags
                PixelFormat.TRANSLUCENT
        );
        statusBarParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        statusBarParams.flags |= WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
        statusBarParams.gravity = Gravity.TOP;
        statusBarParams.y = 0;
        statusBarParams.x = 0;
        statusBarParams.setTitle("StatusBar");

        transitionOverlay = new TransitionOverlay(this);
        // Computed once, before the scrim is attached. A permission granted later does not add the
        // scrim or the probe until the service is created again.
        canShowOverlay = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
        if (navBarHeight != 0) {
            scrim = new ScrimView(this);
            scrimParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    navBarHeight,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, //Type
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,       //Flags
                    PixelFormat.TRANSLUCENT
            );
            scrimParams.gravity = Gravity.BOTTOM;
            // With bottom gravity and FLAG_LAYOUT_NO_LIMITS, a y of minus the scrim's own height,
            // e.g. -126, moves it below the usable area and over the navigation bar.
            scrimParams.y = -navBarHeight;

            // Only the scrim is added here, because removeInFullscreen has not been read yet.
            setWindowsAttached(true);
        } else {
            scrim = null;
        }

        // Zero-sized window whose position on screen tells whether the status bar is hidden
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        windowParams.height = 0;
        windowParams.width = 0;
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.gravity = Gravity.TOP;

        positionProbe = new View(this);
        // Without overlay permission the probe is never added, so atTop keeps its default.
        if (canShowOverlay) addPositionProbe(windowParams);

        if (prefs.getBoolean("useProductSans", false)) {
            FontUtils.loadProductSans(getApplicationContext());
        }

        registerDialogReceiver();
        registerExpandListener();
        registerLockReceiver();
        registerRecreateListener();

        createStatusBar();
    }

    /**
     * Each removeView is wrapped because the view may already be off screen, and the probe is
     * never added on Android O or later.
     */
    @Override
    public void onDestroy() {
        if (debug)
            Log.d(logTag, "onDestroyed");
        running = false;
        unregisterReceiver(dialogReceiver);
        event.bus.core.EventBus.getInstance().unregister(0);
        // Removes this exact instance from key 6; peekListener is null if the transition overlay
        // feature was off.
        event.bus.core.EventBus.getInstance().unregister(6, peekListener);
        event.bus.core.EventBus.getInstance().unregister(1);
        if (lockReceiver != null) unregisterReceiver(lockReceiver);
        try {
            windowManager.removeView(statusBarView);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            if (scrim!=null) windowManager.removeView(scrim);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            windowManager.removeView(positionProbe);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Loads the full notification list once access is granted; if refused, it retries a single
     * time after 3600 ms and then tells the user.
     */
    @Override
    public void onListenerConnected() {
        if (debug)
            Log.d(logTag, "onListenerConnected");
        if (statusBarView != null) {
            try {
                statusBarView.setNotifications(getActiveNotifications(), getCurrentRanking());
            } catch (NullPointerException ignored) {

            } catch (SecurityException ignored) {
                // Access was refused, try once more later
                statusBarView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            statusBarView.setNotifications(getActiveNotifications(), getCurrentRanking());
                        } catch (Exception e) {
                            Toast.makeText(NLService35.this, "Couldn't read notifications. Please try a phone reboot.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 3600);
            }
        }


        // Posts event 3 to signal to other listeners that the connection is up.
        event.bus.core.EventBus.getInstance().post(3);
    }

    @Override
    public void onListenerDisconnected() {
        if (debug)
            Log.d(logTag, "onListenerDisconnected");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap ranking) {
        if (debug)
            Log.d(logTag, "onNotificationPosted: " + sbn);
        // Null and self-posted notifications are dropped before reaching the view.
        if (sbn != null && !sbn.getPackageName().equals(ownPackage)) {
            statusBarView.addNotification(sbn, ranking);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap ranking) {
        if (debug)
            Log.d(logTag, "onNotificationRemoved: " + sbn);
        if (sbn != null) {
            // The view finds the entry by key, so only the key and the new ranking are passed.
            statusBarView.removeNotification(sbn.getKey(), ranking);
        }
    }

    @Override
    public void onNotificationRankingUpdate(RankingMap ranking) {
        if (debug)
            Log.d(logTag, "onRankingUpdate");
        if (ranking != null) {
            statusBarView.updateRanking(ranking);
        }
    }

    /**
     * Lets other code put a snoozed entry back in the panel; entries from this package are skipped
     * as with posted notifications.
     */
    public void addSnoozedNotification(NotificationEntry entry) {
        if (debug)
            Log.d(logTag, "onSnoozedNotificationPosted: " + entry);
        if (entry != null && !entry.getPackageName().equals(ownPackage)) {
            statusBarView.addEntry(entry);
        }
    }

    /**
     * Chooses the custom name first, then the given text, then the network operator name; for
     * example, no custom name and a null text shows the operator name.
     */
    public void updateCarrierText(String text) {
        if (customCarrierName != null && !customCarrierName.isEmpty()) {
            text = customCarrierName;
        }
        // The custom name is applied before this check, but nothing is shown until a panel exists.
        if (panel == null) {
            return;
        }
        String chosenText = text;
        if (chosenText == null || chosenText.isEmpty()) {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            chosenText = manager.getNetworkOperatorName();
        }
        panel.setCarrierText(chosenText);
    }

    public interface CollapseListener {
        void onCollapsed();
    }

    /**
     * The type of the callback that getBrightnessCallback returns.
     */
    public interface BrightnessCallback {
        void onAutoBrightnessChanged(boolean auto);
    }

    public interface NotificationCanceller {
        void cancelAll();

        void cancel(String key);
    }
}
