/*
 * Tests TileConfigLayout as a vertical layout whose first child is a header holding an R.id.expand
 * icon and whose second child is the content. A click on the header animates the content open or
 * closed, keeps the header disabled while the animation runs and turns the icon, so the test idles
 * the main looper past each animation before checking. The layout is attached to an activity so
 * that it gets measured.
 */
package com.welvelia.shades.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.mns.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TileConfigLayoutTest {

    @Test
    public void headerClickOpensAndClosesTheContent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TileConfigLayout layout = new TileConfigLayout(activity, null);
        // Stacks the header above the content.
        layout.setOrientation(TileConfigLayout.VERTICAL);
        FrameLayout header = new FrameLayout(layout.getContext());
        ImageView expand = new ImageView(layout.getContext());
        expand.setId(R.id.expand);
        header.addView(expand);
        layout.addView(header, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48));
        TextView content = new TextView(layout.getContext());
        content.setVisibility(View.GONE);
        layout.addView(content);
        // The inflater calls this once the children are added.
        layout.onFinishInflate();
        // A WRAP_CONTENT height is what the layout has to return to once it closes again.
        activity.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Idling runs the first layout before the header is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        header.performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        // The header stays disabled while the opening animation runs and is enabled again once 300
        // ms have passed.
        assertTrue(!header.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(header.isEnabled());
        // When open, the expand icon is turned to −180°.
        assertEquals(-180f, expand.getRotation(), 0.01f);

        header.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After closing, the content is GONE and the height is back to WRAP_CONTENT, not held at
        // an animated pixel value.
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, layout.getLayoutParams().height);
    }
}
