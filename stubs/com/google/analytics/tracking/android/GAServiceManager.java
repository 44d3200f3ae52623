// Stand-in for Google Analytics v3's GAServiceManager (there is no service; nothing is sent).
package com.google.analytics.tracking.android;

/** The dispatcher singleton; holds nothing to dispatch. */
public class GAServiceManager {
    private static final GAServiceManager INSTANCE = new GAServiceManager();

    private GAServiceManager() {
    }

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }
}
