/*
 * Callback through which a listener is handed each new ColorFilter to apply.
 */
package com.elvaza.Stellio.Fragments;

import android.graphics.ColorFilter;

public interface ColorFilterListener {

    void onColorFilterChanged(ColorFilter colorFilter);
}
