package com.welvelia.mns.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtils {

    /**
     * The panel's typeface once loaded; null keeps the system font.
     */
    public static Typeface productSans;

    public static void loadProductSans(Context context) {
        productSans = Typeface.createFromAsset(context.getAssets(), "fonts/ProductSans-Regular.ttf");
    }
}
