/*
 * Builds the pull-down panel in code and moves it with an expansion value from 0 to 1, which sets
 * both its vertical offset and the scrim's alpha. Entries reach it through showEntries, which
 * rebuilds every row. Row clicks send the entry's pending intent, while dismiss and clear-all
 * clicks go to the canceller. Opening and closing both run through animateTo, which cancels any
 * running slide first, and collapse tells the collapse listener only when its slide finishes
 * without being cancelled. Touch handling reads and writes the same downY and downExpansion
 * fields, whether a drag starts in the panel itself or is taken over from the scrolling list.
 */
package com.welvelia.mns.notificationpanel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvelia.mns.NLService6;
import com.welvelia.mns.stack.NotificationEntry;
import com.welvelia.mns.stack.ScrimView;
import com.welvelia.mns.util.FontUtils;
import com.welvelia.shades.stack.AnimationInterpolators;
import com.welvelia.shades.util.WallpaperUtils;

import java.util.List;

/**
 * The pull-down panel: carrier text, a row per notification and a clear-all button. It slides
 * with the finger; 0 is fully up (collapsed), 1 fully down.
 */
public class NotificationPanelView extends FrameLayout {
    public final ContentView contentView;
    /**
     * Set from outside through StatusBarWindowView.setNoMan and used by the clear-all and dismiss
     * clicks, so it has to be set before either button can be tapped.
     */
    NLService6.NotificationCanceller canceller;
    /**
     * Optional; setExpansion fades it along with the panel only when it is set.
     */
    ScrimView scrim;
    private final TextView carrierText;
    private final Button clearAll;
    private final ScrollView scroll;
    private final int touchSlop;
    private NLService6.CollapseListener collapseListener;
    private ValueAnimator animator;
    /**
     * expanded turns true as soon as expand starts, but false only when a collapse finishes;
     * swipeReady holds a fullscreen pull until it is cleared.
     */
    private boolean expanded, swipeReady;
    /**
     * expansion runs from 0 (up) to 1 (down); downY and downExpansion are the raw pointer Y and
     * the expansion at the start of the current gesture.
     */
    private float expansion, downY, downExpansion;

    public NotificationPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setBackground(WallpaperUtils.wallpaper);
        if (WallpaperUtils.wallpaper == null) {
            // Used only when no wallpaper has been read.
            setBackgroundColor(0xF0202124);
        }
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        carrierText = text(context, 14);
        carrierText.setPadding(32, 16, 32, 16);
        column.addView(carrierText);
        scroll = new ScrollView(context);
        contentView = new ContentView(context);
        scroll.addView(contentView);
        // Zero height with weight 1 gives the list all the space left between the carrier text and
        // the clear-all button.
        column.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        clearAll = new Button(context);
        clearAll.setText("Clear all");
        clearAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                canceller.cancelAll();
            }
        });
        column.addView(clearAll, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(column);
    }

    private static TextView text(Context context, int sizeSp) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setTextSize(sizeSp);
        if (FontUtils.productSans != null) {
            view.setTypeface(FontUtils.productSans);
        }
        return view;
    }

    /**
     * Each opening takes the wallpaper as last read, so an update reaches a running panel.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility == VISIBLE && WallpaperUtils.wallpaper != null) {
            setBackground(WallpaperUtils.wallpaper);
        }
        super.setVisibility(visibility);
    }

    public void setCarrierText(String text) {
        carrierText.setText(text);
    }

    public void setOnCollapsedListener(NLService6.CollapseListener listener) {
        collapseListener = listener;
    }

    /**
     * One row per entry; in public mode (locked) a row names only its app.
     */
    void showEntries(List<NotificationEntry> entries, boolean publicMode) {
        // Every call rebuilds all rows from the given list, so no row outlives an update.
        contentView.removeAllViews();
        boolean anyClearable = false;
        for (final NotificationEntry entry : entries) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(32, 16, 32, 16);
            TextView app = text(getContext(), 12);
            app.setText(appLabel(entry.getPackageName()));
            row.addView(app);
            // In public mode only the app label is added, never the title or the text.
            if (!publicMode) {
                TextView title = text(getContext(), 16);
                title.setText(entry.title);
                row.addView(title);
                TextView body = text(getContext(), 14);
                body.setText(entry.text);
                row.addView(body);
            }
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A cancelled intent is ignored, and the panel still collapses.
                    try {
                        if (entry.contentIntent != null) {
                            entry.contentIntent.send();
                        }
                    } catch (PendingIntent.CanceledException ignored) {
                    }
                    // A speed factor of 1 gives the normal 250 ms slide.
                    collapse(true, 1f);
                }
            });
            // Only clearable entries get a Dismiss button, and only they can make clear-all show.
            if (entry.clearable) {
                anyClearable = true;
                Button dismiss = new Button(getContext());
                dismiss.setText("Dismiss");
                dismiss.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        canceller.cancel(entry.key);
                    }
                });
                row.addView(dismiss, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            contentView.addView(row);
        }
        // An empty list, or one with no clearable entry, hides clear-all.
        clearAll.setVisibility(anyClearable ? VISIBLE : GONE);
    }

    private CharSequence appLabel(String packageName) {
        PackageManager pm = getContext().getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            // A package that can't be found shows its package name instead of a label.
            return packageName;
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand(boolean animate) {
        // Set before the slide starts, so isExpanded is already true during the opening animation.
        expanded = true;
        animateTo(1f, animate ? 250 : 0, null);
    }

    /**
     * Slides the panel up, then tells the collapse listener; speedUpFactor shortens the slide.
     */
    public void collapse(boolean animate, float speedUpFactor) {
        // The duration is 250 ms divided by speedUpFactor, so a factor of 2 gives 125 ms.
        animateTo(0f, animate ? (long) (250 / speedUpFactor) : 0, new Runnable() {
            @Override
            public void run() {
                expanded = false;
                if (collapseListener != null) {
                    collapseListener.onCollapsed();
                }
            }
        });
    }

    /**
     * Back to collapsed without telling anyone, as when the window is added again.
     */
    public void resetState() {
        // Cancelling here also stops the cancelled slide's end action, so no collapse listener is
        // called.
        if (animator != null) {
            animator.cancel();
        }
        expanded = false;
        swipeReady = false;
        setExpansion(0f);
    }

    private void animateTo(float target, long duration, final Runnable endAction) {
        // The previous slide is cancelled, and its listener's cancelled flag then keeps its end
        // action from running when onAnimationEnd follows.
        if (animator != null) {
            animator.cancel();
        }
        // A zero duration jumps straight to the target and runs the end action at once, within
        // this call.
        if (duration == 0) {
            setExpansion(target);
            if (endAction != null) {
                endAction.run();
            }
            return;
        }
        // Starts from the current expansion, so a slide begun after a drag continues from where
        // the finger left the panel.
        animator = ValueAnimator.ofFloat(expansion, target);
        animator.setDuration(duration);
        animator.setInterpolator(AnimationInterpolators.DEFAULT_INTERPOLATOR);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setExpansion((float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator calls onAnimationEnd after onAnimationCancel too, so this flag is what
            // keeps a cancelled slide from running its end action.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && endAction != null) {
                    endAction.run();
                }
            }
        });
        animator.start();
    }

    private void setExpansion(float fraction) {
        expansion = fraction;
        // At 0 the panel sits its own height above its place, and at 1 it is in place: with a 2000
        // px panel, 0.25 gives a translation of -1500.
        setTranslationY((fraction - 1) * panelHeight());
        if (scrim != null) {
            scrim.setAlpha(fraction);
        }
    }

    private float panelHeight() {
        // Before layout the height is 0, so the screen height is used instead.
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    public boolean isFullscreenSwipeReady() {
        return swipeReady;
    }

    public void clearFullscreenSwipe() {
        swipeReady = false;
    }

    /**
     * In fullscreen the bar is hidden: only a swipe down from the top edge, longer than the touch
     * slop, makes the panel ready to open.
     */
    public boolean handleFullscreenTouch(MotionEvent event) {
        // The down position is kept, and any later move more than the touch slop below it marks
        // the swipe ready; it stays ready until clearFullscreenSwipe or resetState.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getRawY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && event.getRawY() - downY > touchSlop) {
            swipeReady = true;
        }
        // Every event is consumed, whatever its action.
        return true;
    }

    /**
     * Takes over a drag up from the rows once the list can't scroll further, so it closes the panel.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getRawY();
            // Recorded here too because once this method returns true, onTouchEvent receives the
            // moves but not the down, so it drags from these values.
            downExpansion = expansion;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // True only for an upward drag past the slop while the list can't scroll further down,
            // that is, when it is at its end or too short to scroll.
            return downY - event.getRawY() > touchSlop
                    && !scroll.canScrollVertically(1);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch during a slide stops it, and the drag carries on from the expansion the
                // slide had reached.
                if (animator != null) {
                    animator.cancel();
                }
                downY = event.getRawY();
                downExpansion = expansion;
                break;
            case MotionEvent.ACTION_MOVE:
                // The finger's travel as a share of the panel height is added to the start value
                // and clamped to 0..1: starting from 1, a 500 px drag up on a 2000 px panel gives
                // 0.75.
                setExpansion(Math.max(0f, Math.min(1f, downExpansion + (event.getRawY() - downY) / panelHeight())));
                break;
            // Releasing at 0.6 below the start point opens the panel; ending above the start point
            // closes it, even at 0.9. A cancelled gesture is judged the same way.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A drag up closes; otherwise the panel opens if pulled past half way.
                if (event.getRawY() >= downY && expansion > 0.5f) {
                    expand(true);
                } else {
                    collapse(true, 1f);
                }
                break;
        }
        // Always consumed, so the panel keeps the whole gesture.
        return true;
    }

    /**
     * The list of rows, kept clear of the navigation bar.
     */
    public static class ContentView extends LinearLayout {

        public ContentView(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        public void setNavBarHeight(int height) {
            // Only the bottom padding changes, so the last row can scroll clear of a navigation
            // bar of that height.
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), height);
        }
    }
}
