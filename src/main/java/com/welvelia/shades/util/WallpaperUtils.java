package com.welvelia.shades.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

public class WallpaperUtils {

    /**
     * The system wallpaper as last read, drawn behind the notification panel; null until read.
     */
    public static Drawable wallpaper;

    public static void updateWallpaper(Context context) {
        try {
            // Null for a live wallpaper, which has no image to draw.
            ParcelFileDescriptor file = WallpaperManager.getInstance(context).getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
            if (file != null) {
                InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(file);
                wallpaper = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
                in.close();
            }
        } catch (SecurityException | IOException ignored) {
            // Reading the wallpaper needs storage access on some versions; the panel keeps its
            // plain background.
        }
    }
}
