// In-process stand-in for the watch link (Google Play services): the result of a call.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Result of a call. The in-process link completes each call before returning it, so
 * {@link #await()} never blocks.
 */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    /**
     * Hands the result to the callback later, on the main looper.
     */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
