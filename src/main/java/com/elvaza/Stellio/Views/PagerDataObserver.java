/*
 * Forwards both adapter change and invalidation notices to the pager's dataSetChanged, so either
 * kind rebuilds the pages the same way.
 */
package com.elvaza.Stellio.Views;

import android.database.DataSetObserver;

class PagerDataObserver extends DataSetObserver {
        final ViewPager pager;

        PagerDataObserver(ViewPager pager) {
			this.pager = pager;
		}

        @Override
        public void onChanged() {
        	pager.dataSetChanged();
        }

        @Override
        public void onInvalidated() {
        	pager.dataSetChanged();
        }
    }
