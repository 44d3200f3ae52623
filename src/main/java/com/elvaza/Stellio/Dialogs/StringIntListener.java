package com.elvaza.Stellio.Dialogs;

/**
 * Callback receiving a string value together with an int index.
 */
public interface StringIntListener {

	public void onValueChanged(String s, int index);

}
