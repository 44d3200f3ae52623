package com.elvaza.Stellio.Views;

import android.support.v4.view.aa;

/*
 * Internal callback for dispatching adapter changed events
 */
interface AdapterChangeListener {
    /**
     * Receives the old adapter first and its replacement second.
     */
    public void onAdapterChanged(aa oldAdapter, aa newAdapter);
}
