/*
 * Base screen for tutorials: onCreate builds a vertical layout with a ViewPager taking the spare
 * height above a Done button. A subclass fills the pager by calling setPages, which needs the
 * pager that onCreate creates. Done only calls the subclass's onFinishRequested, so finishing is
 * left to the subclass. Each page view is built when the pager asks for it and removed when the
 * pager drops it.
 */
package com.welvelia.shades.util.tutorial;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * Swipeable tutorial pages above a Done button.
 */
public abstract class TutorialBaseActivity extends AppCompatActivity {
    /**
     * ARGB colours used as page illustrations; a page's number picks one modulo the array length,
     * so 7 picks the second of the six.
     */
    private static final int[] ILLUSTRATIONS = {0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFFE53935, 0xFF00897B};
    protected ViewPager viewPager;

    public abstract void onFinishRequested();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        viewPager = new ViewPager(this);
        // A generated id gives the pager a unique id under which it can save its state.
        viewPager.setId(View.generateViewId());
        // Height 0 with weight 1 gives the pager all the height the button leaves.
        root.addView(viewPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinishRequested();
            }
        });
        root.addView(done);
        setContentView(root);
    }

    protected void setPages(final List<TutorialPage> pages) {
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so identity is enough
                // to match a view to its page.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TutorialPage page = pages.get(position);
                LinearLayout view = new LinearLayout(container.getContext());
                view.setOrientation(LinearLayout.VERTICAL);
                // Padding is in raw pixels, not dp.
                view.setPadding(48, 48, 48, 48);
                View illustration = new View(container.getContext());
                illustration.setBackgroundColor(ILLUSTRATIONS[page.illustration % ILLUSTRATIONS.length]);
                // The illustration takes the page height left over by the title and description.
                view.addView(illustration, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
                TextView title = new TextView(container.getContext());
                title.setText(page.title);
                title.setTextSize(24);
                view.addView(title);
                TextView description = new TextView(container.getContext());
                description.setText(page.description);
                view.addView(description);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }
}
