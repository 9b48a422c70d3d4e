/*
 * Main screen with one master switch that enables or disables the NLService6 component and, when
 * turned on, opens the settings screen for the first permission the shade still lacks.
 */
package com.welvelia.shades.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.welvelia.mns.NLService6;
import com.welvelia.mns.R;

public class MainActivity extends AppCompatActivity {

    private ComponentName shadeService;

    /**
     * The master switch turns the shade's listener on or off; turned on, it sends the user to
     * whichever permission the shade still lacks.
     */
    private void onMasterSwitchChanged(boolean on) {
        // DONT_KILL_APP keeps this process, and so this screen, running while the component state
        // changes.
        getPackageManager().setComponentEnabledSetting(shadeService,
                on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        if (!on) {
            return;
        }
        // Notification listener access is checked first, and overlay permission only once that is
        // granted, so each switch-on opens at most one settings screen.
        if (!NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName())) {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        shadeService = new ComponentName(this, NLService6.class);
        CompoundButton masterSwitch = findViewById(R.id.master_switch);
        // Only an explicit enabled state shows as on; the default state from the manifest shows as
        // off.
        masterSwitch.setChecked(getPackageManager().getComponentEnabledSetting(shadeService)
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        // The listener is added after setChecked, so setting the initial state doesn't toggle the
        // component.
        masterSwitch.setOnCheckedChangeListener((button, checked) -> onMasterSwitchChanged(checked));
    }
}
