// Stand-in for Google Analytics v3's Tracker (the analytics service is not used; nothing is sent).
package com.google.analytics.tracking.android;

/** A tracker for one tracking id; it sends nothing. */
public class Tracker {
    Tracker() {
    }
}
