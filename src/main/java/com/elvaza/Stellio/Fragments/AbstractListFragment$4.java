package com.elvaza.Stellio.Fragments;

/**
 * Jumps to trackIndex without animation; scrollToTrack posts it 5 ms later when forceScroll is
 * set.
 */
class AbstractListFragment$4 implements Runnable {
                final  AbstractListFragment fragment;
                final int position;

                AbstractListFragment$4(AbstractListFragment abstractlistfragment, int i) {
                    fragment = abstractlistfragment;
                    position = i;
                }

				@Override
                public void run() {
                    fragment.listView.setSelection(position);
                }
}
