/*
 * Holds quick-settings tile records and spreads them over TilePage grids in a ViewPager, with one
 * page for each capacity's worth of tiles (columns times rows). addTile, removeTile and
 * updateResources only mark tilesDirty and request layout; onMeasure then calls distributeTiles,
 * which resizes the page list through updatePages and refills the pages in tile order. Adapter
 * positions are mirrored in RTL, so callers always talk in logical pages where page 0 is the
 * first. onFinishInflate must create the first page before any measure, and setPageIndicator must
 * be called before the page count first changes, because updatePages uses the indicator without a
 * null check.
 */
package com.welvelia.shades.notificationpanel.qs;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welvelia.mns.R;

import java.util.ArrayList;

public class PagedTileLayout extends ViewPager implements QSPanel.TileHost {

    // Cubic ease-out
    private static final Interpolator scrollInterpolator = input -> {
        // Worked value: at input 0.5, t is -0.5 and the result is 1 - 0.125 = 0.875, so most of
        // the distance is covered early.
        float t = input - 1.0F;
        return t * t * t + 1.0F;
    };
    private final ArrayList<QSPanel.TileRecord> tiles = new ArrayList<>();
    private final ArrayList<TilePage> pages = new ArrayList<>();
    /**
     * Each page is both the adapter item and its view, so isViewFromObject is an identity check.
     */
    private final PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            updatePageListening();
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // In RTL, adapter position 0 shows the last logical page; with 3 pages, position 0
            // gives page 2.
            int page = isLayoutRtl() ? pages.size() - 1 - position : position;
            ViewGroup view = pages.get(page);
            // A page may still be attached from an earlier adapter pass, because setAdapter is
            // called again after a page count or direction change. Adding a view that already has
            // a parent throws, so the page is detached first.
            if (view.getParent() != null) {
                container.removeView(view);
            }
            container.addView(view);
            // Attachment changed, so which pages listen must be worked out again.
            updatePageListening();
            return view;
        }
    };
    private boolean listening;
    private PageIndicator pageIndicator;
    private PageListener pageListener;
    private boolean tilesDirty = false;
    private Scroller scroller;
    /**
     * Keeps track of the page to which we should return after a configuration change.
     */
    private int pendingPage = -1;
    private int lastOrientation;
    private int layoutDirection;
    private float expansion;
    private int lastMeasuredHeight = -1;

    public PagedTileLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        scroller = new Scroller(context, scrollInterpolator);
        setAdapter(pagerAdapter);
        setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
                if (pageIndicator == null) return; // Not fully initialized. Ignore signal.
                pageIndicator.setLocation(position + positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                updatePageSelection();
                if (pageIndicator == null) return; // Not fully initialized. Ignore signal.
                if (pageListener != null) {
                    final boolean isRtl = isLayoutRtl();
                    // Maps the adapter position back to a logical page. selectedFirst is true only
                    // when the logical first page is shown.
                    TilePage page = pages.get(isRtl ? pages.size() - 1 - position : position);
                    pageListener.onPageSelected(page, isRtl ? position == pages.size() - 1
                            : position == 0);
                }
            }
        });
        setCurrentItem(0, false);
        lastOrientation = getResources().getConfiguration().orientation;
        layoutDirection = getLayoutDirection();
    }

    /**
     * Fills each page to capacity before moving on. With 10 tiles and capacity 4, the pages get 4,
     * 4 and 2. Capacity is read from page 0 only, so all pages are treated as having its size.
     */
    private void distributeTiles() {
        updatePages();
        int index = 0;
        final int NT = tiles.size();
        int p = 0;
        int capacity = pages.get(0).getCapacity();
        for (index = 0; index < NT; index++) {
            QSPanel.TileRecord record = tiles.get(index);
            if (pages.get(p).records.size() == capacity) p++;
            pages.get(p).addTile(record);
        }
    }

    private void updatePages() {
        // Page count is tiles / capacity, at least 1, plus one page for a remainder. With capacity
        // 4: 0 or 3 tiles give 1 page, 8 give 2, and 10 give 2 + 1 = 3.
        final int totalPages = Math.max(tiles.size() / pages.get(0).getCapacity(), 1)
                + ((tiles.size() > pages.get(0).getCapacity()
                && tiles.size() % pages.get(0).getCapacity() != 0) ? 1 : 0);
        int oldPages = pages.size();
        // Every page is emptied even when the count stays the same, so distributeTiles always
        // refills from the start.
        for (int i = 0; i < oldPages; i++) {
            pages.get(i).removeAllViews();
        }
        // With the same number of pages, the indicator and adapter need no update.
        if (oldPages == totalPages) return;
        // Add extra pages to reach the total number
        while (pages.size() < totalPages) {
            // Inflated without attaching; instantiateItem adds it to the pager.
            TilePage page = (TilePage) LayoutInflater.from(getContext()).inflate(
                    R.layout.qs_paged_page, PagedTileLayout.this, false);
            pages.add(page);
        }
        // Or remove the excess
        while (pages.size() > totalPages) {
            pages.remove(pages.size() - 1);
        }
        pageIndicator.setNumPages(pages.size());
        setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        // A page saved by an orientation or direction change is applied only once the new page
        // list exists, and then cleared.
        if (pendingPage != -1) {
            setCurrentItem(pendingPage, false);
            pendingPage = -1;
        }
    }

    private void updatePageListening() {
        for (TilePage p : pages) {
            // A page listens only while it is attached to the pager and the layout itself is
            // listening.
            p.setListening(p.getParent() != null && listening);
        }
    }

    private int getCurrentPageNumber() {
        int page = getCurrentItem();
        // Uses the cached direction, which is updated in onRtlPropertiesChanged.
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            page = pages.size() - 1 - page;
        }
        return page;
    }

    private void updatePageSelection() {
        // While the panel is part-way open, selection is left as it was. At expansion 0, every
        // page is deselected.
        if (expansion > 0 && expansion < 1) return;
        boolean panelExpanded = expansion == 1;
        final int page = getCurrentPageNumber();
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setSelected(i == page && panelExpanded);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Callers pass a logical page. In RTL it is mirrored, so page 0 of 3 becomes item 2.
        item = isLayoutRtl() ? pages.size() - 1 - item : item;
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void addTile(QSPanel.TileRecord tileRecord) {
        // Duplicates are not checked. The record is placed on a page at the next measure.
        tiles.add(tileRecord);

        tilesDirty = true;
        requestLayout();
    }

    @Override
    public boolean updateResources() {
        boolean changed = false;
        int NP = pages.size();
        for (int i = 0; i < NP; i++) {
            // The non-short-circuit | makes every page update, even after an earlier one has
            // reported a change.
            changed = pages.get(i).updateResources() | changed;
        }
        if (changed) {
            tilesDirty = true;
            requestLayout();
        }
        return changed;
    }

    @Override
    public int getTileTop(QSPanel.TileRecord tile) {
        // Returns the top of the tile's page plus the pager's own top, or 0 when the tile view has
        // no parent.
        ViewGroup parent = (ViewGroup) tile.view.getParent();
        if (parent == null) {
            return 0;
        }
        return parent.getTop() + getTop();
    }

    @Override
    public void computeScroll() {
        // Drive the pager by the scroller's offset until the animation has finished
        if (!scroller.isFinished() && scroller.computeScrollOffset()) {
            // Feeds the drag the gap between the current scroll and the scroller's position.
            // Posting an invalidate brings computeScroll back on the next frame.
            fakeDragBy(getScrollX() - scroller.getCurrX());
            postInvalidateOnAnimation();
            return;
        } else if (isFakeDragging()) {
            // The scroller has finished, so the fake drag is ended.
            endFakeDrag();
            setOffscreenPageLimit(1);
        }
        super.computeScroll();
    }

    @Override
    public void removeTile(QSPanel.TileRecord tile) {
        // Marks the layout dirty only when the record was actually present.
        if (tiles.remove(tile)) {
            tilesDirty = true;
            requestLayout();
        }
    }

    public void setColumnCount(int columnCount) {
        for (TilePage page : pages) {
            page.setColumns(columnCount);
        }
        updateResources();
    }

    public void setRowCount(int rowCount) {
        for (TilePage page : pages) {
            page.setRows(rowCount);
        }
        updateResources();
    }

    public int getColumnCount() {
        if (pages.size() == 0) {
            return 0;
        }
        return pages.get(0).columns;
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On rotation the pager returns to the first page. pendingPage applies it again after the
        // next redistribution, which may change the page count.
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
            setCurrentItem(0, false);
            pendingPage = 0;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Seeds page 0, which updatePages, distributeTiles and onMeasure read through
        // pages.get(0); those calls fail on an empty list.
        TilePage page = (TilePage) LayoutInflater.from(getContext()).inflate(
                R.layout.qs_paged_page, this, false);
        pages.add(page);
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tiles are redistributed only when they changed or the offered height differs from the
        // last measure.
        if (tilesDirty || lastMeasuredHeight != MeasureSpec.getSize(heightMeasureSpec)) {
            // Let's make sure we have the correct number of rows and pages of tiles.
            // If the height we are being given has changed at all or we are being make dirty
            // Or not enough pages, do it!
            lastMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec);
            if (pages.get(0).needsRedistribute(tiles.size()) || tilesDirty) {
                tilesDirty = false;
                distributeTiles();
            }

            // Pass the current rows to every page
            int rows = pages.get(0).rows;
            // Page 0's row count is copied to every page so all pages report the same capacity.
            for (int i = 0; i < pages.size(); i++) {
                pages.get(i).rows = rows;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The pager's height becomes that of its tallest page, while the width stays as ViewPager
        // measured it.
        int maxHeight = 0;
        int NW = getChildCount();
        for (int i = 0; i < NW; i++) {
            View child = getChildAt(i);
            int h = child.getMeasuredHeight();
            if (h > maxHeight) maxHeight = h;
        }
        setMeasuredDimension(getMeasuredWidth(), maxHeight);
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        // After a direction change the adapter is reset, so positions are mapped again, and the
        // first page is restored.
        if (this.layoutDirection != layoutDirection) {
            this.layoutDirection = layoutDirection;
            setAdapter(pagerAdapter);
            setCurrentItem(0, false);
            pendingPage = 0;
        }
    }

    public void setExpansion(float expansion) {
        this.expansion = expansion;
        updatePageSelection();
    }

    @Override
    public void setListening(boolean listening) {
        // Skips the page updates when the state is unchanged.
        if (this.listening == listening) return;
        this.listening = listening;
        updatePageListening();
    }

    public void setPageIndicator(PageIndicator indicator) {
        pageIndicator = indicator;
    }

    public void setPageListener(PageListener listener) {
        pageListener = listener;
        // In LTR the new listener is told at once that the first page is selected; in RTL no
        // initial call is made.
        if (!isLayoutRtl()) {
            pageListener.onPageSelected(pages.get(0), true);
        }
    }

    public interface PageListener {
        void onPageSelected(TilePage selectedPage, boolean selectedFirst);
    }

    public static class TilePage extends TileGridLayout {

        public TilePage(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public int getCapacity() {
            // At least 1, so updatePages never divides by zero when rows or columns are 0.
            return Math.max(columns * rows, 1);
        }
    }
}
