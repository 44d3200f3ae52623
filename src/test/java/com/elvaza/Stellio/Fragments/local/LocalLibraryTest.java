/*
 * Checks the phone library screens after the first start scans a three-track folder: all songs,
 * albums, artists, genres, search and sorting. Each test taps a side-menu row and idles the main
 * looper so the fragment transaction commits. It then reads the fragment in R.id.content through
 * the static helpers content() and titles(), which the other test classes import. Track lists are
 * compared as a list string such as "[Blue Tune, First Song, Second Song]", built from the titles
 * that are tagged in the test files.
 */
package com.elvaza.Stellio.Fragments.local;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.AbstractListFragment;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone section's list screens, opened from the side menu on a scanned folder. */
@RunWith(RobolectricTestRunner.class)
public class LocalLibraryTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // The alpha files are the two Alpha Album tracks by Alpha Band, and beta1 is Blue Tune by
        // Beta Trio, as the assertions below show.
        TestHost.musicFolder("alpha1.mp3", "alpha2.mp3", "beta1.mp3");
        activity = TestHost.startApp();
    }

    @Test
    public void firstStartScansTheFolderIntoAllSongs() {
        activity.findViewById(R.id.menuAllSongs).performClick();
        TestHost.idle();
        // All songs are in title order, so Blue Tune comes first.
        assertEquals("[Blue Tune, First Song, Second Song]", titles(content(activity)));
        // Item 0 is Blue Tune, so its artist is Beta Trio.
        assertEquals("Beta Trio", ((Audio) ((AbstractListFragment) content(activity)).adapter.items.get(0)).getArtist());
    }

    @Test
    public void albumOpensItsTracksAndBackReturns() {
        activity.findViewById(R.id.menuAlbums).performClick();
        TestHost.idle();
        ListView albums = ((AlbumFragment) content(activity)).listView;
        assertEquals(2, albums.getAdapter().getCount());
        shadowOf(albums).clickFirstItemContainingText("Alpha Album");
        TestHost.idle();
        assertEquals("[First Song, Second Song]", titles(content(activity)));
        // Back must restore the album list itself, with both rows, not just any fragment.
        activity.onBackPressed();
        TestHost.idle();
        assertTrue(content(activity) instanceof AlbumFragment);
        assertEquals(2, ((AlbumFragment) content(activity)).listView.getAdapter().getCount());
    }

    @Test
    public void artistOpensItsTracksAndBackReturns() {
        activity.findViewById(R.id.menuArtists).performClick();
        TestHost.idle();
        ListView artists = ((ArtistFragment) content(activity)).listView;
        // Artists are listed alphabetically, so position 1 is Beta Trio and opens only Blue Tune.
        assertEquals("Alpha Band", artists.getAdapter().getItem(0));
        assertEquals(2, artists.getAdapter().getCount());
        shadowOf(artists).performItemClick(1);
        TestHost.idle();
        assertEquals("[Blue Tune]", titles(content(activity)));
        activity.onBackPressed();
        TestHost.idle();
        assertTrue(content(activity) instanceof ArtistFragment);
        // Two tracks on one album: the tracks open, not a list of one album.
        shadowOf(((ArtistFragment) content(activity)).listView).performItemClick(0);
        TestHost.idle();
        assertEquals("[First Song, Second Song]", titles(content(activity)));
    }

    @Test
    public void genreOpensItsTracks() {
        activity.findViewById(R.id.menuGenres).performClick();
        TestHost.idle();
        ListView genres = ((GenresFragment) content(activity)).listView;
        assertEquals("Jazz", genres.getAdapter().getItem(0));
        shadowOf(genres).performItemClick(1);
        TestHost.idle();
        assertEquals("[First Song, Second Song]", titles(content(activity)));
    }

    @Test
    public void searchFiltersTheList() {
        activity.findViewById(R.id.menuAllSongs).performClick();
        TestHost.idle();
        // The search item puts an EditText as the first child of the action bar's custom view;
        // typing the lower-case "blue" still matches "Blue Tune".
        shadowOf(activity).clickMenuItem(R.id.itemSearch);
        ((EditText) ((ViewGroup) activity.getActionBar().getCustomView()).getChildAt(0)).setText("blue");
        assertEquals("[Blue Tune]", titles(content(activity)));
        // Back closes the search and restores the full list.
        activity.onBackPressed();
        assertEquals("[Blue Tune, First Song, Second Song]", titles(content(activity)));
    }

    @Test
    public void sortAndReverseReorderTheList() {
        activity.findViewById(R.id.menuAllSongs).performClick();
        TestHost.idle();
        // By artist, Blue Tune (Beta Trio) sorts after the two Alpha Band tracks, so it is at
        // index 2.
        chooseSort("Artist", false);
        assertEquals("Blue Tune", ((Audio) ((AbstractListFragment) content(activity)).adapter.items.get(2)).getTitle());
        chooseSort("Title", true);
        // Reverse title order turns the alphabetical list around.
        assertEquals("[Second Song, First Song, Blue Tune]", titles(content(activity)));
    }

    /**
     * Opens the sort dialog tagged PrefDialog; the reverse checkbox is set first, and the column
     * click then applies the sort with it.
     */
    private void chooseSort(String column, boolean reverse) {
        shadowOf(activity).clickMenuItem(R.id.itemSort);
        TestHost.idle();
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PrefDialog")).getView();
        ((CheckBox) view.findViewById(R.id.checkBox)).setChecked(reverse);
        shadowOf((ListView) view.findViewById(R.id.listView)).clickFirstItemContainingText(column);
        TestHost.idle();
    }

    static Fragment content(MainActivity activity) {
        // The main screen shows its current list in the R.id.content container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The titles of the track list on screen, in its order. */
    static String titles(Fragment list) {
        return titles(((AbstractListFragment) list).adapter.items);
    }

    /**
     * Takes a raw List so it accepts both adapter items and the track lists that PlaylistDatabase
     * returns; any element that is not an Audio throws ClassCastException.
     */
    static String titles(List tracks) {
        ArrayList<String> titles = new ArrayList<>();
        for (Object audio : tracks) titles.add(((Audio) audio).getTitle());
        // ArrayList.toString gives the "[a, b]" form that the assertions compare against.
        return titles.toString();
    }
}
