package com.elvaza.Stellio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Dialogs.CpaCompletedDialog;
import com.elvaza.Stellio.Dialogs.CpaGameDialog;
import com.elvaza.Stellio.Dialogs.DownloadingDialog;
import com.elvaza.Stellio.Dialogs.PurchaseDialog;
import com.elvaza.Stellio.Dialogs.SleepDialog;
import com.elvaza.Stellio.Fragments.MenuFragment;
import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Fragments.Vk.ListPlaylistVkFragment;
import com.elvaza.Stellio.Fragments.Vk.ListVkTracksFragment;
import com.elvaza.Stellio.Fragments.Vk.MyMusicHostFragment;
import com.elvaza.Stellio.Fragments.Vk.SearchVkFragment;
import com.elvaza.Stellio.Fragments.local.FoldersFragment;
import com.elvaza.Stellio.Helpers.ActivityItemsHost;
import com.elvaza.Stellio.Helpers.DebugLog;
import com.elvaza.Stellio.Helpers.SecurePreferences;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Tasks.MediaScanTask;
import com.elvaza.Stellio.Tasks.NativeScanListener;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.elvaza.Stellio.Utils.ItemsList;
import com.elvaza.Stellio.Utils.ToastUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.id3.AbstractID3v1Tag;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.valuepair.TextEncoding;

import uk.co.senab.actionbarpulltorefresh.library.DialogHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * The phone app's screen: the side menu (MenuFragment), the list screens in R.id.content, and the
 * player (PlaybackFragment) in the sliding panel. It talks to PlayingService by starting it with
 * actions, and maps the service's broadcasts onto the player and the current list.
 */
public class MainActivity extends FragmentActivity implements ActivityItemsHost {
    /** True while this screen exists; PlayingService stops itself completely only when false. */
    public static boolean running;
    /** Length of the unpaid app's trial in days, counted from the app's first install. */
    static final int TRIAL_DAYS = 14;

    public PlaybackFragment playbackFragment;
    public MenuFragment menuFragment;
    public SleepDialog sleepDialog;
    public SlidingUpPanelLayout slidingLayout;
    public ImageView backgroundView;
    public DialogHeaderTransformer headerOptions;
    public PullToRefreshAttacher pullToRefresh;
    public PlayerCallback refreshListener;

    private SlidingMenu slidingMenu;
    private boolean resumed;
    /** The track the service last reported loading; the pager's landing on it needs no load. */
    private Audio loadedAudio;
    private Cancellable backHandler;
    private Checkable actionBarGate;

    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPlayerEvent(intent);
        }
    };

    /** The image loader shared by every screen, set up on first use. */
    public static ImageLoader getImageLoader(Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        return loader;
    }

    /** The "lock" value sent with every ad-server call. Its source is not in the tree: it stays empty. */
    public static String getLockValue() {
        return "";
    }

    /** True when the tags of the file can be read, and so edited. */
    public static boolean isValidTags(String path) {
        return readAudioFile(path) != null;
    }

    /** Title, artist and comment (a cached VK file keeps "ownerId_audioId" there); null if unreadable. */
    public static String[] readTags(String path) {
        AudioFile file = readAudioFile(path);
        Tag tag = file == null ? null : file.getTag();
        return tag == null ? null : new String[]{tag.getFirst(FieldKey.TITLE), tag.getFirst(FieldKey.ARTIST), tag.getFirst(FieldKey.COMMENT)};
    }

    /** Title, artist, album, genre and comment, "" where missing; null if the file can't be read. */
    public static String[] readLotTags(String path) {
        AudioFile file = readAudioFile(path);
        if (file == null) return null;
        Tag tag = file.getTag();
        FieldKey[] keys = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.GENRE, FieldKey.COMMENT};
        String[] tags = new String[keys.length];
        for (int i = 0; i < keys.length; i++) tags[i] = tag == null ? "" : tag.getFirst(keys[i]);
        return tags;
    }

    /** Track number, year, length in seconds, bit rate in kbps and sample rate in Hz; 0 where unknown. */
    public static int[] readIntTags(String path) {
        int[] values = new int[5];
        AudioFile file = readAudioFile(path);
        if (file == null) return values;
        Tag tag = file.getTag();
        if (tag != null) {
            values[0] = leadingNumber(tag.getFirst(FieldKey.TRACK));
            values[1] = leadingNumber(tag.getFirst(FieldKey.YEAR));
        }
        AudioHeader header = file.getAudioHeader();
        values[2] = header.getTrackLength();
        values[3] = (int) header.getBitRateAsNumber();
        values[4] = header.getSampleRateAsNumber();
        return values;
    }

    /** Writes the tags into the file; a blank text or a 0 year or track removes that tag. */
    public static void writeTags(String path, String title, String artist, String album, String genre, String comments, int year, int track) {
        writeFields(path, new FieldKey[]{FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.GENRE, FieldKey.COMMENT, FieldKey.YEAR, FieldKey.TRACK},
                title, artist, album, genre, comments, year == 0 ? "" : String.valueOf(year), track == 0 ? "" : String.valueOf(track));
    }

    /** Tags a cached VK file with its title, artist and "ownerId_audioId" comment (read back by readTags). */
    public static void writeTitleArtist(String path, String title, String artist, String comment) {
        writeFields(path, new FieldKey[]{FieldKey.TITLE, FieldKey.ARTIST, FieldKey.COMMENT}, title, artist, comment);
    }

    /** Writes content into file, replacing it; false if it can't be written. */
    public static boolean writeFile(String content, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Walks the folder and its subfolders, leaving out those that hold a .nomedia file, and
     * reports (paths canonical, parent = the file's folder) each audio file, each track of a .cue
     * sheet with its start second, then an empty path that ends the sheet's last track, and each
     * .m3u/.pls playlist. With flags 1 (pref "lesssec") audio shorter than a second is left out.
     */
    public static void scanAll(String path, NativeScanListener listener, int flags) {
        scanFolder(new File(path), listener, flags == 1, new HashSet<String>());
    }

    private static void scanFolder(File folder, NativeScanListener listener, boolean skipShort, HashSet<String> seen) {
        String parent = AudioFileUtils.toCanonicalPath(folder);
        File[] files = folder.listFiles();
        // A folder reached again through a link is walked once.
        if (files == null || new File(folder, ".nomedia").exists() || !seen.add(parent)) return;
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) scanFolder(file, listener, skipShort, seen);
            else if (name.toLowerCase().endsWith(".cue")) scanCue(file, parent, listener);
            else if (AudioFileUtils.isPlaylist(name)) listener.onGetPls(parent, name);
            else if (AudioFileUtils.isAudioFile(name)) scanAudio(file, parent, listener, skipShort);
        }
    }

    /**
     * Reports one audio file. A missing title is the file name, a missing artist, album or genre
     * "&lt;unknown&gt;"; text stored as ISO-8859-1 gets flag 2, so the scan may re-read it in the
     * chosen encoding.
     */
    private static void scanAudio(File file, String parent, NativeScanListener listener, boolean skipShort) {
        String[] texts = {AudioFileUtils.getFileBaseName(file), "<unknown>", "<unknown>", "<unknown>"};
        int[] encodings = new int[3];
        int track = 0;
        AudioFile audio = readAudioFile(file.getPath());
        if (audio != null && skipShort && audio.getAudioHeader().getPreciseTrackLength() < 1) return;
        Tag tag = audio == null ? null : audio.getTag();
        if (tag != null) {
            FieldKey[] keys = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.GENRE};
            for (int i = 0; i < keys.length; i++) {
                String text = tag.getFirst(keys[i]);
                if (AudioFileUtils.isBlank(text)) continue;
                texts[i] = text.trim();
                TagField field = tag.getFirstField(keys[i]);
                if (i < 3 && (tag instanceof AbstractID3v1Tag || field instanceof AbstractID3v2Frame
                        && ((AbstractID3v2Frame) field).getBody().getTextEncoding() == TextEncoding.ISO_8859_1)) encodings[i] = 2;
            }
            track = leadingNumber(tag.getFirst(FieldKey.TRACK));
        }
        listener.onGetAudio(parent, AudioFileUtils.toCanonicalPath(file), texts[0], texts[1], texts[2], texts[3],
                encodings[0], encodings[1], encodings[2], track);
    }

    /**
     * Reports the tracks of a cue sheet whose audio file exists, each at its INDEX 01. Text is
     * UTF-8, else the chosen encoding. Each FILE's tracks end with an empty-path call.
     */
    private static void scanCue(File cue, String parent, NativeScanListener listener) {
        String text;
        try (DataInputStream in = new DataInputStream(new FileInputStream(cue))) {
            byte[] data = new byte[(int) cue.length()];
            in.readFully(data);
            try {
                text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
            } catch (CharacterCodingException e) {
                String encoding = SettingsFragment.getEncodingName(SettingsFragment.getAppPreferences());
                text = new String(data, encoding == null ? "ISO-8859-1" : encoding);
            }
        } catch (IOException e) {
            return;
        }
        String album = "<unknown>", albumArtist = "<unknown>", genre = "<unknown>", audioPath = null, title = null, artist = null;
        int track = 0;
        boolean open = false;
        for (String line : text.replace("\uFEFF", "").split("\r?\n")) {
            line = line.trim();
            String upper = line.toUpperCase();
            if (upper.startsWith("FILE ")) {
                if (open) listener.onGetCueAudio(parent, "", "", "", "", "", 0, 0);
                open = false;
                String name = line.substring(5).trim();
                name = name.startsWith("\"") ? name.substring(1, Math.max(1, name.indexOf('"', 1)))
                        : name.substring(0, Math.max(0, name.lastIndexOf(' ')));
                File audio = new File(cue.getParentFile(), name);
                audioPath = audio.isFile() ? AudioFileUtils.toCanonicalPath(audio) : null;
            } else if (upper.startsWith("TRACK ")) {
                track = leadingNumber(line.substring(6).trim());
                title = artist = null;
            } else if (upper.startsWith("TITLE ")) {
                if (track == 0) album = cueValue(line, 6); else title = cueValue(line, 6);
            } else if (upper.startsWith("PERFORMER ")) {
                if (track == 0) albumArtist = cueValue(line, 10); else artist = cueValue(line, 10);
            } else if (upper.startsWith("REM GENRE ")) {
                genre = cueValue(line, 10);
            } else if (upper.startsWith("INDEX 01 ") && audioPath != null && track > 0) {
                String[] time = line.substring(9).trim().split(":");
                int seconds = time.length < 2 ? 0 : leadingNumber(time[0]) * 60 + leadingNumber(time[1]);
                listener.onGetCueAudio(parent, audioPath, title == null ? "Track " + track : title,
                        artist == null ? albumArtist : artist, album, genre, seconds, track);
                open = true;
            }
        }
        if (open) listener.onGetCueAudio(parent, "", "", "", "", "", 0, 0);
    }

    /** The text after a cue command, without its quotes; "&lt;unknown&gt;" when blank. */
    private static String cueValue(String line, int start) {
        String value = line.substring(start).trim();
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
        return AudioFileUtils.isBlank(value) ? "<unknown>" : value;
    }

    /** The number a text starts with ("3/12" gives 3, "2001-05" gives 2001); 0 if none. */
    private static int leadingNumber(String text) {
        int value = 0;
        for (int i = 0; text != null && i < text.length() && i < 9 && Character.isDigit(text.charAt(i)); i++) {
            value = value * 10 + text.charAt(i) - '0';
        }
        return value;
    }

    /** The file read by its extension, else by its content (cached VK files have none); null if neither. */
    private static AudioFile readAudioFile(String path) {
        File file = new File(path);
        try {
            return AudioFileIO.read(file);
        } catch (Exception e) {
            try {
                return AudioFileIO.readMagic(file);
            } catch (Exception e2) {
                return null;
            }
        }
    }

    /** Sets each key to its value (a blank value removes it) and writes the file; false if it fails. */
    private static boolean writeFields(String path, FieldKey[] keys, String... values) {
        AudioFile file = readAudioFile(path);
        if (file == null) return false;
        try {
            Tag tag = file.getTagOrCreateAndSetDefault();
            for (int i = 0; i < keys.length; i++) {
                if (AudioFileUtils.isBlank(values[i])) tag.deleteField(keys[i]);
                else tag.setField(keys[i], values[i]);
            }
            file.commit();
            return true;
        } catch (Exception e) {
            DebugLog.logError("writeFields " + path + ": " + e);
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = true;
        setContentView(R.layout.activity_main);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawerLayout);
        slidingMenu = new SlidingMenu(drawer, findViewById(R.id.menuFrame));
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.slidingLayout);
        backgroundView = (ImageView) findViewById(R.id.imageMainBackground);
        headerOptions = new DialogHeaderTransformer();
        pullToRefresh = new PullToRefreshAttacher(this, new Options.Builder().headerTransformer(headerOptions)
                .headerLayout(R.layout.dialog_header).build(), (FrameLayout) findViewById(R.id.ptr_container));
        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // The panel reports 0 when collapsed; the player takes 0 as expanded.
                if (playbackFragment != null) playbackFragment.applySlideOffset(1 - slideOffset);
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            SharedPreferences prefs = AppUtils.getSettingsPrefs(this);
            boolean phone = AppUtils.isPhoneSection(prefs);
            ArrayList tracks = PlayingService.playlist;
            int index = PlayingService.currentIndex;
            if (tracks == null) {
                tracks = phone ? AppUtils.loadPhoneTracks(this) : new ArrayList();
                index = prefs.getInt("index_track", 0);
                // The player's modes, before the service loads them, so that the buttons show them
                // and a queue set now gets its shuffle order.
                PlayingService.shuffle = prefs.getBoolean("shuffle_save", false);
                PlayingService.loop = prefs.getBoolean("loop_save", false);
            }
            ItemsList item = phone ? AppUtils.getPhoneItem(prefs) : AppUtils.getVkItem(prefs);
            menuFragment = new MenuFragment();
            playbackFragment = PlaybackFragment.newInstance(tracks, AppUtils.getMenuIdByItem(item), index);
            sleepDialog = new SleepDialog();
            fm.beginTransaction().replace(R.id.menuFrame, menuFragment, "MenuFragment")
                    .replace(R.id.panelFrame, playbackFragment, "PlaybackFragment").commitNow();
        } else {
            menuFragment = (MenuFragment) fm.findFragmentByTag("MenuFragment");
            playbackFragment = (PlaybackFragment) fm.findFragmentByTag("PlaybackFragment");
            Fragment sleep = fm.findFragmentByTag("SleepDialog");
            sleepDialog = sleep instanceof SleepDialog ? (SleepDialog) sleep : new SleepDialog();
        }

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"Stellio.Play", "Stellio.TrackChanged", "Stellio.TrackBuffered",
                "Stellio.Reload_image", "Stellio_downloaded", "sleep", "shuffle_save", "loop_save"}) {
            filter.addAction(action);
        }
        registerReceiver(playerReceiver, filter);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // On a fresh start the last list opens; the menu's views exist only from onStart on.
        if (savedInstanceState == null) {
            menuFragment.handleMenuClick(AppUtils.isPhoneSection(this) ? R.id.menuCurrent : R.id.menuVkCurrent);
            handleIntent(getIntent());
        }
        // Paid only when the stored promo state says so; nothing else unlocks.
        boolean paid = "ok".equals(new SecurePreferences(this).getString("promo"));
        MyApplication.getInstance().pendingFlag = paid;
        if (paid) {
            menuFragment.hideTrialBlock();
        } else {
            int daysLeft = trialDaysLeft();
            menuFragment.setTrialDays(Math.max(daysLeft, 0));
            if (daysLeft <= 0 && savedInstanceState == null)
                PurchaseDialog.newInstance(true, null).show(getSupportFragmentManager(), "PurchaseDialog");
        }
        // A free offer started earlier leaves its periodic check pending.
        if (savedInstanceState == null) CpaGameDialog.scheduleCpaCheck();
    }

    private int trialDaysLeft() {
        try {
            long installed = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
            return TRIAL_DAYS - (int) ((System.currentTimeMillis() - installed) / (24L * 60 * 60 * 1000));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * ACTION_CHECK_CPA (a finished free unlock) shows the stored key, unless the offers screen
     * already showed it; view_downloads (the download notification) opens the download queue.
     */
    private void handleIntent(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if ("ACTION_CHECK_CPA".equals(action)) {
            SecurePreferences secure = new SecurePreferences(this);
            String code = secure.getString("code");
            if (!"ok".equals(secure.getString("promo")) || code == null || code.length() == 0) return;
            menuFragment.hideTrialBlock();
            if (!intent.getBooleanExtra("CpaCompletedDialogFALSE", false)) {
                CpaCompletedDialog.newInstance(code).show(getSupportFragmentManager(), "CpaCompletedDialog");
            }
        } else if ("view_downloads".equals(action)) {
            new DownloadingDialog().show(getSupportFragmentManager(), "DownloadingDialog");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (PlayingService.remoteHelper != null) PlayingService.remoteHelper.setLoadListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (PlayingService.remoteHelper != null) PlayingService.remoteHelper.setLoadListener(null);
    }

    @Override
    protected void onDestroy() {
        running = false;
        unregisterReceiver(playerReceiver);
        super.onDestroy();
    }

    /** Maps a PlayingService broadcast onto the player and the list on screen. */
    void onPlayerEvent(Intent intent) {
        // The player's watch link may have come up after onResume: the watch's lists reach this screen too.
        if (resumed && PlayingService.remoteHelper != null) PlayingService.remoteHelper.setLoadListener(this);
        if (playbackFragment == null || playbackFragment.getView() == null) return;
        switch (intent.getAction()) {
            case "Stellio.Play":
            case "sleep":
                playbackFragment.setControlsSelected(PlayingService.isPlaying);
                if (refreshListener != null) refreshListener.onPlaybackStopped();
                break;
            case "Stellio.TrackChanged":
                loadedAudio = currentAudio();
                playbackFragment.scrollToTrack(PlayingService.currentIndex);
                if (refreshListener != null) refreshListener.onPositionChanged(PlayingService.currentIndex);
                break;
            case "Stellio.TrackBuffered":
                playbackFragment.setTrackInfo(intent.getIntExtra("bitrate", 0) + " kbps",
                        intent.getIntExtra("sample_rate", 0) + "Hz", intent.getIntExtra("total_time", 0));
                break;
            case "Stellio.Reload_image":
                playbackFragment.invalidatePage(intent.getIntExtra("index", PlayingService.currentIndex));
                break;
            case "Stellio_downloaded":
                playbackFragment.updateDownloadedState();
                break;
            case "shuffle_save":
                playbackFragment.updateShuffle(false);
                break;
            case "loop_save":
                playbackFragment.loopImage.setAlpha(PlayingService.loop ? 1 : 0.4f);
                break;
        }
    }

    /** Starts PlayingService with an action, as the notification and widgets do. */
    public void sendAction(String action) {
        startService(new Intent(this, PlayingService.class).setAction(action));
    }

    /** Makes tracks the service's queue and loads track index (a queue position). */
    public void setQueueAndLoad(ArrayList<Audio> tracks, int index) {
        PlayingService.setPlaylist(tracks, index);
        sendLoad(index);
    }

    /** Toggles play/pause of the current track. */
    public void playTrack() {
        sendAction("Stellio.Play");
    }

    /**
     * Loads the track of a player page (a queue position); it plays if the player is playing. The
     * pager also lands on a page when the service changed track itself: that track is loaded already.
     * Before the service has a queue (a cold start) the pager's list is not yet one: nothing loads.
     */
    public void loadTrack(int index) {
        if (PlayingService.playlist == null) return;
        if (index == PlayingService.currentIndex && loadedAudio != null && loadedAudio.equals(currentAudio())) return;
        sendLoad(index);
    }

    private void sendLoad(int index) {
        startService(new Intent(this, PlayingService.class).setAction("load").putExtra("index_track", index));
    }

    private static Audio currentAudio() {
        ArrayList playlist = PlayingService.playlist;
        return playlist == null || PlayingService.getCurrentIndex() >= playlist.size() ? null : PlayingService.getCurrentAudio();
    }

    /** Makes a list the queue and starts playing track index at seek seconds. */
    public void playQueue(ArrayList<Audio> tracks, int index, int seek) {
        PlayingService.isPlaying = true;
        PlayingService.setPlaylist(tracks, index);
        startService(new Intent(this, PlayingService.class).setAction("load").putExtra("index_track", index)
                .putExtra("Stellio.CurTime", seek));
    }

    /** The path (or URL) of the track the service has current, or null with no queue. */
    public String getCurrentTrackPath() {
        Audio audio = currentAudio();
        return audio == null ? null : audio.getPath();
    }

    /**
     * Shows fragment in R.id.content, dropping the back stack unless addToBackStack; showPanel
     * shows or hides the player panel; unlockMenu lets the side menu open with a swipe.
     */
    public void showFragmentWithPanel(Fragment fragment, boolean addToBackStack, boolean showPanel, boolean unlockMenu) {
        FragmentManager fm = getSupportFragmentManager();
        if (!addToBackStack) fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        android.support.v4.app.FragmentTransaction ft = fm.beginTransaction().replace(R.id.content, fragment);
        if (addToBackStack) ft.addToBackStack(null);
        ft.commit();
        if (showPanel) slidingLayout.showPanel();
        else slidingLayout.hidePanel();
        slidingMenu.setTouchModeAbove(unlockMenu ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_NONE);
        slidingMenu.showContent();
    }

    /** Builds the screen of the last VK list (prefs item_vk, title_vk, vk_id, vk_id2, search_vk). */
    public Fragment createFragment(ItemsList type, SharedPreferences prefs, ArrayList<Audio> tracks) {
        String title = prefs.getString("title_vk", getString(R.string.My_music));
        String search = prefs.getString("search_vk", null);
        long vkId = prefs.getLong("vk_id", 0);
        long vkId2 = prefs.getLong("vk_id2", 0);
        // Only the list that is playing is handed on, so the screen shows it without a reload.
        ArrayList items = AppUtils.isPhoneSection(prefs) ? null : tracks;
        switch (type) {
            case SearchVk:
                return SearchVkFragment.newInstance(getString(R.string.search), search);
            case MyPlaylistsVk:
                return items == null ? ListPlaylistVkFragment.newInstance(title, search, vkId)
                        : ListPlaylistVkFragment.newInstance(title, search, items, vkId);
            case FriendsPlaylistVk:
            case GroupsPlaylistsVk:
                // As PlaylistVkFragment opens a playlist: the album id first, then its owner.
                return items == null ? ListVkTracksFragment.newInstance(title, type, search, vkId, vkId2)
                        : ListVkTracksFragment.newInstance(title, type, search, vkId, items, vkId2);
            default:
                return items == null ? ListVkTracksFragment.newInstance(title, type, search, vkId)
                        : ListVkTracksFragment.newInstance(title, type, search, vkId, items);
        }
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    /** The list on screen, told about playback changes. */
    public void setRefreshListener(PlayerCallback listener) {
        refreshListener = listener;
    }

    /** Asked first on Back; true means it consumed the press (e.g. closed a search). */
    public void setBackHandler(Cancellable handler) {
        backHandler = handler;
    }

    /** Asked before the action-bar home button opens the side menu. */
    public void setActionBarGate(Checkable gate) {
        actionBarGate = gate;
    }

    /** Scans the scan folder when it was never scanned, or a new folder was chosen. */
    public void scanIfNeeded() {
        if (SettingsFragment.getPreferences(this).getLong("oldscantime", 0) == 0) startScan();
    }

    /** Scans the scan folder into the library; the list on screen reloads when it ends. */
    public void startScan() {
        if (BackgroundTask.running) return;
        pullToRefresh.setRefreshing(true);
        MediaScanTask task = new MediaScanTask();
        task.setCallback(new Runnable() {
            @Override
            public void run() {
                SettingsFragment.getPreferences(MainActivity.this).edit()
                        .putLong("oldscantime", System.currentTimeMillis()).commit();
                pullToRefresh.setRefreshing(false);
                if (refreshListener != null) refreshListener.onRepeatChanged(false);
            }
        });
        // Set now, not when the task's first message arrives, so the other screens asking in the
        // same pass start no second scan.
        BackgroundTask.running = true;
        task.start();
    }

    /** Refreshes the player and the list after a cached copy of a track was deleted. */
    public void refreshPlayback() {
        playbackFragment.updateDownloadedState();
        if (refreshListener != null) refreshListener.onRepeatChanged(true);
    }

    /** Reloads the cover behind the content after a cover was changed. */
    public void reloadBackground() {
        playbackFragment.invalidatePage(playbackFragment.getCurrentPosition());
    }

    /** Points the shared pull-to-refresh at fragment's layout: a pull there calls the fragment. */
    public void setupPullToRefresh(OnRefreshListener fragment, PullToRefreshLayout layout) {
        pullToRefresh.setOnRefreshListener(fragment);
        layout.setPullToRefreshAttacher(pullToRefresh);
        layout.addAllChildrenAsPullable();
    }

    /**
     * Adds the cached VK files of folder (named owner_id_audio_id) to the saved tracks through
     * CachedTracksScanner, which asks audio.getById for the tracks its tags do not name.
     */
    public void importCache(final File folder) {
        pullToRefresh.setRefreshing(true);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    new CachedTracksScanner().scanDirectory(folder);
                    return null;
                } catch (IOException e) {
                    return e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(String error) {
                pullToRefresh.setRefreshing(false);
                if (error == null) ToastUtils.showToast(R.string.successfully, MainActivity.this);
                else ToastUtils.showToast(getString(R.string.error) + ": " + error, MainActivity.this);
                if (refreshListener != null) refreshListener.onPlaybackChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void openItems(ItemsList itemsList, ArrayList items, int startAt) {
        final ArrayList list = items;
        final int index = startAt;
        final int menuId = AppUtils.getMenuIdByItem(itemsList);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playbackFragment != null) playbackFragment.setTracks(list, index, menuId, false);
            }
        });
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (actionBarGate == null || actionBarGate.isReady()) slidingMenu.toggle();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
            return;
        }
        if (backHandler != null && backHandler.isCancelled()) return;
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.content);
        if (content instanceof FoldersFragment && ((FoldersFragment) content).onBackPressed()) return;
        if (slidingLayout.isPanelExpanded()) {
            slidingLayout.collapsePanel();
            return;
        }
        super.onBackPressed();
    }
}
