// In-process stand-in for the watch link (Google Play services Wearable): the data item API.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Data items: one node puts an item, the other node's listeners hear of it.
 */
public final class DataApi {

    public interface DataListener {
        /** Called on the link's thread. */
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public static final class DataItemResult implements Result {
        private final DataItem item;

        DataItemResult(DataItem item) {
            this.item = item;
        }

        public DataItem getDataItem() {
            return item;
        }
    }

    public static final class GetFdForAssetResult implements Result {
        private final InputStream in;

        GetFdForAssetResult(InputStream in) {
            this.in = in;
        }

        public InputStream getInputStream() {
            return in;
        }
    }

    DataApi() {
    }

    /**
     * Stores the item under wear://&lt;node of the client&gt;/&lt;path&gt; and sends one
     * TYPE_CHANGED event to the other node's DataListeners and its listener service, which is
     * created if it does not run.
     */
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        Link link = Link.of(client);
        String node = link.nodeOf(client);
        DataItem item = new DataItem(Uri.parse("wear://" + node + request.path), new DataMap(request.map));
        link.items.put(item.getUri(), item);
        link.deliverChange(Link.other(node), item);
        return new PendingResult<>(new DataItemResult(item));
    }

    /**
     * Removes the stored item; nobody is told.
     */
    public void deleteDataItems(GoogleApiClient client, Uri uri) {
        Link.of(client).items.remove(uri);
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        return new PendingResult<>(new GetFdForAssetResult(new ByteArrayInputStream(asset.data)));
    }

    public void addListener(GoogleApiClient client, DataListener listener) {
        Link link = Link.of(client);
        link.dataListeners.put(listener, link.nodeOf(client));
    }

    public void removeListener(GoogleApiClient client, DataListener listener) {
        Link.of(client).dataListeners.remove(listener);
    }
}
