package com.welvelia.mns.notificationpanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

/**
 * Picture of the status bar window, shown in its place while the window is taken off the screen.
 */
public class TransitionOverlay extends ImageView {
    private Bitmap snapshot;

    public TransitionOverlay(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public void copyFrom(View view) {
        clear();
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            snapshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(snapshot));
            setImageBitmap(snapshot);
        }
    }

    public void clear() {
        setImageDrawable(null);
        if (snapshot != null) {
            snapshot.recycle();
            snapshot = null;
        }
    }
}
