package com.elvaza.Stellio.Fragments;

/**
 * Jumps to the playing position without animation, posted 5 ms later by scrollToCurrent.
 */
class AbstractListFragment$3 implements Runnable {
	final AbstractListFragment fragment;
	final int position;

	AbstractListFragment$3(AbstractListFragment abstractlistfragment, int i) {
		fragment = abstractlistfragment;
		position = i;
	}

                @Override
                public void run() {
                    fragment.listView.setSelection(position);
                }
}
