/*
 * Tests EdgeTriggerActivity, whose drag handle is the first child of R.id.content and which reads
 * the handle_use, handle_y, handle_position and handle_color preferences. Each test seeds the
 * default preferences, builds the activity and then drives it through touches or its setters,
 * checking view geometry and what the preferences hold afterwards. Stored y values are in screen
 * coordinates, while the handle's y sits lower by the status bar height. Tearing the activity down
 * is what writes its final state back.
 */
package com.welvelia.shades.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvelia.mns.R;
import com.welvelia.shades.util.DisplayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EdgeTriggerActivityTest {

    /**
     * x is fixed at 5; a freshly obtained event has equal raw and local coordinates, so rawY
     * reaches the handle as both.
     */
    private static void touch(View view, int action, float rawY) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 5, rawY, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void savedHandleShowsDragsAndIsSavedOnLeaving() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A stored y of 300 is a screen coordinate; "start" and an opaque green colour give the
        // handle its side and background.
        prefs.edit().putBoolean("handle_use", true).putInt("handle_y", 300).putString("handle_position", "start")
                .putInt("handle_color", 0xFF00FF00).commit();
        ActivityController<EdgeTriggerActivity> controller = Robolectric.buildActivity(EdgeTriggerActivity.class).setup();
        EdgeTriggerActivity activity = controller.get();
        int statusBarHeight = DisplayUtils.getStatusBarHeight(activity.getResources());
        View handle = ((ViewGroup) activity.findViewById(R.id.content)).getChildAt(0);
        assertEquals(View.VISIBLE, handle.getVisibility());
        // The view's y is the stored y less the status bar height, so with a 75 px bar, 300 gives
        // 225.
        assertEquals(300 - statusBarHeight, handle.getY(), 0f);
        assertEquals(Gravity.LEFT, ((FrameLayout.LayoutParams) handle.getLayoutParams()).gravity);
        Drawable background = handle.getBackground();
        assertTrue(background != null);

        // A drag from raw y 100 to 150 moves the handle down by 50, giving 350 less the bar
        // height; the ACTION_UP at the same y ends the drag without moving it.
        touch(handle, MotionEvent.ACTION_DOWN, 100);
        touch(handle, MotionEvent.ACTION_MOVE, 150);
        touch(handle, MotionEvent.ACTION_UP, 150);
        assertEquals(350 - statusBarHeight, handle.getY(), 0f);

        activity.setHandlePosition("end");
        assertEquals(Gravity.RIGHT, ((FrameLayout.LayoutParams) handle.getLayoutParams()).gravity);
        activity.setHandleColor(0xFF0000FF);
        // The references are compared, so a new colour has to install a new background drawable
        // rather than change the old one.
        assertTrue(background != handle.getBackground());
        activity.animateHandleHeight(400);
        // 500 ms of main looper time lets the height animation to 400 finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(400, handle.getLayoutParams().height);

        // On teardown handle_y is stored as 350, the dragged view position with the status bar
        // height added back.
        controller.pause().stop().destroy();
        assertTrue(prefs.getBoolean("handle_use", false));
        assertEquals(350, prefs.getInt("handle_y", -1));
        // The last broadcast sent announces which preference changed, through the MESSAGE action
        // and its PREF_KEY extra.
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.welvelia.mns.intent.MESSAGE", last.getAction());
        assertEquals("handle_use", last.getStringExtra("com.welvelia.mns.intent.PREF_KEY"));
    }

    @Test
    public void sideSetterMovesTheHandleToTheOtherEdgeAtOnce() {
        // Only handle_use is set, so side and y fall to the activity's defaults, which the next
        // assertion shows to be the end edge.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("handle_use", true).commit();
        EdgeTriggerActivity activity = Robolectric.buildActivity(EdgeTriggerActivity.class).setup().get();
        ViewGroup content = activity.findViewById(R.id.content);
        View handle = content.getChildAt(0);
        // Idling lets layout run, so that getRight and getWidth hold laid-out values.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(content.getWidth(), handle.getRight());

        activity.setHandlePosition("start");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, handle.getLeft());
        activity.setHandlePosition("end");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(content.getWidth(), handle.getRight());
    }

    @Test
    public void showingHidingAndDisablingTheHandleAreStored() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("handle_use", true).commit();
        ActivityController<EdgeTriggerActivity> controller = Robolectric.buildActivity(EdgeTriggerActivity.class).setup();
        EdgeTriggerActivity activity = controller.get();
        View handle = ((ViewGroup) activity.findViewById(R.id.content)).getChildAt(0);
        // Hiding takes effect on the view at once, but the preference is written only after a
        // delay, hence the 200 ms idle before it is read.
        activity.setHandleVisible(false);
        assertEquals(View.GONE, handle.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(prefs.getBoolean("handle_use", true));

        activity.setHandleVisible(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(prefs.getBoolean("handle_use", false));
        // disableHandle has to leave handle_use false even though the teardown that follows writes
        // the handle's state back.
        activity.disableHandle();
        controller.pause().stop().destroy();
        assertFalse(prefs.getBoolean("handle_use", true));
    }
}
