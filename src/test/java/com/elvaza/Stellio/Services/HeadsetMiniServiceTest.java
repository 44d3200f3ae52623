/*
 * Drives the headset service that stays behind after the player is closed from its notification
 * while the app is in the background. The tests send it broadcasts. A headset plug with
 * "headsetpluggedplay" on should lead to a play request to PlayingService. A finished download
 * should land in both the cache table and the library. Both tests first call
 * closePlayerWithAppGone, which also asserts the hand-over from PlayingService to
 * HeadsetMiniService.
 */
package com.elvaza.Stellio.Services;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.TestHost;
import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Fragments.Vk.AbstractVkListFragment;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeadsetMiniServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ArrayList<Audio> tracks;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // The shipped tracks give the player a real queue, and the download test copies the file
        // of track 0 as the downloaded content.
        tracks = TestHost.shippedTracks();
        // The device reports its headset state as a sticky broadcast: unplugged.
        app.sendStickyBroadcast(headset(0));
    }

    @Test
    public void playsWhenAHeadsetIsPluggedInAfterThePlayerClosed() {
        SettingsFragment.getAppPreferences().edit().putBoolean("headsetpluggedplay", true).commit();
        closePlayerWithAppGone();

        // Being sticky, this broadcast replaces the unplugged state from setUp, so the service
        // sees a change from 0 to 1. The start of PlayingService is only peeked here, so
        // runServices still has to run it before isPlaying can turn true.
        app.sendStickyBroadcast(headset(1));
        TestHost.idle();
        Intent play = shadowOf(app).peekNextStartedService();
        assertEquals("Stellio.Play", play.getAction());
        assertEquals(PlayingService.class.getName(), play.getComponent().getClassName());
        TestHost.runServices();
        assertTrue(PlayingService.isPlaying);
    }

    @Test
    public void finishedDownloadJoinsTheLibrary() throws Exception {
        // "bluetoothcon" is switched on before the player is closed, so the headset service starts
        // with it already set.
        SettingsFragment.getAppPreferences().edit().putBoolean("bluetoothcon", true).commit();
        closePlayerWithAppGone();

        Audio vk = Audio.fromJson(new JSONObject("{\"id\":7,\"owner_id\":5,\"artist\":\"Alpha Band\",\"title\":\"First Song\",\"url\":\"http://127.0.0.1:9/a.mp3\"}"));
        AbstractVkListFragment.downloadWithManager(vk, app, false, "My music", 0);
        // The system's download manager finishes the file and tells the app.
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // downloadWithManager leaves a row in "cached_tracks" with the id of the enqueued
        // download, and the shadow download manager keeps the request under that same id.
        Cursor row = MusicDatabase.getInstance().db.query("cached_tracks", new String[]{"download_id"}, null, null, null, null, null);
        assertTrue(row.moveToFirst());
        long id = row.getLong(0);
        row.close();
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        File file = new File(shadowOf(request).getDestination().getPath());
        // Real audio bytes go to the request's destination, and the status is marked successful
        // before the completion broadcast, so anything the app reads while handling it sees a
        // finished file.
        Files.copy(new File(tracks.get(0).getPath()).toPath(), file.toPath());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        TestHost.idle();

        // The cache row for the artist and title from the JSON should now point at the destination
        // path, and the library should hold a row at that path titled "First Song".
        assertEquals(file.getPath(), MusicDatabase.getInstance().getCachedTrackPath("Alpha Band", "First Song"));
        Cursor c = PlaylistDatabase.getInstance().database.query("alltracks", new String[]{"title"}, "_data = ?", new String[]{file.getPath()}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("First Song", c.getString(0));
        c.close();
    }

    /** Plays, leaves the app and closes the player from its notification; the headset service takes over. */
    private void closePlayerWithAppGone() {
        MainActivity activity = TestHost.startApp();
        TestHost.play(activity, tracks, 0);
        TestHost.leaveApp();
        // While PlayingService still plays, no headset service exists yet; it only appears after
        // the player is closed.
        assertNull(TestHost.service(HeadsetMiniService.class));
        // The Close action is sent the way the notification button sends it. Services run, are
        // stopped, and run again; both assertions below need all three steps.
        app.startService(new Intent(app, PlayingService.class).setAction("Stellio.Close"));
        TestHost.runServices();
        TestHost.stopServices();
        TestHost.runServices();
        assertNull(TestHost.service(PlayingService.class));
        assertNotNull(TestHost.service(HeadsetMiniService.class));
    }

    /**
     * Per the platform's ACTION_HEADSET_PLUG convention, "state" 0 means unplugged and 1 means
     * plugged.
     */
    private static Intent headset(int state) {
        return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
    }
}
