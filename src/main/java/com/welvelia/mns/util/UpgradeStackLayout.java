/*
 * Shows one child at a time as a page, hiding the rest, and turns horizontal flings into moves to
 * the next or previous child. showPage keeps the page number and keeps an optional PageIndicator
 * in step. release drops the indicator and the gesture detector, after which touches are no longer
 * handled.
 */
package com.welvelia.mns.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.welvelia.mns.notificationpanel.qs.PageIndicator;

/**
 * Its children are pages shown one at a time; a horizontal swipe moves to the next or previous.
 */
public class UpgradeStackLayout extends FrameLayout {
    private GestureDetector gestureDetector;
    private PageIndicator pageIndicator;
    private int currentPage;

    public UpgradeStackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Taking the down is what lets the detector see the rest of the gesture and so
                // report a fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings that are mostly vertical are left alone.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                // A leftward fling (negative X velocity) goes to the next page; at either end
                // showPage ignores the move, so pages never wrap.
                showPage(currentPage + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Shows the first page once the children are inflated; with no children nothing changes.
        showPage(0);
    }

    public void setPageIndicator(PageIndicator indicator) {
        pageIndicator = indicator;
        // The count is read once here, so all children must be added before this call.
        indicator.setPageCount(getChildCount());
        indicator.setCurrentPage(currentPage);
    }

    private void showPage(int page) {
        if (page < 0 || page >= getChildCount()) {
            return;
        }
        currentPage = page;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == page ? VISIBLE : GONE);
        }
        if (pageIndicator != null) {
            pageIndicator.setCurrentPage(page);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After release the detector is null and no touch is consumed.
        return gestureDetector != null && gestureDetector.onTouchEvent(event);
    }

    /**
     * Lets go of the indicator and stops taking swipes.
     */
    public void release() {
        pageIndicator = null;
        gestureDetector = null;
    }
}
