// In-process stand-in for the watch link (Google Play services): names an API a client uses.
package com.google.android.gms.common.api;

/**
 * Token passed to {@link GoogleApiClient.Builder#addApi}; the only one is {@code Wearable.API}.
 */
public final class Api {
}
