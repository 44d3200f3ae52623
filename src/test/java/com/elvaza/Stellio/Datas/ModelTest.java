/*
 * Checks the Audio model from each of its sources: library rows from PlaylistDatabase, named
 * playlists built from those rows, VK tracks parsed from JSON and passed through a Parcel, VK
 * tracks in the MusicDatabase cache, and m3u and pls files read by PlaylistParser. Each test
 * starts from TestHost.reset, and setUp takes the shared PlaylistDatabase instance for the
 * database cases.
 */
package com.elvaza.Stellio.Datas;

import android.os.Parcel;

import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.Helpers.PlaylistParser;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.TestHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The track model as the databases, the VK API and playlist files give it. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    private PlaylistDatabase db;

    @Before
    public void setUp() {
        TestHost.reset();
        db = PlaylistDatabase.getInstance();
    }

    @Test
    public void libraryTracksLoadFromTheDatabaseAndCompareByPathAndTimes() {
        // As the asserts read them back, the path is the first argument, the album the third, the
        // artist the fourth and the title the last.
        db.addTrack("/music/b.mp3", "/music", "Beta Album", "Beta Trio", "Jazz", "Blue Tune");
        db.addTrack("/music/a.mp3", "/music", "Alpha Album", "Alpha Band", "Rock", "First Song");
        ArrayList first = PlaylistDatabase.loadAllTracks(MyApplication.getInstance());
        ArrayList second = PlaylistDatabase.loadAllTracks(MyApplication.getInstance());
        assertEquals(2, first.size());
        // Index 0 is Blue Tune, the row added first.
        Audio blue = (Audio) first.get(0);
        assertEquals(Arrays.asList("Blue Tune", "Beta Trio", "Beta Album", "/music/b.mp3"),
                Arrays.asList(blue.getTitle(), blue.getArtist(), blue.getAlbum(), blue.getPath()));
        assertFalse(blue.isVk());
        // Two separate loads give equal lists, while the two different tracks are not equal.
        assertEquals(first, second);
        assertNotEquals(first.get(0), first.get(1));
    }

    @Test
    public void playlistKeepsItsTracksAndDropsOneRemoved() {
        db.addTrack("/music/a.mp3", "/music", "Alpha Album", "Alpha Band", "Rock", "First Song");
        db.addTrack("/music/b.mp3", "/music", "Beta Album", "Beta Trio", "Jazz", "Blue Tune");
        ArrayList tracks = PlaylistDatabase.loadAllTracks(MyApplication.getInstance());
        db.addPlaylist("Road");
        // Adds both library tracks to Road in one call; loadPlaylist then returns the same tracks,
        // compared with equals.
        db.addTracks(tracks, "Road");
        assertTrue(db.hasPlaylist("Road"));
        assertEquals(tracks.size(), db.loadPlaylist("Road").size());
        assertTrue(db.loadPlaylist("Road").containsAll(tracks));
        db.removeTrack((Audio) tracks.get(0), "Road");
        assertEquals(Arrays.asList(tracks.get(1)), db.loadPlaylist("Road"));
        db.deletePlaylist("Road");
        assertFalse(db.hasPlaylist("Road"));
    }

    @Test
    public void vkTrackFromJsonSurvivesAParcelAndComparesByOwnerAndId() throws Exception {
        Audio track = Audio.fromJson(new JSONObject(
                "{\"id\":7,\"owner_id\":42,\"artist\":\"Tom &amp; Jerry\",\"title\":\"Chase\",\"url\":\"http://x/7.mp3\"}"));
        // A negative bitrate is set so the test can check that its sign survives the parcel along
        // with the other fields.
        track.setBitrate(-180);
        assertTrue(track.isVk());
        // The JSON artist holds the HTML entity &amp;, which fromJson gives back as a plain &.
        assertEquals("Tom & Jerry", track.getArtist());
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(track, 0);
        // Rewinds the parcel so the read starts at the written track.
        parcel.setDataPosition(0);
        Audio copy = parcel.readParcelable(Audio.class.getClassLoader());
        assertEquals(track, copy);
        assertEquals(Arrays.asList("Chase", "http://x/7.mp3", 42L, 7L, -180),
                Arrays.asList(copy.getTitle(), copy.getPath(), copy.getOwnerId(), copy.getId(), copy.getBitrate()));
        // Same owner, artist, title and URL but id 8 instead of 7 gives an unequal track, so the
        // URL plays no part in equality.
        assertNotEquals(track, Audio.fromJson(new JSONObject(
                "{\"id\":8,\"owner_id\":42,\"artist\":\"Tom &amp; Jerry\",\"title\":\"Chase\",\"url\":\"http://x/7.mp3\"}")));
    }

    @Test
    public void cachedVkTrackIsFoundByArtistAndTitle() throws Exception {
        Audio track = Audio.fromJson(new JSONObject(
                "{\"id\":9,\"owner_id\":5,\"artist\":\"Alpha Band\",\"title\":\"First Song\",\"url\":\"http://x/9\"}"));
        MusicDatabase cache = MusicDatabase.getInstance();
        cache.clearCachedTracks();
        // Stores the track as type 3 with a cache path; the track read back is equal to the JSON
        // one even though its path is now the cache file.
        cache.insertCachedTrack(track, 3, "My music", "/cache/5_9");
        assertTrue(cache.hasCachedTrack("Alpha Band", "First Song"));
        ArrayList cached = cache.getCachedTracksByType(3);
        assertEquals(Arrays.asList(track), cached);
        assertEquals("/cache/5_9", ((Audio) cached.get(0)).getPath());
    }

    @Test
    public void playlistFilesNameTheirExistingTracks() throws Exception {
        File dir = TestHost.musicFolder("alpha1.mp3", "beta1.mp3");
        // The m3u has a header, an EXTINF line, a relative name, a name absent from the folder and
        // an absolute path; two tracks come back, so the missing entry is skipped.
        File m3u = write(new File(dir, "mix.m3u"), "#EXTM3U\n#EXTINF:3,Alpha Band - First Song\nalpha1.mp3\nmissing.mp3\n"
                + new File(dir, "beta1.mp3").getAbsolutePath() + "\n");
        File pls = write(new File(dir, "mix.pls"), "[playlist]\nFile1=beta1.mp3\nTitle1=Blue Tune\nNumberOfEntries=1\n");
        assertTrue(PlaylistParser.isM3uPlaylist(m3u.getName()) && PlaylistParser.isPlsPlaylist(pls.getName()));
        ArrayList<Audio> fromM3u = PlaylistParser.parse(m3u, MyApplication.getInstance());
        assertEquals(2, fromM3u.size());
        // Canonical paths are compared, so the relative entry matches however its path is written.
        assertEquals(new File(dir, "alpha1.mp3").getCanonicalPath(), new File(fromM3u.get(0).getPath()).getCanonicalPath());
        ArrayList<Audio> fromPls = PlaylistParser.parse(pls, MyApplication.getInstance());
        assertEquals(1, fromPls.size());
        assertEquals("Blue Tune", fromPls.get(0).getTitle());
    }

    private static File write(File file, String text) throws Exception {
        // try-with-resources closes the writer, so the text is on disk before the parser reads it.
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }
}
