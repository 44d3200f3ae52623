package com.elvaza.Stellio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import com.elvaza.Stellio.Dialogs.DownloadingDialog;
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
import com.elvaza.Stellio.Helpers.SecurePreferences;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Tasks.MediaScanTask;
import com.elvaza.Stellio.Tasks.NativeScanListener;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.ItemsList;
import com.elvaza.Stellio.Utils.ToastUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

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

    public PlaybackFragment playbackFragment;
    public MenuFragment menuFragment;
    public SleepDialog sleepDialog;
    public SlidingUpPanelLayout slidingLayout;
    public ImageView backgroundView;
    public DialogHeaderTransformer headerOptions;
    public PullToRefreshAttacher pullToRefresh;
    public PlayerCallback refreshListener;

    private SlidingMenu slidingMenu;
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

    public static boolean isValidTags(String path) { return false; }
    public static String[] readTags(String path) { return null; }
    public static String[] readLotTags(String path) { return null; }
    public static int[] readIntTags(String path) { return null; }
    public static void writeTags(String path, String title, String artist, String album, String genre, String comments, int year, int track) { }
    public static void writeTitleArtist(String path, String title, String artist, String comment) { }
    public static boolean writeFile(String content, File file) { return false; }
    public static void scanAll(String path, NativeScanListener listener, int encoding) { }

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
        if (paid) menuFragment.hideTrialBlock();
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
        if (PlayingService.remoteHelper != null) PlayingService.remoteHelper.setLoadListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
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
     */
    public void loadTrack(int index) {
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

    /** Makes a VK list the queue and starts playing track index at seek seconds. */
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
                return items == null ? ListVkTracksFragment.newInstance(title, type, search, vkId2, vkId)
                        : ListVkTracksFragment.newInstance(title, type, search, vkId2, items, vkId);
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
                if (refreshListener != null) refreshListener.onPlaybackChanged();
            }
        });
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
