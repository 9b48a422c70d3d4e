/*
 * Sizes the quick-settings container to its header, clips the header as the panel expands, and
 * builds rounded backgrounds from the shared corner radius. While the panel is collapsing or
 * opening, height is interpolated between the tile layout's height and the measured or overridden
 * height; once the panel is expanded, it follows the panel. onFinishInflate sets the side padding
 * and the clip's left and top edges, which onExpansionChanged then completes.
 */
package com.welvelia.shades.notificationpanel.qs;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvelia.mns.R;
import com.welvelia.shades.config.FeatureFlags;
import com.welvelia.shades.widgets.RoundedView;

public class QSContainer extends BaseQSContainer {

    private final Rect clipRect = new Rect();
    private int sidePadding;
    private int heightOverride = -1;

    public QSContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static Drawable createRoundedDrawable(int color, boolean bottomOnly) {
        GradientDrawable shape = new GradientDrawable();
        // Eight values: an x and y radius for each of the four corners, top-left, top-right,
        // bottom-right, bottom-left; bottom-only leaves the top two square.
        float[] floats = new float[8];
        int rad = FeatureFlags.cornerRadius;
        // With radius 16 and bottomOnly, the array is {0,0,0,0,16,16,16,16}.
        for (int i = bottomOnly ? 4 : 0; i < floats.length; i++) floats[i] = rad;
        shape.setCornerRadii(floats);
        shape.setColor(color);
        return shape;
    }

    @Override
    protected int calculateHeight() {
        // With height 600, tile layout 200 and expansion 0.5, the result is (600 - 200) * 0.5 +
        // 200 = 400. At expansion 0 it equals the tile layout height.
        int height = heightOverride == -1 ? getMeasuredHeight() : heightOverride;
        return qsPanel.isExpanded() ? qsPanel.getHeight()
                : (int) ((height - tileLayout.getHeight()) * expansion) + tileLayout.getHeight();
    }

    @Override
    protected View createBackgroundView() {
        RoundedView r = new RoundedView(mContext);
        int rad = FeatureFlags.cornerRadius;
        r.setTopRoundness(rad);
        r.setBottomRoundness(rad);
        return r;
    }

    @Override
    public int getDesiredHeight() {
        if (qsPanel.isExpanded()) {
            return getHeight();
        } else {
            // While collapsed, the footer's height is added to the measured height.
            return getMeasuredHeight() + footer.getHeight();
        }
    }

    @Override
    protected void addBackground() {
        // The background takes the header's elevation and goes in at index 0, so it is drawn
        // behind the other children.
        background.setElevation(header.getElevation());
        addView(background, 0);
    }

    @Override
    public void onExpansionChanged(float expansion, float proxyValue) {
        super.onExpansionChanged(expansion, proxyValue);
        tileLayout.setExpansion(expansion);
        // The top of the clip is the negated header translation. A header moved up by 50 px is
        // clipped from y = 50, which hides the part shifted above its resting place. The right
        // edge is inset by the same padding as the left.
        clipRect.top = (int) -header.getTranslationY();
        clipRect.bottom = header.getHeight();
        clipRect.right = header.getWidth() - sidePadding;
        header.setClipBounds(clipRect);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        sidePadding = getResources().getDimensionPixelOffset(R.dimen.notification_side_paddings);
        clipRect.top = 0;
        clipRect.left = sidePadding;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // The header is measured with no height limit. The container is then fixed to the header's
        // width and its height plus top margin.
        header.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
        int width = header.getMeasuredWidth();
        int height = header.getMeasuredHeight() + ((FrameLayout.LayoutParams) header.getLayoutParams()).topMargin;
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        View parent = (View) getParent();
        // The panel is measured to the parent's height from its last layout.
        qsPanel.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(parent.getHeight(), MeasureSpec.EXACTLY));
    }

    public void updateCornerRadius() {
        // An ImageView background is cast to the RoundedView from createBackgroundView. Otherwise
        // the cast needs the background drawable to be a GradientDrawable, and all four corners
        // get the radius.
        if (background instanceof ImageView) {
            int rad = FeatureFlags.cornerRadius;
            ((RoundedView) background).setTopRoundness(rad);
            ((RoundedView) background).setBottomRoundness(rad);
        } else {
            GradientDrawable drawable = (GradientDrawable) background.getBackground();
            float[] floats = new float[8];
            int rad = FeatureFlags.cornerRadius;
            for (int i = 0; i < floats.length; i++) floats[i] = rad;
            drawable.setCornerRadii(floats);
        }
    }

    public void setHeightOverride(int height) {
        // Passing -1 clears the override, so calculateHeight goes back to the measured height.
        heightOverride = height;
        updateLayout();
    }
}
