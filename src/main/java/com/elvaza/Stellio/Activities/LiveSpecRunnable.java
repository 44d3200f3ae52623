/*
 * Holds a LiveSpec together with a value as a Runnable; the spec is fixed while the value can be
 * reassigned.
 */
package com.elvaza.Stellio.Activities;

class LiveSpecRunnable implements Runnable {
    final LiveSpec spec;
    Object value;

    LiveSpecRunnable(LiveSpec spec,
                     Object value) {
        this.spec = spec;
        this.value = value;
    }

    @Override
    public void run() {
    }
}
