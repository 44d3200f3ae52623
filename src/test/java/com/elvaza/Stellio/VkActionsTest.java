package com.elvaza.Stellio;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.AbstractListFragment;
import com.elvaza.Stellio.Fragments.AbstractSearchFragment;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Fragments.Vk.MyMusicHostFragment;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Tasks.AlbumArtTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import standin.vk.VkStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The actions on VK tracks and playlists, lyrics, covers, downloads and cache import. */
@RunWith(RobolectricTestRunner.class)
public class VkActionsTest {
    private MainActivity activity;
    private VkStandIn vk;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        TestHost.startCovers();
        MusicDatabase.getInstance().clearImages();
        AlbumArtTask.currentPath = null;
    }

    private MyMusicHostFragment startInMyMusic() throws Exception {
        vk = TestHost.startVk(true);
        activity = TestHost.startApp();
        MyMusicHostFragment host = open(R.id.menuMyMusic);
        assertRows(page(host, 0), "First Song", "Second Song");
        return host;
    }

    @Test
    public void lyricsAreSearchedForTheTrackAndForATypedQuery() throws Exception {
        rowAction(page(startInMyMusic(), 0), 0, R.id.itemGetLiricks);
        DialogFragment lyrics = dialog("LyricsDialog");
        ViewGroup items = (ViewGroup) lyrics.getView().findViewById(R.id.linearContainer);
        TestHost.waitFor(() -> items.getChildCount() == 1);
        assertEquals("Alpha Band", text(items, R.id.textArtist));
        assertEquals("First line of the first song, and the second line after it.", text(items, R.id.textLyrics));

        TextView query = (TextView) lyrics.getView().findViewById(R.id.editNewPlaylist);
        query.setText("Second Song");
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        TestHost.waitFor(() -> lyrics.getView().findViewById(R.id.textNothingsFound) != null);
        assertEquals(0, items.getChildCount());
        assertEquals(activity.getString(R.string.nothing_found), text(lyrics.getView(), R.id.textNothingsFound));
    }

    @Test
    public void coversDialogListsFoundCoversSavesTheChosenOneAndRemovesIt() throws Exception {
        AbstractSearchFragment mine = page(startInMyMusic(), 0);
        String key = MusicDatabase.getCacheKey(track(mine, 1));
        rowAction(mine, 1, R.id.itemCover);
        View covers = dialog("CoversDialog").getView();
        ViewGroup thumbs = (ViewGroup) covers.findViewById(R.id.linearContainer);
        // The artist's covers are searched; each thumbnail gets a tap handler once its image arrived.
        TestHost.waitFor(() -> thumbs.getChildCount() == 2 && thumbs.getChildAt(1).hasOnClickListeners());
        thumbs.getChildAt(1).performClick();
        covers.findViewById(R.id.buttonSave).performClick();
        String[] saved = image(key);
        assertTrue(saved[1].endsWith("/images/alpha_band-live.png"));
        assertTrue(new File(saved[0]).isFile());

        rowAction(mine, 1, R.id.itemCover);
        dialog("CoversDialog").getView().findViewById(R.id.imageTrash).performClick();
        TestHost.idle();
        assertEquals("no_media", image(key)[0]);
        assertTrue(!new File(saved[0]).exists());
    }

    @Test
    public void thePlayerFetchesACoverForATrackWithoutOne() throws Exception {
        AbstractSearchFragment mine = page(startInMyMusic(), 0);
        String key = MusicDatabase.getCacheKey(track(mine, 0));
        mine.listView.performItemClick(mine.listView.getAdapter().getView(0, null, mine.listView), 0, 0);
        // The player updates its notification, and looks for a cover, 100 ms after a track starts.
        TestHost.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return image(key) != null;
        });
        assertTrue(image(key)[1].endsWith("/images/alpha_band-first_song.png"));
        assertTrue(new File(image(key)[0]).length() > 0);
    }

    @Test
    public void aVkTrackIsSharedAsALinkToIt() throws Exception {
        rowAction(page(startInMyMusic(), 0), 1, R.id.itemShare);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "some.messenger";
        app.activityInfo.name = "Send";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, app);
        dialog("ShareDialog").getView().findViewById(R.id.linearText).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("Alpha Band - Second Song #Stellio  \nhttps://vk.com/audio.php?id=1&audio_id=102", started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thePlayingTrackIsBroadcastAsTheUsersStatus() throws Exception {
        SettingsFragment.getAppPreferences().edit().putBoolean("broadcast", true).commit();
        startInMyMusic();
        TestHost.waitFor(() -> "Alpha Band - First Song".equals(((JSONArray) api("users.get?user_ids=1")).getJSONObject(0).getString("status")));
    }

    // ---- helpers ----

    @SuppressWarnings("unchecked")
    private <T> T open(int menuRow) {
        activity.findViewById(menuRow).performClick();
        TestHost.idle();
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static AbstractSearchFragment page(MyMusicHostFragment host, int index) {
        return (AbstractSearchFragment) host.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerTabs + ":" + index);
    }

    private DialogFragment dialog(String tag) {
        TestHost.idle();
        Fragment f = find(activity.getSupportFragmentManager(), tag);
        assertTrue(tag + " shown", f instanceof DialogFragment && f.getView() != null);
        return (DialogFragment) f;
    }

    /** A fragment shown under tag by the activity or by any fragment on screen. */
    private static Fragment find(FragmentManager fm, String tag) {
        Fragment f = fm.findFragmentByTag(tag);
        for (Fragment child : fm.getFragments())
            if (f == null && child != null && child.isAdded()) f = find(child.getChildFragmentManager(), tag);
        return f;
    }

    /** Taps the dots of a row and then the item of the popup menu. */
    private static void rowAction(AbstractSearchFragment list, int position, int itemId) {
        ListView view = list.listView;
        view.getAdapter().getView(position, null, view).findViewById(R.id.imageDots).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        TestHost.idle();
    }

    /** The saved cover of a track: its file and where it came from, or null. */
    private static String[] image(String key) {
        try (Cursor c = MusicDatabase.getInstance().db.query("images", new String[]{"image_path", "image_url"}, "identifier = ?", new String[]{key}, null, null, null)) {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)} : null;
        }
    }

    private static Audio track(AbstractSearchFragment list, int position) {
        return (Audio) ((AbstractListFragment) list).adapter.getItemAt(position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The reply of a VK API method of the stand-in, asked as the signed-in user. */
    private Object api(String methodAndQuery) throws Exception {
        String url = vk.baseUrl() + "/method/" + methodAndQuery + (methodAndQuery.contains("?") ? "&" : "?") + "access_token=tok-ivan-1";
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next()).get("response");
        }
    }

    /** "artist - title" of the audios of a list reply. */
    private static List<String> titles(Object reply) throws Exception {
        JSONArray items = reply instanceof JSONArray ? (JSONArray) reply : ((JSONObject) reply).getJSONArray("items");
        List<String> result = new ArrayList<>();
        for (int i = 0; i < items.length(); i++)
            result.add(items.getJSONObject(i).getString("title"));
        return result;
    }

    private static void assertRows(AbstractSearchFragment list, String... expected) {
        List<String> want = Arrays.asList(expected);
        try {
            TestHost.waitFor(() -> list.listView.getAdapter() != null && rows(list.listView).equals(want));
        } catch (AssertionError e) {
            assertEquals(want, list.listView.getAdapter() == null ? null : rows(list.listView));
        }
    }

    private static List<String> rows(ListView list) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView t = (TextView) row.findViewById(R.id.textTitle);
            result.add((t != null ? t : (TextView) row.findViewById(R.id.textItem)).getText().toString());
        }
        return result;
    }
}
