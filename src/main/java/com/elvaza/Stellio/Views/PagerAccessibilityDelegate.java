package com.elvaza.Stellio.Views;

import android.os.Bundle;
import android.support.v4.view.a.t;
import android.support.v4.view.a_2;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Advertises forward and backward scrolling only where the pager can still move that way, and
 * turns those actions into one-page steps.
 */
class PagerAccessibilityDelegate extends a_2 {
    final ViewPager pager;

    PagerAccessibilityDelegate(ViewPager pager) {
		this.pager = pager;
	}

	@Override
    public void d(View host, AccessibilityEvent event) {
        super.d(host, event);
        // Events always carry ViewPager's class name.
        event.setClassName(ViewPager.class.getName());
        final t recordCompat = t.a();
        recordCompat.a(hasMultiplePages());
        // Only scroll events with an adapter set carry adapter and current-item data.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED
                && pager.adapter != null) {
            recordCompat.a(pager.adapter.b());
            recordCompat.b(pager.currentItem);
            recordCompat.c(pager.currentItem);
        }
    }

    @Override
    public void a(View host, android.support.v4.view.a.a info) {
        super.a(host, info);
        info.b(ViewPager.class.getName());
        info.i(hasMultiplePages());
        // The first page offers no backward action, and the last page no forward one.
        if (pager.canScrollHorizontally(1)) {
            info.a(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
        }
        if (pager.canScrollHorizontally(-1)) {
            info.a(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
        }
    }

    @Override
    public boolean a(View host, int action, Bundle args) {
        // The base class handles the action first; only unhandled actions fall through to paging.
        if (super.a(host, action, args)) {
            return true;
        }

        switch (action) {
            case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD: {
                // At either end this returns false, so the action counts as unhandled.
                if (pager.canScrollHorizontally(1)) {
                    pager.setCurrentItem(pager.currentItem + 1);
                    return true;
                }
            } return false;
            case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD: {
                if (pager.canScrollHorizontally(-1)) {
                    pager.setCurrentItem(pager.currentItem - 1);
                    return true;
                }
            } return false;
        }

        return false;
    }

    /**
     * False when there is no adapter, or when adapter.b() is 1 or less.
     */
    private boolean hasMultiplePages() {
        return pager.adapter != null && pager.adapter.b() > 1;
    }
}
