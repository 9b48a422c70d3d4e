/*
 * Shows a one-row permission list for this app's accessibility service and an editor for three
 * quick-settings labels kept in the default shared preferences. populatePermissions rebuilds the
 * list in onCreate and in every onResume, so the row's enabled flag follows the system setting
 * after the user comes back from accessibility settings. A pencil button fades the label editor in
 * and out, and the done button writes the three labels back. Empty or default text is stored as
 * null. On destroy the current accessibility state is saved under "isAccessibilityOn".
 */
package com.welvelia.mns;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welvelia.mns.common.PermissionAdapter;
import com.welvelia.mns.common.PermissionItem;

import java.util.ArrayList;
import java.util.List;

public class ExperimentalActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    /**
     * True after the label container was last faded in; starts false, which matches the alpha of 0
     * set in onCreate.
     */
    private boolean editorVisible;

    /**
     * Builds a new list and adapter on every call, so calls from onCreate and onResume replace the
     * single row rather than append to it; the enabled flag is read at call time.
     */
    private void populatePermissions() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.permissions_recyclerview);
        List<PermissionItem> permissionItems = new ArrayList<>();
        RecyclerView.Adapter adapter = new PermissionAdapter(permissionItems);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        PermissionItem item = new PermissionItem();
        item.title = "Accessibility";
        item.enabled = isAccessibilityServiceEnabled();
        item.action = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After the user leaves system settings, onResume runs populatePermissions again
                // and the row's flag is refreshed.
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            }
        };
        permissionItems.add(item);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View findViewById(int id) {
        return getDelegate().findViewById(id);
    }


    /**
     * Returns true only when the global accessibility switch reads 1 and the colon-separated list
     * of enabled services holds this app's ActionPerformer component, compared ignoring case. For
     * example, "a/b.X:com.welvelia.mns/com.welvelia.mns.ActionPerformer" splits into two entries,
     * and the second one matches.
     */
    boolean isAccessibilityServiceEnabled() {
        boolean accessibilityFound = false;
        int accessibilityEnabled = 0;
        try {
            // A missing setting throws; the catch leaves the value at 0, so the method returns
            // false.
            accessibilityEnabled = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
        }

        final TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // The list can be null, for example when no service is enabled; the result then stays
            // false.
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();
                    if (accessibilityService.equalsIgnoreCase("com.welvelia.mns/com.welvelia.mns.ActionPerformer")) {
                        accessibilityFound = true;
                        break;
                    }
                }
            }
        }
        return accessibilityFound;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_experimental);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            getSupportActionBar().setTitle("Automation");
        } catch (NullPointerException ignored) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        populatePermissions();
        final ViewGroup container = (ViewGroup) findViewById(R.id.edit_text_container);
        container.setAlpha(0);
        findViewById(R.id.edit_pencil2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Animates toward the opposite of the current state and then flips the flag, so
                // every tap reverses the direction.
                container.animate().alpha(editorVisible ? 0 : 1).start();
                editorVisible = !editorVisible;
            }
        });

        // The fields are taken by child index 1 to 3 of the container, so the layout must keep
        // them in this order; index 0 is not read here.
        final EditText dataField = (EditText) container.getChildAt(1),
                airplaneField = ((EditText) container.getChildAt(2));
        final EditText locationField = ((EditText) container.getChildAt(3));
        dataField.setHint(R.string.quick_settings_cellular_detail_title);
        airplaneField.setHint(R.string.status_bar_airplane);
        locationField.setHint(R.string.quick_settings_location_label);

        // Only labels that were stored are shown; otherwise the field stays empty and shows its
        // resource hint.
        if (prefs.getString("stock_label_data", null) != null)
            dataField.setText(prefs.getString("stock_label_data", null));
        if (prefs.getString("stock_label_airplane", null) != null)
            airplaneField.setText(prefs.getString("stock_label_airplane", null));
        if (prefs.getString("stock_label_location", null) != null)
            locationField.setText(prefs.getString("stock_label_location", null));

        findViewById(R.id.perm_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dataLabel = dataField.getText().toString();
                // Text equal to the default resource string, or empty text, becomes null, and
                // putString with null removes the key, so the default label applies again.
                if (dataLabel.equals(getResources().getString(R.string.quick_settings_cellular_detail_title)) || dataLabel.isEmpty()) {
                    dataLabel = null;
                }
                String airplaneLabel = airplaneField.getText().toString();
                if (airplaneLabel.equals(getResources().getString(R.string.status_bar_airplane)) || airplaneLabel.isEmpty()) {
                    airplaneLabel = null;
                }
                String locationLabel = locationField.getText().toString();
                if (locationLabel.equals(getResources().getString(R.string.quick_settings_location_label)) || locationLabel.isEmpty()) {
                    locationLabel = null;
                }
                prefs.edit().putString("stock_label_data", dataLabel)
                        .putString("stock_label_airplane", airplaneLabel)
                        .putString("stock_label_location", locationLabel).apply();
                // The new labels are only saved here; the message asks the user to restart from
                // the master switch.
                Snackbar.make(container, "Please restart the app from the master switch now.", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stores the accessibility state as it is when the activity is destroyed.
        prefs.edit().putBoolean("isAccessibilityOn", isAccessibilityServiceEnabled()).apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        populatePermissions();
    }
}
