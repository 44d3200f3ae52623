// Stand-in for Google Analytics v3's ExceptionParser.
package com.google.analytics.tracking.android;

/** Turns an uncaught exception into a description for the crash report. */
public interface ExceptionParser {
    String getDescription(String threadName, Throwable t);
}
