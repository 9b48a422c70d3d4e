/*
 * Checks that MainActivity's master switch enables or disables the NLService6 component and sends
 * the user to the settings screen for whichever grant is missing. Three clicks in order: on
 * without listener access opens listener settings, off disables the component, and on with
 * listener access but no overlay permission opens overlay settings.
 */
package com.welvelia.shades.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.CompoundButton;

import com.welvelia.mns.NLService6;
import com.welvelia.mns.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void masterSwitchTurnsTheShadeOnAndAsksForWhatItLacks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The switch's effect is read as this component's enabled setting in the PackageManager.
        ComponentName shade = new ComponentName(activity, NLService6.class);
        PackageManager pm = activity.getPackageManager();
        CompoundButton masterSwitch = activity.findViewById(R.id.master_switch);
        assertFalse(masterSwitch.isChecked());

        masterSwitch.performClick();
        // A click that turns the shade on also opens the next missing grant, which is checked
        // through the shadow's record of started activities.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(shade));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        masterSwitch.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(shade));

        // The platform lists granted notification listeners in this secure setting as flattened
        // component names, so writing this component there counts as access being granted.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners", shade.flattenToString());
        ShadowSettings.setCanDrawOverlays(false);
        masterSwitch.performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
