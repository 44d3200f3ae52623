/*
 * Accessibility delegate for ViewPager that reports the pager as scrollable only when its adapter
 * has more than one page. It exposes forward and backward scroll actions when the pager can move
 * that way. Scroll events carry the item count, with both from and to index set to the current
 * item. Scroll actions the base delegate leaves unhandled move the current item by one.
 */
package com.elvaza.Stellio.Views;

import android.os.Bundle;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.accessibility.AccessibilityEventCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

class PagerAccessibilityDelegate extends AccessibilityDelegateCompat {
    final ViewPager pager;

    PagerAccessibilityDelegate(ViewPager pager) {
		this.pager = pager;
	}

	@Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(host, event);
        event.setClassName(ViewPager.class.getName());
        final AccessibilityRecordCompat recordCompat = AccessibilityEventCompat.asRecord(event);
        recordCompat.setScrollable(hasMultiplePages());
        // Item indices are filled only for scroll events, and only when an adapter exists to
        // supply the count.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED
                && pager.getAdapter() != null) {
            recordCompat.setItemCount(pager.getAdapter().getCount());
            recordCompat.setFromIndex(pager.getCurrentItem());
            recordCompat.setToIndex(pager.getCurrentItem());
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName(ViewPager.class.getName());
        info.setScrollable(hasMultiplePages());
        // Direction 1 checks for content to the right, -1 to the left.
        if (pager.canScrollHorizontally(1)) {
            info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
        }
        if (pager.canScrollHorizontally(-1)) {
            info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
        }
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // The base delegate gets the first chance, so standard actions keep their default
        // handling.
        if (super.performAccessibilityAction(host, action, args)) {
            return true;
        }

        switch (action) {
            case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD: {
                if (pager.canScrollHorizontally(1)) {
                    // From item 2, a forward action selects item 3; when the pager cannot scroll,
                    // false reports the action as unhandled.
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                    return true;
                }
            } return false;
            case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD: {
                if (pager.canScrollHorizontally(-1)) {
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                    return true;
                }
            } return false;
        }

        return false;
    }

    /**
     * False when there is no adapter, or when adapter.getCount() is 1 or less.
     */
    private boolean hasMultiplePages() {
        return pager.getAdapter() != null && pager.getAdapter().getCount() > 1;
    }
}
