/*
 * Runs the footer row of the quick settings panel. It wires the settings, power, alarm, avatar and
 * edit buttons to launches through the panel's host, and drives expansion-linked animations from a
 * single fraction. Inflation finds the child views, reads stored preferences and builds the fade
 * animator. Every layout rebuilds the slide-in animator for the new width, and setExpansion pushes
 * the current fraction into each animator that exists. setListening polls the next system alarm
 * clock and, when alarm presence changes, swaps in or drops the animator that replaces the date
 * with the alarm text; visibility changes are posted to the view's queue rather than applied
 * inline.
 */
package com.welvelia.shades.notificationpanel.qs;

import android.accessibilityservice.AccessibilityService;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.mns.R;
import com.welvelia.shades.activities.MainActivity;
import com.welvelia.shades.notificationpanel.ExpandableIndicator;
import com.welvelia.shades.notificationpanel.SettingsButton;
import com.welvelia.shades.config.FeatureFlags;
import com.welvelia.shades.config.ColorUtils;
import com.welvelia.shades.util.BitmapLoader;
import com.welvelia.shades.util.CircleBitmapDrawable;
import com.welvelia.shades.util.DimensionUtils;
import com.welvelia.shades.util.prefs.PreferenceHelper;
import com.welvelia.shades.util.toast.ToastBuilder;

import java.util.Locale;

public class QSFooter extends FrameLayout implements View.OnClickListener {

    private SettingsButton settingsButton;
    protected View settingsButtonContainer;
    protected View powerButton;
    protected ExpandableIndicator expandIndicator;
    protected View editPencil;

    /**
     * Last fraction passed to setExpansion, kept so a rebuilt animator can be moved to the current
     * position at once.
     */
    private float expansion;
    /**
     * Slides the settings and power buttons in; built only when an expand indicator exists, and
     * rebuilt on each layout.
     */
    private PropertyAnimatorSet expandAnimator;
    /**
     * Non-null only while an alarm is shown; it swaps the date for the alarm text as the panel
     * expands.
     */
    private PropertyAnimatorSet alarmAnimator;
    protected PropertyAnimatorSet alphaAnimator;
    /**
     * True when the last poll in setListening found an upcoming alarm; it drives the collapsed
     * alarm indicator.
     */
    private boolean alarmActive;
    private TextView alarmStatusText;
    private View alarmStatusCollapsed;
    private View divider;
    private QSPanel qsPanel;

    private View alarmGroup;
    private View dateView;

    /**
     * Whether the panel is fully open; set by setExpanded and read when the posted visibility
     * update runs.
     */
    private boolean expanded;

    /**
     * Count of tiles in the quick row, read from preferences with a default of 6; used to space
     * the button slide offsets.
     */
    private int numQuickTiles;

    protected ImageView avatarView;
    /**
     * Stays null when alarms are disabled by flag or on the one excluded device brand, which turns
     * setListening into a no-op.
     */
    private AlarmManager alarmManager;

    public QSFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With an expand indicator the fades get a start delay of 0.86, otherwise 0.3. The pencil,
     * avatar and divider all fade from 0 to 1, so those views must be found before this runs.
     */
    private PropertyAnimatorSet createAlphaAnimator() {
        PropertyAnimatorSet.AnimatorSetBuilder builder = new PropertyAnimatorSet.AnimatorSetBuilder();
        builder.setStartDelay(expandIndicator != null ? 0.86f : 0.3f);
        builder.addFloat(editPencil, "alpha",0,1);
        builder.addFloat(avatarView, "alpha",0,1);
        builder.addFloat(divider, "alpha",0,1);
        return builder.build();
    }

    /**
     * Formats the trigger time with the locale's best pattern. The skeleton asks for weekday and
     * minutes plus a 24-hour hour (H) or a 12-hour hour with marker (h, a), so one locale may give
     * "Mon 19:30" and another "Mon 7:30 PM". A null info yields the empty string, which
     * setListening reads as no alarm.
     */
    private String formatNextAlarm(AlarmManager.AlarmClockInfo info) {
        if (info == null) {
            return "";
        }
        String skeleton = DateFormat.is24HourFormat(mContext) ? "EHm" : "Ehma";
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        CharSequence value = DateFormat.format(pattern, info.getTriggerTime());
        return value.toString();
    }

    private void updateAlarmVisibility() {
        alarmStatusCollapsed.setVisibility(alarmActive ? VISIBLE : GONE);
    }

    /**
     * Works out how far left of its resting place each button starts, using the gap between tiles.
     * With width 1080, 6 tiles and a 144 px tile size, the settings container starts at
     * -(1080-864)/5 = -43 and rotates from -120 degrees, and the power button starts at
     * -(1080-720)/4 = -90.
     */
    private void updateTileLayout(int width) {
        if (expandIndicator != null) {
            int size = mContext.getResources().getDimensionPixelSize(R.dimen.qs_quick_tile_size);

            int offsetSingleShot = (width - numQuickTiles * size) / (numQuickTiles - 1);
            int offsetDoubleShot = (width - (numQuickTiles - 1) * size) / (numQuickTiles - 2);

            PropertyAnimatorSet.AnimatorSetBuilder builder = new PropertyAnimatorSet.AnimatorSetBuilder();
            builder.addFloat(settingsButtonContainer, "translationX",-offsetSingleShot, 0);
            builder.addFloat(settingsButton, "rotation", -120, 0);
            builder.addFloat(powerButton, "translationX",-offsetDoubleShot, 0);
            expandAnimator = builder.build();
        }
        // Re-applies the stored fraction so the newly built animator matches the current expansion
        // instead of sitting at its start.
        setExpansion(expansion);
    }

    private void refreshLayout() {
        updatePivot();
    }

    /**
     * Rebuilt here so configuration and layout-direction changes also refresh the fade animator.
     */
    private void updatePivot() {
        alphaAnimator = createAlphaAnimator();

        boolean isRtl = isLayoutRtl();
        // In RTL the pivot belongs on the right edge, but a width of 0 means the date has not been
        // laid out yet. The pivot is then set once on the first layout, and the listener removes
        // itself.
        if (isRtl && dateView.getWidth() == 0) {
            dateView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    dateView.setPivotX(v.getWidth());
                    dateView.removeOnLayoutChangeListener(this);
                }
            });
        } else {
            dateView.setPivotX(isRtl ? dateView.getWidth() : 0);
        }
    }

    private void updateFooterVisibility() {
        updateAlarmVisibility();
        avatarView.setVisibility(expanded ? VISIBLE : INVISIBLE);
        editPencil.setVisibility(expanded ? VISIBLE : INVISIBLE);
    }

    public View getExpandIndicator() {
        return expandIndicator;
    }

    /**
     * Posting defers the visibility update until after the current call returns, so it reads the
     * latest expanded and alarm state.
     */
    public void postUpdate() {
        post(new Runnable() {
            @Override
            public void run() {
                updateFooterVisibility();
                // Keeps the footer itself from consuming touches that miss its buttons.
                setClickable(false);
            }
        });
    }

    /**
     * Each button routes through the panel's host. The settings button opens this app's own
     * activity or the system settings, depending on its own click mode. The power button collapses
     * the panel first and then asks for the global power dialog, which needs the context to be an
     * AccessibilityService or the cast throws.
     */
    @Override
    public void onClick(View v) {
        if (v == settingsButton) {
            if (settingsButton.isAppSettingsClick()) {
                qsPanel.getHost().launchIntent(new Intent(getContext(), MainActivity.class));
            } else {
                qsPanel.getHost().launchIntent(new Intent(Settings.ACTION_SETTINGS));
            }
        } else if (v == alarmGroup) {
            qsPanel.getHost().launchIntent(new Intent(AlarmClock.ACTION_SHOW_ALARMS));
        } else if (v == avatarView) {
            qsPanel.getHost().launchIntent(new Intent("android.settings.USER_SETTINGS"));
        } else if (v == powerButton) {
            qsPanel.getHost().collapsePanel();
            ((AccessibilityService) mContext).performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshLayout();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        divider = findViewById(R.id.qs_divider);
        editPencil = findViewById(R.id.edit_pencil2);
        editPencil.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                qsPanel.showEdit(v);
            }
        });
        editPencil.setBackgroundResource(R.drawable.selectable_item_borderless);

        alarmGroup = findViewById(R.id.date_time_alarm_group);

        dateView = findViewById(R.id.date);
        powerButton = findViewById(R.id.qs_power_button);
        powerButton.setOnClickListener(this);

        expandIndicator = findViewById(R.id.expand_indicator);
        settingsButton = findViewById(R.id.settings_button);
        settingsButtonContainer = findViewById(R.id.settings_button_container);
        settingsButton.setOnClickListener(this);
        alarmStatusCollapsed = findViewById(R.id.alarm_status_collapsed);
        alarmStatusText = findViewById(R.id.alarm_status);

        alarmGroup.setOnClickListener(this);
        avatarView = findViewById(R.id.multi_user_avatar);
        if (!FeatureFlags.avatarClickDisabled) {
            avatarView.setOnClickListener(this);
        }
        // Forces software ripples on the three button backgrounds. A background that is not a
        // RippleDrawable throws; the exception is swallowed and the backgrounds after it are
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                ((RippleDrawable) settingsButton.getBackground()).setForceSoftware(true);
                ((RippleDrawable) expandIndicator.getBackground()).setForceSoftware(true);
                ((RippleDrawable) powerButton.getBackground()).setForceSoftware(true);
            } catch (Exception ignore) {

            }
        }



        // Must follow all the lookups above, since it builds the fade animator over the pencil,
        // avatar and divider and reads the date view.
        refreshLayout();

        // Alarm polling is enabled only when the feature flag allows it and the device brand is
        // not the one excluded here.
        if (!FeatureFlags.alarmDisabled && !Build.BRAND.equalsIgnoreCase("vivo")) {
            alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        }
        // Every layout rebuilds the button slide animator for the new width.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateTileLayout(right - left);
            }
        });
        SharedPreferences preferences = PreferenceHelper.getPreferences(mContext);
        numQuickTiles = preferences.getInt("num_qqs", 6);
        // With a wallpaper set the divider has no background. Otherwise a stored nonzero panel
        // color is passed through ColorUtils.shadeColor with -7 for the divider, and 0 keeps the
        // layout's own background.
        if (preferences.contains("wallpaper_res")) {
            divider.setBackgroundResource(0);
        } else {
            int color = preferences.getInt("panel_color", 0);
            if (color != 0) {
                divider.setBackgroundColor(ColorUtils.shadeColor(color, -7));
            }
        }
        // The fallback value "default" selects the built-in profile icon.
        setProfilePic(preferences.getString("profile_pic_url", "default"));
        setPowerButtonVisible(preferences.getBoolean("show_power_button", false));
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        refreshLayout();
    }

    /**
     * Ignores repeat calls with the same value. Without an expand indicator the pencil is enabled
     * only while expanded.
     */
    public void setExpanded(boolean expanded) {
        if (this.expanded == expanded) return;
        this.expanded = expanded;
        if (expandIndicator == null) editPencil.setEnabled(expanded);
        postUpdate();
    }

    /**
     * Any of the three animators may be null and is then skipped. The indicator flips to expanded
     * once the fraction passes 0.93, so 0.95 shows expanded and 0.9 does not.
     */
    public void setExpansion(float headerExpansionFraction) {
        this.expansion = headerExpansionFraction;
        if (expandAnimator != null) {
            expandAnimator.setPosition(headerExpansionFraction);
        }
        if (alarmAnimator != null) {
            alarmAnimator.setPosition(headerExpansionFraction);
        }
        if (alphaAnimator != null) {
            alphaAnimator.setPosition(headerExpansionFraction);
        }
        updateAlarmVisibility();
        if (expandIndicator != null) {
            expandIndicator.setExpanded(headerExpansionFraction > 0.93f);
        }
    }

    /**
     * Does nothing when alarms are off, and a false argument leaves alarm state untouched. While
     * listening, the text is refreshed on every call, but the animator is rebuilt or dropped only
     * when alarm presence changes.
     */
    public void setListening(boolean listening) {
        if (alarmManager == null) return;
        boolean nextState = false;
        if (listening) {
            String nextAlarm = formatNextAlarm(alarmManager.getNextAlarmClock());
            nextState = !nextAlarm.isEmpty();
            if (nextState) alarmStatusText.setText(nextAlarm);
            if (alarmActive != nextState) {
                alarmActive = nextState;
                postUpdate();
                if (alarmActive) {
                    PropertyAnimatorSet.AnimatorSetBuilder builder = new PropertyAnimatorSet.AnimatorSetBuilder();
                    builder.addFloat(dateView, "alpha",1, 0);
                    // The slide distance is the date view's width at this moment, so it stays
                    // fixed until the next change of state.
                    builder.addFloat(alarmGroup, "translationX",0, -dateView.getWidth());
                    builder.addFloat(alarmStatusText, "alpha",0, 1);
                    // The alarm text is shown as soon as the animation moves and hidden again when
                    // it returns to its start.
                    builder.setListener(new PropertyAnimatorSet.AnimatorSetListener() {
                        @Override
                        public void onAnimationStarted() {
                            alarmStatusText.setVisibility(VISIBLE);
                        }

                        @Override
                        public void onAnimationAtStart() {
                            alarmStatusText.setVisibility(GONE);
                        }
                    });
                    alarmAnimator = builder.build();
                } else {
                    // Without an alarm the animator is dropped, so the date's alpha and the
                    // group's offset are reset by hand to their resting values.
                    alarmAnimator = null;
                    alarmStatusText.setVisibility(GONE);
                    dateView.setAlpha(1);
                    alarmGroup.setTranslationX(0);
                }
            }
        }
    }

    public void setPowerButtonVisible(boolean visible) {
        powerButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Recycles the previous bitmap first so its memory is freed before a new image is set; the
     * argument must be non-null. An empty string hides the avatar, "default" shows the tinted
     * built-in icon, and anything else is loaded as a path requested at 26 dp square.
     */
    public void setProfilePic(String ppUrl) {

        Drawable current = avatarView.getDrawable();
        if (current instanceof CircleBitmapDrawable) {
            ((CircleBitmapDrawable) current).recycle();
        } else if (current instanceof BitmapDrawable) {
            ((BitmapDrawable) current).getBitmap().recycle();
        }
        if (ppUrl.isEmpty()) {
            avatarView.setImageResource(0);
            avatarView.setVisibility(GONE);
        } else if (ppUrl.equals("default")) {
            avatarView.setImageResource(R.drawable.ic_panel_profile);
            avatarView.setColorFilter(ThemeHelper.getIconColor(), PorterDuff.Mode.SRC_IN);
            avatarView.setVisibility(VISIBLE);
        } else {
            int size = DimensionUtils.dpToPx(mContext,26);
            Bitmap circleBitmap = BitmapLoader.loadScaled(ppUrl, size, size);
            // On a load failure the image is cleared, but visibility is left as it was.
            if (circleBitmap == null) {
                ToastBuilder.makeText(mContext, "Something went wrong loading Profile Picture", 1).show();
                avatarView.setImageResource(0);
            } else {
                avatarView.setVisibility(VISIBLE);
                avatarView.setColorFilter(null);
                // The threshold is size divided by 2 cos 50 degrees, about 0.78 of the size. At 78
                // px it is near 60.7, so a 78 px wide bitmap is drawn through CircleBitmapDrawable
                // and a narrower one as a plain bitmap.
                double radius = size / (2 * Math.cos(Math.toRadians(50)));
                if (circleBitmap.getWidth() >= radius) {
                    CircleBitmapDrawable icon = new CircleBitmapDrawable(circleBitmap);
                    avatarView.setImageDrawable(icon);
                    avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    avatarView.setImageBitmap(circleBitmap);
                }
            }
        }
    }

    public void setQSPanel(QSPanel panel) {
        this.qsPanel = panel;
    }
}
