/*
 * Static, stateless helpers that read screen metrics: system bar heights looked up by name among
 * the platform's own dimensions, a dp-to-pixel conversion and a night-mode check.
 */
package com.welvelia.shades.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

public class DisplayUtils {

    public static int getStatusBarHeight(Resources resources) {
        return systemDimension(resources, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context, Resources resources) {
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Orientation is read from the context while the dimension is read from the passed
        // resources; landscape picks the landscape-named dimension.
        return systemDimension(resources, landscape ? "navigation_bar_height_landscape" : "navigation_bar_height");
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isNightMode(Resources resources) {
        return (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * A dimension of the system's own resources, 0 where the system has none by that name.
     */
    private static int systemDimension(Resources resources, String name) {
        // getIdentifier yields 0 for a name the system lacks, so only a positive id is read.
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
