/*
 * Lays out the alarm, separator and ringer views in one row and shares the width between the two
 * containers while the separator is visible; otherwise it falls back to plain FrameLayout layout.
 * onMeasure caps the children first and then remeasures them. onLayout places them one after
 * another, mirrored in RTL, through a reused bounds holder.
 */
package com.welvelia.shades.notificationpanel.qs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.welvelia.mns.R;

public class QSHeaderInfoLayout extends FrameLayout {

    private View alarmContainer;
    private View ringerContainer;
    private View statusSeparator;
    private LayoutBounds positions = new LayoutBounds(0, 0);

    public QSHeaderInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Places a child at the given start offset and returns its measured width, so the caller can
     * advance the offset.
     */
    private int layoutChild(View view, int width, int height, int start, boolean isRtl) {
        positions.setBounds(width, start, view.getMeasuredWidth(), isRtl);
        view.layout(positions.start, 0, positions.end, height);
        return view.getMeasuredWidth();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        alarmContainer = findViewById(R.id.alarm_container);
        ringerContainer = findViewById(R.id.ringer_container);
        statusSeparator = findViewById(R.id.status_separator);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (statusSeparator.getVisibility() == View.GONE) {
            super.onLayout(changed, l, t, r, b);
        } else {

            boolean isRtl = isLayoutRtl();

            int start = 0;

            start += layoutChild(alarmContainer, r - l, b - t, start, isRtl);
            start += layoutChild(statusSeparator, r - l, b - t, start, isRtl);
            layoutChild(ringerContainer, r - l, b - t, start, isRtl);

        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Children are first measured with the width as an upper bound, so each reports its
        // content width before the width is split.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.AT_MOST), heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (statusSeparator.getVisibility() != View.GONE) {
            int alarmSize = alarmContainer.getMeasuredWidth();
            int separatorSize = statusSeparator.getMeasuredWidth();
            int ringerSize = ringerContainer.getMeasuredWidth();
            // With width 300 and a 10 px separator, 290 remains and half is 145. An alarm of 100
            // lets the ringer take up to 190. An alarm of 200 beside a ringer of 100 caps the
            // alarm at 190. If both are 200, each gets 145.
            int maxWidth = MeasureSpec.getSize(width) - separatorSize;

            int half = maxWidth / 2;
            if (alarmSize < half) {
                int allocated = Math.min(ringerSize, maxWidth - alarmSize);
                measureChild(ringerContainer, MeasureSpec.makeMeasureSpec(allocated,
                        MeasureSpec.AT_MOST), heightMeasureSpec);
            } else if (ringerSize < half) {
                int allocated = Math.min(alarmSize, maxWidth - ringerSize);
                measureChild(alarmContainer, MeasureSpec.makeMeasureSpec(allocated,
                        MeasureSpec.AT_MOST), heightMeasureSpec);
            } else {
                measureChild(alarmContainer, MeasureSpec.makeMeasureSpec(half,
                        MeasureSpec.AT_MOST), heightMeasureSpec);
                measureChild(ringerContainer, MeasureSpec.makeMeasureSpec(half,
                        MeasureSpec.AT_MOST), heightMeasureSpec);
            }
        }
        // The layout always claims the full given width, whatever its children took.
        setMeasuredDimension(width, getMeasuredHeight());
    }

    private class LayoutBounds {
        private int start;
        private int end;

        LayoutBounds(int start, int end) {
            this.start = start;
            this.end = end;
        }

        /**
         * RTL mirrors the span from the right edge. With total 300, start 0 and size 100, RTL
         * gives 200 to 300, while LTR gives 0 to 100.
         */
        void setBounds(int totalSize, int start, int size, boolean isRtl) {
            if (isRtl) {
                int left = totalSize - start;
                this.start = left - size;
                this.end = left;
            } else {
                this.start = start;
                this.end = start + size;
            }
        }
    }
}
