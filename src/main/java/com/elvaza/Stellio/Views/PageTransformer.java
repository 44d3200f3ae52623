/*
 * Applies a visual transform to a page view, given its position as a float.
 */
package com.elvaza.Stellio.Views;

import android.view.View;

public interface PageTransformer {
	abstract public void transformPage(View view, float position);
}
