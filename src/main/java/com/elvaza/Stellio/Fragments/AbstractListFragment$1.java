package com.elvaza.Stellio.Fragments;

/**
 * Drag scroll speed of the track list, capped at 2.8.
 */
class AbstractListFragment$1 implements com.mobeta.android.dslv.DragSortListView.DragScrollProfile {
    final AbstractListFragment fragment;
    AbstractListFragment$1(AbstractListFragment abstractlistfragment) {
        fragment = abstractlistfragment;
    }
        @Override
        public float getSpeed(float w, long t) {
            // For w above 0.75 the speed becomes count / 0.005, e.g. 3 items give 600, capped to
            // 2.8.
            float maxSpeed = 2.8f;
            if (w > 0.75f)
                w = ((float) fragment.adapter.getCount()) / 0.005f;
            return w >= maxSpeed ? maxSpeed : w;
        }
}
