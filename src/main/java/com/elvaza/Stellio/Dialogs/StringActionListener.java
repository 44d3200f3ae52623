package com.elvaza.Stellio.Dialogs;

/**
 * Checks whether a candidate name is already taken, then receives the entered name.
 */
public interface StringActionListener {

	boolean isNameTaken(String name);

	void onNameEntered(String name);

}
