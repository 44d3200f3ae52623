// Stand-in for Google Analytics v3's ExceptionReporter (the description is made but not sent).
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Uncaught exception handler: asks its {@link ExceptionParser} for a description of the crash,
 * then passes the crash on to the handler it wraps.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler originalHandler;
    private ExceptionParser exceptionParser;

    public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager,
            Thread.UncaughtExceptionHandler originalHandler, Context context) {
        this.originalHandler = originalHandler;
    }

    public void setExceptionParser(ExceptionParser parser) {
        exceptionParser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (exceptionParser != null) exceptionParser.getDescription(thread != null ? thread.getName() : null, throwable);
        if (originalHandler != null) originalHandler.uncaughtException(thread, throwable);
    }
}
