// In-process stand-in for the watch link (Google Play services Wearable): a data item's map.
package com.google.android.gms.wearable;

/**
 * Reads a {@link DataItem} as a {@link DataMap}.
 */
public class DataMapItem {
    private final DataMap map;

    private DataMapItem(DataMap map) {
        this.map = map;
    }

    /**
     * Each call gets its own copy, so one receiver's changes do not reach another.
     */
    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(new DataMap(item.map));
    }

    public DataMap getDataMap() {
        return map;
    }
}
