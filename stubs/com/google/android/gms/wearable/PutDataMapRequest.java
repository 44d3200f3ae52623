// In-process stand-in for the watch link (Google Play services Wearable): builds a data item.
package com.google.android.gms.wearable;

/**
 * A path and a {@link DataMap} to fill before the request is put.
 */
public class PutDataMapRequest {
    private final String path;
    private final DataMap map = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return map;
    }

    /**
     * Snapshot of the values as they are now.
     */
    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(path, new DataMap(map));
    }
}
