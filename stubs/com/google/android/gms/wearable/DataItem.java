// In-process stand-in for the watch link (Google Play services Wearable): a stored data item.
package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * A stored item: its URI, wear://&lt;node&gt;/&lt;path&gt;, and a snapshot of its values, which
 * nobody changes afterwards.
 */
public class DataItem {
    private final Uri uri;
    final DataMap map;

    DataItem(Uri uri, DataMap map) {
        this.uri = uri;
        this.map = map;
    }

    public Uri getUri() {
        return uri;
    }
}
