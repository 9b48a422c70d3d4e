/*
 * Walks the user through enabling the app's accessibility service and then through tapping three
 * Quick Settings tiles, recording a label for each. onCreate builds the slides: a first slide that
 * either asks for the service or offers to disable it, three tile slides whose Start buttons open
 * Quick Settings and set currentTile, and a closing slide. Labels arrive through tileListener on
 * event bus channel 10, which stores each one at currentTile and advances. On destroy, a completed
 * setup merges the labels into the autoTileLabels preference and posts 0, which NLService6 answers
 * by rebuilding its status bar window.
 */
package com.welvelia.mns;

import android.app.StatusBarManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.app.NavigationPolicy;
import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

import event.bus.core.Event;
import event.bus.core.EventBus;
import event.bus.core.EventListener;

public class AutomationWizard extends IntroActivity {

    /**
     * One slot per tile slide, indexed by currentTile: 0 mobile data, 1 location, 2 airplane mode.
     * A slot left null keeps the previously saved label when onDestroy merges.
     */
    private String[] tileLabels = new String[3];
    /**
     * Set by each tile slide's Start button; tileListener writes the next reported label into this
     * index.
     */
    private int currentTile = 0;
    /**
     * setupComplete decides whether onDestroy saves, watching keeps the channel-6 start post to
     * one per wizard, and disableRequested makes onResume close the wizard after a return from
     * accessibility settings.
     */
    private boolean setupComplete = false, watching = false, disableRequested = false;

    private EventListener tileListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // The payload is the tile's label, or null when no tile was matched; null is stored as
            // well, which onDestroy treats as keeping the saved value.
            String label = (String) e.getPayload();
            tileLabels[currentTile] = label;
            if (label == null) {
                Toast.makeText(AutomationWizard.this, "Couldn't find this tile", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(AutomationWizard.this, "Found " + label, Toast.LENGTH_SHORT).show();
            }
            // Advancing here is how a tile slide, which cannot be swiped forward, moves on once
            // its tile is reported.
            nextSlide();
        }
    };

    /**
     * Opening the panel is only requested, never confirmed, so the wizard does not know whether
     * Quick Settings actually appeared; only an Exception from expandSettingsPanel selects the
     * accessibility path.
     */
    private void openQuickSettings(android.app.StatusBarManager sbm) {
        try {
            sbm.expandSettingsPanel();
        } catch (Exception e) {
            // Falls back to an accessibility event when the panel can't be expanded directly
            AccessibilityEvent accessibilityEvent = AccessibilityEvent.obtain(
                    AccessibilityEvent.TYPE_TOUCH_INTERACTION_END);
            // The event carries the text noti and is attributed to com.android.systemui, and
            // sendAccessibilityEvent hands it to the enabled accessibility services.
            accessibilityEvent.getText().add("noti");
            accessibilityEvent.setPackageName("com.android.systemui");
            accessibilityEvent.setEnabled(true);
            ((AccessibilityManager)
                    getSystemService(ACCESSIBILITY_SERVICE))
                    .sendAccessibilityEvent(accessibilityEvent);
        }
    }

    /**
     * Posts -1 on channel 6 at most once per wizard; the first slide's handlers set watching
     * themselves after the same post, so later Start presses do not repeat it.
     */
    private void startTileWatch() {
        if (!watching) {
            EventBus.getInstance().post(6, -1);
            watching = true;
        }
    }

    /**
     * Returns true only when accessibility is on globally and the colon-separated
     * ENABLED_ACCESSIBILITY_SERVICES list contains this package's ActionPerformer14 component,
     * compared ignoring case. For a package p the entry must read
     * p/com.welvelia.mns.ActionPerformer14, so in a value like
     * x/x.Svc:p/com.welvelia.mns.ActionPerformer14 the second entry matches. A missing
     * ACCESSIBILITY_ENABLED setting leaves the flag at 0, giving false.
     */
    private boolean isAccessibilityServiceEnabled() {
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException ignored) {
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter =
                new TextUtils.SimpleStringSplitter(':');
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();
                    if (accessibilityService.equalsIgnoreCase(getPackageName() + "/" +
                            ActionPerformer14.class.getName())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar manager is looked up by its service name string and captured by the tile
        // buttons, which pass it to openQuickSettings.
        final android.app.StatusBarManager sbm = (android.app.StatusBarManager) getSystemService("statusbar");

        // Registered before any slide can open Quick Settings so no tile report is missed;
        // onDestroy unregisters channel 10.
        EventBus.getInstance().register(10, tileListener);

        setPageScrollDuration(500L);

        setPageScrollInterpolator(android.R.interpolator.fast_out_slow_in);

        setButtonBackVisible(false);

        // The first slide depends on the service state at creation: a prompt to enable it, or,
        // when it is already on, a completed-setup page whose setup counts as done immediately.
        if (!isAccessibilityServiceEnabled()) {
            addSlide(new SimpleSlide.Builder()
                    .title("Additional setup")
                    .description("There are a few tiles that cannot be controlled normally by the app. This setup will guide you through a workaround.")
                    .background(R.color.wizard_color_0)
                    .backgroundDark(R.color.color_dark_canteen)
                    .image(R.drawable.ic_settings)
                    .buttonCtaLabel("Enable permission")
                    .buttonCtaClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The state is checked again on each press, so returning from settings
                            // with the service on lets the same button move forward.
                            if (isAccessibilityServiceEnabled()) {
                                nextSlide();
                                EventBus.getInstance().post(6, -1);
                                watching = true;
                                setupComplete = true;
                            } else {
                                // The user comes back to this slide from settings and presses the
                                // button again.
                                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                            }
                        }
                    })
                    .build());
        } else {
            // With the service already on, watching starts and onDestroy will save even if no tile
            // is found, since missing labels fall back to the saved ones.
            EventBus.getInstance().post(6, -1);
            watching = true;
            setupComplete = true;
            addSlide(new SimpleSlide.Builder()
                    .title("The setup was completed")
                    .description("You can disable this feature here, or you can reconfigure the setup by going to the next page.")
                    .background(R.color.wizard_color_0)
                    .backgroundDark(R.color.color_dark_canteen)
                    .image(R.drawable.ic_settings)
                    .buttonCtaLabel("Disable")
                    .buttonCtaClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
							// Set before leaving so onResume finishes the wizard on return;
							// setupComplete is already true in this branch, so onDestroy still
							// saves and posts.
							disableRequested = true;
                            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                        }
                    })
                    .build());
        }
        addSlide(new SimpleSlide.Builder()
                .title("Mobile Data")
                .description("Press start and click on your cellular data tile.")
                .background(R.color.wizard_color_0)
                .backgroundDark(R.color.color_dark_canteen)
                .image(R.drawable.ic_signal_cellular_3_bar)
                .canGoForward(false)
                .buttonCtaLabel("Start")
                .buttonCtaClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each Start press opens Quick Settings again; currentTile picks slot 0
                        // for whatever label tileListener receives next.
                        startTileWatch();
                        openQuickSettings(sbm);
                        currentTile = 0;
                    }
                })
                .build());
        addSlide(new SimpleSlide.Builder()
                .title("Location")
                .description("Press start and click on your location tile.")
                .background(R.color.wizard_color_0)
                .backgroundDark(R.color.color_dark_canteen)
                .image(R.drawable.ic_location_on_black_24dp)
                .canGoForward(false)
                .buttonCtaLabel("Start")
                .buttonCtaClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startTileWatch();
                        openQuickSettings(sbm);
                        currentTile = 1;
                    }
                })
                .build());
        addSlide(new SimpleSlide.Builder()
                .title("Airplane mode")
                .description("Press start and click on your airplane mode tile.")
                .background(R.color.wizard_color_0)
                .backgroundDark(R.color.color_dark_canteen)
                .image(R.drawable.ic_signal_airplane)
                .canGoForward(false)
                .buttonCtaLabel("Start")
                .buttonCtaClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startTileWatch();
                        openQuickSettings(sbm);
                        currentTile = 2;
                    }
                })
                .build());

        // The final slide only closes the activity; saving happens in onDestroy.
        addSlide(new SimpleSlide.Builder()
                .title("You're all set")
                .description("You should be able to toggle these tiles now.")
                .background(R.color.wizard_color_0)
                .backgroundDark(R.color.color_dark_canteen)
                .image(R.drawable.cpv_preset_checked)
                .canGoForward(false)
                .buttonCtaLabel("Done")
                .buttonCtaClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                })
                .build());

        // Forward movement on every page requires the accessibility service, so nothing is passed
        // by swipe until it is enabled; backward is always allowed.
        setNavigationPolicy(new NavigationPolicy() {
            @Override
            public boolean canGoForward(int i) {
                return isAccessibilityServiceEnabled();
            }

            @Override
            public boolean canGoBackward(int i) {
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Channel 10 is released first so no tile report arrives during teardown; without a
        // completed setup nothing is saved.
        EventBus.getInstance().unregister(10);
        if (!setupComplete) {
            Toast.makeText(this, "Setup cancelled", Toast.LENGTH_SHORT).show();
        } else {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String existing = prefs.getString("autoTileLabels", null);
            String newLabel;
            // First save: the three labels are joined with commas in slot order.
            if (existing == null) {
                newLabel = tileLabels[0] + "," + tileLabels[1] + "," + tileLabels[2];
            } else {
                // Keep the saved label of every tile that wasn't found this time
                String[] existingSplit = existing.split(",");
                // Example: saved Data,GPS,Flight with tileLabels {null, Location, null} gives
                // Data,Location,Flight.
                newLabel = "" + (tileLabels[0] != null ? tileLabels[0] : existingSplit[0]) + ",";
                newLabel += (tileLabels[1] != null ? tileLabels[1] : existingSplit[1]) + ",";
                newLabel += (tileLabels[2] != null ? tileLabels[2] : existingSplit[2]);
            }
            prefs.edit()
                    .putString("autoTileLabels", newLabel)
                    .apply();
            // After saving, 6 with -2 is posted and then 0, which NLService6's rebuild listener
            // answers by removing and rebuilding its status bar window.
            EventBus.getInstance().post(6, -2);
            EventBus.getInstance().post(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reached when the user comes back from the accessibility settings opened by the Disable
        // button.
        if (disableRequested) {
            Toast.makeText(this,"Done",Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
