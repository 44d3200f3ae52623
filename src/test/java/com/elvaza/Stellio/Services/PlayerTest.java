/*
 * Exercises playback end to end by tapping list rows and player-panel controls, clicking
 * notification views, and sending headset, noisy, focus and call events plus settings intents. The
 * tests check the static fields of PlayingService, BASS.Inspect channel state and the panel texts.
 * The activity field is set by start(), and every helper that reads views needs it. Audio comes
 * from WAV files that wavs() writes on the fly, so each track's length is known exactly. The main
 * looper is advanced by hand through advance(), so delayed posts such as click windows, scrolls
 * and timers only run when a test lets them.
 */
package com.elvaza.Stellio.Services;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Fragments.local.ListTracksFragment;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.TestHost;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.ItemsList;
import com.un4seen.bass.BASS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player's jobs from the list and the player panel, on generated silent WAV tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Null until start() runs; tapTrack uses that to decide whether the app still has to be
     * launched.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        TestHost.reset();
    }

    /**
     * Starts the app (its start-up scan finds no music), then writes the files
     * of wavs: the list a test taps becomes the queue as it is.
     */
    ArrayList<Audio> tracks(int... seconds) throws Exception {
        // The app starts before the files exist, so its start-up scan finds nothing; this is what
        // makes the tapped list, and not a scanned one, become the queue.
        start();
        return wavs(seconds);
    }

    /** Starts the app; the service takes the load of the start-up queue before any tap. */
    void start() {
        activity = TestHost.startApp();
        // Running services right after launch lets the service finish loading the start-up queue,
        // so that work cannot overlap a later tap.
        TestHost.runServices();
    }

    /** Silent 8-bit mono WAV files "Song i" of the given lengths in seconds, as a track list. */
    static ArrayList<Audio> wavs(int... seconds) throws Exception {
        File dir = TestHost.musicFolder();
        ArrayList<Audio> list = new ArrayList<>();
        for (int i = 0; i < seconds.length; i++) {
            // At 1000 samples a second, one byte per sample, one channel, n bytes hold exactly
            // that many seconds; for example, 60 gives 60000 bytes.
            int n = 1000 * seconds[i];
            // The standard 44-byte RIFF/WAVE header is followed by n data bytes, little-endian as
            // the format requires.
            ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
            // After the RIFF size (36 + n) comes the "fmt " chunk of 16 bytes: PCM format 1, one
            // channel, rate 1000, byte rate 1000, block align 1 and 8 bits. Then comes the "data"
            // chunk of n bytes.
            b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(1000).putInt(1000).putShort((short) 1).putShort((short) 8)
                    .put("data".getBytes()).putInt(n);
            File f = new File(dir, "song" + i + ".wav");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(b.array());
            }
            // Every track shares artist "Band" and album "Album", and its title carries its index,
            // which the title assertions rely on.
            list.add(new Audio("Band", "Song " + i, f.getPath(), "Album", (byte) 0));
        }
        return list;
    }

    /** Starts the app unless it runs, shows the tracks as a list and taps row index. */
    void tapTrack(ArrayList<Audio> list, int index) {
        if (activity == null) start();
        // The fragment is built from exactly the list given, so a row index equals the queue index
        // that waitPlaying checks.
        activity.showFragmentWithPanel(ListTracksFragment.newInstance(list, "Songs", ItemsList.AllTracks, null), false, true, true);
        TestHost.idle();
        tapRow(index);
    }

    /** Taps row index of the list on screen and waits until that track plays. */
    void tapRow(int index) {
        ListView listView = (ListView) activity.findViewById(android.R.id.list);
        // The row view is built straight from the adapter and handed to performItemClick, because
        // Robolectric does not lay out list rows that a test could find.
        listView.performItemClick(listView.getAdapter().getView(index, null, listView), index, index);
        waitPlaying(index);
    }

    static int channel() {
        // This is the BASS handle of the stream now loaded. It changes each time a track is loaded
        // again, which is how the loop and crossfade tests tell a replay from the same stream.
        return PlayingService.player.channel;
    }

    static String playingPath() {
        return BASS.Inspect.source(channel());
    }

    void waitPlaying(int index) {
        // All three must hold at once: the service's index, a stream actually playing, and that
        // stream reading the file of the current audio. This keeps a stale channel from satisfying
        // the wait.
        TestHost.waitFor(() -> PlayingService.currentIndex == index && BASS.Inspect.state(channel()) == BASS.Inspect.PLAYING
                && PlayingService.getCurrentAudio().getPath().equals(playingPath()));
    }

    /** A view of the player panel. */
    View player(int id) {
        return activity.playbackFragment.getView().findViewById(id);
    }

    /** Lets the app's delayed posts of the next ms run. */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger down (or up) on a player control. */
    void touch(int id, int action) {
        // Time and coordinates are zero because the controls only look at the action.
        player(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** A tap on a player control that acts on touch: a finger down, then up. */
    void tap(int id) {
        touch(id, MotionEvent.ACTION_DOWN);
        touch(id, MotionEvent.ACTION_UP);
    }

    /** A tap on a player control that acts on touch, and the pager's (slowed) scroll after it. */
    void press(int id) {
        tap(id);
        // Robolectric draws no frames; the pager scrolls on each frame's computeScroll.
        View pager = player(R.id.viewPager);
        // That is 250 simulated frames of 16 ms over four seconds, which is enough for the slowed
        // pager scroll to settle; the 200 ms after it lets the posts that follow the scroll run.
        for (int t = 0; t < 4000; t += 16) {
            advance(16);
            pager.computeScroll();
        }
        advance(200);
    }

    /** A setting changed on the settings screen, as it tells the service. */
    static void setting(String key, boolean value) {
        // This intent carries the same action and extras the settings screen sends, so the running
        // service applies the value without the screen being opened.
        app().startService(new Intent(app(), PlayingService.class).setAction("Stellio.SettingsChanged")
                .putExtra("Stellio.Key", key).putExtra("Stellio.SettingsValue", value));
        TestHost.runServices();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    String text(int id) {
        return ((TextView) player(id)).getText().toString();
    }

    @Test
    public void tapOnTrackPlaysTheListFromIt() throws Exception {
        // Three one-minute tracks are used, and tapping row 1 should queue the whole list and
        // start from the middle one.
        ArrayList<Audio> list = tracks(60, 60, 60);
        tapTrack(list, 1);
        assertEquals(list, PlayingService.playlist);
        assertEquals(list.get(1).getPath(), playingPath());
        // The duration label should read "1:00" for a 60-second file, and the elapsed label must
        // have moved, which proves playback advances.
        TestHost.waitFor(() -> text(R.id.textDuration).equals("1:00") && !text(R.id.textElapsed).equals("0:00"));
        assertEquals("Song 1", text(R.id.textTitle));
    }

    @Test
    public void playPauseFadesAsThePrefSays() throws Exception {
        tapTrack(tracks(60, 60), 0);
        int ch = channel();
        // With the default fade on pause, the pause slides the volume down to 0 before pausing, so
        // the volume assertion below expects 0 and resuming has to bring it back to 1.
        player(R.id.imagePlay).performClick();
        TestHost.waitFor(() -> BASS.Inspect.state(ch) == BASS.Inspect.PAUSED);
        assertFalse(PlayingService.isPlaying);
        assertFalse(player(R.id.imagePlay).isSelected());
        assertEquals(0f, BASS.Inspect.attribute(ch, BASS.BASS_ATTRIB_VOL), 0);
        player(R.id.imagePlay).performClick();
        TestHost.waitFor(() -> BASS.Inspect.state(ch) == BASS.Inspect.PLAYING && BASS.Inspect.attribute(ch, BASS.BASS_ATTRIB_VOL) == 1f);
        assertTrue(player(R.id.imagePlay).isSelected());

        // With the fade off, the pause below is immediate and leaves the volume at 1.
        setting("fadeonpause", false);
        player(R.id.imagePlay).performClick();
        TestHost.runServices();
        assertEquals(BASS.Inspect.PAUSED, BASS.Inspect.state(ch));
        assertEquals(1f, BASS.Inspect.attribute(ch, BASS.BASS_ATTRIB_VOL), 0);
    }

    @Test
    public void nextAndPreviousWrapAround() throws Exception {
        // From the last of three tracks, next wraps round to track 0 and previous then wraps back
        // to track 2.
        tapTrack(tracks(60, 60, 60), 2);
        press(R.id.imageNext);
        waitPlaying(0);
        assertEquals("Song 0", text(R.id.textTitle));
        press(R.id.imagePrevious);
        waitPlaying(2);
        assertEquals("Song 2", text(R.id.textTitle));
    }

    @Test
    public void endOfTrackGoesOnToTheNext() throws Exception {
        // Two short shipped files are used, so track 0 ends on its own and the player should move
        // to track 1 without any input.
        File dir = TestHost.musicFolder("alpha1.mp3", "beta1.mp3");
        ArrayList<Audio> list = new ArrayList<>();
        list.add(new Audio("Alpha Band", "First Song", new File(dir, "alpha1.mp3").getPath(), "Alpha Album", (byte) 0));
        list.add(new Audio("Beta Trio", "Blue Tune", new File(dir, "beta1.mp3").getPath(), "Beta Album", (byte) 0));
        tapTrack(list, 0);
        waitPlaying(1);
        TestHost.waitFor(() -> text(R.id.textTitle).equals("Blue Tune"));
    }

    @Test
    public void crossfadeAsThePrefSays() throws Exception {
        tapTrack(tracks(60, 60, 60), 0);
        int first = channel();
        boolean[] fadedOut = {false};
        // A slide sync on the first channel records whether its volume ever reaches 0, which is
        // the fade-out of a crossfade.
        BASS.BASS_ChannelSetSync(first, BASS.BASS_SYNC_SLIDE, 0, (sync, ch, data, user) -> {
            if (BASS.Inspect.attribute(ch, BASS.BASS_ATTRIB_VOL) == 0f) fadedOut[0] = true;
        }, null);
        press(R.id.imageNext);
        waitPlaying(1);
        // -1 is the state of a freed channel: after the fade the old stream must be released, not
        // just silenced.
        TestHost.waitFor(() -> fadedOut[0] && BASS.Inspect.state(first) == -1);

        setting("crossfadeonchange", false);
        int second = channel();
        press(R.id.imageNext);
        waitPlaying(2);
        // With crossfade off, the previous channel is freed at once, and the new one starts at
        // full volume with no fade-in.
        assertEquals(-1, BASS.Inspect.state(second));
        assertEquals(1f, BASS.Inspect.attribute(channel(), BASS.BASS_ATTRIB_VOL), 0);
    }

    @Test
    public void seekBarAndHeldNextPreviousSeek() throws Exception {
        ArrayList<Audio> list = tracks(60, 60);
        tapTrack(list, 0);
        // Pausing without a fade freezes the position, so the elapsed seconds checked below cannot
        // drift while the test runs.
        setting("fadeonpause", false);
        player(R.id.imagePlay).performClick();
        TestHost.runServices();
        SeekBar bar = (SeekBar) player(R.id.seek_bar);
        // The listener is called directly with fromUser true, as a drag would call it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 570, true);
        assertEquals(30, PlayingService.getElapsedSeconds());
        assertEquals("0:30", text(R.id.textElapsed));

        // Holding next for more than the 500 ms below seeks forward within the track instead of
        // skipping. The wait only needs the position to pass 36 s.
        touch(R.id.imageNext, MotionEvent.ACTION_DOWN);
        advance(500);
        TestHost.waitFor(() -> PlayingService.getElapsedSeconds() >= 36);
        touch(R.id.imageNext, MotionEvent.ACTION_UP);
        TestHost.waitFor(() -> text(R.id.textElapsed).equals(AppUtils.formatDuration(PlayingService.getElapsedSeconds())));
        touch(R.id.imagePrevious, MotionEvent.ACTION_DOWN);
        advance(500);
        // Holding previous seeks back in the same way. After release, the asserts check that the
        // player is still on track 0 and did not step to the previous track.
        TestHost.waitFor(() -> PlayingService.getElapsedSeconds() <= 30);
        touch(R.id.imagePrevious, MotionEvent.ACTION_UP);
        advance(200);
        TestHost.runServices();
        assertEquals(0, PlayingService.currentIndex);
        assertEquals(list.get(0).getPath(), playingPath());
    }

    @Test
    public void shuffleAndRepeatAreSavedAndRepeatReplays() throws Exception {
        ArrayList<Audio> list = tracks(60, 60);
        tapTrack(list, 0);
        tap(R.id.imageShuffle);
        tap(R.id.imageLoop);
        // An alpha of 1 is how the panel shows that a mode is on.
        assertEquals(1f, player(R.id.imageShuffle).getAlpha(), 0);
        assertEquals(1f, player(R.id.imageLoop).getAlpha(), 0);
        int ch = channel();
        // Seeking past the end of the track makes it finish. With loop on, the same file should
        // start again on a new channel; the shuffle order must not choose another track.
        seekBarTo(1030);
        TestHost.waitFor(() -> channel() != ch && BASS.Inspect.state(channel()) == BASS.Inspect.PLAYING);
        assertEquals(list.get(0).getPath(), playingPath());

        TestHost.reset(); // the process ends; a new service reads the saved modes
        // A bare service start is enough for the new service to read the saved modes back from
        // storage.
        app().startService(new Intent(app(), PlayingService.class).setAction("Stellio.Reload_image"));
        TestHost.runServices();
        assertTrue(PlayingService.shuffle);
        assertTrue(PlayingService.loop);
    }

    void seekBarTo(int progress) {
        SeekBar bar = (SeekBar) player(R.id.seek_bar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /** Opens the sleep timer from the player's popup and starts it with the bars at minutes and tracks. */
    void startSleepTimer(int minutes, int tracks) {
        tap(R.id.imageContext);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu listener is called directly with the sleep item, as tapping that popup row
        // would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.itemSleep));
        TestHost.idle();
        // The dialog's bars are set to the requested values before its start button is pressed; a
        // value of 0 on a bar leaves that limit unused in these tests.
        View dialog = activity.sleepDialog.getView();
        ((SeekBar) dialog.findViewById(R.id.seekMin)).setProgress(minutes);
        ((SeekBar) dialog.findViewById(R.id.seekTrack)).setProgress(tracks);
        dialog.findViewById(R.id.buttonSleep).performClick();
    }

    @Test
    public void sleepTimerByTrackCount() throws Exception {
        tapTrack(tracks(60, 60), 0);
        // A limit of one track with no minutes is set, then track 0 is forced to end. The player
        // should pause on that track instead of going to track 1, and leave the foreground.
        startSleepTimer(0, 1);
        seekBarTo(1030);
        TestHost.waitFor(() -> !PlayingService.isPlaying && BASS.Inspect.state(channel()) == BASS.Inspect.PAUSED);
        assertEquals(0, PlayingService.currentIndex);
        assertFalse(PlayingService.isForeground);
        assertFalse(player(R.id.imagePlay).isSelected());
    }

    @Test
    public void sleepTimerByMinutes() throws Exception {
        tapTrack(tracks(60, 60), 0);
        int ch = channel();
        startSleepTimer(1, 0);
        // After 59 s of a one-minute timer it is still playing. Two more seconds pass the limit,
        // and then the channel is expected to be freed (-1), not just paused.
        advance(59000);
        TestHost.runServices();
        assertTrue(PlayingService.isPlaying);
        advance(2000);
        TestHost.waitFor(() -> !PlayingService.isPlaying && BASS.Inspect.state(ch) == -1);
        assertFalse(PlayingService.isForeground);
        assertFalse(player(R.id.imagePlay).isSelected());
    }

    @Test
    public void notificationShowsTheTrackAndItsControlsWork() throws Exception {
        tapTrack(tracks(60, 60, 60), 0);
        advance(100);
        // The notification is posted from a delayed step, so the test waits until the service has
        // a foreground notification.
        PlayingService service = TestHost.service(PlayingService.class);
        TestHost.waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
        Notification n = shadowOf(service).getLastForegroundNotification();
        // From API 20 the app shows the compact notification only (MyApplication's default).
        View views = n.contentView.apply(activity, null);
        // The views are inflated from the notification's RemoteViews, so clicks on them fire the
        // same pending actions the status bar would.
        assertEquals("Song 0", ((TextView) views.findViewById(R.id.notifTitle)).getText().toString());
        views.findViewById(R.id.notifNext).performClick();
        TestHost.runServices();
        waitPlaying(1);
        // The views are inflated again because the notification may have been rebuilt for track 1.
        n.contentView.apply(activity, null).findViewById(R.id.notifPlay).performClick();
        TestHost.waitFor(() -> BASS.Inspect.state(channel()) == BASS.Inspect.PAUSED);
        assertFalse(PlayingService.isPlaying);
    }

    /** count presses of the headset button, and the click window after them. */
    static void headsetButton(int count) {
        // Each press is a KEYCODE_HEADSETHOOK down event, 100 ms after the one before. The 450 ms
        // after the last press ends the counting window so the service acts on the total.
        for (int i = 0; i < count; i++) {
            app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
            advance(100);
        }
        advance(450);
        TestHost.runServices();
    }

    @Test
    public void headsetButtonClicksPlayPauseNextPrevious() throws Exception {
        tapTrack(tracks(60, 60, 60), 0);
        // The test maps the counts this way: two presses go to the next track (0 to 1), three go
        // to the previous one (1 to 0), and one toggles play/pause.
        headsetButton(2);
        waitPlaying(1);
        headsetButton(3);
        waitPlaying(0);
        headsetButton(1);
        TestHost.waitFor(() -> BASS.Inspect.state(channel()) == BASS.Inspect.PAUSED);
        assertFalse(PlayingService.isPlaying);
    }

    void resume() {
        player(R.id.imagePlay).performClick();
        TestHost.waitFor(() -> PlayingService.isPlaying && BASS.Inspect.state(channel()) == BASS.Inspect.PLAYING);
    }

    @Test
    public void pausesOnFocusLossUnplugAndCallAsThePrefsSay() throws Exception {
        wavs(60, 60);
        // Here the wavs are written before start, unlike in tracks(), so the scan does find them.
        start(); // the start-up scan queues the files and loads the first, paused
        tapRow(0); // the loaded track: a plain resume
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        Object resumed = shadowOf(audio).getLastAudioFocusRequest();
        assertNotNull(resumed);
        tapRow(1); // a track loaded while playing
        // Loading a new track while playing must make a fresh audio-focus request, so the last
        // request object changes.
        assertNotSame(resumed, shadowOf(audio).getLastAudioFocusRequest());
        // The listener of the latest request is the one the service reacts to, so it is the one
        // called here.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(PlayingService.isPlaying); // "longfocus" is off by default
        SettingsFragment.getAppPreferences().edit().putBoolean("longfocus", true).commit();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(PlayingService.isPlaying);
        assertEquals(BASS.Inspect.PAUSED, BASS.Inspect.state(channel()));

        resume();
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        TestHost.idle();
        assertFalse(PlayingService.isPlaying);

        resume();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
        // A ringing call pauses playback at once. Going back to idle with "aftercall" on resumes
        // it after a delay, which the 600 ms covers.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(PlayingService.isPlaying);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        advance(600);
        assertTrue(PlayingService.isPlaying); // "aftercall" resumes
    }

    /** The tracks as the scan would have put them in the library (the scan itself is not run). */
    static void library(ArrayList<Audio> list) {
        for (Audio a : list) {
            File f = new File(a.getPath());
            // Each track's file and folder go straight into the library table; the empty string is
            // passed for the field the scan would fill from the tags.
            PlaylistDatabase.getInstance().addTrack(f.getPath(), f.getParent(), a.getAlbum(), a.getArtist(), "", a.getTitle());
        }
        // A nonzero last scan time makes the next start take the library as already scanned.
        SettingsFragment.getAppPreferences().edit().putLong("oldscantime", 1).commit();
    }

    /**
     * Plays track 1 of three from the library, taps the player buttons given, pauses it at 34 s;
     * then the process ends and the app starts again.
     */
    ArrayList<Audio> pauseAt34sAndRestart(int... buttons) throws Exception {
        ArrayList<Audio> list = wavs(60, 60, 60);
        library(list);
        start();
        // Row 1 of the scanned library is tapped, which is Song 1 of the three.
        tapRow(1);
        for (int id : buttons) tap(id);
        advance(100);
        // The saved queue position must reach the preferences before the process is ended, or the
        // restart would have nothing to restore.
        TestHost.waitFor(() -> SettingsFragment.getAppPreferences().getInt("index_track", -1) == 1);
        seekBarTo(570);
        player(R.id.imagePlay).performClick();
        TestHost.runServices();

        TestHost.reset(); // the process ends
        // The same rows are written again after the reset, so the restarted app finds the tracks
        // in its library.
        library(list);
        start();
        return list;
    }

    @Test
    public void coldStartRestoresTheQueueAndPosition() throws Exception {
        pauseAt34sAndRestart();
        assertEquals("Song 1", text(R.id.textTitle));
        headsetButton(1);
        waitPlaying(1);
        // At least 30 s shows the saved position was restored, not restarted from 0.
        assertTrue(PlayingService.getElapsedSeconds() >= 30);
    }

    @Test
    public void restartShowsTheSavedModesAndThePlayButtonResumesTheTrack() throws Exception {
        ArrayList<Audio> list = pauseAt34sAndRestart(R.id.imageShuffle, R.id.imageLoop);
        assertEquals(1f, player(R.id.imageShuffle).getAlpha(), 0);
        assertEquals(1f, player(R.id.imageLoop).getAlpha(), 0);
        player(R.id.imagePlay).performClick();
        TestHost.runServices();
        waitPlaying(1);
        assertTrue(PlayingService.getElapsedSeconds() >= 30);
        // The restored shuffle order covers every queued track, which is three here.
        assertEquals(list.size(), PlayingService.shuffleOrder.size());
    }

    @Test
    public void afterShuffleIsSwitchedOffNextPlaysTheFollowingTrack() throws Exception {
        tapTrack(tracks(60, 60, 60, 60, 60, 60, 60, 60), 0);
        tap(R.id.imageShuffle);
        // Next until the shuffled position is not the track's place in the list.
        do {
            // With shuffle on, currentIndex is the slot in the shuffled order and
            // getCurrentIndex() is the track's place in the list. The loop stops once the two
            // differ, so the check below can tell them apart.
            int slot = PlayingService.currentIndex;
            press(R.id.imageNext);
            TestHost.runServices();
            TestHost.waitFor(() -> PlayingService.currentIndex == slot + 1);
        } while (PlayingService.getCurrentIndex() == PlayingService.currentIndex);
        tap(R.id.imageShuffle);
        // Once shuffle is off, next should play the list position after the current slot. Modulo 8
        // wraps it, so slot 7 goes to 0.
        int next = PlayingService.currentIndex + 1;
        press(R.id.imageNext);
        waitPlaying(next % 8);
    }

    @Test
    public void coldStartOnAVkSearchOfflinePlaysItsSavedCopy() throws Exception {
        // The last list was the VK search "blue tune", whose one track the phone kept; the VK server is unreachable.
        Audio track = wavs(60).get(0);
        // The saved state names a VK search and its query. The last title and artist, together
        // with a cache row linking the search to the local WAV, let the player find the kept copy
        // without the server.
        AppUtils.saveVkState("", ItemsList.SearchVk, SettingsFragment.getAppPreferences(), 0L, "blue tune", 0L);
        SettingsFragment.getAppPreferences().edit().putString("last_title", "Song 0").putString("last_artist", "Band").commit();
        MusicDatabase.getInstance().insertCachedTrack(track, ItemsList.SearchVk.ordinal(), "blue tune", track.getPath());
        headsetButton(1);
        waitPlaying(0);
    }

    static boolean sent(String action, String extra, Object value) {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (action.equals(i.getAction()) && value.equals(i.getExtras().get(extra))) return true;
        return false;
    }

    @Test
    public void nowPlayingBroadcasts() throws Exception {
        SettingsFragment.getAppPreferences().edit().putBoolean("scrobble", true).commit();
        tapTrack(tracks(60), 0);
        advance(100);
        // With "scrobble" on, starting a 60-second track should send the standard music metadata
        // and play-state broadcasts plus the scrobbler ones; pausing then sends their play-state
        // again as false.
        TestHost.waitFor(() -> sent("com.android.music.metachanged", "track", "Song 0"));
        assertTrue(sent("com.android.music.playstatechanged", "playing", true));
        assertTrue(sent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS", "secs", 60));
        assertTrue(sent("com.adam.aslfms.notify.playstatechanged", "track", "Song 0"));
        player(R.id.imagePlay).performClick();
        TestHost.runServices();
        assertTrue(sent("com.android.music.playstatechanged", "playing", false));
        assertTrue(sent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS", "playing", false));
    }

    @Test
    public void fileThatIsNoAudioShowsItsError() throws Exception {
        ArrayList<Audio> list = tracks(60);
        // The WAV is overwritten with text, so BASS refuses to open it.
        try (FileOutputStream out = new FileOutputStream(list.get(0).getPath())) {
            out.write("not audio".getBytes());
        }
        activity.showFragmentWithPanel(ListTracksFragment.newInstance(list, "Songs", ItemsList.AllTracks, null), false, true, true);
        TestHost.idle();
        ListView listView = (ListView) activity.findViewById(android.R.id.list);
        // The row is clicked here without tapRow, because its wait for playback would never end
        // for a file that cannot play.
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast joins the BASS error code with its text, and nothing plays.
        assertEquals("Error: " + BASS.BASS_ERROR_FILEFORM + " Unsupported file format", ShadowToast.getTextOfLatestToast());
        assertFalse(PlayingService.isPlaying);
    }

    @Test
    public void lastCuePartOfAFileGoesOnToTheNextTrack() throws Exception {
        ArrayList<Audio> files = tracks(60, 60);
        MatrixCursor rows = new MatrixCursor(PlaylistDatabase.columns);
        // The columns are laid out as PlaylistDatabase.columns. Here the part starts at 40 s of
        // the 60-second file, so its duration is 60 - 40 = 20 s. The second row covers all of its
        // file.
        rows.addRow(new Object[]{"Part 2", files.get(0).getPath(), "Album", "Band", 0, 40, 0});
        rows.addRow(new Object[]{"Song 1", files.get(1).getPath(), "Album", "Band", 0, 0, 0});
        ArrayList<Audio> list = Audio.fromCursor(rows, false);
        rows.close();
        tapTrack(list, 0);
        assertEquals(20, PlayingService.player.duration);
        // Ending the last part of a file should move the player to the next queue entry, which is
        // a different file.
        seekBarTo(970); // 18 s into the part, 1.5 s before the file's end
        waitPlaying(1);
    }
}
