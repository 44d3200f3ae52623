/*
 * Orders pager children so that non-decor views come before decor views, and each group runs by
 * ascending childIndex.
 */
package com.elvaza.Stellio.Views;

import android.view.View;

import java.util.Comparator;

class ItemOrderComparator implements Comparator {
	@Override
	public int compare(Object arg0, Object arg1) {
		return compareLayoutOrder((View) arg0, (View) arg1);
	}
	
	public int compareLayoutOrder(View lhs, View rhs) {
        final PagerLayoutParams llp = (PagerLayoutParams) lhs.getLayoutParams();
        final PagerLayoutParams rlp = (PagerLayoutParams) rhs.getLayoutParams();
        if (llp.isDecor != rlp.isDecor) {
            // A decor lhs against a page rhs returns 1, placing the decor view later.
            return llp.isDecor ? 1 : -1;
        }
        return llp.childIndex - rlp.childIndex;
    }
}
