package com.elvaza.Stellio.Fragments;

/**
 * Jumps the list to the given position without animation; it is posted from isCancelled.
 */
class AbstractListFragment$2 implements Runnable {
    final AbstractListFragment fragment;
    final int position;
    
    AbstractListFragment$2(AbstractListFragment abstractlistfragment, int i) {
        fragment = abstractlistfragment;
        position = i;
    }

        @Override
        public void run() {
            fragment.listView.setSelection(position);
        }
}
