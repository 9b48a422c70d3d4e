/*
 * Stand-in for the material-intro library, which no registry serves: only what this app calls.
 */
package com.heinrichreimersoftware.materialintro.slide;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A slide: title, description and image on a coloured page, with an optional button.
 */
public class SimpleSlide {
    public final int backgroundDark;
    public final boolean canGoForward;
    private final CharSequence title, description, buttonLabel;
    private final int background, image;
    private final View.OnClickListener buttonListener;

    private SimpleSlide(Builder builder) {
        title = builder.title;
        description = builder.description;
        background = builder.background;
        backgroundDark = builder.backgroundDark;
        image = builder.image;
        buttonLabel = builder.buttonLabel;
        buttonListener = builder.buttonListener;
        canGoForward = builder.canGoForward;
    }

    public View createView(Context context) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);
        view.setPadding(48, 48, 48, 48);
        view.setBackgroundColor(context.getResources().getColor(background));
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(image);
        view.addView(imageView);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(24);
        titleView.setTextColor(Color.WHITE);
        view.addView(titleView);
        TextView descriptionView = new TextView(context);
        descriptionView.setText(description);
        descriptionView.setTextColor(Color.WHITE);
        view.addView(descriptionView);
        if (buttonLabel != null) {
            Button button = new Button(context);
            button.setText(buttonLabel);
            button.setOnClickListener(buttonListener);
            view.addView(button);
        }
        return view;
    }

    public static class Builder {
        private CharSequence title, description, buttonLabel;
        private int background, backgroundDark, image;
        private View.OnClickListener buttonListener;
        private boolean canGoForward = true;

        /** The title. */
        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        /** The description. */
        public Builder description(CharSequence description) {
            this.description = description;
            return this;
        }

        /** The page colour resource. */
        public Builder background(int background) {
            this.background = background;
            return this;
        }

        /** The colour resource of the status bar above the page. */
        public Builder backgroundDark(int backgroundDark) {
            this.backgroundDark = backgroundDark;
            return this;
        }

        /** The image resource. */
        public Builder image(int image) {
            this.image = image;
            return this;
        }

        /** The button's label. */
        public Builder buttonCtaLabel(CharSequence buttonLabel) {
            this.buttonLabel = buttonLabel;
            return this;
        }

        /** What the button does. */
        public Builder buttonCtaClickListener(View.OnClickListener buttonListener) {
            this.buttonListener = buttonListener;
            return this;
        }

        /** Whether Next may leave this slide; nextSlide() leaves it either way. */
        public Builder canGoForward(boolean canGoForward) {
            this.canGoForward = canGoForward;
            return this;
        }

        public SimpleSlide build() {
            return new SimpleSlide(this);
        }
    }
}
