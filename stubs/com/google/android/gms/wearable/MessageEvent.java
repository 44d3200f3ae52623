// In-process stand-in for the watch link (Google Play services Wearable): a received message.
package com.google.android.gms.wearable;

/**
 * A message: its path and its payload (null when the sender sent none).
 */
public class MessageEvent {
    private final String path;
    private final byte[] data;

    MessageEvent(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
