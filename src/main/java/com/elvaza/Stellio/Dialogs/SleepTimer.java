/*
 * Countdown that records the time left on each tick and passes it to an optional TickListener.
 * When it finishes, it broadcasts a sleep intent, starts PlayingService with the sleep action and
 * clears SleepDialog's static sleepTimer reference.
 */
package com.elvaza.Stellio.Dialogs;

import android.content.Intent;
import android.os.CountDownTimer;

import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.Services.PlayingService;

public class SleepTimer extends CountDownTimer {

	/**
	 * Zero until the first tick.
	 */
	private long millisLeft;

	public long getMillisLeft() {
		return millisLeft;
	}

	private TickListener tickListener;

	public void setTickListener(TickListener tickListener) {
		this.tickListener = tickListener;
	}

	public SleepTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// The listener runs before millisLeft is updated, so a call to getMillisLeft inside it
		// still returns the previous tick's value.
		if (tickListener != null)
			tickListener.onTick(millisUntilFinished);
		this.millisLeft = millisUntilFinished;
	}

	@Override
	public void onFinish() {
		final MyApplication app = MyApplication.getInstance();
		app.sendBroadcast(new Intent("sleep"));
		Intent intent = new Intent(app, PlayingService.class).setAction("sleep");
		app.startService(intent);
		SleepDialog.sleepTimer = null;
	}

}
