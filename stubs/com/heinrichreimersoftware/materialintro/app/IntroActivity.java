/*
 * Stand-in for the material-intro library, which no registry serves: a small slide wizard with
 * only the members this app calls.
 */
package com.heinrichreimersoftware.materialintro.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one slide at a time, with Back and Next below it.
 */
public class IntroActivity extends Activity {
    private final List<SimpleSlide> slides = new ArrayList<>();
    private NavigationPolicy navigationPolicy;
    private int position;
    private long pageDuration = 300;
    private Interpolator pageInterpolator;
    private boolean backVisible = true;
    private FrameLayout page;
    private Button back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        page = new FrameLayout(this);
        root.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout bar = new LinearLayout(this);
        back = new Button(this);
        back.setText("Back");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Button next = new Button(this);
        next.setText("Next");
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slides.get(position).canGoForward
                        && (navigationPolicy == null || navigationPolicy.canGoForward(position))) {
                    nextSlide();
                }
            }
        });
        bar.addView(back);
        bar.addView(next);
        root.addView(bar);
        setContentView(root);
    }

    /**
     * Sets how long a change of slide takes, in milliseconds.
     */
    public void setPageScrollDuration(long duration) {
        pageDuration = duration;
    }

    /**
     * Sets the interpolator resource of a change of slide.
     */
    public void setPageScrollInterpolator(int interpolator) {
        pageInterpolator = AnimationUtils.loadInterpolator(this, interpolator);
    }

    /**
     * Shows or hides the Back button.
     */
    public void setButtonBackVisible(boolean visible) {
        backVisible = visible;
        back.setVisibility(visible && position > 0 ? View.VISIBLE : View.GONE);
    }

    public void addSlide(SimpleSlide slide) {
        slides.add(slide);
        if (slides.size() == 1) {
            show(0);
        }
    }

    public void setNavigationPolicy(NavigationPolicy policy) {
        navigationPolicy = policy;
    }

    /**
     * Goes on to the next slide, if there is one.
     */
    public void nextSlide() {
        if (position < slides.size() - 1) {
            show(position + 1);
        }
    }

    @Override
    public void onBackPressed() {
        if (position == 0) {
            super.onBackPressed();
        } else if (navigationPolicy == null || navigationPolicy.canGoBackward(position)) {
            show(position - 1);
        }
    }

    private void show(int index) {
        position = index;
        SimpleSlide slide = slides.get(index);
        page.removeAllViews();
        page.addView(slide.createView(this));
        page.setAlpha(0);
        page.animate().alpha(1).setDuration(pageDuration).setInterpolator(pageInterpolator);
        getWindow().setStatusBarColor(getResources().getColor(slide.backgroundDark));
        back.setVisibility(backVisible && index > 0 ? View.VISIBLE : View.GONE);
    }
}
