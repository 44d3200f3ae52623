/*
 * Checks the main screen under Robolectric: after start the menu and playback fragments are added,
 * the controls layout exists and the content slot holds the track list. A second test taps the
 * Playlists menu row and expects the content slot to switch to the playlist fragment. setUp resets
 * the host before each test, and content() reads whatever fragment sits in R.id.content.
 */
package com.elvaza.Stellio;

import android.support.v4.app.Fragment;

import com.elvaza.Stellio.Fragments.local.PlaylistFragment;
import com.elvaza.Stellio.Fragments.local.ListTracksFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        TestHost.reset();
    }

    @Test
    public void startsWithMenuPlayerAndLastList() {
        MainActivity activity = TestHost.startApp();
        // running is a static flag on MainActivity, set by the start.
        assertTrue(MainActivity.running);
        assertTrue(activity.menuFragment.isAdded());
        assertTrue(activity.playbackFragment.isAdded());
        assertNotNull(activity.findViewById(R.id.relativeCControls));
        assertTrue(content(activity) instanceof ListTracksFragment);
    }

    @Test
    public void menuRowOpensItsScreen() {
        MainActivity activity = TestHost.startApp();
        activity.findViewById(R.id.menuPlaylists).performClick();
        // Idles so the replacing transaction commits before the content slot is read.
        TestHost.idle();
        assertTrue(content(activity) instanceof PlaylistFragment);
    }

    private static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
