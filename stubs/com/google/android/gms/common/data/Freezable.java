// In-process stand-in for the watch link (Google Play services): an item that can be frozen.
package com.google.android.gms.common.data;

/**
 * Something whose copy stays valid after the buffer that held it is closed.
 */
public interface Freezable<T> {
    T freeze();
}
