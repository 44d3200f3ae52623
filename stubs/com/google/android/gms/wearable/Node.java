// In-process stand-in for the watch link (Google Play services Wearable): one device.
package com.google.android.gms.wearable;

/**
 * One end of the link: the phone or the watch. Its id also serves as its display name.
 */
public class Node {
    private final String id;

    Node(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return id;
    }

    @Override
    public String toString() {
        return "Node{" + id + "}";
    }
}
