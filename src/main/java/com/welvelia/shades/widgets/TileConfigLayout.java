/*
 * Builds an expandable section whose first child is a clickable header and whose other children
 * form the body. A header click disables the header, flips the expanded flag, turns the expand
 * icon by half a turn and runs a 250 ms animator that moves the layout height from its current
 * size toward a target height while fading the body children. The header is enabled again when the
 * 200 ms icon rotation ends.
 */
package com.welvelia.shades.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.MathUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.welvelia.mns.R;
import com.welvelia.shades.stack.AnimationInterpolators;

public class TileConfigLayout extends LinearLayout {
    /**
     * Starts false, so the first header click expands; only toggleExpanded changes it.
     */
    private boolean expanded;

    public TileConfigLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private void toggleExpanded() {
        expanded = !expanded;
        findViewById(R.id.expand).animate().rotationBy(expanded ? -180 : 180).setInterpolator(
                AnimationInterpolators.ICON_ROTATION).setDuration(200).withEndAction(() -> enableHeader());
        int startHeight = getHeight();
        int childHeight = 0;
        // Body children are made visible before measuring, because GONE children add no height;
        // collapsing targets just the header's current height.
        if (expanded) {
            updateChildVisibility();
            childHeight = getChildAt(0).getHeight();
            int widthSpec = View.MeasureSpec.makeMeasureSpec(getChildAt(0).getWidth(), View.MeasureSpec.EXACTLY);
            for (int i = 1; i < getChildCount(); i++) {
                // With an UNSPECIFIED height, each child reports its natural height at
                // the header's width. For example, a 48 px header plus children of 100 and 60
                // gives an end height of 208.
                getChildAt(i).measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                childHeight += getChildAt(i).getMeasuredHeight();
            }
        } else {
            childHeight = getChildAt(0).getHeight();
        }


        // Pins the height to its current pixel size, so each frame's lerped height replaces
        // wrap-content sizing from the first frame on.
        getLayoutParams().height = startHeight;
        // A factor of 8 makes the alpha amt to the 16th power on expand, which keeps the body
        // nearly transparent until late (0.9 gives about 0.19). A factor of 1 on collapse gives (1
        // - amt) squared, so 0.5 gives 0.25.
        AccelerateInterpolator interpolator = new AccelerateInterpolator(expanded ? 8.0f : 1);
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        int endHeight = childHeight;
        anim.addUpdateListener(animation -> applyAnimationFrame(interpolator, startHeight, endHeight, animation));
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(250);
        // Body views are hidden and wrap-content is restored only after collapsing ends, so they
        // stay laid out while they fade out.
        if (!expanded) {
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    updateChildVisibility();
                    getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            });
        }
        anim.start();
    }

    private void updateChildVisibility() {
        int visibility = expanded ? View.VISIBLE : View.GONE;
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(visibility);
        }
    }

    public void enableHeader() {
        getChildAt(0).setEnabled(true);
    }

    public void applyAnimationFrame(Interpolator interpolator, int startHeight, int endHeight,
                                    ValueAnimator valueAnimator) {
        float amt = (float) valueAnimator.getAnimatedValue();
        float alpha = interpolator.getInterpolation(expanded ? amt : 1 - amt);
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(alpha);
        }
        // amt is already decelerated; with a start of 48, an end of 208 and amt 0.5, the height is
        // 128.
        getLayoutParams().height = (int) MathUtils.lerp(startHeight, endHeight, amt);
        requestLayout();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getChildAt(0).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the header blocks further clicks until enableHeader runs after the
                // icon rotation.
                view.setEnabled(false);
                toggleExpanded();
            }
        });
    }
}
