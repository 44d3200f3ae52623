/*
 * Robolectric tests that drive the app's VK screens through the real MainActivity and check what
 * each list shows. Each test resets the test host, starts the VK stub, launches the app, then
 * opens screens by clicking menu views and tapping rows, idling after each action so fragments and
 * loaders settle before rows are read. Helpers find the fragment in the content container and the
 * host's pager pages by their pager tag. Besides rows, tests check playback state on
 * PlayingService, cached files in MusicDatabase and the saved tab. tearDown frees BASS after every
 * test.
 */
package com.elvaza.Stellio;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Fragments.AbstractSearchFragment;
import com.elvaza.Stellio.Fragments.Vk.ListPlaylistVkFragment;
import com.elvaza.Stellio.Fragments.Vk.ListVkTracksFragment;
import com.elvaza.Stellio.Fragments.Vk.MyMusicHostFragment;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Services.PlayingService;

import com.un4seen.bass.BASS;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VkListsTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Reset and the VK stub come before startApp, so the activity's first screen already loads
        // against the fresh host.
        TestHost.reset();
        TestHost.startVk(true);
        activity = TestHost.startApp();
    }

    /** Frees the streams the test started, so that no download of it ends in a later test. */
    @After
    public void tearDown() {
        BASS.BASS_Free();
    }

    @Test
    public void myMusicShowsItsFourTabsAndAPlaylistsTracks() {
        // Pages 0 and 1 are read straight away, while page 2 is read only after its tab is tapped.
        MyMusicHostFragment host = open(R.id.menuMyMusic);
        TestHost.assertRows(page(host, 0), "First Song", "Second Song");
        TestHost.assertRows(page(host, 1), "Blue Tune");
        tapTab(host, 2);
        TestHost.assertRows(page(host, 2), "Road Mix");
        // Row 0 of the playlists page replaces the host in the content container with that
        // playlist's track list.
        tapRow(page(host, 2), 0);
        assertTrue(content() instanceof ListPlaylistVkFragment);
        TestHost.assertRows((AbstractSearchFragment) content(), "First Song");
    }

    @Test
    public void friendsOpenAFriendsMusicWallPlaylistsAndSaved() {
        AbstractSearchFragment friends = open(R.id.menuFriends);
        TestHost.assertRows(friends, "Maria Orlova");
        tapRow(friends, 0);
        MyMusicHostFragment host = (MyMusicHostFragment) content();
        TestHost.assertRows(page(host, 0), "Blue Tune", "First Song");
        TestHost.assertRows(page(host, 1), "Late Train");
        TestHost.assertRows(page(host, 2), "Maria Picks");
        // The friend's first track was loaded with nothing queued, so a copy is saved under her name.
        TestHost.waitFor(() -> MusicDatabase.getInstance().getCachedTrackPath("Beta Trio", "Blue Tune") != null);
        // The playlist opens as a plain track list; going back restores the host, whose page 3 is
        // the saved tab.
        tapRow(page(host, 2), 0);
        assertTrue(content() instanceof ListVkTracksFragment);
        TestHost.assertRows((AbstractSearchFragment) content(), "Blue Tune");
        activity.onBackPressed();
        TestHost.idle();
        // The cast is repeated because back navigation may put a new host instance in the
        // container.
        assertSaved(page((MyMusicHostFragment) content(), 3), "Blue Tune");
    }

    @Test
    public void aPlayedFriendsPlaylistIsTheListTheNextStartOpens() {
        AbstractSearchFragment friends = open(R.id.menuFriends);
        TestHost.assertRows(friends, "Maria Orlova");
        tapRow(friends, 0);
        // Her second track plays first, so the playlist's track is a new queue.
        AbstractSearchFragment music = page((MyMusicHostFragment) content(), 0);
        TestHost.assertRows(music, "Blue Tune", "First Song");
        // Row 1 starts playback from her music list before the playlist is opened.
        tapRow(music, 1);
        AbstractSearchFragment playlists = page((MyMusicHostFragment) content(), 2);
        TestHost.assertRows(playlists, "Maria Picks");
        tapRow(playlists, 0);
        AbstractSearchFragment playlist = (AbstractSearchFragment) content();
        TestHost.assertRows(playlist, "Blue Tune");
        tapRow(playlist, 0);
        // waitFor polls until the service reports playing and the current track is the playlist's
        // track.
        TestHost.waitFor(() -> PlayingService.isPlaying && "Blue Tune".equals(PlayingService.getCurrentAudio().getTitle()));
        TestHost.leaveApp();
        // Clearing the static playlist stands in for the process dying, so startApp has to rebuild
        // the last list without the in-memory queue.
        PlayingService.playlist = null; // the process ends
        activity = TestHost.startApp();
        assertTrue(content() instanceof ListVkTracksFragment);
        TestHost.assertRows((AbstractSearchFragment) content(), "Blue Tune");
    }

    @Test
    public void groupsOpenAGroupsMusicWallPlaylistsAndSaved() {
        AbstractSearchFragment groups = open(R.id.menuGroups);
        TestHost.assertRows(groups, "Jazz Corner");
        tapRow(groups, 0);
        MyMusicHostFragment host = (MyMusicHostFragment) content();
        TestHost.assertRows(page(host, 0), "Late Train");
        TestHost.assertRows(page(host, 1), "Late Train");
        TestHost.assertRows(page(host, 2), "Club Night");
        TestHost.waitFor(() -> MusicDatabase.getInstance().getCachedTrackPath("Gamma Quartet", "Late Train") != null);
        tapRow(page(host, 2), 0);
        TestHost.assertRows((AbstractSearchFragment) content(), "Late Train");
        activity.onBackPressed();
        TestHost.idle();
        assertSaved(page((MyMusicHostFragment) content(), 3), "Late Train");
    }

    @Test
    public void searchFindsTypedAndSpokenQueries() {
        AbstractSearchFragment search = open(R.id.menuSearchVk);
        // The search field is the first child of the action bar's custom view.
        EditText field = (EditText) ((ViewGroup) activity.getActionBar().getCustomView()).getChildAt(0);
        field.setText("second");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestHost.assertRows(search, "Second Song");

        // A 400 by 60 layout gives the field a size, so the touch at x=395 lands at its right
        // edge, which the next assertion expects to start speech recognition.
        field.layout(0, 0, 400, 60);
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same time and point make a single tap.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 395, 30, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 395, 30, 0));
        ShadowActivity.IntentForResult speech = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        // The spoken result goes back through receiveResult as RESULT_OK with EXTRA_RESULTS, and
        // the list should then show the search for "blue tune".
        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("blue tune")));
        shadowOf(activity).receiveResult(speech.intent, android.app.Activity.RESULT_OK, spoken);
        TestHost.assertRows(search, "Blue Tune");
    }

    @Test
    public void popularListsTheTracksOfAGenre() {
        AbstractSearchFragment genres = open(R.id.menuPopular);
        // The genre row is found by its text, so the genre order doesn't matter; a missing genre
        // gives index -1 and tapRow fails.
        tapRow(genres, TestHost.rows(genres.listView).indexOf("Jazz & Blues"));
        TestHost.assertRows((AbstractSearchFragment) content(), "Blue Tune", "Late Train");
    }

    @Test
    public void recommendedListsFriendsAndGroupsTracksNotInMyMusic() {
        // Only these two tracks are expected, so any track from My Music appearing here fails the
        // test.
        TestHost.assertRows(open(R.id.menuRecommendedVk), "Blue Tune", "Late Train");
    }

    @Test
    public void tappingATrackStreamsItCachesItAndSavedListsIt() {
        MyMusicHostFragment host = open(R.id.menuMyMusic);
        TestHost.assertRows(page(host, 0), "First Song", "Second Song");
        // Opening the list with nothing queued loads its first track; its copy is cached too.
        TestHost.waitFor(() -> cached("First Song") != null);
        // Tapping row 1 switches playback to the second track, which is then cached as well.
        tapRow(page(host, 0), 1);
        TestHost.waitFor(() -> cached("Second Song") != null);
        assertEquals("Second Song", PlayingService.getCurrentAudio().getTitle());
        // Equal byte lengths of the resource file and the cached file show that the whole stream
        // was written to the cache.
        assertEquals(new File(TestHost.class.getResource("/audio/alpha2.mp3").getFile()).length(), new File(cached("Second Song")).length());
        assertSaved(open(R.id.menuSavedVk), "First Song", "Second Song");
        assertSaved(page(open(R.id.menuMyMusic), 3), "First Song", "Second Song");
    }

    @Test
    public void whenTheServerRefusesAListShowsItsSavedCopiesOrTheError() {
        MyMusicHostFragment host = open(R.id.menuMyMusic);
        TestHost.waitFor(() -> cached("First Song") != null);
        // A bad token makes the refresh requests fail.
        UserSession.getInstance().accessToken = "expired";
        // Page 0 falls back to its saved copies, here the first track cached above.
        page(host, 0).onRefreshStarted(page(host, 0).listView);
        assertSaved(page(host, 0), "First Song");
        // Page 1 has no saved copies, so it shows the server's error text with an empty adapter.
        page(host, 1).onRefreshStarted(page(host, 1).listView);
        TestHost.waitFor(() -> page(host, 1).getView().findViewById(R.id.textWarning) != null);
        TextView warning = (TextView) page(host, 1).getView().findViewById(R.id.textWarning);
        assertEquals("User authorization failed: invalid access_token.", warning.getText().toString());
        assertEquals(0, page(host, 1).listView.getAdapter().getCount());
    }

    private static String cached(String title) {
        // Every track cached by My Music tests is looked up under the artist "Alpha Band".
        return MusicDatabase.getInstance().getCachedTrackPath("Alpha Band", title);
    }

    @SuppressWarnings("unchecked")
    private <T> T open(int menuRow) {
        // The menu view is clicked and the looper idled before the content fragment is read; the
        // unchecked cast means a wrong type fails only where the caller assigns it.
        activity.findViewById(menuRow).performClick();
        TestHost.idle();
        return (T) content();
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static AbstractSearchFragment page(MyMusicHostFragment host, int index) {
        // Pager pages are found by the tag built from the pager id and page index, so a page that
        // has not been created yet gives null.
        return (AbstractSearchFragment) host.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerTabs + ":" + index);
    }

    private static void tapTab(MyMusicHostFragment host, int index) {
        // The tab views sit inside the strip's first child, and index picks among them.
        ViewGroup strip = (ViewGroup) host.getView().findViewById(R.id.tabs);
        ((ViewGroup) strip.getChildAt(0)).getChildAt(index).performClick();
        TestHost.idle();
    }

    private static void tapRow(AbstractSearchFragment list, int position) {
        ListView view = list.listView;
        // performItemClick takes a fresh row view from the adapter for that position, with id 0,
        // and runs the list's item click handling.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, 0);
        TestHost.idle();
    }

    /** Saved lists grow while the player moves on to the next tracks, so only these are checked. */
    private static void assertSaved(AbstractSearchFragment list, String... expected) {
        // Checking with containsAll lets extra rows that arrive during playback pass.
        List<String> want = Arrays.asList(expected);
        try {
            // The adapter can still be null while the list loads, so it is checked before rows are
            // read.
            TestHost.waitFor(() -> list.listView.getAdapter() != null && TestHost.rows(list.listView).containsAll(want));
        } catch (AssertionError e) {
            // When waitFor gives up, this comparison against the full row list, or null without an
            // adapter, makes the failure show what the list actually held.
            assertEquals(want, list.listView.getAdapter() == null ? null : TestHost.rows(list.listView));
        }
    }
}
