package com.elvaza.Stellio.Fragments;

import com.elvaza.Stellio.MainActivity;

/**
 * Runs once after a first track is started; setting wasClicked stops later clicks from posting it,
 * and onDestroyView() saves the flag.
 */
class AbstractListFragment$5 implements Runnable {
    final AbstractListFragment fragment;
    final MainActivity activity;

    AbstractListFragment$5(AbstractListFragment abstractlistfragment, MainActivity mainActivity) {
        this.fragment = abstractlistfragment;
        this.activity = mainActivity;
    }

                @Override
                public void run() {
                    fragment.wasClicked = true;
                    this.activity.slidingLayout.expandPanel();
                }

}
