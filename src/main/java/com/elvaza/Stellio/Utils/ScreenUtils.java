/*
 * Reads screen traits from resources and converts density-independent units to pixels. isTablet
 * and isLargeScreen return boolean resources that the resource system resolves per device
 * configuration. isLandscape reads the current orientation.
 */
package com.elvaza.Stellio.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;

import com.elvaza.Stellio.R;

public final class ScreenUtils {

    public static boolean isTablet(Context context) {
        return isTablet(context.getResources());
    }

    public static boolean isTablet(Resources resources) {
        return resources.getBoolean(R.bool.isTablet);
    }

    public static boolean isLargeScreen(Resources resources) {
        return resources.getBoolean(R.bool.isLarge);
    }

    public static boolean isLandscape(Resources resources) {
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    //returns pixels that looks like dip pixels on any screens
    //screen has dpi approx equal to density * 160
    public static int dipToPixels(Resources resources, int dip) {
        // applyDimension multiplies by the display density, e.g. 16 dip at density 2.0 gives 32
        // px. Rounding is to nearest, so 1 dip at density 0.75 gives 1.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.getDisplayMetrics()));
    }

    public static int dipToPixels(Context context, int dip) {
        return dipToPixels(context.getResources(), dip);
    }

    public static float dipToPixelsFloat(Resources resources, float dip) {
        // Unrounded form, for fractional sizes.
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.getDisplayMetrics());
        return pixels;
    }
}
