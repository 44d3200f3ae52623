package com.elvaza.Stellio.Helpers;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/**
 * Makes threads that run at Android's background priority, so that work queued on them does not
 * compete with the UI thread.
 */
public class PriorityThreadFactory implements ThreadFactory {
	@Override
	public Thread newThread(final Runnable r) {
		return new Thread(new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				r.run();
			}
		}, "PriorityThreadFactory");
	}
}
