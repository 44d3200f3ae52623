package com.elvaza.Stellio.Dialogs;

/**
 * Callback receiving the index of a selected item.
 */
public interface IndexListener {

	public void onIndexSelected(int index);

}
