/*
 * Callbacks for page selection, scroll progress with offsets, and a page gaining or losing focus.
 */
package com.elvaza.Stellio.Views;

public interface PageChangeListener {

	public abstract void onPageSelected(int page);
	
	public abstract void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

	public abstract void onPageFocusChanged(int page, boolean selected);
}
