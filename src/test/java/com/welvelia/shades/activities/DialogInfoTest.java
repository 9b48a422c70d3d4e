/*
 * Checks that DialogInfo shows its "text" extra in a dialog and that the dialog's positive button
 * updates WallpaperUtils.wallpaper and finishes the activity. A wallpaper bitmap is set before the
 * activity starts, and the main looper is idled after the click before the results are checked.
 */
package com.welvelia.shades.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import com.welvelia.mns.R;
import com.welvelia.shades.util.WallpaperUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogInfoTest {

    @Test
    public void showsTextAndUpdatesWallpaper() throws Exception {
        // A 4×4 bitmap gives the WallpaperManager shadow a wallpaper before the activity is built.
        WallpaperManager.getInstance(RuntimeEnvironment.getApplication())
                .setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogInfo.class)
                .putExtra("text", "Tile not found");
        DialogInfo activity = Robolectric.buildActivity(DialogInfo.class, intent).setup().get();

        // The latest dialog is the one the activity showed during setup.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tile not found", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        // android.R.id.button1 is the id of an AlertDialog's positive button.
        TextView update = dialog.findViewById(android.R.id.button1);
        assertEquals("Update wallpaper", update.getText().toString());

        update.performClick();
        // Idling runs whatever the click posted before the wallpaper and the finishing state are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(WallpaperUtils.wallpaper);
        assertTrue(activity.isFinishing());
    }
}
