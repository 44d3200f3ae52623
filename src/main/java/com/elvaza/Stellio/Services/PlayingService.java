package com.elvaza.Stellio.Services;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.elvaza.Stellio.Activities.CpaGamesActivity;
import com.elvaza.Stellio.Activities.DummyActivity;
import com.elvaza.Stellio.Activities.LockScreenActivity;
import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Dialogs.CpaGameDialog;
import com.elvaza.Stellio.Fragments.EqualizerEffSecondFragment;
import com.elvaza.Stellio.Fragments.EqualizerHostFragment;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.AudioCallback;
import com.elvaza.Stellio.Helpers.DebugLog;
import com.elvaza.Stellio.Helpers.ListViewCallback;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.Helpers.PriorityThreadFactory;
import com.elvaza.Stellio.Helpers.SecurePreferences;
import com.elvaza.Stellio.Helpers.StellioBackupAgent;
import com.elvaza.Stellio.Helpers.StreamPlayer;
import com.elvaza.Stellio.Helpers.WearHelper;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Tasks.AlbumArtTask;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Tasks.MusicListTask;
import com.elvaza.Stellio.Tasks.TaskListener;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.GeneralUtils;
import com.elvaza.Stellio.Utils.IntentUtils;
import com.elvaza.Stellio.Utils.ItemsList;
import com.elvaza.Stellio.Utils.ScreenUtils;
import com.elvaza.Stellio.Utils.ToastUtils;
import com.elvaza.Stellio.vk.AdApi;
import com.elvaza.Stellio.vk.VkApi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class PlayingService extends Service implements SensorEventListener, AudioCallback {
    /**
     * Intended play state, not what the output is doing: loadTrack, onTrackBuffered and
     * togglePlayPause read it to decide whether a loaded track should start, so callers set it to
     * true before a load that should begin playing.
     */
    public static volatile boolean isPlaying;
    /**
     * Current list of Audio items. Null means nothing is loaded yet, and handleAction then
     * rebuilds it from preferences. If it is replaced without setPlaylist or generateShuffleOrder,
     * shuffleOrder keeps the old size, and getCurrentIndex then falls back to the raw index.
     */
    public static volatile ArrayList playlist;
    public static boolean isForeground;
    public static WearHelper remoteHelper;
    public static final StreamPlayer player = new StreamPlayer();
    /**
     * Position in playback order rather than in the playlist. While shuffle is on it indexes
     * shuffleOrder, and getCurrentIndex turns it into the playlist position.
     */
    public static volatile int currentIndex = 0;
    public static volatile boolean shuffle = false;
    public static volatile boolean loop = false;
    // 519815 marks the sleep timer as disabled
    public static int sleepTarget = 519815;
    /**
     * Number of tracks that have finished since setSleepTimer last armed the timer;
     * checkSleepTimer increments it on each completion.
     */
    public static int sleepCount = 0;
    /**
     * Permutation of playlist positions built by generateShuffleOrder. Entry k is the playlist
     * position played at step k of shuffled playback.
     */
    public static final ArrayList shuffleOrder = new ArrayList();
    /**
     * One worker thread for notification and metadata building. updateNotificationAndMetadata
     * clears its queue before each submission, so only the newest pending update runs and a burst
     * of track changes does not build every notification.
     */
    private static final ThreadPoolExecutor playExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
    /**
     * One worker thread that runs PlaybackStarter jobs, so only one track is prepared at a time;
     * loadTrack empties the queue and interrupts a running job before it submits a new one.
     */
    private static final ThreadPoolExecutor loadExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new PriorityThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Cover of the last built notification. The playExecutor worker writes it, and the pause and
     * toggle paths reuse it to rebuild the notification without loading art again.
     */
    volatile Bitmap currentCover;
    /**
     * Bound to the thread that constructs the service, so callbacks and executor threads post here
     * to get back onto that thread. Code 294 carries an Audio and its index from
     * updateNotificationAndMetadata to start reloadCover; the other codes lead to onTrackBuffered,
     * showError with the bundled text, the downloaded broadcast and showMemoryError.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 666) {
                onTrackBuffered();
            } else if (msg.what == 777) {
                showError(msg.getData().getString("error"));
            } else if (msg.what == 888) {
                sendBroadcast(new Intent("Stellio_downloaded").setPackage("com.elvaza.Stellio"));
            } else if (msg.what == 999) {
                showMemoryError();
            } else if (msg.what == 294) {
                Audio el = msg.getData().getParcelable("audio");
                int index = msg.getData().getInt("index");
                reloadCover(el, index);
            }

        }
    };
    /**
     * Control hooks given to the WearHelper in onCreate. Each remote command maps onto the same
     * methods that the notification buttons reach through handleAction.
     */
    private final ListViewCallback playerCallbacks = new ListViewCallback() {
        @Override
        public void onRefresh() {
            playNext();
        }

        @Override
        public void onClear() {
            playPrevious();
        }

        @Override
        public void onDone() {
            togglePlayPause(false);
        }

        @Override
        public void onPageSelected(int pos) {
            isPlaying = true;
            currentIndex = pos;
            // Shuffle is off only for the duration of loadTrack, which reads getCurrentAudio
            // synchronously, so pos picks the playlist position directly instead of going through
            // shuffleOrder.
            boolean shuffle_save = shuffle;
            shuffle = false;
            loadTrack(true, 0);
            shuffle = shuffle_save;
        }

        @Override
        public void onTracksChanged(ArrayList l, int pos) {
            // setPlaylist regenerates the shuffle order when shuffle is on, and the chosen track
            // then starts from its beginning with playback requested.
            setPlaylist(l, pos);
            isPlaying = true;
            loadTrack(true, 0);
        }
    };
    /**
     * Set while a MusicListTask is running, so a second loadPlaylist call is dropped instead of
     * starting a parallel load. Both listener outcomes clear it.
     */
    boolean loadingPlaylist = false;
    /**
     * False until the first headset-plug broadcast after registration has been consumed;
     * registerIntentReceiver resets it.
     */
    boolean headsetInitialized;
    RemoteControlClient remoteClient;
    /**
     * Runnable for the current track posted on the handler. loadTrack removes the previous one
     * before it creates a new one, and it does so only when the service is in the foreground.
     */
    PlayAudioRunnable positionUpdater;
    boolean bluetoothConnect;
    boolean headsetPlugPlay;
    boolean softwareEncoder;
    boolean translateLockScreen;
    boolean coverOnlyWifi;
    boolean saveVkFile;
    boolean vkWithoutExt;
    boolean downloadArtVk;
    boolean downloadArtPhone;
    boolean crossfadeOnChange;
    boolean afterCall;
    boolean onlySmallNotif;
    private SensorManager sensorManager;
    private boolean sensorEnabled;
    private boolean scrobbleEnabled;
    private boolean broadcastEnabled;
    private boolean fadeOnPause;
    /**
     * Copy of isForeground taken in every loadTrack. togglePlayPause uses it to choose between a
     * full updateCurrentTrackInfo, which loads the cover, and a rebuild from currentCover.
     */
    private boolean foregroundStarted;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private BroadcastReceiver intentReceiver;
    private PhoneStateListener phoneListener;
    /**
     * Future of the PlaybackStarter job that is running or queued, kept so the next loadTrack can
     * cancel it.
     */
    private Future loadTask;
    /**
     * Time of the last shake-triggered skip, used by checkNext to allow at most one skip per 500
     * ms.
     */
    private long lastSensorTime = 0L;
    /**
     * Starts at standard gravity, the magnitude a resting device reports, so the first sensor
     * reading gives a delta near zero instead of a false shake.
     */
    private double lastAcceleration = 9.806650161743164D;
    private double filteredAcceleration = 0.0D;
    /**
     * True only while the player holds a ready stream. releaseTrack clears it, and
     * saveCurrentPosition, stopPlayback, togglePlayPause and the noisy-audio handler check it
     * before they touch the stream.
     */
    volatile boolean prepared;

    /**
     * Rebuilds shuffleOrder as a random permutation of 0..size-1 with a Fisher-Yates pass. A null
     * or empty list leaves it empty, and an index outside the list fixes no slot.
     */
    public static void generateShuffleOrder(ArrayList list, int index) {
        shuffleOrder.clear();
        if (list != null) {
            int size = list.size();
            if (size != 0) {
                // With one track there is nothing to swap, and the loop would not run anyway.
                if (size == 1) {
                    shuffleOrder.add(0);
                } else {

                    int i;
                    for (i = 0; i < size; ++i) {
                        shuffleOrder.add(i);
                    }

                    Random random = new Random();

                    // the entry at the given index keeps its place
                    for (i = size - 1; i > 0; --i) {
                        // Slot index is never the source or the target of a swap: i skips it, and
                        // j is drawn again until it differs. Example with size 3 and index 1: i =
                        // 2 draws j from 0 or 2, and i = 1 is skipped, so position 1 still holds
                        // 1. getCurrentIndex therefore keeps returning the same track right after
                        // shuffle is switched on.
                        if (i != index) {
                            int j = random.nextInt(i + 1);
                            if (j == index) {
                                do {
                                    j = random.nextInt(i + 1);
                                } while (j == index);
                            }

                            // Swaps entries i and j in one statement: set returns the old value at
                            // i, and that value is then written into slot j.
                            shuffleOrder.set(j, shuffleOrder.set(i, shuffleOrder.get(j)));
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyApplication.initBassPlugins(this);
        this.focusListener = new AudioFocusListener(this);
        this.audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        ComponentName receiverName = new ComponentName(this, MediaButtonReceiver.class);
        this.audioManager.registerMediaButtonEventReceiver(receiverName);
        // The order matters: remoteHelper must exist before loadSettings writes its translateWear
        // flag, and remoteClient is built after the settings so that registerRemoteClient runs
        // only when lock-screen metadata is enabled.
        remoteHelper = new WearHelper(this);
        remoteHelper.setControlListener(this.playerCallbacks);
        this.loadSettings();
        // Lock-screen transport buttons come back as a MEDIA_BUTTON broadcast aimed explicitly at
        // MediaButtonReceiver.
        this.remoteClient = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, (new Intent("android.intent.action.MEDIA_BUTTON")).setComponent(receiverName), 0));
        if (this.translateLockScreen) {
            registerRemoteClient();
        }


        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        this.phoneListener = new PhoneCallListener(this);
        // PhoneCallListener is told about call-state changes; releasePlayer removes it again with
        // LISTEN_NONE.
        manager.listen(this.phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        player.setListener(this);
        // The accelerometer is registered only when shake-to-skip is on; onSettingChanged
        // registers or drops it later when the setting changes.
        if (this.sensorEnabled) {
            this.sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
            this.sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        }

        this.registerIntentReceiver();
        // onDestroy may start HeadsetMiniService, so stopping it here hands headset handling back
        // to this service.
        stopService(new Intent(this, HeadsetMiniService.class));
    }

    /**
     * One receiver handles headset, screen, Bluetooth and download broadcasts for as long as the
     * service lives; releasePlayer unregisters it.
     */
    private void registerIntentReceiver() {
        this.headsetInitialized = false;
        this.intentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    if (intent.getAction() != null) {
                        // Every action is ignored during an active phone call, so headset or
                        // Bluetooth events cannot start or pause music then.
                        if (!AppUtils.isPhoneCallActive(context)) {
                            switch (intent.getAction()) {
                                case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                                    // Pauses only when this service owns the foreground
                                    // notification, the headsetplug preference is on (default
                                    // true), and a prepared track is playing. pausePlayback(false)
                                    // keeps the notification with a play button.
                                    if (isForeground) {
                                        SharedPreferences pref = SettingsFragment.getPreferences(context);
                                        if (pref.getBoolean("headsetplug", true)) {
                                            if (isPlaying && prepared) {
                                                pausePlayback(false);
                                            }
                                        }
                                    }
                                    break;
                                case Intent.ACTION_SCREEN_OFF:
                                    // The lock-screen activity opens only while the service is in
                                    // the foreground and the lockscreen preference (default true)
                                    // is set.
                                    if (isForeground) {
                                        SharedPreferences pref = SettingsFragment.getPreferences(context);
                                        if (pref.getBoolean("lockscreen", true)) {
                                            Intent lockScreen = new Intent(context, LockScreenActivity.class);
                                            lockScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(lockScreen);
                                        }
                                    }
                                    break;
                                case Intent.ACTION_HEADSET_PLUG:
                                    int state = intent.getIntExtra("state", 0);
                                    // the first plug broadcast is the sticky one delivered on registration
                                    if (!headsetInitialized) {
                                        headsetInitialized = true;
                                        return;
                                    }

                                    if (headsetPlugPlay) {
                                        DebugLog.logError("headset plug " + state);


                                        // State 1 is the plugged-in report; unplugging is left to
                                        // the becoming-noisy branch.
                                        if (state == 1) {
                                            if (!isPlaying) {
                                                handleAction("Stellio.Play", intent);
                                            }
                                        }
                                    }
                                    break;
                                // A new Bluetooth link resumes playback through the same path as
                                // the Play action, but only when the bluetoothcon setting is on
                                // and nothing is playing.
                                case BluetoothDevice.ACTION_ACL_CONNECTED:
                                    if (bluetoothConnect) {
                                        if (!isPlaying) {
                                            handleAction("Stellio.Play", intent);
                                        }
                                    }
                                    break;
                                // The work is in a static method so that code with only a Context
                                // can handle the same completion.
                                case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                                    onDownloadComplete(PlayingService.this, intent);

                                    break;
                                case DownloadManager.ACTION_NOTIFICATION_CLICKED:
                                case DownloadManager.ACTION_VIEW_DOWNLOADS:
                                    context.startActivity(IntentUtils.getDownloadsIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    break;
                            }

                            // For an ordered broadcast, lower-priority receivers do not get it
                            // after this one has run.
                            if (isOrderedBroadcast()) {
                                abortBroadcast();
                            }
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        filter.addAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(this.intentReceiver, filter);
    }

    /**
     * Ties a finished system download back to its cached_tracks row. On success it adds mp3 files
     * to the playlist database, writes title and artist tags, stores the local path and tells the
     * UI. Failed downloads, unknown ids and rows not found are skipped without notice.
     */
    public static void onDownloadComplete(Context context, final Intent intent) {
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = dm.query(q);
        // The DownloadManager cursor is closed on both branches, including when it is non-null but
        // empty.
        if (c != null && c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (uri != null) {
                    String path = Uri.parse(uri).getPath();

                    // The columns are read by position, so owner_id is 2 and _id is 3; a missing
                    // row skips all updates.
                    Cursor c2 = MusicDatabase.getInstance().db.query("cached_tracks",
                            new String[]{"title", "artist", "owner_id", "_id"},
                            "download_id = ? ", new String[]{String.valueOf(downloadId)}, null, null, null);
                    if (c2.moveToFirst()) {
                        String title = c2.getString(0);
                        String artist = c2.getString(1);
                        long aid = c2.getLong(3);
                        long oid = c2.getLong(2);
                        // Only .mp3 files go into the playlist database, and only while
                        // BackgroundTask is not running. Tags and the stored path are still
                        // written for other extensions.
                        if (path.endsWith(".mp3")) {
                            File f = new File(path);
                            if (!BackgroundTask.running)
                                PlaylistDatabase.getInstance().addTrack(path, f.getParent(), "<unknown>", artist, "<unknown>", title);
                        }
                        // The tag id is built as ownerId_id, the same form onTrackDownloaded uses.
                        MainActivity.writeTitleArtist(path, title, artist, oid + "_" + aid);
                        MusicDatabase.getInstance().setPathByDownloadId(downloadId, path);
                        context.sendBroadcast(new Intent("Stellio_downloaded").setPackage("com.elvaza.Stellio"));
                    }
                    c2.close();
                }
            }

            c.close();
        } else {
            if (c != null) {
                c.close();
            }
        }

    }

    /**
     * Maps the playback position to a playlist position. Example: shuffleOrder [2, 0, 1] with
     * currentIndex 0 gives 2. The raw index is used when shuffle is off or when shuffleOrder no
     * longer matches the playlist size.
     */
    public static int getCurrentIndex() {
        return shuffle ? playlist != null && playlist.size() == shuffleOrder.size() ? (Integer) shuffleOrder.get(currentIndex) : currentIndex : currentIndex;
    }

    /**
     * Each default applies when the key has never been saved; onSettingChanged keeps these fields
     * in step with later changes.
     */
    private void loadSettings() {
        SharedPreferences pref = SettingsFragment.getPreferences(this);
        shuffle = pref.getBoolean("shuffle_save", false);
        loop = pref.getBoolean("loop_save", false);
        sensorEnabled = pref.getBoolean("sensor", false);
        downloadArtPhone = pref.getBoolean("downloadartphone", true);
        downloadArtVk = pref.getBoolean("downloadartvk", true);
        saveVkFile = pref.getBoolean("savevkfile", true);
        vkWithoutExt = pref.getBoolean("vkwithoutext", true);
        broadcastEnabled = pref.getBoolean("broadcast", false);
        scrobbleEnabled = pref.getBoolean("scrobble", false);
        crossfadeOnChange = pref.getBoolean("crossfadeonchange", true);
        fadeOnPause = pref.getBoolean("fadeonpause", true);
        afterCall = pref.getBoolean("aftercall", true);
        onlySmallNotif = pref.getBoolean("onlysmallnotif", false);
        headsetPlugPlay = pref.getBoolean("headsetpluggedplay", false);
        softwareEncoder = pref.getBoolean("softwareencoder", true);
        translateLockScreen = pref.getBoolean("translatelockscreen", true);
        bluetoothConnect = pref.getBoolean("bluetoothcon", false);
        // remoteHelper must already be set, which onCreate makes sure of.
        remoteHelper.translateWear = pref.getBoolean("translatewear", true);
        coverOnlyWifi = pref.getBoolean("coverswifi", false);
    }

    private void releasePlayer() {
        // The position is saved before releaseTrack, because saveCurrentPosition writes only while
        // prepared is still true.
        this.saveCurrentPosition();
        this.handler.removeCallbacksAndMessages(null);
        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(this);
        }

        // Releasing the stream and nulling the playlist means a later Play action rebuilds the
        // list from preferences.
        this.releaseTrack();
        playlist = null;
        this.prepared = false;
        isPlaying = false;
        // The play-state broadcast lets listeners redraw as paused after isPlaying became false.
        this.sendBroadcast(new Intent("Stellio.Play"));
        this.audioManager.abandonAudioFocus(this.focusListener);
        ComponentName MediaButtonReceiverComponentName = new ComponentName(PlayingService.this, MediaButtonReceiver.class);
        this.audioManager.unregisterMediaButtonEventReceiver(MediaButtonReceiverComponentName);
        this.audioManager.unregisterRemoteControlClient(this.remoteClient);
        unregisterReceiver(intentReceiver);
        if (this.phoneListener != null) {
            ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        CpaGameDialog.cancelCpaCheck();
        remoteHelper.disconnect();
        // remoteHelper is dropped after disconnect, so the static reference does not outlive this
        // service.
        remoteHelper = null;
        player.release();
    }

    @Override
    public void onDestroy() {
        DebugLog.logError("onDestroyCalled ");
        // HeadsetMiniService takes over when headset, Bluetooth or the wearable companion app
        // could still ask for playback; onCreate stops it again.
        if (bluetoothConnect || headsetPlugPlay || GeneralUtils.isPackageInstalled(this, "com.google.android.wearable.app"))
            this.startService(new Intent(this, HeadsetMiniService.class));

        super.onDestroy();
        // releasePlayer runs after super.onDestroy and unregisters every listener, receiver and
        // remote client added in onCreate.
        this.releasePlayer();
    }

    /**
     * Downloads art for one track on AsyncTask's serial executor, so cover downloads run one after
     * another. When the art is ready the UI is told which index changed, and the current track is
     * retried if it moved on during the download.
     */
    private void reloadCover(final Audio el, final int index) {
        (new AlbumArtTask() {
            @Override
            protected void onArtReady() {
                // The index tells the list UI which row's image to reload.
                PlayingService.this.sendBroadcast((new Intent("Stellio.Reload_image")).putExtra("index", index).setPackage("com.elvaza.Stellio"));
                // Posting the position updater again refreshes the display for the current track
                // once new art exists.
                if (isForeground && playlist != null && playlist.size() > currentIndex) {
                    PlayingService.this.handler.post(PlayingService.this.positionUpdater);
                    // A different index means the user changed track while this download ran, so
                    // the new current track may still lack a cover.
                    if (index != currentIndex && PlayingService.this.prepared) {
                        Audio current = PlayingService.getCurrentAudio();
                        // The network test reads: with coverOnlyWifi set, wifi is required;
                        // without it, any connection is enough. AlbumArtTask.currentPath being
                        // null is taken as no download in progress.
                        if (PlayingService.this.currentCover == null && AlbumArtTask.currentPath == null &&
                                (!coverOnlyWifi || AppUtils.isWifiConnected(PlayingService.this)) &&
                                (coverOnlyWifi || AppUtils.isNetworkConnected(PlayingService.this)))
                            if (current.isVk() && PlayingService.this.downloadArtVk) {
                                PlayingService.this.reloadCover(current, PlayingService.currentIndex);
                            } else if (PlayingService.this.downloadArtPhone) {
                                PlayingService.this.reloadCover(current, PlayingService.currentIndex);
                            }
                    }
                }
            }
        }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, el);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        DebugLog.logError("onSensorChanged isForeground " + PlayingService.isForeground);
        checkNext(event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Runs on the handler thread once a track is ready: it starts output if playback was
     * requested, then pushes the duration, position and track details to every listener.
     */
    final void onTrackBuffered() {
        if (playlist != null) {
            if (isPlaying) player.play();
            // Tempo is applied 50 ms later from the equal21 setting; 50 is the neutral value and
            // is skipped.
            handler.postDelayed(new Runnable() {
                public void run() {
                    SharedPreferences pref = EqualizerHostFragment.getBoundsPreferences(PlayingService.this);
                    int ratio = pref.getInt("equal21", 50);
                    if (ratio != 50) {
                        player.setTempo(player.channel, ratio);
                    }
                }
            }, 50);
            if (PlayingService.this.translateLockScreen) {
                // player.duration is in seconds; the metadata value is in milliseconds.
                this.remoteClient.editMetadata(false).putLong(9, PlayingService.player.duration * 1000).apply();
                this.updatePlaybackState(PlayingService.isPlaying);
            }

            if (PlayingService.remoteHelper != null) {
                PlayingService.remoteHelper.sendProgress();
            }

            // Scrobble and broadcast notices go out only after buffering, when the duration is
            // known.
            this.notifyScrobblers(this.getCurrentAudio());
            // The extras come from player.duration, player.progress and player.sampleRate under
            // the names total_time, bitrate and sample_rate.
            this.sendBroadcast((new Intent("Stellio.TrackBuffered")).putExtra("total_time", PlayingService.player.duration).putExtra("bitrate", PlayingService.player.progress).putExtra("sample_rate", PlayingService.player.sampleRate).setPackage("com.elvaza.Stellio"));
        }
    }

    @Override
    public void onComplete() {
        handler.post(new Runnable() {
            public void run() {
                // A true return means the sleep timer just paused and hid playback, so no next
                // track is loaded.
                if (!checkSleepTimer()) {
                    // Loop replays the same position from zero; otherwise playNext wraps at the
                    // end of the list.
                    if (loop) {
                        loadTrack(true, 0);
                    } else {
                        playNext();
                    }
                }
            }
        });
    }

    @Override
    public void onTrackDownloaded(String path, Audio audio) {
        SharedPreferences pref = AppUtils.getSettingsPrefs(this);
        ItemsList item = AppUtils.getVkItem(pref);
        String listTitle = item.equals(ItemsList.SearchVk) ? pref.getString("search_vk", "null")
                : pref.getString("title_vk", getString(R.string.my_playlist));
        MusicDatabase.getInstance().insertCachedTrack(audio, item.ordinal(), listTitle, path);
        if (path.endsWith(".mp3")) {
            File f = new File(path);
            // As in onDownloadComplete, only mp3 files enter the playlist database, and only while
            // BackgroundTask is not running.
            if (!BackgroundTask.running) {
                PlaylistDatabase.getInstance().addTrack(path, f.getParent(), "<unknown>", audio.getArtist(), "<unknown>", audio.getTitle());
            }
        }
        MainActivity.writeTitleArtist(path, audio.getTitle(), audio.getArtist(), audio.getOwnerId() + "_" + audio.getId());
        // The UI broadcast is posted to the handler so that it is sent from the service thread.
        handler.post(new Runnable() {
            public void run() {
                sendBroadcast(new Intent("Stellio_downloaded").setPackage("com.elvaza.Stellio"));
            }
        });
    }

    @Override
    public void onError(final String error) {
        handler.post(new Runnable() {
            public void run() {
                ToastUtils.showToast(PlayingService.this.getString(R.string.error) + ": " + error, PlayingService.this);
            }
        });
    }

    public static Audio getCurrentAudio() {
        return (Audio) playlist.get(getCurrentIndex());
    }

    /**
     * Marks playback as stopped, if it was playing, and broadcasts zeroed track details so the UI
     * clears duration, bitrate and sample rate before the error toast.
     */
    private void showError(String error) {
        if (isPlaying) {
            isPlaying = false;
            sendBroadcast(new Intent("Stellio.Play"));
        }

        if (remoteHelper != null) {
            remoteHelper.sendProgress();
        }

        sendBroadcast(new Intent("Stellio.TrackBuffered").putExtra("total_time", 0).putExtra("bitrate", 0).putExtra("sample_rate", 0).setPackage("com.elvaza.Stellio"));
        ToastUtils.showToast(getString(R.string.error) + ": " + error, this);
    }

    final void showMemoryError() {
        this.showError(this.getString(R.string.error_memory_unavailable));
    }

    // skips to the next track when the phone is shaken
    private void checkNext(final SensorEvent event) {
        // Shake detection works only while the service is foreground, even though the sensor stays
        // registered.
        if (PlayingService.isForeground) {
            double ax = event.values[0];
            double ay = event.values[1];
            double az = event.values[2];
            double curAcceleration = Math.sqrt(ax * ax + ay * ay + az * az);
            double deltaAcceleration = curAcceleration - this.lastAcceleration;
            this.lastAcceleration = curAcceleration;
            // A simple filter: each change in magnitude is added to the decayed previous value
            // (factor about 0.9), so steady gravity fades out and sudden jolts pile up.
            this.filteredAcceleration = this.filteredAcceleration * 0.8999999761581421D + deltaAcceleration;
            // Example: a resting phone at 9.81 then a reading of 22 gives a delta of about 12.2,
            // which alone passes 10.
            if (this.filteredAcceleration > 10.0D) {
                long currentTime = SystemClock.elapsedRealtime();
                // Skips are at least 500 ms apart, so one shake that stays above the threshold for
                // several readings moves only one track.
                if (currentTime - this.lastSensorTime > 500L) {
                    this.lastSensorTime = currentTime;
                    this.playNext();
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            DebugLog.logError("onStartCommand " + action + " startId " + startId + " flags " + flags);
            this.handleAction(action, intent);
        }

        // Sticky restarts are asked for only with headset-plug autoplay on, so the system brings
        // the service back to catch plug events.
        return this.headsetPlugPlay ? START_STICKY : START_NOT_STICKY;
    }

    /**
     * Builds the notification layout: widget true gives the compact notif layout and false the
     * expanded one. Each button sends its action to this service.
     */
    private RemoteViews createRemoteViews(boolean widget, Bitmap cover, Audio audio) {
        RemoteViews remoteViews;
        if (widget) remoteViews = new RemoteViews(getPackageName(), R.layout.notif);
        else remoteViews = new RemoteViews(getPackageName(), R.layout.notif_jelly);

        remoteViews.setTextViewText(R.id.notifTitle, audio.getTitle());
        remoteViews.setTextViewText(R.id.notifArtist, audio.getArtist());
        // A recycled cover cannot be drawn, so the placeholder is shown instead; pause paths can
        // pass a currentCover that was recycled.
        if (cover != null && !cover.isRecycled())
            remoteViews.setImageViewBitmap(R.id.notifAlbum, cover);
        else remoteViews.setImageViewResource(R.id.notifAlbum, R.drawable.fallback_cover_widget);

        remoteViews.setImageViewResource(R.id.notifPlay, isPlaying ? R.drawable.dr_widget_pause
                : R.drawable.dr_widget_play);
        ComponentName serviceName = new ComponentName(this, PlayingService.class);
        Intent toggleIntent = new Intent("Stellio.Play");
        toggleIntent.setComponent(serviceName);
        toggleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // All four PendingIntents use request code 0; they stay distinct because their actions
        // differ.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, toggleIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notifPlay, pendingIntent);
        Intent nextIntent = new Intent("Stellio.Next");
        nextIntent.setComponent(serviceName);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getService(this, 0, nextIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notifNext, pendingIntent);
        Intent previousIntent = new Intent("Stellio.Previous");
        previousIntent.setComponent(serviceName);
        previousIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getService(this, 0, previousIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notifPrevious, pendingIntent);
        Intent closeIntent = new Intent("Stellio.Close");
        closeIntent.setComponent(serviceName);
        closeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getService(this, 0, closeIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notifClose, pendingIntent);
        return remoteViews;
    }

    /**
     * Sent without a package, so any receiver for this action gets the title, album, artist and
     * play state.
     */
    private void sendMetaChangedBroadcast(Audio audio) {
        Intent intent = new Intent("com.android.music.metachanged");
        intent.putExtra("track", audio.getTitle());
        intent.putExtra("album", audio.getAlbum());
        intent.putExtra("artist", audio.getArtist());
        intent.putExtra("playing", isPlaying);
        this.sendBroadcast(intent);
    }

    private void sendPlayStateBroadcast(boolean state) {
        Intent intent = new Intent("com.android.music.playstatechanged");
        intent.putExtra("playing", state);
        this.sendBroadcast(intent);
    }

    /**
     * Does nothing for a null or empty playlist; getCurrentAudio would fail there.
     */
    final void updateCurrentTrackInfo() {
        if (playlist != null && playlist.size() != 0) {
            this.updateNotificationAndMetadata(getCurrentAudio());
        }
    }

    /**
     * Saves the current track to preferences, builds and posts the foreground notification,
     * updates lock-screen and Wear metadata, then swaps currentCover. It may queue a cover
     * download via message 294. All of this runs on the playExecutor thread; only the title,
     * artist and size are read on the caller's thread.
     */
    void updateNotificationAndMetadata(final Audio audio) {
        // Dropping queued jobs means that after several quick skips only the latest track's
        // notification is built.
        playExecutor.getQueue().clear();
        final String title = audio.getTitle();
        final String artist = audio.getArtist();
        final int size = playlist.size();
        this.playExecutor.execute(new Runnable() {
            public void run() {
                // index_track holds the mapped playlist position, and last_title and last_artist
                // let loadPlaylist find the same track if the list order changes.
                SettingsFragment.getAppPreferences().edit().putInt("index_track", PlayingService.getCurrentIndex()).putString("last_title", title).putString("last_artist", artist).commit();
                Bitmap image;
                if (Build.VERSION.SDK_INT >= 16 && !onlySmallNotif) {
                    // The larger 400 dp size is used when lock-screen metadata is on, since the
                    // same bitmap becomes the lock-screen artwork.
                    int bigSize = ScreenUtils.dipToPixels(getResources(), PlayingService.this.translateLockScreen ? 400 : 120);
                    image = AlbumArtTask.loadBitmapForAudio(audio, bigSize, bigSize, PlayingService.this);
                    Notification status = PlayingService.this.buildExpandedNotification(image, audio, size);
                    PlayingService.this.startForegroundNotification(status);
                } else {
                    int bigSize = ScreenUtils.dipToPixels(getResources(), PlayingService.this.translateLockScreen ? 400 : 80);
                    image = AlbumArtTask.loadBitmapForAudio(audio, bigSize, bigSize, PlayingService.this);
                    Notification status = PlayingService.this.buildNotification(image, audio);
                    PlayingService.this.startForegroundNotification(status);
                }

                PlayingService.this.sendMetaChangedBroadcast(audio);
                Bitmap bitmap = image;
                if (PlayingService.this.translateLockScreen) {
                    // The artist goes under four metadata keys; the editor is created with true,
                    // which clears previously set metadata.
                    RemoteControlClient.MetadataEditor editor = remoteClient.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist).putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, artist).putString(MediaMetadataRetriever.METADATA_KEY_COMPOSER, artist).putString(MediaMetadataRetriever.METADATA_KEY_WRITER, artist).putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, audio.getAlbum()).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
                    if (Build.VERSION.SDK_INT >= 19) {
                        // With no cover, a placeholder decoded as RGB_565 is used; older API
                        // levels get no artwork.
                        if (image == null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            options.inDither = true;
                            editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, BitmapFactory.decodeResource(getResources(), R.drawable.fallback_cover, options));
                        } else {
                            editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, image);
                        }
                    }

                    editor.apply();
                }

                if (remoteHelper != null) {
                    remoteHelper.sendTrackChange(title, artist, bitmap, PlayingService.getCurrentIndex(), PlayingService.isPlaying);
                }

                // The old cover is recycled before the new one replaces it; later notification
                // rebuilds read only currentCover.
                if (currentCover != null && !currentCover.isRecycled()) {
                    currentCover.recycle();
                    DebugLog.logError("notif bitmap recycled !!!11");
                }

                currentCover = bitmap;

                // A cover download is asked for only when none was found, none is running, the
                // network condition holds (wifi only with coverOnlyWifi) and the source's setting
                // allows it.
                if (currentCover == null && AlbumArtTask.currentPath == null &&
                        (!coverOnlyWifi || AppUtils.isWifiConnected(PlayingService.this)) &&
                        (coverOnlyWifi || AppUtils.isNetworkConnected(PlayingService.this))) {
                    boolean useTrackArt;
                    if (audio.isVk()) {
                        useTrackArt = downloadArtVk;
                    } else {
                        useTrackArt = downloadArtPhone;
                    }

                    if (useTrackArt) {
                        Message msg = Message.obtain();
                        msg.what = 294;
                        Bundle b = new Bundle();
                        b.putParcelable("audio", audio);
                        // Records currentIndex as this worker sees it; onArtReady compares it with
                        // the then-current index to notice a track change during the download.
                        b.putInt("index", currentIndex);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                }

            }
        });
    }

    private Notification buildNotification(Bitmap bitmap, Audio audio) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        Notification notification = new Notification();
        notification.contentView = this.createRemoteViews(true, bitmap, audio);
        // Ongoing plus foreground-service flags, so the user cannot swipe it away.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;
        notification.contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The status-bar icon shows the play state at build time, which is why pause and play
        // rebuild the notification.
        notification.icon = PlayingService.isPlaying ? R.drawable.status_icon_play : R.drawable.status_icon_pause;
        return notification;
    }

    @TargetApi(16)
    private synchronized Notification buildExpandedNotification(Bitmap bitmap, Audio audio, int playlistSize) {
        Notification notification = buildNotification(bitmap, audio);
        RemoteViews bigContentView = this.createRemoteViews(false, bitmap, audio);
        // Shows a 1-based counter, e.g. position 4 of 20 shows 5/20.
        bigContentView.setTextViewText(R.id.textNotifCount, String.valueOf(PlayingService.getCurrentIndex() + 1) + "/" + playlistSize);
        notification.bigContentView = bigContentView;
        return notification;
    }

    /**
     * Loads the saved list with MusicListTask and restores the last track by matching saved title
     * and artist. r runs only when that track is found. Otherwise playback moves to position 0 and
     * loadTrack runs in place of r.
     */
    private void loadPlaylist(final Runnable r, final SharedPreferences pref, final boolean shuf) {
        if (!loadingPlaylist) {
            MusicListTask task = new MusicListTask(this);
            task.setListener(new TaskListener() {
                @Override
                public void onResult(Object result) {
                    ArrayList list = ((ArrayList) result);
                    loadingPlaylist = false;
                    // A null or empty result leaves playlist null and does not run r.
                    if (list != null && list.size() > 0) {
                        PlayingService.playlist = list;
                        String lastTitle = pref.getString("last_title", "uk");
                        String lastArtist = pref.getString("last_artist", "uk");
                        int lastIndex = pref.getInt("index_track", 0);
                        // A saved index beyond the new list cannot be trusted, so the list is
                        // searched by title and artist.
                        if (list.size() <= lastIndex) {
                            for (int i = 0; i < list.size(); i++) {
                                Audio a = (Audio) list.get(i);
                                if (lastArtist.equals(a.getArtist()) && lastTitle.equals(a.getTitle())) {
                                    currentIndex = i;
                                    r.run();
                                    return;
                                }
                            }
                            // No match: position 0 is loaded with isPlaying as it stands, and
                            // shuffle is rebuilt around it if requested.
                            currentIndex = 0;
                            if (shuf)
                                PlayingService.generateShuffleOrder(PlayingService.playlist, currentIndex);
                            loadTrack(true, 0);
                        } else {
                            // The saved index is checked first because it is the usual case; a
                            // mismatch falls back to the full search.
                            Audio a = (Audio) list.get(lastIndex);
                            if (lastArtist.equals(a.getArtist()) && lastTitle.equals(a.getTitle())) {
                                currentIndex = lastIndex;
                                r.run();
                            } else {
                                for (int i = 0; i < list.size(); i++) {
                                    Audio a2 = (Audio) list.get(i);
                                    if (lastArtist.equals(a2.getArtist()) && lastTitle.equals(a2.getTitle())) {
                                        currentIndex = i;
                                        r.run();
                                        return;
                                    }
                                }
                                currentIndex = 0;
                                if (shuf)
                                    PlayingService.generateShuffleOrder(PlayingService.playlist, currentIndex);
                                loadTrack(true, 0);
                            }
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    ToastUtils.showToast(getString(R.string.error) + ": " + error, PlayingService.this);
                    loadingPlaylist = false;
                }

            });
            // For a search list the task gets the saved query, passed twice; otherwise it gets the
            // saved ids and list title.
            ItemsList item = AppUtils.getVkItem(pref);
            if (ItemsList.SearchVk.equals(item)) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item, pref.getString("search_vk", ""), pref.getString("search_vk", ""));
            } else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item, pref.getLong("vk_id", 0), pref.getString("title_vk", ""),
                        pref.getLong("vk_id2", 0));
            }

            // The flag is set after the task is started; a call while it is set returns at once.
            loadingPlaylist = true;
        }
    }

    /**
     * Routes every action from onStartCommand and the receiver. Next, Previous, Play and
     * Wear_request first rebuild a null playlist from preferences with the saved shuffle and loop
     * flags, then run their step directly for phone tracks or through loadPlaylist once the async
     * list arrives.
     */
    private void handleAction(String action, Intent intent) {
        switch (action) {
            case "Stellio.Next":
                // In the phone section the saved index_track is a mapped position; because
                // generateShuffleOrder keeps that slot fixed, getCurrentIndex still resolves it to
                // the same track.
                if (playlist == null) {
                    final SharedPreferences pref = AppUtils.getSettingsPrefs(this);
                    shuffle = pref.getBoolean("shuffle_save", false);
                    loop = pref.getBoolean("loop_save", false);
                    if (AppUtils.isPhoneSection(pref)) {
                        playlist = AppUtils.loadPhoneTracks(this);
                        currentIndex = pref.getInt("index_track", 0);
                        if (shuffle) {
                            PlayingService.generateShuffleOrder(playlist, currentIndex);
                        }
                        this.playNext();
                        return;
                    }

                    // Runs only after loadPlaylist has found the last track; the shuffle order is
                    // rebuilt then because the list did not exist before.
                    Runnable r = new Runnable() {
                        public void run() {
                            if (shuffle) {
                                PlayingService.generateShuffleOrder(playlist, currentIndex);
                            }
                            playNext();
                        }
                    };
                    loadPlaylist(r, pref, shuffle);
                    return;
                }
                playNext();
                break;
            case "Stellio.Previous":
                if (playlist == null) {
                    final SharedPreferences pref = AppUtils.getSettingsPrefs(this);
                    shuffle = pref.getBoolean("shuffle_save", false);
                    loop = pref.getBoolean("loop_save", false);
                    if (AppUtils.isPhoneSection(pref)) {
                        playlist = AppUtils.loadPhoneTracks(this);
                        currentIndex = pref.getInt("index_track", 0);
                        if (shuffle) {
                            PlayingService.generateShuffleOrder(playlist, currentIndex);
                        }
                        this.playPrevious();
                        return;
                    }

                    Runnable r = new Runnable() {
                        public void run() {
                            if (shuffle) {
                                PlayingService.generateShuffleOrder(playlist, currentIndex);
                            }
                            playPrevious();
                        }
                    };
                    loadPlaylist(r, pref, shuffle);
                    return;
                }
                this.playPrevious();
                break;
            // With no playlist, Play resumes the saved track at the saved Stellio.CurTime second
            // instead of toggling.
            case "Stellio.Play":
                if (playlist == null) {
                    final SharedPreferences pref = AppUtils.getSettingsPrefs(this);
                    shuffle = pref.getBoolean("shuffle_save", false);
                    loop = pref.getBoolean("loop_save", false);
                    if (AppUtils.isPhoneSection(pref)) {
                        playlist = AppUtils.loadPhoneTracks(this);
                        currentIndex = pref.getInt("index_track", 0);
                        isPlaying = true;
                        if (shuffle) {
                            PlayingService.generateShuffleOrder(playlist, currentIndex);
                        }
                        this.loadTrack(true, pref.getInt("Stellio.CurTime", 0));
                        return;
                    }

                    Runnable r = new Runnable() {
                        public void run() {
                            isPlaying = true;
                            if (shuffle) {
                                PlayingService.generateShuffleOrder(playlist, currentIndex);
                            }
                            loadTrack(true, pref.getInt("Stellio.CurTime", 0));
                        }
                    };
                    loadPlaylist(r, pref, shuffle);
                    return;
                }
                // The hide extra lets the caller drop the notification when this toggle pauses.
                boolean hide = intent.getBooleanExtra("hide", false);
                this.togglePlayPause(hide);
                break;
            // Close stops playback and, when MainActivity is not running, the service itself.
            case "Stellio.Close":
                this.stopPlayback();
                break;
            // Refreshing is skipped when not in the foreground, so a stray reload does not raise
            // the notification.
            case "Stellio.Reload_image":
                if (isForeground) {
                    this.updateCurrentTrackInfo();
                }
                break;
            case "Stellio.Instantly.Play":
                // Does nothing if already playing, or loading a track to play. Otherwise it
                // toggles, which also starts playback of an unprepared track.
                if (isPlaying) break;
                this.togglePlayPause(false);
                break;
            case "Stellio.Instantly.Pause":
                if (isPlaying) this.pausePlayback(false);
                break;
            // Applies one changed boolean setting; keys not handled by onSettingChanged are
            // ignored.
            case "Stellio.SettingsChanged":
                this.onSettingChanged(intent.getStringExtra("Stellio.Key"), intent.getBooleanExtra("Stellio.SettingsValue", false));
                break;
            // Loads the given raw index; notify false skips the TrackChanged broadcast and the
            // play-state update, and Stellio.CurTime is the start second.
            case "load":
                currentIndex = intent.getIntExtra("index_track", 0);
                boolean notify = intent.getBooleanExtra("Stellio.NotifyChanges", true);
                int CurTime = intent.getIntExtra("Stellio.CurTime", 0);
                loadTrack(notify, CurTime);
                break;
            case "ACTION_CHECK_CPA":
                checkCpa();
                break;
            case "sleep":
                stopPlayback();
                break;
            // Answers the remote side with an init request, and when not foreground shows the
            // current track's notification too.
            case "Stellio.Wear_request":
                DebugLog.logError("Action wear request audio == null = " + (playlist == null) + " isForeground = " + isForeground);
                if (playlist == null) {
                    final SharedPreferences pref = AppUtils.getSettingsPrefs(this);
                    shuffle = pref.getBoolean("shuffle_save", false);
                    loop = pref.getBoolean("loop_save", false);
                    if (AppUtils.isPhoneSection(pref)) {
                        playlist = AppUtils.loadPhoneTracks(this);
                        currentIndex = pref.getInt("index_track", 0);
                        if (shuffle) {
                            PlayingService.generateShuffleOrder(playlist, currentIndex);
                        }
                        PlayingService.remoteHelper.sendInitRequest(true);
                        if (!isForeground) {
                            this.updateCurrentTrackInfo();
                        }
                        return;
                    }

                    Runnable r = new Runnable() {
                        public void run() {
                            if (remoteHelper != null) {
                                if (shuffle) {
                                    generateShuffleOrder(playlist, currentIndex);
                                }

                                PlayingService.remoteHelper.sendInitRequest(true);
                                if (!isForeground) {
                                    updateCurrentTrackInfo();
                                }

                            }
                        }
                    };
                    loadPlaylist(r, pref, shuffle);
                    return;
                }
                PlayingService.remoteHelper.sendInitRequest(true);
                if (!isForeground) {
                    this.updateCurrentTrackInfo();
                }
                break;
        }
    }

    /**
     * Fetches a key off the main thread using the device identifiers. Network or JSON failures
     * give null, which onPostExecute ignores.
     */
    private void checkCpa() {
        (new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String olp;
                try {
                    String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    String imei = AppUtils.getDeviceId2(PlayingService.this);
                    olp = AdApi.fetchCpaKey(androidId, -2, CpaGamesActivity.cachePath, imei, -2, null);
                } catch (IOException | JSONException e) {
                    olp = null;
                }

                return olp;
            }

            @Override
            protected void onPostExecute(String cpa) {
                super.onPostExecute(cpa);
                // Only a trimmed result longer than 10 characters counts; it stores the key, shows
                // the notification and stops further checks.
                if (cpa != null && cpa.trim().length() > 10) {
                    PlayingService.this.showCpaNotification(cpa);
                    CpaGameDialog.cancelCpaCheck();
                }

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @TargetApi(16)
    private void showCpaNotification(String cpa) {
        Intent mainActivity = new Intent(this, MainActivity.class);
        mainActivity.putExtra("key", cpa);
        mainActivity.setAction("ACTION_CHECK_CPA");
        SecurePreferences prefs = new SecurePreferences(this);
        prefs.put("promo", "ok");
        prefs.put("code", cpa);
        prefs.put("from", "cpa");
        SettingsFragment.getPreferences(this).edit().putBoolean("error_check_repost", false).commit();
        StellioBackupAgent.requestBackup(this);
        int icon = R.drawable.icon_stellio_settings;
        CharSequence tickerText = "Разблокировано";
        CharSequence contentTitle = tickerText;
        CharSequence contentText = "Нажмите, чтобы получить ключ";
        Notification cpaNotification = new Notification.Builder(this).setContentTitle(contentTitle).setContentText(contentText).setOngoing(false).setOnlyAlertOnce(true).setVibrate(new long[]{1000, 1000, 1000, 1000, 1000}).setLights(Color.RED, 3000, 3000).setSmallIcon(icon).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(PendingIntent.getActivity(this, 1, mainActivity, PendingIntent.FLAG_UPDATE_CURRENT)).setAutoCancel(true).build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(321, cpaNotification);
    }

    /**
     * Broadcasts the state, then updates the lock-screen client when lock-screen metadata is on.
     * API 18 and later also get the position in ms and the speed from the equal21 tempo setting.
     */
    private void updatePlaybackState(boolean playing) {
        this.sendPlayStateBroadcast(playing);
        if (this.translateLockScreen) {

            if (Build.VERSION.SDK_INT >= 18) {
                SharedPreferences prefs = EqualizerHostFragment.getBoundsPreferences(this);
                int playProgress = prefs.getInt("equal21", 50);
                float playSpeed = EqualizerEffSecondFragment.progressToMultiplier(playProgress);
                this.remoteClient.setPlaybackState(playing ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED, getElapsedSeconds() * 1000, playSpeed);
            } else this.remoteClient.setPlaybackState(playing ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);

        }
    }

    /**
     * Ends playback: with fadeOnPause the player fades out and stops, otherwise it pauses at once.
     * An unprepared track skips the player call.
     */
    private void stopPlayback() {
        if (prepared) {
            if (fadeOnPause) {
                player.fadeOutAndStop();
            } else {
                player.pause();
            }
        }

        // Saved before releaseTrack, which clears prepared and would make the save a no-op.
        this.saveCurrentPosition();
        PlayingService.isPlaying = false;
        this.sendBroadcast(new Intent("Stellio.Play"));
        this.updatePlaybackState(false);
        PlayingService.remoteHelper.sendPause();
        // With MainActivity running, the service stays alive but releases the stream and leaves
        // the foreground; otherwise it stops itself.
        if (MainActivity.running) {
            this.releaseTrack();
            this.stopForeground(true);
        } else {
            stopForeground(true);
            stopSelf();
        }

        // Leaving the foreground also disarms the sleep timer.
        isForeground = false;
        setSleepTimer(519815);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        this.saveCurrentPosition();
        DebugLog.logError("ON TASK REMOVED " + PlayingService.isForeground);
        if (PlayingService.isForeground) {
            Intent lockScreen = new Intent(this, DummyActivity.class);
            lockScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(lockScreen);
        }

    }

    /**
     * Starts preparing the current track from CurTime seconds. Out-of-range indexes do nothing.
     * Only the newest request survives: queued loads are cleared and a running one is interrupted.
     */
    private void loadTrack(boolean notify, int CurTime) {
        if (playlist != null && playlist.size() > currentIndex && currentIndex >= 0) {
            DebugLog.logError("loadMusic called " + CurTime);
            PlayingService.loadExecutor.getQueue().clear();
            if (loadTask != null && !loadTask.isCancelled() && !loadTask.isDone())
                loadTask.cancel(true);

            final Audio audio = getCurrentAudio();
            // getCurrentAudio maps through shuffleOrder, so the job receives the track actually
            // meant to play.
            loadTask = PlayingService.loadExecutor.submit(new PlaybackStarter(this, CurTime, audio));
            if (notify) {
                this.sendBroadcast(new Intent("Stellio.TrackChanged").setPackage("com.elvaza.Stellio"));
                this.updatePlaybackState(isPlaying);
            }

            // The old updater belongs to the previous track, so it is removed before a new one may
            // be posted.
            if (this.positionUpdater != null) {
                this.handler.removeCallbacks(this.positionUpdater);
            }

            // Requesting playback puts the service in the foreground; a paused load keeps the
            // existing foreground state.
            if (PlayingService.isPlaying) {
                PlayingService.isForeground = true;
            }

            // Recorded before focus and the updater are set up, for togglePlayPause to check
            // later.
            foregroundStarted = PlayingService.isForeground;
            if (PlayingService.isForeground) {
                // Audio focus and the media-button receiver are claimed again on every foreground
                // load, in case another app took them.
                this.audioManager.requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC, 1);
                ComponentName MediaButtonReceiverComponentName = new ComponentName(PlayingService.this, MediaButtonReceiver.class);
                this.audioManager.registerMediaButtonEventReceiver(MediaButtonReceiverComponentName);
                this.positionUpdater = new PlayAudioRunnable(this, audio);
                this.handler.postDelayed(this.positionUpdater, 100L);
            }
        }
    }

    /**
     * Sends the scrobble broadcasts if enabled, and, if broadcasting is enabled, reports the track
     * through VkApi on a new thread because it is a network call. Errors there are only printed.
     */
    private void notifyScrobblers(final Audio audio) {
        if (scrobbleEnabled) {
            this.sendScrobbleBroadcast(audio);
        }

        if (broadcastEnabled) {
            (new Thread(new Runnable() {
                public void run() {
                    try {
                        if (audio.isVk()) {
                            VkApi.getInstance().setBroadcast(audio.getOwnerId() + "_" + audio.getId());
                        } else {
                            VkApi.getInstance().broadcastAudio(audio);
                        }
                    } catch (IOException | JSONException e1) {
                        e1.printStackTrace();
                    }

                }
            })).start();
        }

    }

    /**
     * Sends two broadcasts with the track details and player.duration in seconds, one per
     * scrobbler action.
     */
    private void sendScrobbleBroadcast(Audio audio) {
        Intent mb = new Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
        mb.putExtra("playing", isPlaying);
        mb.putExtra("track", audio.getTitle());
        mb.putExtra("album", audio.getAlbum());
        mb.putExtra("artist", audio.getArtist());
        mb.putExtra("secs", player.duration);
        sendBroadcast(mb);
        Intent SLFMescrobbler = new Intent("com.adam.aslfms.notify.playstatechanged");
        SLFMescrobbler.putExtra("state", 0);
        SLFMescrobbler.putExtra("app-name", "Stellio");
        SLFMescrobbler.putExtra("app-package", "com.elvaza.Stellio");
        SLFMescrobbler.putExtra("artist", audio.getArtist());
        SLFMescrobbler.putExtra("album", audio.getAlbum());
        SLFMescrobbler.putExtra("track", audio.getTitle());
        SLFMescrobbler.putExtra("duration", player.duration);
        sendBroadcast(SLFMescrobbler);
    }

    /**
     * Steps the raw index, so with shuffle on it walks through shuffleOrder. Example: size 5 and
     * index 4 wraps to 0.
     */
    final void playNext() {
        if (playlist != null && playlist.size() != 0) {
            ++currentIndex;
            int size = playlist.size();
            if (currentIndex > size - 1) {
                currentIndex = 0;
            }

            this.loadTrack(true, 0);
        }

    }

    /**
     * Example: index 0 in a list of 5 wraps to 4.
     */
    final void playPrevious() {
        if (playlist != null && playlist.size() != 0) {
            --currentIndex;
            int size = playlist.size();
            if (currentIndex == -1) {
                currentIndex = size - 1;
            }

            this.loadTrack(true, 0);
        }

    }

    /**
     * Stores seconds since the track's getTime1 offset, which Play later uses to resume; nothing
     * is written while unprepared.
     */
    private void saveCurrentPosition() {
        if (this.prepared) {
            SettingsFragment.getPreferences(this).edit().putInt("Stellio.CurTime", getElapsedSeconds()).commit();
        }
    }

    /**
     * Pauses at once without a fade. forceHide drops the notification, leaves the foreground and
     * disarms the sleep timer; otherwise the notification is rebuilt to show the play icon.
     */
    void pausePlayback(boolean forceHide) {
        PlayingService.isPlaying = false;
        PlayingService.player.pause();
        this.sendBroadcast(new Intent("Stellio.Play"));
        this.updatePlaybackState(false);
        PlayingService.remoteHelper.sendPause();
        this.saveCurrentPosition();
        if (forceHide) {
            this.stopForeground(true);
            PlayingService.isForeground = false;
            setSleepTimer(519815);
        } else if (playlist != null && playlist.size() > currentIndex) {
            if (Build.VERSION.SDK_INT >= 16 && !onlySmallNotif) {
                Notification status = this.buildExpandedNotification(this.currentCover, this.getCurrentAudio(), playlist.size());
                this.startForegroundNotification(status);
            } else {
                this.startForegroundNotification(this.buildNotification(this.currentCover, this.getCurrentAudio()));
            }
        }
    }

    /**
     * Flips between playing and paused and updates every listener. Before a track is prepared it
     * instead flips the requested state and restarts the load from zero.
     */
    final void togglePlayPause(boolean forceHide) {
        if (!this.prepared) {
            DebugLog.logError("PlayPause called but audio isn't prepared");
            if (playlist != null && playlist.size() > currentIndex) {
                // A press while loading cancels the pending start, and a press while idle requests
                // one, because the new load uses the flipped value.
                PlayingService.isPlaying = !PlayingService.isPlaying;
                this.loadTrack(true, 0);
            }

        } else {
            Audio audio = null;
            if (playlist != null && playlist.size() > currentIndex) {
                audio = this.getCurrentAudio();
            }

            // Pause path: with fadeOnPause the player fades out; then listeners are told and the
            // position saved.
            if (PlayingService.isPlaying) {
                PlayingService.isPlaying = false;
                if (fadeOnPause) {
                    player.fadeOut();
                } else {
                    player.pause();
                }

                this.sendBroadcast(new Intent("Stellio.Play"));
                this.updatePlaybackState(false);
                PlayingService.remoteHelper.sendPause();
                if (forceHide) {
                    PlayingService.isForeground = false;
                    this.stopForeground(true);
                } else if (audio != null) {
                    if (Build.VERSION.SDK_INT >= 16 && !onlySmallNotif) {
                        Notification expanded = this.buildExpandedNotification(this.currentCover, audio, playlist.size());
                        this.startForegroundNotification(expanded);
                    } else {
                        this.startForegroundNotification(this.buildNotification(this.currentCover, audio));
                    }
                }

                this.saveCurrentPosition();
            } else {
                PlayingService.isPlaying = true;
                // A track loaded while paused (e.g. the start-up queue) asked for no focus yet.
                this.audioManager.requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC, 1);
                if (fadeOnPause) {
                    player.fadeIn();
                } else {
                    player.play();
                }

                this.updatePlaybackState(true);
                PlayingService.remoteHelper.sendPlay();
                this.sendBroadcast(new Intent("Stellio.Play"));
                if (audio != null) {
                    // The first resume after a paused load runs the full update so the cover gets
                    // loaded; later resumes rebuild from currentCover.
                    if (!PlayingService.isForeground && !foregroundStarted) {
                        this.updateCurrentTrackInfo();
                        foregroundStarted = true;
                    } else if (Build.VERSION.SDK_INT >= 16 && !onlySmallNotif) {
                        Notification expanded = this.buildExpandedNotification(this.currentCover, audio, playlist.size());
                        this.startForegroundNotification(expanded);
                    } else {
                        this.startForegroundNotification(this.buildNotification(this.currentCover, audio));
                    }
                }

                PlayingService.isForeground = true;
            }

            // Scrobblers get the new play state on both paths.
            if (scrobbleEnabled && audio != null) {
                this.sendScrobbleBroadcast(audio);
            }

        }
    }

    /**
     * Safe to call repeatedly: the stream is reset only while prepared, and the flag is cleared
     * first.
     */
    final void releaseTrack() {
        if (this.prepared) {
            this.prepared = false;
            PlayingService.player.resetStream(player.channel);
        }
    }

    /**
     * Mirrors loadSettings for one key at a time. A null key and keys not listed are ignored.
     */
    public void onSettingChanged(String key, boolean val) {
        if (key != null) {
            switch (key) {
                case "downloadartvk":
                    downloadArtVk = val;
                    break;
                case "downloadartphone":
                    downloadArtPhone = val;
                    break;
                case "savevkfile":
                    saveVkFile = val;
                    break;
                case "vkwithoutext":
                    vkWithoutExt = val;
                    break;
                case "broadcast":
                    broadcastEnabled = val;
                    break;
                case "scrobble":
                    scrobbleEnabled = val;
                    break;
                case "crossfadeonchange":
                    crossfadeOnChange = val;
                    break;
                case "fadeonpause":
                    fadeOnPause = val;
                    break;
                case "aftercall":
                    afterCall = val;
                    break;
                case "onlysmallnotif":
                    onlySmallNotif = val;
                    break;
                case "headsetpluggedplay":
                    headsetPlugPlay = val;
                    break;
                case "softwareencoder":
                    softwareEncoder = val;
                    break;
                // The lock-screen client is registered or dropped at once, not at the next track.
                case "translatelockscreen":
                    translateLockScreen = val;
                    if (translateLockScreen) {
                        registerRemoteClient();
                    } else {
                        this.audioManager.unregisterRemoteControlClient(this.remoteClient);
                    }
                    break;
                case "bluetoothcon":
                    bluetoothConnect = val;
                    break;
                case "translatewear":
                    remoteHelper.translateWear = val;
                    break;
                case "coverswifi":
                    coverOnlyWifi = val;
                    break;
                // The sensor manager is nulled when disabled so that releasePlayer skips
                // unregistering.
                case "sensor":
                    sensorEnabled = val;
                    if (sensorEnabled) {
                        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
                        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                    } else {
                        if (sensorManager != null) {
                            sensorManager.unregisterListener(this);
                            sensorManager = null;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * The fixed id 795 makes each call replace the one foreground notification.
     */
    private void startForegroundNotification(Notification status) {
        PlayingService.this.startForeground(795, status);

    }

    /**
     * API 18 and later add position reporting, seeking from the lock screen, and rewind and
     * fast-forward flags; older versions get only play, pause, previous and next.
     */
    private void registerRemoteClient() {

        if (Build.VERSION.SDK_INT >= 18) {
            this.audioManager.registerRemoteControlClient(this.remoteClient);
            this.remoteClient.setOnGetPlaybackPositionListener(new RemoteControlClient.OnGetPlaybackPositionListener() {
                @Override
                public long onGetPlaybackPosition() {
                    return getElapsedSeconds() * 1000;
                }
            });
            this.remoteClient.setPlaybackPositionUpdateListener(new RemoteControlClient.OnPlaybackPositionUpdateListener() {
                @Override
                public void onPlaybackPositionUpdate(long newPositionMs) {
                    // The lock screen gives milliseconds, and the player takes seconds as a float.
                    PlayingService.player.setPosition(((float) newPositionMs / (float) 1000));
                }
            });
            this.remoteClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_REWIND | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE);
        } else {
            this.audioManager.registerRemoteControlClient(this.remoteClient);
            this.remoteClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
        }
    }

    /**
     * Counts one finished track while the timer is armed. Example: after setSleepTimer(3), the
     * third completion disarms it, broadcasts sleep, and pauses with the notification hidden.
     */
    final boolean checkSleepTimer() {
        if (sleepTarget != 519815) {
            PlayingService.sleepCount++;
            if (PlayingService.sleepCount == sleepTarget) {
                sleepTarget = 519815;
                sendBroadcast(new Intent("sleep"));
                pausePlayback(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Resetting the count means re-arming always counts from zero; stopPlayback and pausePlayback
     * use this to disarm.
     */
    public static void setSleepTimer(int val) {
        sleepCount = 0;
        sleepTarget = val;
    }

    /**
     * Replaces the list and position in one step and keeps shuffleOrder sized to the new list.
     */
    public static void setPlaylist(ArrayList newPlaylist, int newIndex) {
        playlist = newPlaylist;
        currentIndex = newIndex;
        if (PlayingService.shuffle)
            PlayingService.generateShuffleOrder(playlist, currentIndex);
    }

    /**
     * Switching on fixes the current slot, so the same track keeps playing. Switching off turns
     * the shuffled step back into its playlist position; e.g. order [3, 0, 2, 1] with index 1
     * becomes 0. The choice is saved.
     */
    public static void setShuffle(boolean val) {
        shuffle = val;
        if (shuffle) {
            PlayingService.generateShuffleOrder(playlist, currentIndex);
        } else if (PlayingService.shuffleOrder.size() > currentIndex) {
            currentIndex = (Integer) PlayingService.shuffleOrder.get(currentIndex);
        }

        SettingsFragment.getAppPreferences().edit().putBoolean("shuffle_save", val).commit();
    }

    /**
     * Returns 70 plus thousandths of the track played. Example: duration 200 s, offset 0, position
     * 50 s gives 50 * 1000 / 200 + 70 = 320. A zero duration or invalid index gives 0.
     */
    public static int getSeekBarProgress() {
        int durationSec = player.duration;
        if (durationSec != 0 & playlist != null && playlist.size() > currentIndex) {
            Audio el = (Audio) playlist.get(PlayingService.getCurrentIndex());
            int playbackTimeSec = player.getPosition() - el.getTime1();
            return playbackTimeSec * 1000 / durationSec + 70;
        }

        return 0;
    }

    public static void seekTo(int progress) {
        // Reverses getSeekBarProgress. Any value below 70 seeks to the start. Example: 570 gives 10
        // + 240 * 500 / 1000 = 130 s. Integer math multiplies before dividing so precision is
        // kept.
        if (progress < 70) {
            PlayingService.player.setPosition(0.0F);
        } else if (playlist != null && playlist.size() > currentIndex) {
            Audio el = (Audio) playlist.get(PlayingService.getCurrentIndex());
            PlayingService.player.setPosition((float) (el.getTime1() + player.duration * (progress - 70) / 1000));
        }

    }

    /**
     * Player position minus the track's getTime1 offset, in seconds, or 0 with no valid track; the
     * lock screen and saveCurrentPosition use it.
     */
    public static int getElapsedSeconds() {
        return playlist != null && playlist.size() > currentIndex
                ? PlayingService.player.getPosition() - ((Audio) playlist.get(PlayingService.getCurrentIndex())).getTime1() : 0;
    }


}
