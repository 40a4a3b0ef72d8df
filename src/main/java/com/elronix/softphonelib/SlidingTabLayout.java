/*
 * Builds a horizontally scrolling row of tab labels from the page titles of a ViewPager's adapter,
 * and keeps that row in step with the pager. setViewPager rebuilds the row inside the single
 * LinearLayout child. It wires each tab's click to setCurrentItem and registers pageListener,
 * whose onPageSelected calls markTab. markTab restyles every tab and scrolls the chosen one to the
 * left edge. setDistributeEvenly must be called before setViewPager, because tab widths are fixed
 * only when the tabs are built.
 */
package com.elronix.softphonelib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip above the ViewPager: one TextView per page title of the pager's adapter. The tab of
 * the current page is bold on a darker background; a tap on a tab selects its page, and a swipe
 * moves the mark with the page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * ARGB colour for the selected tab: a partly transparent black, so it darkens whatever is
     * drawn behind the strip instead of hiding it.
     */
    private static final int SELECTED_BACKGROUND = 0x40000000;

    /**
     * The scroll view's only child. It holds one TextView per page, in page order, so a child
     * index equals a page position; markTab relies on this.
     */
    private final LinearLayout tabStrip;
    private boolean distributeEvenly = false;
    /**
     * Null until the first setViewPager. The click handlers read this field at click time, so they
     * always move the pager currently followed.
     */
    private ViewPager viewPager;

    /**
     * Kept in a field so that the very same instance can be removed from the previous pager when
     * setViewPager runs again.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            markTab(position);
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so tabStrip exists before any setViewPager call.
     */
    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip fill the width, so evenly distributed tabs share all of it.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        // The strip fills the scroll view's height, so each tab's MATCH_PARENT height and its
        // selected background cover the whole bar.
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** true gives every tab an equal share of the width; takes effect at setViewPager. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /** Builds one tab per page of the pager's adapter and follows the pager from then on. */
    public void setViewPager(ViewPager viewPager) {
        // Detaching from the old pager first means only one pager restyles this strip; otherwise a
        // page change there would still move the mark here.
        if (this.viewPager != null)
            this.viewPager.removeOnPageChangeListener(pageListener);
        this.viewPager = viewPager;
        // The strip mirrors the adapter only as it is at this call; pages added later appear only
        // after setViewPager is called again.
        tabStrip.removeAllViews();

        PagerAdapter adapter = viewPager.getAdapter();
        // 12 dp converted with the display density, e.g. 24 px at density 2.0, used on all four
        // sides of each tab.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setPadding(padding, padding, padding, padding);
            // Copied into a final local so that each click handler keeps its own page index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            // Evenly means width 0 with weight 1, which splits the strip equally, e.g. three tabs
            // on a 600 px strip get 200 px each; otherwise each tab is as wide as its title plus
            // padding, and the row scrolls when it is too wide.
            if (distributeEvenly)
                tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            else
                tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Added only after the tabs exist, so onPageSelected always finds the full row.
        viewPager.addOnPageChangeListener(pageListener);
        // The current page is marked at once, since onPageSelected fires only on later changes.
        markTab(viewPager.getCurrentItem());
    }

    /**
     * Restyles every tab, not only the old and new one, so no stale bold text or background
     * survives. A position with no tab leaves all tabs unselected.
     */
    private void markTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) tabStrip.getChildAt(i);
            boolean selected = (i == position);
            tab.setSelected(selected);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            tab.setBackgroundColor(selected ? SELECTED_BACKGROUND : Color.TRANSPARENT);
        }
        // getChildAt gives null for an index outside the strip, hence the check before scrolling.
        View tab = tabStrip.getChildAt(position);
        if (tab != null)
            smoothScrollTo(tab.getLeft(), 0);
    }
}
