/*
 * Settings screen that places a draggable HandleView over the content and keeps its enabled flag,
 * side, height, color, vibration and vertical position in default shared preferences. The public
 * setters change the live handle. Enabling or disabling the handle, and leaving the screen, write
 * "handle_use" and broadcast the changed key. Vertical position is held in memory minus the status
 * bar height and is converted back when saved in onDestroy. The touch handler moves the handle by
 * the drag distance from the position it had when the last gesture ended.
 */
package com.welvelia.shades.activities;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvelia.mns.R;
import com.welvelia.shades.panel.HandleView;
import com.welvelia.shades.stack.AnimationInterpolators;
import com.welvelia.shades.util.DisplayUtils;

public class EdgeTriggerActivity extends SettingsActivity {

    private SharedPreferences prefs;
    private HandleView handleView;
    private int statusBarHeight;
    private boolean handleEnabled;
    /**
     * Raw screen Y of the current gesture's ACTION_DOWN. Moves are measured from it.
     */
    private int touchDownRawY;
    /**
     * Handle Y in content coordinates, without the status bar offset. It changes only when a
     * gesture ends, so it is the base for every move in the next drag.
     */
    private int handleY;

    /**
     * Broadcasts the fixed action with the preference key as an extra, so that receivers can
     * reread that one key.
     */
    private void sendPrefChanged(String key) {
        Intent intent = new Intent("com.welvelia.mns.intent.MESSAGE");
        intent.putExtra("com.welvelia.mns.intent.PREF_KEY", key);
        sendBroadcast(intent);
    }

    /**
     * Example: handleY 637, down at raw Y 1000, move to raw Y 1100 gives curY 737. A move that
     * would give 0 or less leaves the view where it last was. On up or cancel, the view's current
     * Y becomes the new handleY. Returning true takes the whole gesture.
     */
    public boolean onHandleTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownRawY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                handleY = (int) v.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int curY = (int) (handleY + (event.getRawY() - touchDownRawY));
                if (curY > 0)
                    v.setY(curY);
                break;
        }
        return true;
    }

    /**
     * Called on each animation frame. It copies the animator's current int into the layout height
     * and relayouts the handle.
     */
    public void onHeightAnimated(ValueAnimator valueAnimator, ValueAnimator second) {
        ViewGroup.LayoutParams layoutParams = handleView.getLayoutParams();
        layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
        handleView.requestLayout();
    }

    public void disableHandle() {
        handleEnabled = false;
        // commit writes synchronously, so the new value is already stored when the broadcast goes
        // out.
        prefs.edit().putBoolean("handle_use", false).commit();
        sendPrefChanged("handle_use");
    }

    /**
     * A color of 0 is ignored, and the tint stays as it is.
     */
    public void setHandleColor(int color) {
        if (color == 0) {
            return;
        }
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        handleView.setColorTint(colorStateList);
    }

    public void setHandleVisible(boolean visible) {
        // If the value has not changed, nothing is written and nothing is broadcast.
        if (handleEnabled == visible){
            return;
        }
        handleEnabled = visible;

        handleView.setVisibility(visible ? View.VISIBLE : View.GONE);

        // store the current flag; onDestroy writes the final value
        handleView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable reads handleEnabled when it runs, 200 ms later. After several quick
                // toggles, each pending write stores the latest value.
                prefs.edit().putBoolean("handle_use", handleEnabled).commit();
                sendPrefChanged("handle_use");
            }
        }, 200);
    }

    public void setHandlePosition(String position) {
        // "end" maps to the right edge, and any other value maps to the left. The gravity is set
        // on the FrameLayout params and on the handle itself, then the handle is refreshed.
        int gravity = position.equals("end") ? Gravity.RIGHT : Gravity.LEFT;
        ((FrameLayout.LayoutParams) handleView.getLayoutParams()).gravity = gravity;
        handleView.setHandleGravity(gravity);
        handleView.refresh();
    }

    public void animateHandleHeight(int height) {
        // Animates from the handle's current laid-out height to the target. The new height is not
        // saved to preferences here.
        ValueAnimator va = ValueAnimator.ofInt(handleView.getHeight(), height);
        va.addUpdateListener(animation -> onHeightAnimated(va, animation));
        va.setInterpolator(AnimationInterpolators.DEFAULT_INTERPOLATOR);
        va.start();
    }

    public void setHandleVibrates(boolean vibrates) {
        handleView.setShouldVibrate(vibrates);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        super.onCreate(savedInstanceState);
        statusBarHeight = DisplayUtils.getStatusBarHeight(getResources());

        handleEnabled = prefs.getBoolean("handle_use", false);
        String handlePosition = prefs.getString("handle_position", "end");
        int handleGravity = handlePosition.equals("end") ? Gravity.RIGHT : Gravity.LEFT;
        int handleHeight = prefs.getInt("handle_height", DisplayUtils.dpToPx(this, 112));
        // handle_y is stored with the status bar height included. Example: stored 700 with a 63 px
        // status bar gives handleY 637 here, and onDestroy adds the 63 back.
        handleY = prefs.getInt("handle_y", DisplayUtils.dpToPx(this, 260)) - statusBarHeight;
        handleView = new HandleView(this);

        // The handle is 26 dp wide, and its height defaults to 112 dp when no height is stored.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DisplayUtils.dpToPx(this, 26), handleHeight);
        layoutParams.gravity = handleGravity;
        handleView.setLayoutParams(layoutParams);
        int color = prefs.getInt("handle_color", 0xCEFFFFFF);

        handleView.configure(null, handleGravity, prefs.getBoolean("handle_vibrates", true), color, null);
        handleView.refresh();
        handleView.setY(handleY);
        // A disabled handle is GONE but is still created and added, so setHandleVisible can show
        // it later.
        handleView.setVisibility(handleEnabled ? View.VISIBLE : View.GONE);

        handleView.setOnTouchListener(this::onHandleTouch);
        // Raises the handle above the other content so it draws on top and gets touches first.
        handleView.setTranslationZ(2);

        ((ViewGroup) findViewById(R.id.content)).addView(handleView);
    }

    @Override
    public void onDestroy() {
        // save final position
        prefs.edit().putBoolean("handle_use", handleEnabled)
                .putInt("handle_y", handleY + statusBarHeight).commit();

        // Broadcasts after the synchronous commit, so receivers read the final values.
        sendPrefChanged("handle_use");

        super.onDestroy();
    }
}
