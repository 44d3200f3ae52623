// In-process stand-in for the watch link (Google Play services Wearable): a data item change.
package com.google.android.gms.wearable;

import com.google.android.gms.common.data.Freezable;

/**
 * A change of one data item.
 */
public class DataEvent implements Freezable<DataEvent> {
    public static final int TYPE_CHANGED = 1;

    private final int type;
    private final DataItem item;

    DataEvent(int type, DataItem item) {
        this.type = type;
        this.item = item;
    }

    public int getType() {
        return type;
    }

    public DataItem getDataItem() {
        return item;
    }

    /**
     * The event and its item never change, so the event is its own frozen copy.
     */
    @Override
    public DataEvent freeze() {
        return this;
    }
}
