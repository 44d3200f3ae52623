package com.elvaza.Stellio.Dialogs;

/**
 * Checks a candidate name, then receives the entered name.
 */
public interface StringActionListener {

	boolean isNameValid(String name);

	void onNameEntered(String name);

}
