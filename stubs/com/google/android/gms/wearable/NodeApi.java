// In-process stand-in for the watch link (Google Play services Wearable): the node API.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.util.Collections;
import java.util.List;

/**
 * The nodes a client can reach: always the one other node, as phone and watch share the process.
 */
public final class NodeApi {

    public interface NodeListener {
        void onPeerConnected(Node peer);

        void onPeerDisconnected(Node peer);
    }

    public static final class GetConnectedNodesResult implements Result {
        private final List<Node> nodes;

        GetConnectedNodesResult(List<Node> nodes) {
            this.nodes = nodes;
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }

    NodeApi() {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        Node peer = new Node(Link.other(Link.of(client).nodeOf(client)));
        return new PendingResult<>(new GetConnectedNodesResult(Collections.singletonList(peer)));
    }

    /**
     * The two nodes stay linked for the life of the process, so no peer ever connects or leaves
     * later and the listener is never called.
     */
    public void addListener(GoogleApiClient client, NodeListener listener) {
    }

    public void removeListener(GoogleApiClient client, NodeListener listener) {
    }
}
