/*
 * Robolectric tests that run the phone's MainActivity and PlayingService beside MainWearActivity
 * in one process and check that an action on either side reaches the other. Most tests call
 * startBoth, which puts three tracks in the music folder and runs start: the phone loads its
 * current track with loop saved on, then the watch opens and start waits for its title. The
 * helpers menu, panel, clickRow and touch drive the watch's fragments, and rows, title and
 * errorView read them back. Each wait goes through waitFor, which advances the main looper 100 ms
 * per poll so posted work on both sides runs. Both sides share PlayingService's static fields,
 * which the tests read directly, and setUp calls TestHost.reset before each test.
 */
package com.elvaza.Stellio;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Datas.User;
import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.ListFileStore;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.ItemsList;
import com.google.android.gms.wearable.Link;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.vk.VkStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch app beside the phone's player, joined by the in-process watch link: each test drives
 * one side and waits for the other. The phone's library is the three shipped tracks; its last list
 * is all songs by title: Blue Tune, First Song, Second Song.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp-watch")
public class WearTest {
    /**
     * Index 0 is Blue Tune, 1 is First Song and 2 is Second Song; the tests expect currentIndex
     * values in this order.
     */
    private static final List<String> ALL = Arrays.asList("Blue Tune", "First Song", "Second Song");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start and null until a test calls it.
     */
    private MainActivity phone;
    private MainWearActivity watch;
    /**
     * Set only by startWithVk. playVk reads its baseUrl, so tests that use playVk must begin with
     * startWithVk.
     */
    private VkStandIn vk;

    @Before
    public void setUp() {
        TestHost.reset();
    }

    @Test
    public void watchShowsThePhonesTrackAndItsButtonsDriveThePlayer() throws Exception {
        startBoth();
        // The count 1/3 means the first of three tracks, which matches currentIndex 0 on the
        // phone.
        assertEquals(ALL, rows());
        assertEquals("1/3", text(watch.playbackFragment.getView(), R.id.textCount));

        touch(playback(R.id.framePlay));
        // The wait needs both the player and the watch's play image, so the new state must reach
        // both sides.
        waitFor(() -> PlayingService.isPlaying && playback(R.id.imagePlay).isSelected());
        // Next and then previous move the index from 0 to 1 and back to 0, and the watch title
        // follows each step.
        touch(playback(R.id.imageNext));
        waitFor(() -> PlayingService.currentIndex == 1 && "First Song".equals(title()));
        touch(playback(R.id.imagePrevious));
        waitFor(() -> PlayingService.currentIndex == 0 && "Blue Tune".equals(title()));
        touch(playback(R.id.framePlay));
        // A second tap on the same frame pauses, and the play image is no longer selected.
        waitFor(() -> !PlayingService.isPlaying && !playback(R.id.imagePlay).isSelected());
    }

    @Test
    public void watchOpensBesideAPhoneWithNoTracks() throws Exception {
        // With no file names, the music folder holds no tracks.
        TestHost.musicFolder();
        phone = TestHost.startApp();
        // The widget's play button starts the player on the empty library.
        app.startService(new Intent(app, PlayingService.class).setAction("Stellio.Play"));
        // remoteHelper being set shows that the player service is up, and only then is the watch
        // opened.
        waitFor(() -> PlayingService.remoteHelper != null);
        watch = Robolectric.buildActivity(MainWearActivity.class).setup().get();
        // This waits on the progress text, not the title as start does, because an empty library
        // gives no title to show.
        waitFor(() -> text(watch.playbackFragment.getView(), R.id.textProgress).length() > 0);
        // rows returns an empty list while the adapter is missing or empty.
        assertTrue(rows().isEmpty());
        // All songs of the empty library: the watch says so.
        menu(R.id.menuAllSongs);
        assertNothingFound();
    }

    @Test
    public void aListWithoutEntriesShowsNothingFound() throws Exception {
        startBoth();
        // In this library the Playlists menu has no entries, which gives the empty-list case.
        menu(R.id.menuPlaylists);
        assertNothingFound();
    }

    @Test
    public void rowOfTheCurrentListPlaysOnThePhone() throws Exception {
        startBoth();
        // Row 2 is Second Song in ALL, so the player must reach index 2, play and show that title.
        clickRow(2);
        waitFor(() -> PlayingService.currentIndex == 2 && PlayingService.isPlaying && "Second Song".equals(title()));
    }

    @Test
    public void albumBrowsedOnTheWatchPlaysAndBecomesThePhonesList() throws Exception {
        startBoth();
        // The user comes back to the phone app, whose player runs now: the app takes what the watch plays.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(phone);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(phone);
        menu(R.id.menuAlbums);
        // The phone's albums reach the watch list one row per album.
        waitFor(() -> rows().equals(Arrays.asList("Alpha Album", "Beta Album")));
        clickRow(0);
        waitFor(() -> rows().equals(Arrays.asList("First Song", "Second Song")));
        clickRow(1);
        waitFor(() -> PlayingService.isPlaying && "Second Song".equals(title()));
        // The album replaces both the playlist in memory and the stored phone list that
        // loadPhoneTracks reads.
        assertEquals(Arrays.asList("First Song", "Second Song"), titles(PlayingService.playlist));
        assertEquals(Arrays.asList("First Song", "Second Song"), titles(AppUtils.loadPhoneTracks(app)));
        // The phone's own playback panel must also show the track the watch picked.
        waitFor(() -> "Second Song".equals(text(phone.playbackFragment.getView(), R.id.textTitle)));

        // Played again from the watch's "current list", it stays the phone's list.
        menu(R.id.menuCurrent);
        waitFor(() -> rows().equals(Arrays.asList("First Song", "Second Song")));
        // Row 0 is counted in the album list, not in ALL, so currentIndex 0 is now First Song.
        clickRow(0);
        waitFor(() -> PlayingService.currentIndex == 0 && "First Song".equals(title()));
        // Playing from the current list leaves the stored phone list as it was.
        assertEquals(Arrays.asList("First Song", "Second Song"), titles(AppUtils.loadPhoneTracks(app)));
    }

    @Test
    public void folderBrowsedOnTheWatchPlaysAndTheSameRowThenPauses() throws Exception {
        // The folder gets two tracks plus a Jazz subfolder, and the file made by the second
        // musicFolder call is moved into Jazz.
        File music = TestHost.musicFolder("alpha1.mp3", "alpha2.mp3");
        File jazz = new File(music, "Jazz");
        jazz.mkdir();
        TestHost.musicFolder("beta1.mp3").listFiles()[0].renameTo(new File(jazz, "beta1.mp3"));
        // scanfolder and beginningfolder point at the external storage root, so the music folder
        // shows as the single top row.
        SettingsFragment.getAppPreferences().edit().putString("scanfolder", Environment.getExternalStorageDirectory().getPath())
                .putString("beginningfolder", Environment.getExternalStorageDirectory().getPath()).commit();
        start();
        menu(R.id.menuFolders);
        waitFor(() -> rows().equals(Arrays.asList(music.getName())));
        clickRow(0);
        // The subfolder comes before the tracks, so row 1 is First Song.
        waitFor(() -> rows().equals(Arrays.asList("Jazz", "First Song", "Second Song")));
        clickRow(1);
        // The phone's next track reaches the watch, then the same row pauses it.
        waitFor(() -> PlayingService.isPlaying && "First Song".equals(title()));
        assertEquals(Arrays.asList("First Song", "Second Song"), titles(AppUtils.loadPhoneTracks(app)));
        // Clicking the row of the track already playing pauses it.
        clickRow(1);
        waitFor(() -> !PlayingService.isPlaying);
    }

    @Test
    public void popularGenresAreListedOnTheWatchItself() throws Exception {
        startBoth();
        menu(R.id.menuPopular);
        // GENRES is defined in MainWearActivity, and the Popular list shows exactly those names.
        waitFor(() -> rows().equals(Arrays.asList(MainWearActivity.GENRES)));
    }

    @Test
    public void friendsSavedTracksPlayFromTheWatch() throws Exception {
        File music = TestHost.musicFolder("beta1.mp3");
        // The friends list and a track saved from one of her playlists, as the phone kept them.
        User friend = User.fromJson(new JSONObject("{id:'42',first_name:'Anna',last_name:'Smirnova',photo_medium:'',status:'listening'}"));
        new ListFileStore(User.class).writeList(new ArrayList<>(Arrays.asList(friend)));
        Audio saved = new Audio("Beta Trio", "Blue Tune", "", "", (byte) 1);
        // The track is filed under FriendsPlaylistVk with the friend's full name and its local
        // file path.
        MusicDatabase.getInstance().insertCachedTrack(saved, ItemsList.FriendsPlaylistVk.ordinal(), "Anna Smirnova",
                new File(music, "beta1.mp3").getPath());
        start();
        menu(R.id.menuFriends);
        waitFor(() -> rows().equals(Arrays.asList("Anna Smirnova")));
        clickRow(0);
        // The saved-tracks panel of the chosen friend lists only the track inserted above.
        panel(R.id.imageSaved);
        waitFor(() -> rows().equals(Arrays.asList("Blue Tune")));
        clickRow(0);
        // Only the saved track is played, and it counts as VK even though its file is local.
        waitFor(() -> PlayingService.isPlaying && PlayingService.playlist.size() == 1
                && ((Audio) PlayingService.playlist.get(0)).isVk());
    }

    @Test
    public void seekBarOnTheWatchMovesThePhonesPlayer() throws Exception {
        startBoth();
        SeekBar seek = (SeekBar) playback(R.id.seekProgress);
        // Both events land three quarters of the way along the bar, at half its height.
        float y = seek.getHeight() / 2f;
        seek.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, seek.getWidth() * 3 / 4f, y));
        seek.dispatchTouchEvent(event(MotionEvent.ACTION_UP, seek.getWidth() * 3 / 4f, y));
        // The test treats progress as a percentage of duration, for example progress 75 of a
        // duration of 200000 gives 150000. Multiplying before dividing keeps the integer result
        // from dropping to 0.
        int expected = seek.getProgress() * PlayingService.player.duration / 100;
        // A zero target could not show that the position moved.
        assertTrue(expected > 0);
        waitFor(() -> PlayingService.player.getPosition() == expected);
    }

    @Test
    public void volumeFollowsBothWays() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A maximum of 25 and a level of 20 are set before start, so the watch must take both when
        // it opens.
        shadowOf(audio).setStreamMaxVolume(25);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
        startBoth();
        SeekBar volume = watch.findViewById(R.id.seekBar);
        assertEquals(25, volume.getMax());
        assertEquals(20, volume.getProgress());

        // The minus button lowers the phone's level by one, from 20 to 19.
        watch.findViewById(R.id.buttonMinus).performClick();
        waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 19);
        // After dropping to 10, the level goes back up to 19, the value the watch set itself, so
        // the watch must follow it upward too.
        phoneVolume(audio, 10);
        waitFor(() -> volume.getProgress() == 10);
        phoneVolume(audio, 19);
        waitFor(() -> volume.getProgress() == 19);
    }

    @Test
    public void shuffleAndRepeatFollowBothWays() throws Exception {
        startBoth();
        View shuffle = playback(R.id.imageShuffle), loop = playback(R.id.imageLoop);
        // start saved loop on, so the loop image begins at full alpha.
        assertEquals(1f, loop.getAlpha(), 0f);
        shuffle.performClick();
        loop.performClick();
        // The clicks turn shuffle on and loop off. Full alpha marks on and lower alpha marks off
        // on both sides.
        waitFor(() -> PlayingService.shuffle && !PlayingService.loop);
        waitFor(() -> phone.findViewById(R.id.imageShuffle).getAlpha() == 1f && phone.findViewById(R.id.imageLoop).getAlpha() < 1f);
        // Both choices are saved in preferences, and the defaults are the opposite values so the
        // checks cannot pass by default.
        assertTrue(SettingsFragment.getAppPreferences().getBoolean("shuffle_save", false));
        assertFalse(SettingsFragment.getAppPreferences().getBoolean("loop_save", true));

        // Toggling on the phone must reverse both images on the watch.
        touch(phone.findViewById(R.id.imageShuffle));
        touch(phone.findViewById(R.id.imageLoop));
        waitFor(() -> shuffle.getAlpha() < 1f && loop.getAlpha() == 1f);
        assertTrue(!PlayingService.shuffle && PlayingService.loop);
    }

    @Test
    public void tempoSetOnThePhoneRunsTheWatchClock() throws Exception {
        // The value 75 is stored under equal21 before start, and the watch clock must come out at
        // 2.
        SettingsFragment.getAppPreferences().edit().putInt("equal21", 75).commit();
        startBoth();
        assertEquals(2f, watch.playbackFragment.timeVelocity, 0.001f);
    }

    @Test
    public void vkNameIsInTheWatchMenuUntilTheUserLogsOut() throws Exception {
        // Credentials and name are saved before start, so the watch menu shows the name from its
        // first sync.
        UserSession.getInstance().saveCredentials(app, 7, "token");
        UserSession.getInstance().saveUserName("Ivan Petrov", app);
        startBoth();
        TextView name = watch.menuFragment.getView().findViewById(R.id.textVkTitle);
        assertEquals("Ivan Petrov", name.getText().toString());
        phone.menuFragment.logout(phone);
        // A logout on the phone must bring back the default vkontakte title on the watch.
        waitFor(() -> app.getString(R.string.vkontakte).equals(name.getText().toString()));
    }

    @Test
    public void phonesNewListIsShownOnTheWatch() throws Exception {
        startBoth();
        // The phone's equalizer is open: its menu item is one the watch has not got.
        phone.menuFragment.selectEqualizer();
        // The phone plays Alpha Album from its first track, and the watch list must switch to that
        // album's two songs.
        phone.playbackFragment.playTracks(AppUtils.loadTracks(ItemsList.Album, phone, "Alpha Album", null), 0,
                R.menu.action_option);
        waitFor(() -> rows().equals(Arrays.asList("First Song", "Second Song")));
    }

    @Test
    public void myMusicAndMyPlaylistPlayFromTheWatchAndStayTheLastVkList() throws Exception {
        startWithVk();
        menu(R.id.menuMyMusic);
        panel(R.id.imageMusic);
        waitFor(() -> rows().equals(Arrays.asList("First Song", "Second Song")));
        // My Music row 1 is Second Song.
        playVk(1, "Second Song", ItemsList.MyMusicVk);
        panel(R.id.imagePlaylist);
        waitFor(() -> rows().equals(Arrays.asList("Road Mix")));
        clickRow(0);
        waitFor(() -> rows().equals(Arrays.asList("First Song")));
        playVk(0, "First Song", ItemsList.MyPlaylistsVk);
        // Once the player restarts empty, it restores the last VK list, which is the playlist's
        // single song and not My Music.
        assertEquals(Arrays.asList("First Song"), restartedPlayer());
    }

    @Test
    public void friendsAndGroupsMusicAndWallFromTheWatch() throws Exception {
        startWithVk();
        // The VK server refuses the friends list: the watch shows its reason, and a pull asks again.
        UserSession.getInstance().accessToken = "expired";
        menu(R.id.menuFriends);
        waitFor(() -> errorView() != null && errorView().isShown());
        assertEquals("User authorization failed: invalid access_token.", text(errorView(), R.id.textWarning));
        UserSession.getInstance().accessToken = "tok-ivan-1";
        // onRefreshStarted is the pull that must reload the friends list with the working token.
        watch.listFragment.onRefreshStarted(list());
        waitFor(() -> rows().equals(Arrays.asList("Maria Orlova")));
        clickRow(0);
        panel(R.id.imageMusic);
        waitFor(() -> rows().equals(Arrays.asList("Blue Tune", "First Song")));
        panel(R.id.imageWall);
        waitFor(() -> rows().equals(Arrays.asList("Late Train")));
        playVk(0, "Late Train", ItemsList.FriendsWallVk);

        menu(R.id.menuGroups);
        waitFor(() -> rows().equals(Arrays.asList("Jazz Corner")));
        clickRow(0);
        panel(R.id.imageMusic);
        waitFor(() -> rows().equals(Arrays.asList("Late Train")));
        playVk(0, "Late Train", ItemsList.GroupsMusicVk);
        // Groups music was the last VK list, so it is the one restored.
        assertEquals(Arrays.asList("Late Train"), restartedPlayer());
    }

    @Test
    public void popularRecommendedAndVoiceSearchFromTheWatch() throws Exception {
        startWithVk();
        menu(R.id.menuRecommendedVk);
        waitFor(() -> rows().equals(Arrays.asList("Blue Tune", "Late Train")));
        playVk(1, "Late Train", ItemsList.RecomendedVk);
        menu(R.id.menuPopular);
        // Rock is found by its index in GENRES, so the test does not depend on where it sits in
        // the list.
        clickRow(Arrays.asList(MainWearActivity.GENRES).indexOf("Rock"));
        waitFor(() -> rows().equals(Arrays.asList("First Song")));
        playVk(0, "First Song", ItemsList.PopularVk);

        menu(R.id.menuSearchVk);
        // Voice search starts a speech recognition activity for a result, and the test answers it
        // with the phrase second song.
        Intent speech = shadowOf(watch).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        ArrayList<String> results = new ArrayList<>(Arrays.asList("second song"));
        shadowOf(watch).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        waitFor(() -> rows().equals(Arrays.asList("Second Song")));
        playVk(0, "Second Song", ItemsList.SearchVk);
        assertEquals(Arrays.asList("Second Song"), restartedPlayer());
    }

    @Test
    public void trackChangeShowsTheWatchNotificationWhoseButtonsDriveThePlayer() throws Exception {
        startBoth();
        touch(playback(R.id.framePlay));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Playing must post notification 129.
        waitFor(() -> shadowOf(notifications).getNotification(129) != null);
        phone.sendAction("Stellio.Next");
        // After Next, the notification's title field must hold Alpha Band, while the card built
        // below shows First Song.
        waitFor(() -> "Alpha Band".equals(shadowOf(notifications).getNotification(129).extras.getString(Notification.EXTRA_TITLE)));
        Notification shown = shadowOf(notifications).getNotification(129);
        // The display intent of the wearable extender is the one that opens NotifWearActivity, and
        // the test builds the card from it.
        Intent display = shadowOf(new Notification.WearableExtender(shown).getDisplayIntent()).getSavedIntent();
        NotifWearActivity card = Robolectric.buildActivity(NotifWearActivity.class, display).setup().get();
        assertEquals("First Song", text(card.getWindow().getDecorView(), R.id.textTitle));
        assertTrue(card.findViewById(R.id.imagePlay).isSelected());

        touch(card.findViewById(R.id.imageNext));
        // Next on the card moves the phone from index 1 to 2.
        waitFor(() -> PlayingService.currentIndex == 2);
        touch(card.findViewById(R.id.imagePlay));
        waitFor(() -> !PlayingService.isPlaying && !card.findViewById(R.id.imagePlay).isSelected());
    }

    @Test
    public void peerLossShowsTheErrorAndTheReturnSyncsAgain() throws Exception {
        startBoth();
        // With the link down, the watch shows the connection error while Next still moves the
        // phone to index 1. After the link returns, the watch must catch up to First Song.
        Link.setConnected(app, false);
        waitFor(() -> errorView() != null && errorView().isShown());
        assertEquals(app.getString(R.string.error_connect_handled), text(errorView(), R.id.textWarning));
        phone.sendAction("Stellio.Next");
        waitFor(() -> PlayingService.currentIndex == 1);
        Link.setConnected(app, true);
        waitFor(() -> "First Song".equals(title()));
    }

    private void startBoth() throws Exception {
        // These three files give the titles listed in ALL.
        TestHost.musicFolder("alpha1.mp3", "alpha2.mp3", "beta1.mp3");
        start();
    }

    /**
     * The phone app with its player up on its last list, then the watch app opened beside it. The
     * player repeats its track, so it stays on the track a test expects however long it plays.
     */
    private void start() {
        // Saved before startApp so the player reads it when it starts.
        SettingsFragment.getAppPreferences().edit().putBoolean("loop_save", true).commit();
        phone = TestHost.startApp();
        // The player loads the track the panel shows, as the panel's page asks it to.
        phone.loadTrack(PlayingService.currentIndex);
        // A duration above zero shows that the track is loaded.
        waitFor(() -> PlayingService.remoteHelper != null && PlayingService.player.duration > 0);
        watch = Robolectric.buildActivity(MainWearActivity.class).setup().get();
        // playbackFragment can still be null right after setup, so it is checked before title is
        // read.
        waitFor(() -> watch.playbackFragment != null && title() != null && title().length() > 0);
    }

    private void startWithVk() throws Exception {
        // Unlike VkSignInTest, true is passed here, and the returned object gives playVk the
        // stream base URL.
        vk = TestHost.startVk(true);
        startBoth();
    }

    /** Taps a row of a VK list on the watch: the phone plays its stream and keeps the list as its last VK list. */
    private void playVk(int row, String title, ItemsList type) {
        clickRow(row);
        // getVkItem must name the list type passed in, which shows that the list was kept as the
        // last VK list.
        waitFor(() -> PlayingService.isPlaying && type == AppUtils.getVkItem(SettingsFragment.getAppPreferences())
                && PlayingService.getCurrentAudio().isVk() && title.equals(PlayingService.getCurrentAudio().getTitle()));
        assertTrue(PlayingService.getCurrentAudio().getPath().startsWith(vk.baseUrl()));
        // A VK list being played means the phone section is no longer the current one.
        assertFalse(AppUtils.isPhoneSection(SettingsFragment.getAppPreferences()));
        waitFor(() -> title.equals(title()));
    }

    /** The player started again with nothing loaded, as after the system ended it: the titles of the list it restores. */
    private List<String> restartedPlayer() {
        // Clearing the static playlist and play flag before the Play action makes the service
        // restore a list from storage.
        PlayingService.playlist = null;
        PlayingService.isPlaying = false;
        app.startService(new Intent(app, PlayingService.class).setAction("Stellio.Play"));
        waitFor(() -> PlayingService.playlist != null && PlayingService.isPlaying);
        return titles(PlayingService.playlist);
    }

    /** Waits as the devices would, letting time pass on the phone's and the watch's main thread. */
    private static void waitFor(Callable<Boolean> condition) {
        TestHost.waitFor(() -> {
            // Each poll advances the phone's and the watch's shared main looper by 100 ms, and
            // TestHost.waitFor decides when to stop.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** A tap as the finger gives it: down, then up. */
    private static void touch(View view) {
        // Sending down and then up goes through the view's touch handling, which performClick
        // would skip.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 1));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, 1));
    }

    private static void phoneVolume(AudioManager audio, int volume) {
        // The system stores the new level in its settings, which tells their observers.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
    }

    private View playback(int id) {
        return watch.playbackFragment.getView().findViewById(id);
    }

    private String title() {
        return text(watch.playbackFragment.getView(), R.id.textTitle);
    }

    private void panel(int id) {
        watch.listFragment.getView().findViewById(id).performClick();
    }

    private void menu(int id) {
        watch.menuFragment.getView().findViewById(id).performClick();
    }

    private ListView list() {
        return watch.listFragment.getView().findViewById(R.id.listView);
    }

    private void clickRow(int position) {
        // The list's click listener gets only the position, with a null view and id 0.
        list().performItemClick(null, position, 0);
    }

    /** The first line of each row the watch list shows. */
    private List<String> rows() {
        ListView list = list();
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // A null adapter ends the loop at once, which gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // A row that is a plain TextView gives its own text, and any other row gives its
            // textTitle child.
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString() : text(row, R.id.textTitle));
        }
        return rows;
    }

    /** The watch list shows its empty layout with the "Nothing found" message. */
    private void assertNothingFound() {
        waitFor(() -> errorView() != null && errorView().isShown());
        assertEquals(app.getString(R.string.nothing_found), text(errorView(), R.id.textNothingsFound));
    }

    private View errorView() {
        // The empty and error layout is a sibling of the list, so it is found through the list's
        // parent.
        return ((View) list().getParent()).findViewById(R.id.linearBackground);
    }

    private static String text(View root, int id) {
        CharSequence text = ((TextView) root.findViewById(id)).getText();
        // A null text is returned as null, which lets start check title for null.
        return text == null ? null : text.toString();
    }

    private static List<String> titles(List tracks) {
        List<String> titles = new ArrayList<>();
        for (Object track : tracks) {
            // Each element is cast to Audio.
            titles.add(((Audio) track).getTitle());
        }
        return titles;
    }
}
