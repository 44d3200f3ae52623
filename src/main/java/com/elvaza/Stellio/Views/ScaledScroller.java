/*
 * Only the five-argument startScroll is overridden, so fling and other motions keep unscaled
 * timing; the factor starts at 1.0.
 */
package com.elvaza.Stellio.Views;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/*
 * Scroller wrapper class that allows scaling of scroll duration.
 */
public class ScaledScroller extends Scroller {

    private double scaleFactor = 1.0;
    
    public ScaledScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }
    
    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The product is truncated to an int: 250 ms with factor 0.5 gives 125 ms, and with 1.5
        // gives 375 ms.
        int scaledDuration = (int)(duration * scaleFactor);
        super.startScroll(startX, startY, dx, dy, scaledDuration);
    }

}
