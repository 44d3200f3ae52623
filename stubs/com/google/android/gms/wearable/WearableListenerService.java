// In-process stand-in for the watch link (Google Play services Wearable): a listening service.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that hears of data item changes for its node while it runs. The link creates it
 * when a change arrives and none runs (see the manifest action {@code BIND_LISTENER}).
 */
public abstract class WearableListenerService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        Link.of(this).services.add(this);
    }

    @Override
    public void onDestroy() {
        Link.of(this).services.remove(this);
        super.onDestroy();
    }

    /**
     * Called on the link's thread.
     */
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Gives a service that the link created itself its Context.
     */
    void attach(Context base) {
        attachBaseContext(base);
    }
}
