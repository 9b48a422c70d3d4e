/*
 * Reveals text one character at a time: a runnable on a Handler shows an ever longer prefix and
 * reposts itself every characterDelay milliseconds until the whole text is shown, then reports the
 * end to the animation listener.
 */
package com.welvelia.shades.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.TextView;

public class TypeWriter extends TextView {

    private CharSequence text;
    private int charIndex;
    private long characterDelay = 150;
    private Animation.AnimationListener animationListener;
    private final Handler handler = new Handler();

    private Runnable typeRunnable = new Runnable() {
        @Override
        public void run() {
            // For "abc" the runs show "", "a", "ab" and "abc"; after the fourth run charIndex is
            // 4, so nothing is reposted and onAnimationEnd gets null.
            setText(text.subSequence(0, charIndex++));
            if (charIndex < text.length() + 1)
                handler.postDelayed(typeRunnable, characterDelay);
            if (charIndex == text.length() + 1) {
                animationListener.onAnimationEnd(null);
            }
        }
    };

    public TypeWriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCharacterDelay(long millis) {
        characterDelay = millis;
    }

}
