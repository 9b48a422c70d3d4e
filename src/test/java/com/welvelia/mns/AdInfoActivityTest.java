/*
 * Checks that AdInfoActivity, started with a text extra, shows that string in its R.id.text view
 * after setup.
 */
package com.welvelia.mns;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdInfoActivityTest {

    @Test
    public void showsTheTextExtra() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdInfoActivity.class)
                .putExtra("text", "Ads keep this free");
        AdInfoActivity activity = Robolectric.buildActivity(AdInfoActivity.class, intent).setup().get();
        // toString is needed because getText returns a CharSequence, which equals does not match
        // against a String.
        assertEquals("Ads keep this free", ((TextView) activity.findViewById(R.id.text)).getText().toString());
    }
}
