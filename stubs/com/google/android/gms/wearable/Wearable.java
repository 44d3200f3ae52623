// In-process stand-in for the watch link (Google Play services Wearable): the API entry points.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

/**
 * Entry points of the data layer between the phone and the watch.
 */
public final class Wearable {
    public static final Api API = new Api();
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();

    private Wearable() {
    }
}
