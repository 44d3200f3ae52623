// Stand-in for a fork of astuetz's PagerSlidingTabStrip (custom-view tabs and setFilter).
package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager. A click on a tab shows its page; a line under the
 * current tab follows the pager's scrolling; thin lines divide the tabs.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /** Implemented by a pager adapter that supplies its own tab views. */
    public interface CustomTabProvider {
        View getCustomTabView(int position);
    }

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private final Paint dividerPaint = new Paint();
    private final float density = getResources().getDisplayMetrics().density;
    private final PageListener pageListener = new PageListener();
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegateListener;
    private ColorFilter filter;
    private int dividerPadding = Math.round(12 * density);
    private int currentPosition;
    private float currentOffset;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorPaint.setColor(0xff666666);
        dividerPaint.setColor(0x1a000000);
        dividerPaint.setStrokeWidth(Math.max(1, density));
    }

    /** Builds the tabs from the pager's adapter and follows the pager's page changes. */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.setOnPageChangeListener(pageListener);
        currentPosition = pager.getCurrentItem();
        currentOffset = 0;
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A pager with no adapter gives an empty strip in this stub, unlike the library, which
        // throws an IllegalStateException for it.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View tab = ((CustomTabProvider) adapter).getCustomTabView(i);
            if (tab.getParent() != null) ((ViewGroup) tab.getParent()).removeView(tab);
            if (tab.getLayoutParams() == null) {
                tab.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            }
            final int position = i;
            tab.setOnClickListener(v -> pager.setCurrentItem(position));
            tabsContainer.addView(tab);
        }
        applyFilter();
        // Unlike the library, which scrolls to the current tab once the tabs are laid out, this
        // stub does not scroll until the pager reports a scroll or an idle state.
        updateSelection();
    }

    /** Receives the pager's page events after the strip has handled them. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegateListener = listener;
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    /** Space in pixels left above and below each divider line. */
    public void setDividerPadding(int padding) {
        dividerPadding = padding;
        invalidate();
    }

    /** Applies the filter (null clears it) to the tab views' images, drawables and backgrounds. */
    public void setFilter(ColorFilter filter) {
        this.filter = filter;
        applyFilter();
        invalidate();
    }

    private void applyFilter() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) applyFilter(tabsContainer.getChildAt(i));
    }

    private void applyFilter(View view) {
        if (view.getBackground() != null) view.getBackground().setColorFilter(filter);
        if (view instanceof ImageView) ((ImageView) view).setColorFilter(filter);
        if (view instanceof TextView) {
            for (Drawable d : ((TextView) view).getCompoundDrawables()) if (d != null) d.setColorFilter(filter);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) applyFilter(group.getChildAt(i));
        }
        view.invalidate();
    }

    private void updateSelection() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setSelected(i == (pager == null ? 0 : pager.getCurrentItem()));
        }
    }

    /** Scrolls so that the current tab, moved on by the scroll offset, sits in the middle. */
    private void scrollToCurrentTab() {
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null) return;
        int x = tab.getLeft() + Math.round(currentOffset * tab.getWidth());
        // This stub centres the tab, unlike the library, which keeps the current tab a fixed
        // scroll offset from the left edge (52dp by default).
        scrollTo(x - (getWidth() - tab.getWidth()) / 2, 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = tabsContainer.getChildCount();
        if (count == 0) return;
        int height = getHeight();
        int left0 = tabsContainer.getLeft();
        for (int i = 0; i < count - 1; i++) {
            float x = left0 + tabsContainer.getChildAt(i).getRight();
            canvas.drawLine(x, dividerPadding, x, height - dividerPadding, dividerPaint);
        }
        View tab = tabsContainer.getChildAt(Math.min(currentPosition, count - 1));
        float left = tab.getLeft(), right = tab.getRight();
        if (currentOffset > 0 && currentPosition < count - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            left += currentOffset * (next.getLeft() - left);
            right += currentOffset * (next.getRight() - right);
        }
        // The indicator here is 3dp high with no underline, unlike the library, which by default
        // draws an 8dp indicator and a thin line under the whole strip.
        canvas.drawRect(left0 + left, height - 3 * density, left0 + right, height, indicatorPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentOffset = positionOffset;
            scrollToCurrentTab();
            invalidate();
            if (delegateListener != null) delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            updateSelection();
            if (delegateListener != null) delegateListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE && pager != null) {
                currentPosition = pager.getCurrentItem();
                currentOffset = 0;
                scrollToCurrentTab();
                invalidate();
            }
            if (delegateListener != null) delegateListener.onPageScrollStateChanged(state);
        }
    }
}
