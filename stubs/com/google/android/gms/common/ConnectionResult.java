// In-process stand-in for the watch link (Google Play services): the outcome of a connection.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Outcome of connecting a client. The in-process link cannot fail, so only successes are made.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    /**
     * The link has no error that the user could resolve, so there is never a resolution.
     */
    public boolean hasResolution() {
        return false;
    }

    /**
     * Starts nothing, as there is no resolution (see {@link #hasResolution()}).
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
