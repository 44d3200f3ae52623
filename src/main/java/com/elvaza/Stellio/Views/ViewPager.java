package com.elvaza.Stellio.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.lang.reflect.Field;

/**
 * The player's cover pager: the support ViewPager with a scroll duration factor, the app's own
 * PageTransformer, and focus callbacks. A page gets the focus when the pager comes to rest on it
 * (at once for a jump without animation); the page it leaves loses it first.
 */
public class ViewPager extends android.support.v4.view.ViewPager {
    private ScaledScroller scroller;
    private PageChangeListener pageListener;
    private int focusedPage = -1;
    private int scrollState = SCROLL_STATE_IDLE;

    public ViewPager(Context context) {
        super(context);
        init();
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        try {
            Field field = android.support.v4.view.ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            scroller = new ScaledScroller(getContext(), new DecelerateInterpolator());
            field.set(this, scroller);
        } catch (Exception e) {
            scroller = null;
        }
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageListener != null) pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                if (pageListener != null) pageListener.onPageSelected(position);
                if (scrollState == SCROLL_STATE_IDLE) moveFocus(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
                if (state == SCROLL_STATE_IDLE) moveFocus(getCurrentItem());
            }
        });
    }

    private void moveFocus(int page) {
        if (page == focusedPage) return;
        int lost = focusedPage;
        focusedPage = page;
        if (pageListener == null) return;
        if (lost >= 0) pageListener.onPageFocusChanged(lost, false);
        pageListener.onPageFocusChanged(page, true);
    }

    public void setOnPageChangeListener(PageChangeListener listener) {
        pageListener = listener;
    }

    /**
     * Shows page item; always gives the page the focus again even when it is already shown.
     */
    public void setCurrentItemInternal(int item, boolean smoothScroll, boolean always) {
        if (always && item == getCurrentItem()) {
            focusedPage = -1;
            moveFocus(item);
        } else {
            setCurrentItem(item, smoothScroll);
        }
    }

    /** Multiplies the duration of the pager's scroll animations; 1 is the normal speed. */
    public void setScrollDurationFactor(double factor) {
        if (scroller != null) scroller.setScaleFactor(factor);
    }

    public void setPageTransformer(boolean reverseDrawingOrder, final com.elvaza.Stellio.Views.PageTransformer transformer) {
        super.setPageTransformer(reverseDrawingOrder, new android.support.v4.view.ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                transformer.transformPage(page, position);
            }
        });
    }
}
