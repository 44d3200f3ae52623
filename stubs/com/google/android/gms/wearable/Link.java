// In-process stand-in for the watch link (Google Play services Wearable): the shared state.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The link between the two nodes, phone and watch, both in this process: the listeners each node
 * registered, the stored data items and the running listener services. Data and message
 * callbacks run one at a time on the link's own thread, as they may block and do network work.
 * The link is up from the start; the host may take it down and up again, as the radio between two
 * devices does ({@link #setConnected}).
 */
public final class Link {
    static final String PHONE = "phone", WATCH = "watch";
    /** Intent action under which the manifest declares a {@link WearableListenerService}. */
    static final String BIND_LISTENER = "com.google.android.gms.wearable.BIND_LISTENER";

    private static final ExecutorService THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "wear-link");
        t.setDaemon(true);
        return t;
    });
    private static Link current;

    final Context app;
    /** Registered listeners, each with the node of the client that registered it. */
    final Map<MessageApi.MessageListener, String> messageListeners = new ConcurrentHashMap<>();
    final Map<DataApi.DataListener, String> dataListeners = new ConcurrentHashMap<>();
    final Map<NodeApi.NodeListener, String> nodeListeners = new ConcurrentHashMap<>();
    final Map<Uri, DataItem> items = new ConcurrentHashMap<>();
    final List<WearableListenerService> services = new CopyOnWriteArrayList<>();

    /** While false the devices are out of reach: no node is connected and nothing is delivered. */
    volatile boolean connected = true;

    private Link(Context app) {
        this.app = app;
    }

    /**
     * Takes the link between the phone and the watch down or brings it back, as leaving and coming
     * back into radio range does. Each NodeListener then hears on the main looper that its peer
     * left or came back. Messages and data item changes sent while the link is down are lost.
     */
    public static void setConnected(Context context, boolean connected) {
        final Link link = of(context);
        if (link.connected == connected) {
            return;
        }
        link.connected = connected;
        for (Map.Entry<NodeApi.NodeListener, String> e : link.nodeListeners.entrySet()) {
            final NodeApi.NodeListener listener = e.getKey();
            final Node peer = new Node(other(e.getValue()));
            new Handler(Looper.getMainLooper()).post(() -> {
                if (connected) {
                    listener.onPeerConnected(peer);
                } else {
                    listener.onPeerDisconnected(peer);
                }
            });
        }
    }

    /**
     * The link of the context's application; a new application (as in each Robolectric test)
     * gets a fresh link.
     */
    static synchronized Link of(Context context) {
        Context app = context.getApplicationContext();
        if (current == null || current.app != app) {
            current = new Link(app);
        }
        return current;
    }

    static Link of(GoogleApiClient client) {
        return of(client.getContext());
    }

    /**
     * The node a class runs on: the watch app's classes are those in the app's root package whose
     * name contains "Wear"; every other class runs on the phone.
     */
    String nodeOf(String className) {
        int dot = className.lastIndexOf('.');
        boolean watch = dot > 0 && className.substring(0, dot).equals(app.getPackageName())
                && className.substring(dot + 1).contains("Wear");
        return watch ? WATCH : PHONE;
    }

    String nodeOf(GoogleApiClient client) {
        return nodeOf(client.getContext().getClass().getName());
    }

    static String other(String node) {
        return PHONE.equals(node) ? WATCH : PHONE;
    }

    static void run(Runnable task) {
        THREAD.execute(task);
    }

    /**
     * Hands a changed item to each DataListener of the node and to its listener service.
     */
    void deliverChange(String node, final DataItem item) {
        if (!connected) {
            return;
        }
        for (Map.Entry<DataApi.DataListener, String> e : dataListeners.entrySet()) {
            if (e.getValue().equals(node)) {
                final DataApi.DataListener listener = e.getKey();
                run(() -> listener.onDataChanged(new DataEventBuffer(new DataEvent(DataEvent.TYPE_CHANGED, item))));
            }
        }
        run(() -> {
            WearableListenerService service = serviceOn(node);
            if (service != null) {
                service.onDataChanged(new DataEventBuffer(new DataEvent(DataEvent.TYPE_CHANGED, item)));
            }
        });
    }

    /**
     * The node's running listener service. When none runs, the one that the manifest declares
     * for {@link #BIND_LISTENER} is created on the app Context; null if none is declared.
     */
    private WearableListenerService serviceOn(String node) {
        for (WearableListenerService s : services) {
            if (nodeOf(s.getClass().getName()).equals(node)) {
                return s;
            }
        }
        Intent intent = new Intent(BIND_LISTENER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, 0)) {
            String name = info.serviceInfo.name;
            if (nodeOf(name).equals(node)) {
                try {
                    WearableListenerService s = (WearableListenerService)
                            Class.forName(name, true, app.getClassLoader()).getDeclaredConstructor().newInstance();
                    s.attach(app);
                    s.onCreate();
                    return s;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create " + name, e);
                }
            }
        }
        return null;
    }
}
