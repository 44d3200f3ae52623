/*
 * Callback receiving an index once the action on it is confirmed.
 */
package com.elvaza.Stellio.Dialogs;

public interface IndexConfirmListener {

	public void onIndexConfirmed(int selectedIndex);

}
