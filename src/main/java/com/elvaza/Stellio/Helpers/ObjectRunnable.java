/*
 * Runnable base carrying one target object for a subclass's run method.
 */
package com.elvaza.Stellio.Helpers;

public abstract class ObjectRunnable implements Runnable {
    protected final Object target;

    public ObjectRunnable(final Object target) {
        this.target = target;
    }
}
