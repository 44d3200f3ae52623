/*
 * Callback handed an int index and a String name through onResult.
 */
package com.elvaza.Stellio.Dialogs;

public interface ResultCallback2 {

	public abstract void onResult(int index, String name);

}
