/*
 * Checks what scanning the music folder adds to the library. One test starts the app with a single
 * track, copies and retags it, and starts a rescan by dragging the All Songs list down with
 * synthesized touch events. It then waits until BackgroundTask.running clears. The other test
 * prepares a cue sheet, a folder hidden by .nomedia and an artist tag in a single-byte encoding
 * with a matching encoding preference, then starts the app and reads the scanned tracks straight
 * from PlaylistDatabase.
 */
package com.elvaza.Stellio.Fragments.local;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.TestHost;
import com.elvaza.Stellio.Tasks.BackgroundTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import static com.elvaza.Stellio.Fragments.local.LocalLibraryTest.content;
import static com.elvaza.Stellio.Fragments.local.LocalLibraryTest.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** What the scan of the settings' scan folder puts into the library. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Before
    public void setUp() {
        // No folder is made here; each test builds its own before startApp so the first scan sees
        // it.
        TestHost.reset();
    }

    @Test
    public void pullDownRescansTheFolder() throws Exception {
        File music = TestHost.musicFolder("alpha1.mp3");
        MainActivity activity = TestHost.startApp();
        activity.findViewById(R.id.menuAllSongs).performClick();
        TestHost.idle();
        assertEquals("[First Song]", titles(content(activity)));
        Files.copy(new File(music, "alpha1.mp3").toPath(), new File(music, "copy.mp3").toPath());
        // The copy gets the title "Copied" so it can be told apart from the original after the
        // rescan.
        MainActivity.writeTags(new File(music, "copy.mp3").getPath(), "Copied", "Alpha Band", "Alpha Album", "Rock", "", 2001, 3);
        pull(content(activity).getView().findViewById(android.R.id.list));
        TestHost.waitFor(() -> !BackgroundTask.running);
        // In title order, "Copied" comes before "First Song".
        assertEquals("[Copied, First Song]", titles(content(activity)));
    }

    @Test
    public void cueSheetsHiddenFoldersAndEncodings() throws Exception {
        File music = TestHost.musicFolder("alpha1.mp3", "alpha2.mp3");
        // The cue sheet splits alpha1.mp3 into two tracks; INDEX 00:02:00 is two seconds in
        // minutes:seconds:frames, the 2 asserted as Part One's time2 and Part Two's time1.
        write(new File(music, "album.cue"), "PERFORMER \"Cue Band\"\nTITLE \"Cue Album\"\nFILE \"alpha1.mp3\" MP3\n"
                + "  TRACK 01 AUDIO\n    TITLE \"Part One\"\n    INDEX 01 00:00:00\n"
                + "  TRACK 02 AUDIO\n    TITLE \"Part Two\"\n    INDEX 01 00:02:00\n");
        File hidden = new File(music, "Hidden");
        hidden.mkdir();
        // An empty .nomedia file is enough to keep hidden.mp3 out of the library.
        write(new File(hidden, ".nomedia"), "");
        Files.copy(new File(music, "alpha2.mp3").toPath(), new File(hidden, "hidden.mp3").toPath());
        // Cp1251 text that the tag stores as ISO-8859-1: the scan reads it in the chosen encoding.
        MainActivity.writeTags(new File(music, "alpha2.mp3").getPath(), "Second Song", "\u00cf\u00f0\u00e8\u00e2\u00e5\u00f2", "Alpha Album", "Rock", "", 2001, 2);
        // The encoding preference is committed before startApp so the first scan already reads
        // tags with it.
        SettingsFragment.getAppPreferences().edit().putString("encoding", "Russian - Cp1251").commit();
        MainActivity activity = TestHost.startApp();
        List<Audio> tracks = PlaylistDatabase.loadAllTracks(activity);
        // alpha1.mp3 is replaced by its two cue tracks, and the hidden copy is absent.
        assertEquals("[Part One, Part Two, Second Song]", titles(tracks));
        assertArrayEquals(new int[]{0, 2, 2, 0}, new int[]{tracks.get(0).getTime1(), tracks.get(0).getTime2(), tracks.get(1).getTime1(), tracks.get(1).getTime2()});
        // The cue track's artist comes from the sheet's PERFORMER line.
        assertEquals("Cue Band", tracks.get(0).getArtist());
        assertEquals("Привет", tracks.get(2).getArtist());
    }

    /** A finger pulling the view down by half its height. */
    private static void pull(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        // The touch starts 5 px below the view's top, centred across it, in window coordinates
        // because the events are sent to the root view.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + 5;
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves in 10 px steps down to half the height; for example, a height of 400 gives 20
        // moves ending at dy 200.
        for (int dy = 10; dy <= view.getHeight() / 2; dy += 10) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + dy, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        }
        // The finger lifts 500 ms after it touched down, at half the view's height.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, x, y + view.getHeight() / 2f, 0));
    }

    private static void write(File file, String text) throws Exception {
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }
}
