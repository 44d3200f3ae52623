package com.elvaza.Stellio.Views;

import android.support.v4.view.PagerAdapter;

/*
 * Internal callback for dispatching adapter changed events
 */
interface AdapterChangeListener {
    /**
     * Receives the old adapter first and its replacement second.
     */
    public void onAdapterChanged(PagerAdapter oldAdapter, PagerAdapter newAdapter);
}
