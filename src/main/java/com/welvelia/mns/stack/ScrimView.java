package com.welvelia.mns.stack;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Dark band over the navigation bar that fades in as the panel expands.
 */
public class ScrimView extends View {

    public ScrimView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setAlpha(0);
    }
}
