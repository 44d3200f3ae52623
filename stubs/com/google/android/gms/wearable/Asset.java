// In-process stand-in for the watch link (Google Play services Wearable): a binary attachment.
package com.google.android.gms.wearable;

/**
 * Binary data attached to a data item; it carries its bytes along.
 */
public final class Asset {
    final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data);
    }
}
