// In-process stand-in for the watch link (Google Play services): receives a call's result.
package com.google.android.gms.common.api;

/**
 * Called on the main looper with the result of a {@link PendingResult}.
 */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
