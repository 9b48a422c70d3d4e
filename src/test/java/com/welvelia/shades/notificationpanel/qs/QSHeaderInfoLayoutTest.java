/*
 * Tests QSHeaderInfoLayout, which lays out an alarm, a separator and a ringer child in one row,
 * mirrors them in right-to-left layout, and splits the row when the outer children are too wide.
 * child() adds a plain view of fixed width and 40 px height under a given id; layout() measures
 * exactly 400×40 and places the layout at the origin. Children are found by id after
 * onFinishInflate is called.
 */
package com.welvelia.shades.notificationpanel.qs;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvelia.mns.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QSHeaderInfoLayoutTest {

    private static View child(QSHeaderInfoLayout parent, int id, int width) {
        View view = new View(parent.getContext());
        view.setId(id);
        parent.addView(view, new FrameLayout.LayoutParams(width, 40));
        return view;
    }

    private static void layout(QSHeaderInfoLayout layout) {
        layout.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 40);
    }

    @Test
    public void alarmSeparatorAndRingerStandInOneRowMirroredRightToLeft() {
        QSHeaderInfoLayout layout = new QSHeaderInfoLayout(RuntimeEnvironment.getApplication(), null);
        View alarm = child(layout, R.id.alarm_container, 120);
        View separator = child(layout, R.id.status_separator, 20);
        View ringer = child(layout, R.id.ringer_container, 100);
        // The inflater calls this once the children are added.
        layout.onFinishInflate();

        layout(layout);
        assertEquals(400, layout.getMeasuredWidth());
        // Left to right, the children are packed from the start: alarm 0–120, separator 120–140,
        // ringer 140–240.
        assertEquals(0, alarm.getLeft());
        assertEquals(120, separator.getLeft());
        assertEquals(140, ringer.getLeft());
        assertEquals(240, ringer.getRight());

        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        layout(layout);
        // Right to left mirrors each x as 400 minus the right edge: alarm 400−120 = 280, separator
        // 400−140 = 260, ringer 400−240 = 160.
        assertEquals(280, alarm.getLeft());
        assertEquals(260, separator.getLeft());
        assertEquals(160, ringer.getLeft());
    }

    @Test
    public void wideChildrenShareTheRowInHalves() {
        QSHeaderInfoLayout layout = new QSHeaderInfoLayout(RuntimeEnvironment.getApplication(), null);
        // 300 'w' characters, far wider than the 400 px row.
        String wide = new String(new char[300]).replace('\0', 'w');
        TextView alarm = new TextView(layout.getContext());
        alarm.setId(R.id.alarm_container);
        alarm.setText(wide);
        layout.addView(alarm);
        child(layout, R.id.status_separator, 20);
        TextView ringer = new TextView(layout.getContext());
        ringer.setId(R.id.ringer_container);
        ringer.setText(wide);
        layout.addView(ringer);
        layout.onFinishInflate();

        layout(layout);
        // The 20 px separator leaves 380 px, and halving that gives each wide child 190.
        assertEquals(190, alarm.getMeasuredWidth());
        assertEquals(190, ringer.getMeasuredWidth());
    }
}
