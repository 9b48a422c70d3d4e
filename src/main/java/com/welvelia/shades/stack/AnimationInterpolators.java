package com.welvelia.shades.stack;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public class AnimationInterpolators {

    /**
     * Fast out, slow in: the curve of most panel and handle animations.
     */
    public static final Interpolator DEFAULT_INTERPOLATOR = new PathInterpolator(0.4f, 0f, 0.2f, 1f);

    public static final Interpolator ICON_ROTATION = new PathInterpolator(0.4f, 0f, 0f, 1f);
}
