// In-process stand-in for the watch link (Google Play services Wearable): the node API.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.util.Collections;
import java.util.List;

/**
 * The nodes a client can reach: the one other node while the link is up, as phone and watch share
 * the process.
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

    /**
     * The other node, or none while the link is down.
     */
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        Link link = Link.of(client);
        List<Node> peers = link.connected ? Collections.singletonList(new Node(Link.other(link.nodeOf(client))))
                : Collections.<Node>emptyList();
        return new PendingResult<>(new GetConnectedNodesResult(peers));
    }

    /**
     * The listener hears of the peer leaving and coming back on the main looper (see
     * {@link Link#setConnected}).
     */
    public void addListener(GoogleApiClient client, NodeListener listener) {
        Link link = Link.of(client);
        link.nodeListeners.put(listener, link.nodeOf(client));
    }

    public void removeListener(GoogleApiClient client, NodeListener listener) {
        Link.of(client).nodeListeners.remove(listener);
    }
}
