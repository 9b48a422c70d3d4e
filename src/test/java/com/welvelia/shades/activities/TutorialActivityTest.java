/*
 * Tests TutorialActivity's ViewPager: how many pages it has in the test environment, the texts on
 * the first page, the done button, and the extra page that appears once a Chrome launcher activity
 * is installed. A "jump_to_page" extra selects the starting page. find() is a generic search for
 * the first view of a given type.
 */
package com.welvelia.shades.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.welvelia.mns.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    /**
     * Depth-first, the root before its children; returns the first view that is an instance of
     * type, the root included, or null when none is.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pagesShowTheirTextsAndDoneFinishes() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = find(activity.getWindow().getDecorView(), ViewPager.class);
        // From Android P on the wifi page is there; without Chrome its page is not.
        assertEquals(4, pager.getAdapter().getCount());
        // Each page holds the title at child index 1 and the description at index 2.
        ViewGroup page = (ViewGroup) pager.getChildAt(0);
        assertEquals(activity.getString(R.string.title_tiles_tutorial), ((TextView) page.getChildAt(1)).getText().toString());
        assertEquals(activity.getString(R.string.description_tiles_tutorial), ((TextView) page.getChildAt(2)).getText().toString());

        // The first Button in tree order is taken to be the done button.
        View done = find(activity.getWindow().getDecorView(), android.widget.Button.class);
        done.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chromeAddsItsPageAndJumpToPageOpensIt() {
        ComponentName chrome = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
        // The activity and a MAIN/LAUNCHER/DEFAULT filter make Chrome look installed with a
        // launchable main activity, which adds a fifth page.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chrome);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chrome, launcher);

        // With five pages, index 4 is the last page, because page indexes start at 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class).putExtra("jump_to_page", 4);
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        ViewPager pager = find(activity.getWindow().getDecorView(), ViewPager.class);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(4, pager.getCurrentItem());
    }
}
