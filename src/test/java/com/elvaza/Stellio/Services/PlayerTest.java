package com.elvaza.Stellio.Services;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.local.ListTracksFragment;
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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player's jobs from the list and the player panel, on generated silent WAV tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        TestHost.reset();
    }

    /** Silent 8-bit mono WAV files "Song i" of the given lengths in seconds, as a track list. */
    static ArrayList<Audio> tracks(int... seconds) throws Exception {
        File dir = TestHost.musicFolder();
        ArrayList<Audio> list = new ArrayList<>();
        for (int i = 0; i < seconds.length; i++) {
            int n = 1000 * seconds[i];
            ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(1000).putInt(1000).putShort((short) 1).putShort((short) 8)
                    .put("data".getBytes()).putInt(n);
            File f = new File(dir, "song" + i + ".wav");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(b.array());
            }
            list.add(new Audio("Band", "Song " + i, f.getPath(), "Album", (byte) 0));
        }
        return list;
    }

    /** Starts the app, shows the tracks as a list and taps row index. */
    MainActivity tapTrack(ArrayList<Audio> list, int index) {
        activity = TestHost.startApp();
        activity.showFragmentWithPanel(ListTracksFragment.newInstance(list, "Songs", ItemsList.AllTracks, null), false, true, true);
        TestHost.idle();
        ListView listView = (ListView) activity.findViewById(android.R.id.list);
        listView.performItemClick(listView.getAdapter().getView(index, null, listView), index, index);
        waitPlaying(index);
        return activity;
    }

    static int channel() {
        return PlayingService.player.channel;
    }

    static String playingPath() {
        return BASS.Inspect.source(channel());
    }

    void waitPlaying(int index) {
        try { TestHost.waitFor(() -> PlayingService.currentIndex == index && BASS.Inspect.state(channel()) == BASS.Inspect.PLAYING
                && PlayingService.getCurrentAudio().getPath().equals(playingPath())); } catch (AssertionError e) {
            System.out.println("DBG idx " + PlayingService.currentIndex + " st " + BASS.Inspect.state(channel()) + " src " + playingPath() + " playing " + PlayingService.isPlaying + " pager " + activity.playbackFragment.getCurrentPosition() + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); throw e; }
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
        player(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** A tap on a player control that acts on touch, and the pager's (slowed) scroll after it. */
    void press(int id) {
        touch(id, MotionEvent.ACTION_DOWN);
        touch(id, MotionEvent.ACTION_UP);
        // Robolectric draws no frames; the pager scrolls on each frame's computeScroll.
        View pager = player(R.id.viewPager);
        for (int t = 0; t < 4000; t += 16) {
            advance(16);
            pager.computeScroll();
        }
        advance(200);
    }

    static void setting(String key, boolean value) {
        TestHost.runServices();
        activity().startService(new Intent(activity(), PlayingService.class).setAction("Stellio.SettingsChanged")
                .putExtra("Stellio.Key", key).putExtra("Stellio.SettingsValue", value));
        TestHost.runServices();
    }

    static android.content.Context activity() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    String text(int id) {
        return ((TextView) player(id)).getText().toString();
    }

    @Test
    public void tapOnTrackPlaysTheListFromIt() throws Exception {
        ArrayList<Audio> list = tracks(60, 60, 60);
        tapTrack(list, 1);
        assertEquals(list, PlayingService.playlist);
        assertEquals(list.get(1).getPath(), playingPath());
        TestHost.waitFor(() -> text(R.id.textDuration).equals("1:00") && !text(R.id.textElapsed).equals("0:00"));
        assertEquals("Song 1", text(R.id.textTitle));
    }

    @Test
    public void playPauseFadesAsThePrefSays() throws Exception {
        tapTrack(tracks(60, 60), 0);
        int ch = channel();
        player(R.id.imagePlay).performClick();
        TestHost.waitFor(() -> BASS.Inspect.state(ch) == BASS.Inspect.PAUSED);
        assertFalse(PlayingService.isPlaying);
        assertFalse(player(R.id.imagePlay).isSelected());
        assertEquals(0f, BASS.Inspect.attribute(ch, BASS.BASS_ATTRIB_VOL), 0);
        player(R.id.imagePlay).performClick();
        TestHost.waitFor(() -> BASS.Inspect.state(ch) == BASS.Inspect.PLAYING && BASS.Inspect.attribute(ch, BASS.BASS_ATTRIB_VOL) == 1f);
        assertTrue(player(R.id.imagePlay).isSelected());

        setting("fadeonpause", false);
        player(R.id.imagePlay).performClick();
        TestHost.runServices();
        assertEquals(BASS.Inspect.PAUSED, BASS.Inspect.state(ch));
        assertEquals(1f, BASS.Inspect.attribute(ch, BASS.BASS_ATTRIB_VOL), 0);
    }

    @Test
    public void nextAndPreviousWrapAround() throws Exception {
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
        BASS.BASS_ChannelSetSync(first, BASS.BASS_SYNC_SLIDE, 0, (sync, ch, data, user) -> {
            if (BASS.Inspect.attribute(ch, BASS.BASS_ATTRIB_VOL) == 0f) fadedOut[0] = true;
        }, null);
        press(R.id.imageNext);
        waitPlaying(1);
        TestHost.waitFor(() -> fadedOut[0] && BASS.Inspect.state(first) == -1);

        setting("crossfadeonchange", false);
        int second = channel();
        press(R.id.imageNext);
        waitPlaying(2);
        assertEquals(-1, BASS.Inspect.state(second));
        assertEquals(1f, BASS.Inspect.attribute(channel(), BASS.BASS_ATTRIB_VOL), 0);
    }

    @Test
    public void seekBarAndHeldNextPreviousSeek() throws Exception {
        ArrayList<Audio> list = tracks(60, 60);
        tapTrack(list, 0);
        setting("fadeonpause", false);
        player(R.id.imagePlay).performClick();
        TestHost.runServices();
        SeekBar bar = (SeekBar) player(R.id.seek_bar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 570, true);
        assertEquals(30, PlayingService.getElapsedSeconds());
        assertEquals("0:30", text(R.id.textElapsed));

        touch(R.id.imageNext, MotionEvent.ACTION_DOWN);
        advance(500);
        TestHost.waitFor(() -> PlayingService.getElapsedSeconds() >= 36);
        touch(R.id.imageNext, MotionEvent.ACTION_UP);
        TestHost.waitFor(() -> text(R.id.textElapsed).equals(AppUtils.formatDuration(PlayingService.getElapsedSeconds())));
        touch(R.id.imagePrevious, MotionEvent.ACTION_DOWN);
        advance(500);
        TestHost.waitFor(() -> PlayingService.getElapsedSeconds() <= 30);
        touch(R.id.imagePrevious, MotionEvent.ACTION_UP);
        advance(200);
        TestHost.runServices();
        assertEquals(0, PlayingService.currentIndex);
        assertEquals(list.get(0).getPath(), playingPath());
    }
}
