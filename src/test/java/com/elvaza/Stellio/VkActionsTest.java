package com.elvaza.Stellio;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Datas.DownloadData;
import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Dialogs.ToVkPlaylistDialog;
import com.elvaza.Stellio.Fragments.AbstractListFragment;
import com.elvaza.Stellio.Fragments.AbstractSearchFragment;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Fragments.Vk.MyMusicHostFragment;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.Services.DownloadingService;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Tasks.AlbumArtTask;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.elvaza.Stellio.Utils.ItemsList;

import org.json.JSONArray;
import org.json.JSONObject;
import com.un4seen.bass.BASS;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
    /**
     * The activity under test. startInMyMusic or the test sets it, and it is replaced after each
     * rotation; dialog() and tearDown read it, so it must point at the current activity.
     */
    private MainActivity activity;
    private VkStandIn vk;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // Settings stay from test to test here; each test starts as a fresh install.
        SettingsFragment.getAppPreferences().edit().clear().commit();
        // The phone's library stays empty: the scan folder holds no music.
        File empty = new File(Environment.getExternalStorageDirectory(), "NoMusic");
        // The folder must exist before it becomes the scan folder. The clear just above also
        // dropped the scan folder that reset wrote, so it is set again here; otherwise the default
        // scan folder would apply.
        empty.mkdirs();
        SettingsFragment.getAppPreferences().edit().putString("scanfolder", empty.getPath()).commit();
        TestHost.startCovers();
        // With no saved covers, image(key) starts out null, which the cover tests wait on or
        // overwrite.
        MusicDatabase.getInstance().clearImages();
        // A static field keeps its value across tests, so it is cleared here.
        AlbumArtTask.currentPath = null;
    }

    /** Closes the player and frees its streams, so that it plays on (and saves tracks) in no later test, and drops the settings. */
    @After
    public void tearDown() {
        // service returns null when the app never started PlayingService, so tests without a
        // player send nothing.
        if (TestHost.service(PlayingService.class) != null) {
            // Robolectric only records this start; runServices hands the close intent to the
            // running service.
            activity.startService(new Intent(activity, PlayingService.class).setAction("Stellio.Close"));
            TestHost.runServices();
        }
        // Drops settings a test wrote (broadcast, defaultdownloadmanager, no_ask_pre_download) so
        // they don't reach the next test's setUp.
        SettingsFragment.getAppPreferences().edit().clear().commit();
        // Frees every BASS stream still open, including ones the close action did not reach.
        BASS.BASS_Free();
    }

    private MyMusicHostFragment startInMyMusic() throws Exception {
        vk = TestHost.startVk(true);
        activity = TestHost.startApp();
        MyMusicHostFragment host = open(R.id.menuMyMusic);
        // Later tests rely on this order: row 0 is "First Song" and row 1 is "Second Song".
        TestHost.assertRows(page(host, 0), "First Song", "Second Song");
        return host;
    }

    @Test
    public void lyricsAreSearchedForTheTrackAndForASpokenQuery() throws Exception {
        // Row 0's popup item opens LyricsDialog, which searches for that track's lyrics.
        rowAction(page(startInMyMusic(), 0), 0, R.id.itemGetLiricks);
        DialogFragment lyrics = dialog("LyricsDialog");
        ViewGroup items = (ViewGroup) lyrics.getView().findViewById(R.id.linearContainer);
        // The search runs off the main thread; waitFor runs the main looper until its one result
        // row is added.
        TestHost.waitFor(() -> items.getChildCount() == 1);
        assertEquals("Alpha Band", text(items, R.id.textArtist));
        assertEquals("First line of the first song, and the second line after it.", text(items, R.id.textLyrics));

        // The query field's right drawable starts voice input.
        TextView query = (TextView) lyrics.getView().findViewById(R.id.editNewPlaylist);
        // Gives the field a 400 by 60 size; without a layout its width would be 0 and no touch
        // position could land at its right edge.
        query.layout(0, 0, 400, 60);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at x 395, 5 pixels inside the right edge, is the tap on the right
        // drawable that the test expects to start voice input.
        query.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 395, 30, 0));
        // The voice request is recorded as an activity started for a result.
        ShadowActivity.IntentForResult speech = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        // The recognizer's answer holds one phrase; the dialog puts it into the query field and
        // searches for it.
        shadowOf(activity).receiveResult(speech.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Second Song"))));
        assertEquals("Second Song", query.getText().toString());
        TestHost.waitFor(() -> lyrics.getView().findViewById(R.id.textNothingsFound) != null);
        assertEquals(0, items.getChildCount());
        assertEquals(activity.getString(R.string.nothing_found), text(lyrics.getView(), R.id.textNothingsFound));
    }

    @Test
    public void aLyricsSearchAndItsResultsOutliveARotation() throws Exception {
        AbstractSearchFragment mine = page(startInMyMusic(), 0);
        // The search is held until the screen has turned.
        List<Runnable> held = new ArrayList<>();
        // The AsyncTask's work is collected instead of run, so the search has not started when the
        // activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        rowAction(mine, 0, R.id.itemGetLiricks);
        // null restores the normal executor so later tasks run again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Exactly one held runnable shows that the action started one search.
        assertEquals(1, held.size());
        // The field must take the recreated activity, since dialog() looks up fragments through
        // it.
        activity = TestHost.rotate();
        // The held search runs only now, on its own thread, so its result has to reach the
        // recreated dialog rather than the destroyed one.
        new Thread(held.get(0)).start();
        // The container is looked up in the dialog restored with the new activity.
        ViewGroup items = (ViewGroup) dialog("LyricsDialog").getView().findViewById(R.id.linearContainer);
        TestHost.waitFor(() -> items.getChildCount() == 1);
        // The next turn shows the saved results again.
        activity = TestHost.rotate();
        ViewGroup restored = (ViewGroup) dialog("LyricsDialog").getView().findViewById(R.id.linearContainer);
        TestHost.waitFor(() -> restored.getChildCount() == 1);
        assertEquals("First line of the first song, and the second line after it.", text(restored, R.id.textLyrics));
    }

    @Test
    public void coversDialogListsFoundCoversSavesTheChosenOneAndRemovesIt() throws Exception {
        AbstractSearchFragment mine = page(startInMyMusic(), 0);
        // The cache key of row 1's track is the identifier under which the images table keeps its
        // cover; image(key) reads that row.
        String key = MusicDatabase.getCacheKey(track(mine, 1));
        rowAction(mine, 1, R.id.itemCover);
        View covers = dialog("CoversDialog").getView();
        ViewGroup thumbs = (ViewGroup) covers.findViewById(R.id.linearContainer);
        // The covers of the track's artist and title are searched; each thumbnail gets a tap handler once its image arrived.
        TestHost.waitFor(() -> thumbs.getChildCount() == 1 && thumbs.getChildAt(0).hasOnClickListeners());
        // Tapping the thumbnail chooses it; Save then stores it for the track.
        thumbs.getChildAt(0).performClick();
        covers.findViewById(R.id.buttonSave).performClick();
        // image returns the saved file's path at index 0 and the source URL at index 1.
        String[] saved = image(key);
        assertTrue(saved[1].endsWith("/images/alpha_band-second_song.png"));
        assertTrue(new File(saved[0]).isFile());

        // Opening the dialog again and tapping the trash keeps the images row but sets its path to
        // "no_media" and deletes the saved file.
        rowAction(mine, 1, R.id.itemCover);
        dialog("CoversDialog").getView().findViewById(R.id.imageTrash).performClick();
        TestHost.idle();
        assertEquals("no_media", image(key)[0]);
        assertTrue(!new File(saved[0]).exists());

        // A picture picked from the gallery, or a cover file that another track shares, is kept.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "photo.png");
        // getAlbumArtFolder(true) gives the app's album art folder; a file there that another
        // identifier also uses counts as shared.
        File shared = new File(AlbumArtTask.getAlbumArtFolder(true), "shared");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1});
        Files.write(shared.toPath(), new byte[]{1});
        // A second identifier pointing at the same file is what makes it shared.
        MusicDatabase.getInstance().insertImage("Other_Song", shared.getPath(), "http://covers/shared.png");
        // For each file in turn, it becomes the track's cover with the source "none" and is then
        // removed through the dialog; the row turns to "no_media" and the file stays.
        for (File kept : new File[]{photo, shared}) {
            MusicDatabase.getInstance().insertImage(key, kept.getPath(), "none");
            rowAction(mine, 1, R.id.itemCover);
            dialog("CoversDialog").getView().findViewById(R.id.imageTrash).performClick();
            TestHost.idle();
            assertEquals("no_media", image(key)[0]);
            assertTrue(kept.exists());
        }
    }

    @Test
    public void thePlayerFetchesACoverForATrackWithoutOne() throws Exception {
        AbstractSearchFragment mine = page(startInMyMusic(), 0);
        String key = MusicDatabase.getCacheKey(track(mine, 1));
        // A tap on row 1 makes My Music the queue and plays that track.
        mine.listView.performItemClick(mine.listView.getAdapter().getView(1, null, mine.listView), 1, 0);
        // The queue exists and the service runs in the foreground once playing has started.
        TestHost.waitFor(() -> PlayingService.playlist != null && PlayingService.isForeground);
        // The player updates its notification, and looks for a cover, 100 ms after a track starts.
        TestHost.waitFor(() -> {
            // Each round moves the main looper's clock 100 ms ahead; plain idling would never
            // reach the delayed post, so the cover would never be fetched.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return image(key) != null;
        });
        assertTrue(image(key)[1].endsWith("/images/alpha_band-second_song.png"));
        // The written file is not empty, so the image data was stored and not only the row.
        assertTrue(new File(image(key)[0]).length() > 0);
    }

    @Test
    public void aVkTrackIsSharedAsALinkToIt() throws Exception {
        rowAction(page(startInMyMusic(), 0), 1, R.id.itemShare);
        // Registers one app that takes plain text sends, so the share has somewhere to go; its
        // package and name are arbitrary.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "some.messenger";
        app.activityInfo.name = "Send";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, app);
        // The text row of the share dialog starts the send with the text of the link.
        dialog("ShareDialog").getView().findViewById(R.id.linearText).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The sent text is "artist - title", a tag and a link carrying owner id 1 and audio id 102
        // of row 1.
        assertEquals("Alpha Band - Second Song #Stellio  \nhttps://vk.com/audio.php?id=1&audio_id=102", started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thePlayingTrackIsBroadcastAsTheUsersStatus() throws Exception {
        // Set before the app starts, so the first track the app loads is already broadcast.
        SettingsFragment.getAppPreferences().edit().putBoolean("broadcast", true).commit();
        startInMyMusic();
        TestHost.waitFor(() -> "Alpha Band - First Song".equals(((JSONArray) api("users.get?user_ids=1")).getJSONObject(0).getString("status")));
    }

    @Test
    public void aTrackIsAddedToMyMusicAndRemovedFromIt() throws Exception {
        startInMyMusic();
        // Row 0 of the friend's music ("Blue Tune") is liked, which adds it to my music on the
        // server.
        rowAction(page(openFriend(), 0), 0, R.id.itemLike);
        TestHost.waitFor(() -> myMusic().equals(Arrays.asList("Blue Tune", "First Song", "Second Song")));
        AbstractSearchFragment mine = page(open(R.id.menuMyMusic), 0);
        // A pull to refresh loads the list again from the server; the list opened from the menu is
        // compared after it.
        mine.onRefreshStarted(mine.listView);
        TestHost.assertRows(mine, "Blue Tune", "First Song", "Second Song");
        // Row 2 is "Second Song" in the refreshed list.
        rowAction(mine, 2, R.id.itemDislike);
        TestHost.waitFor(() -> myMusic().equals(Arrays.asList("Blue Tune", "First Song")));
        TestHost.assertRows(mine, "Blue Tune", "First Song");
    }

    @Test
    public void selectedTracksAreAddedToMyMusicAndRemovedFromIt() throws Exception {
        startInMyMusic();
        AbstractListFragment maria = (AbstractListFragment) page(openFriend(), 0);
        // Rows 0 and 1 of the friend's list ("Blue Tune" and "First Song") are selected.
        select(maria, 0, 1);
        actionItem(maria, R.id.itemLike);
        TestHost.waitFor(() -> myMusic().size() == 4);
        // Each added track goes first in turn, and the added "First Song" is kept beside the one
        // already there: 2 + 2 = 4 items.
        assertEquals(Arrays.asList("First Song", "Blue Tune", "First Song", "Second Song"), myMusic());

        AbstractListFragment mine = (AbstractListFragment) page(open(R.id.menuMyMusic), 0);
        mine.onRefreshStarted(mine.listView);
        TestHost.assertRows(mine, "First Song", "Blue Tune", "First Song", "Second Song");
        // Rows 1 and 3 are "Blue Tune" and the first "Second Song"; removing them leaves the two
        // copies of "First Song", so each row's own audio is removed rather than every track of
        // that title.
        select(mine, 1, 3);
        actionItem(mine, R.id.itemDislike);
        TestHost.waitFor(() -> myMusic().size() == 2);
        assertEquals(Arrays.asList("First Song", "First Song"), myMusic());
        TestHost.assertRows(mine, "First Song", "First Song");
    }

    @Test
    public void draggingATrackReordersMyMusic() throws Exception {
        AbstractListFragment mine = (AbstractListFragment) page(startInMyMusic(), 0);
        // Dropping row 1 at position 0 moves "Second Song" before "First Song".
        mine.drop(1, 0);
        TestHost.waitFor(() -> myMusic().equals(Arrays.asList("Second Song", "First Song")));
        TestHost.assertRows(mine, "Second Song", "First Song");
    }

    @Test
    public void aPlaylistIsCreatedRenamedAndDeleted() throws Exception {
        MyMusicHostFragment host = startInMyMusic();
        ((ViewGroup) ((ViewGroup) host.getView().findViewById(R.id.tabs)).getChildAt(0)).getChildAt(2).performClick();
        TestHost.idle();
        AbstractSearchFragment playlists = page(host, 2);
        TestHost.assertRows(playlists, "Road Mix");
        shadowOf(activity).clickMenuItem(R.id.itemNewPlaylist);
        // The name is typed into the dialog shown under tag_create and saved.
        enterName("tag_create", "Night Drive");
        // The new playlist is listed first, on screen and on the server alike.
        TestHost.assertRows(playlists, "Night Drive", "Road Mix");
        assertEquals(Arrays.asList("Night Drive", "Road Mix"), titles(api("audio.getAlbums?owner_id=1")));

        // Renaming row 1, "Road Mix", keeps its place in the list.
        rowAction(playlists, 1, R.id.itemEditAlbum);
        enterName("tag_edit", "Day Trip");
        TestHost.assertRows(playlists, "Night Drive", "Day Trip");
        assertEquals(Arrays.asList("Night Drive", "Day Trip"), titles(api("audio.getAlbums?owner_id=1")));

        // Deleting row 0, "Night Drive", asks for confirmation in SureDialog first.
        rowAction(playlists, 0, R.id.itemDeleteAlbum);
        dialog("SureDialog").getView().findViewById(R.id.buttonSure).performClick();
        TestHost.assertRows(playlists, "Day Trip");
        assertEquals(Arrays.asList("Day Trip"), titles(api("audio.getAlbums?owner_id=1")));
    }

    @Test
    public void tracksAreMovedIntoAPlaylistAndTracksOfOthersAddedToIt() throws Exception {
        // Row 1's move action opens the playlist chooser.
        rowAction(page(startInMyMusic(), 0), 1, R.id.itemMoveToAlbum);
        // A failed pull shows its error until a pull loads the playlists again.
        ToVkPlaylistDialog chooser = (ToVkPlaylistDialog) dialog("ToVkPlaylistDialog");
        ListView lists = (ListView) chooser.getView().findViewById(R.id.listDialogFromPlay);
        // The chooser loads the playlists from the server before the token is changed.
        TestHost.waitFor(() -> lists.getAdapter() != null && TestHost.rows(lists).contains("Road Mix"));
        UserSession.getInstance().accessToken = "expired";
        chooser.onRefreshStarted(null);
        TestHost.waitFor(() -> chooser.getView().findViewById(R.id.textWarning) != null);
        // With the valid token back, a playlist is created on the server directly, so a successful
        // pull has something new to show.
        UserSession.getInstance().accessToken = "tok-ivan-1";
        api("audio.addAlbum?title=Night%20Drive");
        chooser.onRefreshStarted(null);
        TestHost.waitFor(() -> TestHost.rows(lists).contains("Night Drive"));
        // A successful pull removes the warning view again.
        assertEquals(null, chooser.getView().findViewById(R.id.textWarning));
        pickPlaylist("Road Mix");
        // Waits until album 501 of owner 1 on the server lists both tracks.
        TestHost.waitFor(() -> titles(api("audio.get?owner_id=1&album_id=501")).equals(Arrays.asList("First Song", "Second Song")));

        // A friend's track is added to my music first; that copy is moved into the playlist.
        rowAction(page(openFriend(), 0), 0, R.id.itemToPlaylistFast);
        pickPlaylist("Road Mix");
        TestHost.waitFor(() -> titles(api("audio.get?owner_id=1&album_id=501")).equals(Arrays.asList("Blue Tune", "First Song", "Second Song")));
        // The friend's own album 601 still lists the track: the friend's copy is left in place.
        assertEquals(Arrays.asList("Blue Tune"), titles(api("audio.get?owner_id=2&album_id=601")));
    }

    @Test
    public void aTrackIsDownloadedIntoTheChosenFolderAndAddedToTheLibrary() throws Exception {
        AbstractSearchFragment mine = page(startInMyMusic(), 0);
        // The subfolder is created so the folder chooser lists it; the test expects it as the
        // chooser's first row.
        File folder = new File(AudioFileUtils.getBufferedTracksDir(false), "Picked");
        folder.mkdirs();
        rowAction(mine, 1, R.id.itemDownload);
        View pre = dialog("PreDownloadDialog").getView();
        pre.findViewById(R.id.linearPath).performClick();
        View chooser = dialog("FoldersChooserDialog").getView();
        ListView folders = (ListView) chooser.findViewById(R.id.listView);
        folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
        chooser.findViewById(R.id.buttonChoose).performClick();
        // The dialog shows the canonical form of the chosen path, which is why the assertion
        // compares that form.
        assertEquals(folder.getCanonicalPath(), text(pre, R.id.textPath));
        ((CheckBox) pre.findViewById(R.id.checkBox)).setChecked(true);
        // The ticked checkbox is stored as no_ask_pre_download, checked at the end.
        pre.findViewById(R.id.buttonDownload).performClick();

        // The downloaded file is named "artist - title.mp3" inside the chosen folder.
        File file = new File(folder.getCanonicalPath(), "Alpha Band - Second Song.mp3");
        // The wait ends when cached_tracks records the file for this artist and title.
        TestHost.waitFor(() -> file.getPath().equals(MusicDatabase.getInstance().getCachedTrackPath("Alpha Band", "Second Song")));
        // The same size as the served resource shows the whole file was written.
        assertEquals(resource("/audio/alpha2.mp3").length(), file.length());
        // The download also enters the library: alltracks holds exactly one row with its path.
        try (Cursor c = PlaylistDatabase.getInstance().database.query("alltracks", null, "_data = ?", new String[]{file.getPath()}, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        // The download's result notification is looked up under id 666.
        Notification done = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(666);
        assertEquals(activity.getString(R.string.download_complete), done.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(SettingsFragment.getAppPreferences().getBoolean("no_ask_pre_download", false));
    }

    @Test
    public void withTheSystemDownloadManagerTheTrackIsEnqueuedAndRecordedWhenDone() throws Exception {
        SettingsFragment.getAppPreferences().edit().putBoolean("defaultdownloadmanager", true).commit();
        AbstractSearchFragment mine = page(startInMyMusic(), 0);
        rowAction(mine, 1, R.id.itemDownload);
        View pre = dialog("PreDownloadDialog").getView();
        pre.findViewById(R.id.linearCheckExt).performClick();
        pre.findViewById(R.id.buttonDownload).performClick();

        long id;
        // The cached_tracks row of audio 102 keeps the system download id, which the completion
        // broadcast later names.
        try (Cursor c = MusicDatabase.getInstance().db.query("cached_tracks", new String[]{"download_id"}, "_id = 102", null, null, null, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
        }
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals(track(mine, 1).getPath(), shadowOf(request).getUri().toString());
        File file = new File(shadowOf(request).getDestination().getPath());
        // The destination file is named from owner id 1 and audio id 102, without an extension.
        assertEquals("1_102", file.getName());

        // The system finishes the download and says so; the player's service takes the news.
        TestHost.waitFor(() -> TestHost.service(PlayingService.class) != null);
        // The test does the system's part: writes the file, marks the request successful and
        // announces it with its id.
        Files.copy(resource("/audio/alpha2.mp3").toPath(), file.toPath());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        TestHost.idle();
        // After the broadcast the cached path is the download's destination.
        assertEquals(file.getPath(), MusicDatabase.getInstance().getCachedTrackPath("Alpha Band", "Second Song"));
    }

    @Test
    public void theDownloadQueueResumesRetriesAndRemovesDownloads() throws Exception {
        File root = Files.createTempDirectory("vk").toFile(), data = new File(root, "data"), audio = new File(root, "audio");
        data.mkdirs();
        audio.mkdirs();
        for (String name : new String[]{"session.json", "users.json"})
            Files.copy(resource("/vk/" + name).toPath(), new File(data, name).toPath());
        // Third Song reuses alpha1; alpha2 is not copied yet, so Second Song's file is missing on
        // the server.
        Files.write(new File(data, "audios.json").toPath(), ("[" + audio(101, "First Song", "alpha1") + "," + audio(102, "Second Song", "alpha2")
                + "," + audio(103, "Third Song", "alpha1") + "]").getBytes(StandardCharsets.UTF_8));
        Files.copy(resource("/audio/alpha1.mp3").toPath(), new File(audio, "alpha1.mp3").toPath());
        vk = TestHost.startVk(data);
        UserSession.getInstance().saveCredentials(RuntimeEnvironment.getApplication(), 1, "tok-ivan-1");
        // no_ask_pre_download true makes downloads start without the pre-download dialog.
        SettingsFragment.getAppPreferences().edit().putBoolean("savevkfile", false).putBoolean("no_ask_pre_download", true).commit();
        activity = TestHost.startApp();
        TestHost.assertRows(page(open(R.id.menuMyMusic), 0), "First Song", "Second Song", "Third Song");

        // Without a network the queue stops after its first download; the next one waits paused.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The connected network info is kept to restore the network later.
        NetworkInfo connected = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network info means the app sees no network.
        network.setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.itemDownloadAll);
        // The three states of the queued downloads are compared in order.
        TestHost.waitFor(() -> states().equals(Arrays.asList(4, 2, 0)));

        // The download notification opens the queue.
        DownloadingService service = TestHost.service(DownloadingService.class);
        // The foreground notification's content intent is the intent the notification would open.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        // Robolectric binds a service only to a registered binder; the service's own onBind result
        // is registered so the queue dialog can reach it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, DownloadingService.class), service.onBind(open));
        // Delivers the notification intent as a tap on the notification would.
        activity.onNewIntent(open);
        ListView queue = (ListView) dialog("DownloadingDialog").getView().findViewById(R.id.listView);
        TestHost.waitFor(() -> queue.getAdapter() != null && queue.getAdapter().getCount() == 3);

        // Deleting row 2 leaves the service's list with two downloads.
        tap(queue, 2, R.id.imageDelete);
        assertEquals(Arrays.asList(4, 2), states());
        network.setActiveNetworkInfo(connected);
        // With the network back, tapping row 1's state icon starts that download again.
        tap(queue, 1, R.id.imageState);
        // Its file is missing on the server, so it fails; once the file is there, a retry gets it.
        TestHost.waitFor(() -> states().equals(Arrays.asList(4, 3)));
        // The failed row shows its error text.
        assertEquals(View.VISIBLE, queue.getAdapter().getView(1, null, queue).findViewById(R.id.textError).getVisibility());
        // The file now exists on the server, so the next retry can get it.
        Files.copy(resource("/audio/alpha2.mp3").toPath(), new File(audio, "alpha2.mp3").toPath());
        tap(queue, 1, R.id.imageState);
        TestHost.waitFor(() -> states().equals(Arrays.asList(4, 4)));
        // The cached copy has the full size of the served file.
        assertEquals(resource("/audio/alpha2.mp3").length(), new File(MusicDatabase.getInstance().getCachedTrackPath("Alpha Band", "Second Song")).length());

        // Clearing the queue leaves the dialog's list with no rows.
        dialog("DownloadingDialog").getView().findViewById(R.id.textClear).performClick();
        assertEquals(0, queue.getAdapter().getCount());
    }

    @Test
    public void cachedFilesOfTheVkAppAreImportedAfterSignIn() throws Exception {
        vk = TestHost.startVk(false);
        activity = TestHost.startApp();
        File cache = AudioFileUtils.getVkCacheDir();
        cache.mkdirs();
        // Two files are put in the VK app's cache folder: one with an .mp3 extension, one without;
        // both are expected to be imported.
        Files.copy(resource("/audio/alpha2.mp3").toPath(), new File(cache, "1_102.mp3").toPath());
        Files.copy(resource("/audio/beta1.mp3").toPath(), new File(cache, "2_201").toPath());
        // After signing in, the app offers to import these cached files.
        TestHost.signInVk(activity);
        dialog("ImportCacheDialog").getView().findViewById(R.id.buttonSure).performClick();
        MusicDatabase db = MusicDatabase.getInstance();
        // Waits for the second file, whose track belongs to another owner.
        TestHost.waitFor(() -> db.getCachedTrackPath("Beta Trio", "Blue Tune") != null);
        assertEquals(new File(cache, "2_201").getPath(), db.getCachedTrackPath("Beta Trio", "Blue Tune"));
        assertEquals(new File(cache, "1_102.mp3").getPath(), db.getCachedTrackPath("Alpha Band", "Second Song"));
        // My own track is saved as one of my music.
        ArrayList<?> mine = db.getCachedTracksByType(ItemsList.MyMusicVk.ordinal());
        assertEquals(1, mine.size());
        assertEquals("Second Song", ((Audio) mine.get(0)).getTitle());
    }

    @Test
    public void aCachedCopyIsDeletedFromThePlayerAndFromTheList() throws Exception {
        AbstractSearchFragment mine = page(startInMyMusic(), 0);
        MusicDatabase db = MusicDatabase.getInstance();
        // Opening the list loaded its first track, which was saved; the player marks it.
        View downloaded = activity.findViewById(R.id.imageDownloaded);
        // Waits until the first track is cached and the player marks it with the selected
        // downloaded view.
        TestHost.waitFor(() -> db.getCachedTrackPath("Alpha Band", "First Song") != null && downloaded.isSelected());
        File first = new File(db.getCachedTrackPath("Alpha Band", "First Song"));
        // Tapping the mark asks for deletion; the ticked checkbox is the "don't ask again" choice
        // used at the end.
        downloaded.performClick();
        View ask = dialog("DeleteCacheDialog").getView();
        ((CheckBox) ask.findViewById(R.id.checkBox)).setChecked(true);
        ask.findViewById(R.id.buttonDelete).performClick();
        // Deletion removes the file, its cached path and the player's mark.
        assertTrue(!first.exists());
        assertEquals(null, db.getCachedTrackPath("Alpha Band", "First Song"));
        assertTrue(!downloaded.isSelected());

        // Playing row 1 caches its track as well.
        mine.listView.performItemClick(mine.listView.getAdapter().getView(1, null, mine.listView), 1, 0);
        TestHost.waitFor(() -> db.getCachedTrackPath("Alpha Band", "Second Song") != null);
        File second = new File(db.getCachedTrackPath("Alpha Band", "Second Song"));
        // "Don't ask again" was ticked, so the list's row deletes at once.
        rowAction(mine, 1, R.id.itemDeleteCache);
        assertTrue(!second.exists());
        assertEquals(null, db.getCachedTrackPath("Alpha Band", "Second Song"));
    }

    // ---- helpers ----

    @SuppressWarnings("unchecked")
    private <T> T open(int menuRow) {
        // Idling after the tap lets the fragment transaction finish, so content holds the new
        // fragment; the unchecked cast fails only where the caller uses the result.
        activity.findViewById(menuRow).performClick();
        TestHost.idle();
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static AbstractSearchFragment page(MyMusicHostFragment host, int index) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<index>"; a page the
        // pager has not created yet is null.
        return (AbstractSearchFragment) host.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerTabs + ":" + index);
    }

    private DialogFragment dialog(String tag) {
        // Idling first lets a dialog shown by a pending transaction be added before the search.
        TestHost.idle();
        Fragment f = find(activity.getSupportFragmentManager(), tag);
        // Fails with the tag in the message unless a DialogFragment with a view was found.
        assertTrue(tag + " shown", f instanceof DialogFragment && f.getView() != null);
        return (DialogFragment) f;
    }

    /** A fragment shown under tag by the activity or by any fragment on screen. */
    private static Fragment find(FragmentManager fm, String tag) {
        // Searches depth-first: this manager first, then the child managers of added fragments
        // only while nothing is found; null entries are skipped and null is returned if no
        // fragment has the tag.
        Fragment f = fm.findFragmentByTag(tag);
        for (Fragment child : fm.getFragments())
            if (f == null && child != null && child.isAdded()) f = find(child.getChildFragmentManager(), tag);
        return f;
    }

    /** Taps the dots of a row and then the item of the popup menu. */
    private static void rowAction(AbstractSearchFragment list, int position, int itemId) {
        ListView view = list.listView;
        // getView with no view to reuse builds a fresh row whose dots button shows the popup.
        view.getAdapter().getView(position, null, view).findViewById(R.id.imageDots).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the menu item; an item id absent from the menu
        // passes null.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        TestHost.idle();
    }

    /** Opens the first friend's music. */
    private MyMusicHostFragment openFriend() {
        // The friends list is expected to hold exactly one friend, tapped at row 0.
        AbstractSearchFragment friends = open(R.id.menuFriends);
        TestHost.assertRows(friends, "Maria Orlova");
        friends.listView.performItemClick(friends.listView.getAdapter().getView(0, null, friends.listView), 0, 0);
        TestHost.idle();
        // The tap replaces the content with the friend's music host.
        MyMusicHostFragment host = (MyMusicHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        TestHost.assertRows(page(host, 0), "Blue Tune", "First Song");
        return host;
    }

    private List<String> myMusic() throws Exception {
        // The titles of owner 1's audios on the server, in the server's order.
        return titles(api("audio.get?owner_id=1"));
    }

    /** Long-presses the first row and taps the others, as a user selects tracks. */
    private static void select(AbstractListFragment list, int first, int... more) {
        ListView view = list.listView;
        // The long press starts selection mode with the first row; each later click adds a row.
        list.onItemLongClick(view, view.getAdapter().getView(first, null, view), first, 0);
        for (int position : more)
            list.onItemClick(view, view.getAdapter().getView(position, null, view), position, 0);
    }

    /** Taps an item of the selection's action bar. */
    private static void actionItem(AbstractListFragment list, int itemId) throws Exception {
        // actionMode is private, so it is read by reflection; before a selection starts it is null
        // and the lookup on it fails.
        Field field = AbstractListFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(list);
        list.onActionItemClicked(mode, mode.getMenu().findItem(itemId));
        TestHost.idle();
    }

    private void enterName(String tag, String name) {
        // dialog() fails unless a dialog with this tag is shown.
        View view = dialog(tag).getView();
        ((TextView) view.findViewById(R.id.editNewPlaylist)).setText(name);
        // Saving sends the typed name; the idle lets the dialog's work on the main thread finish.
        view.findViewById(R.id.buttonSaveNewDialog).performClick();
        TestHost.idle();
    }

    private void pickPlaylist(String title) {
        ListView lists = (ListView) dialog("ToVkPlaylistDialog").getView().findViewById(R.id.listDialogFromPlay);
        // Waits until the chooser has loaded and lists the title, then taps the row at that
        // title's position.
        TestHost.waitFor(() -> lists.getAdapter() != null && TestHost.rows(lists).contains(title));
        int position = TestHost.rows(lists).indexOf(title);
        lists.performItemClick(lists.getAdapter().getView(position, null, lists), position, 0);
        TestHost.idle();
    }

    private static File resource(String name) throws Exception {
        return new File(VkActionsTest.class.getResource(name).toURI());
    }

    private static String audio(long id, String title, String file) {
        return "{\"id\":" + id + ",\"owner_id\":1,\"artist\":\"Alpha Band\",\"title\":\"" + title + "\",\"file\":\"../audio/" + file + ".mp3\",\"duration\":3}";
    }

    /** The states of the downloads queued in DownloadingService. */
    private static List<Integer> states() {
        List<Integer> result = new ArrayList<>();
        DownloadingService service = TestHost.service(DownloadingService.class);
        // An empty list when the service is absent or has no downloads, so waits compare against
        // [] until it exists.
        for (Object d : service == null || service.getDownloads() == null ? new ArrayList<>() : service.getDownloads())
            result.add(((DownloadData) d).state);
        return result;
    }

    /** Taps a view of a row of the download queue. */
    private static void tap(ListView list, int position, int viewId) {
        // A fresh row from the adapter is built for the tap, then the main thread runs what the
        // tap posted.
        list.getAdapter().getView(position, null, list).findViewById(viewId).performClick();
        TestHost.idle();
    }

    /** The saved cover of a track: its file and where it came from, or null. */
    private static String[] image(String key) {
        // Reads the images row of this identifier: index 0 is image_path, index 1 image_url; null
        // when there is none.
        try (Cursor c = MusicDatabase.getInstance().db.query("images", new String[]{"image_path", "image_url"}, "identifier = ?", new String[]{key}, null, null, null)) {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)} : null;
        }
    }

    private static Audio track(AbstractSearchFragment list, int position) {
        // The adapter is reached through AbstractListFragment, so the page must be one.
        return (Audio) ((AbstractListFragment) list).adapter.getItemAt(position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The reply of a VK API method of the stand-in, asked as the signed-in user. */
    private Object api(String methodAndQuery) throws Exception {
        // Adds the token with "&" or "?" depending on whether the method already has a query.
        String url = vk.baseUrl() + "/method/" + methodAndQuery + (methodAndQuery.contains("?") ? "&" : "?") + "access_token=tok-ivan-1";
        // The delimiter "\A" makes the whole reply one token.
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // The "response" member is a JSONArray or a JSONObject, depending on the method.
            return new JSONObject(s.next()).get("response");
        }
    }

    /** "artist - title" of the audios of a list reply. */
    private static List<String> titles(Object reply) throws Exception {
        // Takes a bare array or the "items" array of an object reply, and collects only each
        // entry's "title" field.
        JSONArray items = reply instanceof JSONArray ? (JSONArray) reply : ((JSONObject) reply).getJSONArray("items");
        List<String> result = new ArrayList<>();
        for (int i = 0; i < items.length(); i++)
            result.add(items.getJSONObject(i).getString("title"));
        return result;
    }
}
