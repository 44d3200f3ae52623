package com.elvaza.Stellio.Dialogs;

/**
 * Callback receiving the milliseconds left at each countdown tick.
 */
public interface TickListener {

	public void onTick(long millisUntilFinished);

}
