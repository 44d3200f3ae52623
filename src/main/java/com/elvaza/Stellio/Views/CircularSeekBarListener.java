/*
 * Callback for a CircularSeekBar that reports progress-value and angle changes as floats.
 */
package com.elvaza.Stellio.Views;

public interface CircularSeekBarListener {
	public abstract void onProgressChanged2(CircularSeekBar circularSeekBar, float value);
	public abstract void onAngleChanged(CircularSeekBar circularSeekBar, float angle);
}
