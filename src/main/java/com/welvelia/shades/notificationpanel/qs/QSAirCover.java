/*
 * Shows a cover image at the center with an indeterminate progress bar below it, and animates
 * itself in and out through a CoverController. The listener callbacks post their work to the
 * view's queue, so showCover and hideCover run on the UI thread after the callback returns. The
 * size recorded on show is reused for the hide animation. onFinishInflate must run before any
 * callback, because it creates the controller, icon and progress bar.
 */
package com.welvelia.shades.notificationpanel.qs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welvelia.mns.R;
import com.welvelia.shades.stack.AlphaOptimizedFrameLayout;

public class QSAirCover extends AlphaOptimizedFrameLayout implements QSPanel.CoverListener {
    private CoverController controller;
    private ImageView icon;
    private ProgressBar progressBar;
    private int drawableWidth;
    private int drawableHeight;
    private int progressPadding;

    public QSAirCover(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onShowCover(Drawable drawable, int drawableWidth, int drawableHeight) {
        // While the view is detached, a show is ignored and the recorded size keeps its old value.
        if (!isAttachedToWindow()) return;
        this.drawableWidth = drawableWidth;
        this.drawableHeight = drawableHeight;
        post(() -> showCover(drawable, drawableWidth, drawableHeight));
    }

    @Override
    public void onHideCover() {
        post(() -> hideCover());
    }

    public void hideCover() {
        progressBar.setVisibility(GONE);
        icon.setImageDrawable(null);
        try {
            // Hiding animates with the last shown size. If the animation throws, the view is
            // simply hidden.
            controller.animateCover(drawableWidth,
                    drawableHeight, false, null);
        } catch (Exception e) {
            setVisibility(GONE);
        }
    }

    public void showCover(Drawable drawable, int w, int h) {
        progressBar.setVisibility(VISIBLE);
        icon.setImageDrawable(drawable);
        controller.animateCover(w, h, true, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        controller = new CoverController(this);
        icon = new ImageView(mContext);
        progressBar = (ProgressBar) LayoutInflater.from(mContext).inflate(R.layout.notification_template_progressbar, this, false);
        progressBar.setVisibility(GONE);
        progressBar.setIndeterminate(true);
        int width = getResources().getDimensionPixelSize(R.dimen.qs_tile_bg_size);
        // The gap between icon and bar is a sixth of the tile background size, for example 120 px
        // gives 20 px.
        progressPadding = width / 6;
        addView(icon, new FrameLayout.LayoutParams(width, width));
        addView(progressBar);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // In a 400x300 frame with a 120 px icon, the icon spans 140..260 by 90..210, and the bar
        // starts at 210 plus the padding.
        int w = (r - l) / 2;
        int h = (b - t) / 2;
        int cw = icon.getMeasuredWidth() / 2;
        int ch = icon.getMeasuredHeight() / 2;
        progressBar.layout(w - cw, h + ch + progressPadding, w + cw,
                h + ch + progressBar.getMeasuredHeight() + progressPadding);
        icon.layout(w - cw, h - ch, w + cw, h + ch);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the current laid-out height instead of the measured one, so measuring never
        // resizes it vertically.
        setMeasuredDimension(getMeasuredWidth(), getHeight());
    }

    @Override
    public void setBackgroundTintList(ColorStateList tint) {
        // Any tint with nonzero alpha is made fully opaque by setting the alpha byte to 0xFF. A
        // fully transparent tint is passed through as it is.
        super.setBackgroundTintList((tint.getDefaultColor() >>> 24) > 0 ? ColorStateList.valueOf((tint.getDefaultColor() | 0xFF000000)) : tint);
        ColorStateList list = ColorStateList.valueOf(ThemeHelper.getAccentColor());
        progressBar.setProgressTintList(list);
        progressBar.setIndeterminateTintList(list);
        icon.setImageTintList(ColorStateList.valueOf(ThemeHelper.getIconColor(false)));
    }
}
