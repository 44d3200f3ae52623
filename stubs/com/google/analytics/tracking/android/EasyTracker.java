// Stand-in for Google Analytics v3's EasyTracker (nothing is sent).
package com.google.analytics.tracking.android;

import android.content.Context;

/** The app-wide tracker singleton; it sends nothing. */
public class EasyTracker {
    private static EasyTracker instance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) instance = new EasyTracker();
        return instance;
    }
}
