package com.welvelia.shades.panel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

/**
 * The edge handle: a bar on the left or right edge, rounded on the side that faces the screen.
 */
public class HandleView extends View {
    private Drawable shape;
    private int gravity = Gravity.RIGHT;
    private boolean shouldVibrate;
    private ColorStateList tint;

    public HandleView(Context context) {
        super(context);
    }

    /**
     * @param shape   drawn instead of the plain bar, if not null
     * @param onClick what a tap on the handle does, if not null
     */
    public void configure(Drawable shape, int gravity, boolean shouldVibrate, int color, OnClickListener onClick) {
        this.shape = shape;
        this.gravity = gravity;
        this.shouldVibrate = shouldVibrate;
        tint = ColorStateList.valueOf(color);
        if (onClick != null) {
            setOnClickListener(onClick);
        }
    }

    /**
     * Draws the handle again from its shape, side and colour.
     */
    public void refresh() {
        Drawable background = shape;
        if (background == null) {
            float radius = getResources().getDisplayMetrics().density * 16;
            GradientDrawable bar = new GradientDrawable();
            bar.setColor(Color.WHITE);
            boolean right = gravity == Gravity.RIGHT;
            // Corners go top-left, top-right, bottom-right, bottom-left, two radii each.
            bar.setCornerRadii(right ? new float[]{radius, radius, 0, 0, 0, 0, radius, radius}
                    : new float[]{0, 0, radius, radius, radius, radius, 0, 0});
            background = bar;
        }
        background.setTintList(tint);
        setBackground(background);
    }

    public void setColorTint(ColorStateList tint) {
        this.tint = tint;
        refresh();
    }

    public void setHandleGravity(int gravity) {
        this.gravity = gravity;
        requestLayout();
    }

    public void setShouldVibrate(boolean shouldVibrate) {
        this.shouldVibrate = shouldVibrate;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (shouldVibrate && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        return super.dispatchTouchEvent(event);
    }
}
