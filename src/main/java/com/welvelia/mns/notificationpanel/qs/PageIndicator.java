/*
 * Draws a centred row of dots in the tint colour, one per page, with the current page's dot fully
 * opaque and the rest at alpha 77; a current page outside the count leaves every dot faint.
 */
package com.welvelia.mns.notificationpanel.qs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dot per page; the current page's dot is opaque, the others faint.
 */
public class PageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount;
    private int currentPage;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTintColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setPageCount(int count) {
        pageCount = count;
        invalidate();
    }

    public void setCurrentPage(int page) {
        currentPage = page;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 4f;
        float step = radius * 4;
        // Dots are one view height apart with a radius of a quarter of it, centred as a group: a
        // height of 20, a width of 100 and 3 pages give dots at x 30, 50 and 70.
        float x = (getWidth() - step * (pageCount - 1)) / 2;
        int color = paint.getColor();
        for (int i = 0; i < pageCount; i++) {
            paint.setAlpha(i == currentPage ? 255 : 77);
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
        }
        // setAlpha changed the paint's colour, so restoring the saved colour brings back the
        // tint's own alpha.
        paint.setColor(color);
    }
}
