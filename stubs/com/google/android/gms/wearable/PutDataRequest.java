// In-process stand-in for the watch link (Google Play services Wearable): a data item to put.
package com.google.android.gms.wearable;

/**
 * A path and the values to store under it, made by {@link PutDataMapRequest#asPutDataRequest()}.
 */
public class PutDataRequest {
    final String path;
    final DataMap map;

    PutDataRequest(String path, DataMap map) {
        this.path = path;
        this.map = map;
    }
}
