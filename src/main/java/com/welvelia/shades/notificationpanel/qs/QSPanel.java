/*
 * Extends the paged tile panel with a page indicator and a brightness slider for the full panel.
 * The quick subclass shares this constructor but gets neither view, only a brightness controller
 * when brightness lives in the quick panel. attachHost binds the slider's controller to the host's
 * controller, and the controller listens only while the slider is visible. bindBrightness links
 * the slider to a mirror and tints both, optionally recoloring a vector thumb through reflection.
 */
package com.welvelia.shades.notificationpanel.qs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.welvelia.mns.R;
import com.welvelia.shades.notificationpanel.ToggleSlider;
import com.welvelia.shades.notificationpanel.MirrorController;
import com.welvelia.shades.notificationpanel.qs.customize.QSCustomizer;
import com.welvelia.shades.config.ColorUtils;
import com.welvelia.shades.config.DeviceFlags;
import com.welvelia.shades.config.FeatureFlags;
import com.welvelia.shades.util.BrightnessController;

import java.lang.reflect.Method;

public class QSPanel extends PagedPanel {

    public QSPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!(this instanceof QuickQSPanel)) {
            LayoutInflater inflater = LayoutInflater.from(context);
            pageIndicator = inflater.inflate(
                    R.layout.qs_page_indicator, this, false);
            addView(pageIndicator);
            setPageIndicator(pageIndicator);
        }
        // When brightness lives in the quick panel, only the quick subclass gets a controller,
        // with no slider view here. Otherwise only the full panel gets the slider, placed last or
        // first by device flag.
        if (!FeatureFlags.brightnessInQuickPanel) {
            if (!(this instanceof QuickQSPanel)) {
                brightnessView = LayoutInflater.from(context).inflate(R.layout.quick_settings_brightness_dialog, this, false);
                if (DeviceFlags.brightnessAtEnd) {
                    addView(brightnessView);
                } else {
                    addView(brightnessView, 0);
                }
                brightnessController = new BrightnessController(getContext());
                brightnessController.setToggleSlider((ToggleSlider) brightnessView);
            }
        } else if (this instanceof QuickQSPanel){
            brightnessController = new BrightnessController(getContext());
        }
    }

    /**
     * A custom thumb drawable replaces the thumb and clears its tint; without one, the stock thumb
     * is tinted. The track behind the progress uses the color passed through ColorUtils.dimColor
     * with 2.
     */
    private void tintSlider(VectorDrawable drawable,SeekBar bar, int color) {
        if (drawable != null) {
            bar.setThumbTintList(null);
            bar.setThumb(drawable);
        } else {
            bar.setThumbTintList(ColorStateList.valueOf(color));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bar.setProgressDrawable(getResources().getDrawable(R.drawable.brightness_progress_drawable));
        }
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(
                ColorUtils.dimColor(color, 2)));
        bar.setProgressTintList(ColorStateList.valueOf(color));
    }

    @Override
    protected TileAdapter createAdapter(TileFactory factory) {
        // Tiles use the non-quick tile style, chosen by passing false.
        return new DefaultTileAdapter(mContext, factory.createTiles(mContext),ThemeHelper.getTileStyle(false));
    }

    public View getBrightnessView() {
        return brightnessView;
    }

    @Override
    public void attachHost(ThemeHelper host, QSCustomizer customizer) {
        super.attachHost(host, customizer);
        if (brightnessController != null) {
            brightnessController.setController(host.getController());
        }
    }

    @Override
    public void setListening(boolean listening) {
        super.setListening(listening);
        // The quick panel may have a controller but no slider view, so it skips brightness
        // listening.
        if (brightnessView == null || brightnessController == null) return;
        if (brightnessView.getVisibility() == VISIBLE) {
            brightnessController.setListening(listening);
        }
    }

    @Override
    public void setPageIndicator(View pageIndicator) {
        super.setPageIndicator(pageIndicator);
        ((PageIndicator) this.pageIndicator).setTintColor(ThemeHelper.getIconColor());
    }

    /**
     * Mirror linking always happens. An emptyColor of 0 returns before any tinting and leaves the
     * slider's default look.
     */
    public void bindBrightness(MirrorController mirrorController, int emptyColor, final int fillColor) {
        ToggleSlider toggleSlider = (ToggleSlider) brightnessView;
        ToggleSlider mirrorSlider = (ToggleSlider) mirrorController.getMirror();
        toggleSlider.setMirror(mirrorSlider);
        toggleSlider.setMirrorController(mirrorController);
        if (emptyColor == 0) return;
        VectorDrawable drawable = null;
        // With the simple-thumb flag no vector is loaded, so both sliders fall back to a tinted
        // stock thumb.
        if (!DeviceFlags.simpleBrightnessThumb) {
            drawable = (VectorDrawable) mContext.getDrawable(R.drawable.ic_brightness_thumb_3);

            // Recolor the thumb's named vector paths through hidden VectorDrawable methods
            try {
                // Any failure here is swallowed, and the vector thumb keeps its original colors.
                Class<?> vectorClass = drawable.getClass();
                Method getTargetByName = vectorClass.getDeclaredMethod("getTargetByName", String.class);
                getTargetByName.setAccessible(true);
                Object empty = getTargetByName.invoke(drawable, "empty");
                Object path = getTargetByName.invoke(drawable, "path");
                Method setFillColor = empty.getClass().getDeclaredMethod("setFillColor", int.class);
                setFillColor.setAccessible(true);
                setFillColor.invoke(empty, emptyColor);
                setFillColor.invoke(path, fillColor);
            } catch (Exception ignored) {
            }
        }
        tintSlider(drawable, toggleSlider.getSlider(), fillColor);
        if (mirrorSlider != null) {
            // Without a vector, the mirror copies the main slider's thumb drawable before both are
            // tinted.
            if (drawable == null) mirrorSlider.getSlider().setThumb(toggleSlider.getSlider().getThumb());
            tintSlider(drawable, mirrorSlider.getSlider(), fillColor);
        }
    }
}
