package com.elvaza.Stellio.Services;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.local.ListTracksFragment;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.TestHost;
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
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        TestHost.waitFor(() -> PlayingService.currentIndex == index && BASS.Inspect.state(channel()) == BASS.Inspect.PLAYING
                && PlayingService.getCurrentAudio().getPath().equals(playingPath()));
    }

    /** A view of the player panel. */
    View player(int id) {
        return activity.playbackFragment.getView().findViewById(id);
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
}
