// In-process stand-in for the watch link (Google Play services): the result of a call.
package com.google.android.gms.common.api;

/**
 * Marks the result types that a {@link PendingResult} carries.
 */
public interface Result {
}
