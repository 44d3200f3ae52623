// In-process stand-in for the watch link (Google Play services Wearable): the message API.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;

/**
 * Messages from one node to another; the client need not have finished connecting.
 */
public final class MessageApi {

    public interface MessageListener {
        /** Called on the link's thread. */
        void onMessageReceived(MessageEvent messageEvent);
    }

    MessageApi() {
    }

    /**
     * Hands the message to every MessageListener registered on the node with that id; lost while
     * the link is down.
     */
    public void sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        Link link = Link.of(client);
        if (!link.connected) {
            return;
        }
        for (Map.Entry<MessageListener, String> e : link.messageListeners.entrySet()) {
            if (e.getValue().equals(nodeId)) {
                final MessageListener listener = e.getKey();
                Link.run(() -> listener.onMessageReceived(new MessageEvent(path, data)));
            }
        }
    }

    public void addListener(GoogleApiClient client, MessageListener listener) {
        Link link = Link.of(client);
        link.messageListeners.put(listener, link.nodeOf(client));
    }

    public void removeListener(GoogleApiClient client, MessageListener listener) {
        Link.of(client).messageListeners.remove(listener);
    }
}
