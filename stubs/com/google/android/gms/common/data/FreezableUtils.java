// In-process stand-in for the watch link (Google Play services): freezes buffer contents.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class FreezableUtils {
    private FreezableUtils() {
    }

    /**
     * Frozen copies of all the elements, which stay valid once the source buffer is closed.
     */
    public static <T, E extends Freezable<T>> ArrayList<T> freezeIterable(Iterable<E> iterable) {
        ArrayList<T> frozen = new ArrayList<>();
        for (E element : iterable) {
            frozen.add(element.freeze());
        }
        return frozen;
    }
}
