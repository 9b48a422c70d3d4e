/*
 * Robolectric test of ExperimentalActivity's permission list and stock-label editor. With
 * ActionPerformer marked enabled in secure settings, the list shows Accessibility as On, and a tap
 * on that row opens the accessibility settings. The editor starts invisible and fades in after the
 * pencil is tapped. On Done it writes only the fields that are neither empty nor the stock label,
 * then shows a restart notice.
 */
package com.welvelia.mns;

import static com.welvelia.mns.Shade.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExperimentalActivityTest {

    @Test
    public void showsAccessibilityStateAndSavesTheStockLabels() {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.welvelia.mns/com.welvelia.mns.ActionPerformer");
        ActivityController<ExperimentalActivity> controller = Robolectric.buildActivity(ExperimentalActivity.class).setup();
        ExperimentalActivity activity = controller.get();
        View list = activity.findViewById(R.id.permissions_recyclerview);
        shadowOf(Looper.getMainLooper()).idle();
        // The Accessibility row must be present; the tap below goes to the parent row of its On
        // text, not to the text itself.
        assertNotNull(withText(list, "Accessibility"));
        ((View) withText(list, "On").getParent()).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        ViewGroup editor = (ViewGroup) activity.findViewById(R.id.edit_text_container);
        assertEquals(0f, editor.getAlpha(), 0f);
        activity.findViewById(R.id.edit_pencil2).performClick();
        // 500 ms of looper time lets the fade reach full alpha.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1f, editor.getAlpha(), 0f);

        ((EditText) editor.getChildAt(1)).setText("Cellular");
        ((EditText) editor.getChildAt(2)).setText("");
        ((EditText) editor.getChildAt(3)).setText(activity.getString(R.string.quick_settings_location_label));
        // Done writes Cellular, but the empty field and the field holding the stock location
        // string write no key.
        activity.findViewById(R.id.perm_done_button).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Cellular", prefs.getString("stock_label_data", null));
        assertNull(prefs.getString("stock_label_airplane", null));
        assertNull(prefs.getString("stock_label_location", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(withText(activity.getWindow().getDecorView(), "Please restart the app from the master switch now."));

        controller.pause().stop().destroy();
        // The accessibility flag reads true once the activity has gone through destroy.
        assertTrue(prefs.getBoolean("isAccessibilityOn", false));
    }
}
