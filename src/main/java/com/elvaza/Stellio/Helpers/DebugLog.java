package com.elvaza.Stellio.Helpers;

import android.util.Log;

/**
 * Debug logging to logcat under one tag.
 */
public class DebugLog {
	private static final String TAG = "Stellio";

	private DebugLog() {
	}

	public static void log(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void logError(String message) {
		Log.e(TAG, String.valueOf(message));
	}
}
