/*
 * Callback for a chosen item string, with a flag set when the selection is single.
 */
package com.elvaza.Stellio.Views;

public interface SelectionListener {
	public void onItemSelected(String item, boolean singleSelection);
}
