/*
 * Covers playlists end to end: creating one from the screen's menu, adding a track from All Songs,
 * renaming, deleting, removing a track, drag reordering, and opening an .m3u file the scan found.
 * setUp writes mix.m3u next to three tracks before startApp, so the first scan sees it. Tests mix
 * UI steps with direct calls to the PlaylistDatabase singleton in db, both to seed playlists and
 * to check what the screens saved. The helpers reuse FoldersTest.rowMenu and LocalLibraryTest's
 * content and titles.
 */
package com.elvaza.Stellio.Fragments.local;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.TestHost;
import com.elvaza.Stellio.Utils.ItemsList;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

import static com.elvaza.Stellio.Fragments.local.FoldersTest.rowMenu;
import static com.elvaza.Stellio.Fragments.local.LocalLibraryTest.content;
import static com.elvaza.Stellio.Fragments.local.LocalLibraryTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlists screen: the user's playlists and the playlist files the scan found. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    private MainActivity activity;
    private final PlaylistDatabase db = PlaylistDatabase.getInstance();

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        File music = TestHost.musicFolder("alpha1.mp3", "alpha2.mp3", "beta1.mp3");
        try (FileWriter out = new FileWriter(new File(music, "mix.m3u"))) {
            // One entry, naming beta1.mp3 by a path relative to the playlist file.
            out.write("#EXTM3U\n#EXTINF:4,Blue Tune\nbeta1.mp3\n");
        }
        activity = TestHost.startApp();
    }

    @Test
    public void createsAPlaylistAddsATrackAndOpensIt() {
        open(R.id.menuPlaylists);
        shadowOf(activity).clickMenuItem(R.id.itemNewPlaylist);
        View dialog = dialog("NewPlaylistDialog");
        ((TextView) dialog.findViewById(R.id.editNewPlaylist)).setText("Road");
        dialog.findViewById(R.id.buttonSaveNewDialog).performClick();
        // Creating the playlist is checked right after the click, with no wait.
        assertTrue(db.hasPlaylist("Road"));
        open(R.id.menuAllSongs);
        // Row 0 of All Songs is Blue Tune in title order, so that is the track added to Road.
        rowMenu(list(), 0, R.id.itemToPlaylist);
        shadowOf((ListView) dialog("ToPlaylistDialog").findViewById(R.id.listDialogFromPlay)).clickFirstItemContainingText("Road");
        // The track is added in the background, so the test polls until the database shows one
        // track.
        TestHost.waitFor(() -> db.loadPlaylist("Road").size() == 1);
        open(R.id.menuPlaylists);
        shadowOf(list()).clickFirstItemContainingText("Road");
        TestHost.idle();
        assertEquals("[Blue Tune]", titles(content(activity)));
    }

    @Test
    public void renamesAndDeletesAPlaylist() {
        db.addPlaylist("Road");
        // Seeds Road with all three scanned tracks straight through the database.
        db.addTracks(PlaylistDatabase.loadAllTracks(activity), "Road");
        open(R.id.menuPlaylists);
        // Rows are found by text because the list also holds the scanned mix.m3u.
        rowMenu(list(), index("Road"), R.id.itemEditAlbum);
        View dialog = dialog("EditNewPlaylistDialog");
        // A bracket in the name is part of the table name.
        ((TextView) dialog.findViewById(R.id.editNewPlaylist)).setText("Trip [live]");
        dialog.findViewById(R.id.buttonSaveNewDialog).performClick();
        TestHost.idle();
        // The old name must be gone from the list, and all three tracks must now load under the
        // new name.
        assertEquals(-1, index("Road"));
        assertEquals(3, db.loadPlaylist("Trip [live]").size());
        rowMenu(list(), index("Trip [live]"), R.id.itemDeleteList);
        dialog("SureDialog").findViewById(R.id.buttonSure).performClick();
        TestHost.idle();
        assertEquals(-1, index("Trip [live]"));
        assertFalse(db.hasPlaylist("Trip [live]"));
    }

    @Test
    public void removesATrackAndReordersByDrag() {
        db.addPlaylist("Road");
        db.addTracks(PlaylistDatabase.loadAllTracks(activity), "Road");
        // Committed before the screen opens so the playlist uses that sort setting; with it, row 0
        // is Blue Tune, the first track added.
        SettingsFragment.getAppPreferences().edit().putInt("sortPlaylist_pos", 2).commit();
        open(R.id.menuPlaylists);
        shadowOf(list()).clickFirstItemContainingText("Road");
        TestHost.idle();
        rowMenu(list(), 0, R.id.itemDeleteTrack);
        assertEquals("[First Song, Second Song]", titles(content(activity)));
        // Removing the row changes both the screen and the stored playlist.
        assertEquals("[First Song, Second Song]", titles(db.loadPlaylist("Road")));
        // Plays row 0 (First Song) so the saved current-track index is in use when the rows are
        // dragged.
        shadowOf(list()).performItemClick(0);
        ((DragSortListView) list()).moveItem(0, 1);
        assertEquals("[Second Song, First Song]", titles(db.loadPlaylist("Road")));
        // After the move, the playing track sits at position 1 and the saved index follows it.
        assertEquals(1, SettingsFragment.getAppPreferences().getInt("index_track", 0));
    }

    @Test
    public void opensAPlaylistFileTheScanFound() {
        open(R.id.menuPlaylists);
        shadowOf(list()).clickFirstItemContainingText("mix.m3u");
        TestHost.idle();
        assertEquals("[Blue Tune]", titles(content(activity)));
        // Opening the scanned file lists its one track, and the list is marked as coming from a
        // playlist file.
        assertEquals(ItemsList.PlsFile, ((ListTracksFragment) content(activity)).listType);
    }

    private void open(int menuRow) {
        activity.findViewById(menuRow).performClick();
        TestHost.idle();
    }

    private ListView list() {
        // Both the playlists list and an opened playlist's track list are AbstractSearchFragments,
        // so one cast serves both screens.
        return ((com.elvaza.Stellio.Fragments.AbstractSearchFragment) content(activity)).listView;
    }

    private int index(String name) {
        // Gives -1 when no row contains the text, which the assertions use to show a playlist is
        // gone.
        return shadowOf(list()).findIndexOfItemContainingText(name);
    }

    private View dialog(String tag) {
        TestHost.idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }
}
