/*
 * TextView that shows the time left to an end point as hh:mm:ss. setStartDuration stores a length,
 * start fixes the end time from it and runs the tick at once, and each tick reposts itself a
 * second later until it shows zero. stop only removes the pending tick, leaving the last text in
 * place.
 */
package com.welvelia.shades.widgets.countdownview;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.Locale;

/**
 * Counts down to zero as hours, minutes and seconds, once a second.
 */
public class CountDownView extends TextView {
    private long duration;
    private long endTime;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long remaining = Math.max(0, endTime - SystemClock.elapsedRealtime());
            long seconds = remaining / 1000;
            // Hours are not wrapped: 3,725,000 ms gives 3725 s, shown as 01:02:05.
            setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
            if (remaining > 0) {
                postDelayed(this, 1000);
            }
        }
    };

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The text size in pixels.
     */
    public void setTextSize(int px) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    public void setStartDuration(long millis) {
        duration = millis;
    }

    public void start() {
        endTime = SystemClock.elapsedRealtime() + duration;
        removeCallbacks(tick);
        tick.run();
    }

    public void stop() {
        removeCallbacks(tick);
    }
}
