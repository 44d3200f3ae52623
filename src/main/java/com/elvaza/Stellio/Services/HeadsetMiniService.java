/*
 * A sticky service that, at creation, registers one broadcast receiver and, if the wearable
 * companion package is installed, a Wearable message listener. The receiver turns headset plugs
 * and bluetooth connections into a Stellio.Play command to PlayingService, passes
 * download-complete events to PlayingService.onDownloadComplete, and opens the downloads screen
 * for download notification clicks. Wear messages become a Stellio.Wear_request command. onDestroy
 * undoes both registrations.
 */
package com.elvaza.Stellio.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.DebugLog;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.GeneralUtils;
import com.elvaza.Stellio.Utils.IntentUtils;

/**
 *listens to headset plug and bluetooth connection to start playback, and to system download events
 */
public class HeadsetMiniService extends Service implements MessageApi.MessageListener {


    private BroadcastReceiver receiver;
    /**
     * Reads both preferences once. When both are off, no receiver is registered, so the download
     * broadcasts are not handled either. A settings change takes effect only when the service is
     * created again.
     */
    private void registerHeadsetReceiver() {
        final boolean playOnHeadsetPlugged = SettingsFragment.getAppPreferences().getBoolean("headsetpluggedplay", false);
        final boolean playOnBluetoothConnected = SettingsFragment.getAppPreferences().getBoolean("bluetoothcon", false);
        if(playOnHeadsetPlugged||playOnBluetoothConnected) {
            // Reset before each registration so the replayed plug state is swallowed again.
            plugReady=false;
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String action = intent.getAction();
                        // the first plug broadcast after registering is only the current state, and
                        // is consumed even during a call
                        if(Intent.ACTION_HEADSET_PLUG.equals(action) && !plugReady) {
                            plugReady=true;
                            return;
                        }
                        // Every action below, download events included, is ignored while a phone
                        // call is active.
                        if(action!=null)
                        if(!AppUtils.isPhoneCallActive(context))
                            switch (action)
                            {
                                case "android.intent.action.DOWNLOAD_COMPLETE":
                                    PlayingService.onDownloadComplete(HeadsetMiniService.this, intent);
                                    break;
                                case "android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED":
                                case "android.intent.action.VIEW_DOWNLOADS":
                                    context.startActivity(IntentUtils.getDownloadsIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    break;
                                case Intent.ACTION_HEADSET_PLUG:
                                    // State 1 means plugged in. Playback starts only if
                                    // PlayingService is not already playing.
                                    int state = intent.getIntExtra("state", 0);
                                    if(playOnHeadsetPlugged) {
                                        DebugLog.logError("headset plug " + state);
                                        if (state == 1 && !PlayingService.isPlaying) {
                                            startService(new Intent(HeadsetMiniService.this, PlayingService.class).setAction("Stellio.Play"));
                                        }
                                    }
                                    break;
                                // Any bluetooth link coming up counts here, not only audio
                                // devices.
                                case "android.bluetooth.device.action.ACL_CONNECTED":
                                    if(playOnBluetoothConnected) {
                                        if (!PlayingService.isPlaying) {
                                            startService(new Intent(HeadsetMiniService.this, PlayingService.class).setAction("Stellio.Play"));
                                        }
                                    }
                                    break;
                            }
                    }
                }
            };
            IntentFilter headsetFilter = new IntentFilter();
            headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            headsetFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
            headsetFilter.addAction("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED");
            headsetFilter.addAction("android.intent.action.VIEW_DOWNLOADS");
            headsetFilter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
            registerReceiver(receiver, headsetFilter);
        }
    }

    public HeadsetMiniService() {
    }

    boolean plugReady;


    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.logError("onCreateHEadsetMiniService ");
        registerHeadsetReceiver();
        // The message listener is added only when this companion package is installed.
        if(GeneralUtils.isPackageInstalled(this,"com.google.android.wearable.app")) {
            wearClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .build();
            wearClient.connect();
            Wearable.MessageApi.addListener(wearClient, this);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       // START_STICKY has the system recreate the service after it is killed, and onCreate then
       // registers the receiver again.
       return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.logError("oNDestroy HEADSET MINI SERVICE");
        // receiver and wearClient stay null when their setup was skipped, hence these checks.
        if(receiver!=null)
            unregisterReceiver(receiver);
        if(wearClient!=null) {
            Wearable.MessageApi.removeListener(wearClient, this);
            wearClient.disconnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private GoogleApiClient wearClient;

    /**
     * The message path is only logged, so every message makes the same request.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        DebugLog.logError("onMessage RECEIVED !!! path = "+messageEvent.getPath());
        startService(new Intent(this, PlayingService.class).setAction("Stellio.Wear_request"));
    }
}
