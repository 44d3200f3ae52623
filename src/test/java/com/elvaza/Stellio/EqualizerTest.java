/*
 * Drives the equalizer screen of MainActivity and reads what reaches the BASS channel through
 * BASS.Inspect and what is kept in the bounds preferences. startWithTrack loads one paused track
 * and returns its channel. openEqualizer opens the host fragment from the menu, openTab switches
 * its FragmentTabHost and returns the tab's view, and touch sends one event and then runs the main
 * looper. The tests cover the three tabs, a band slider, an effect switch with its knob, tempo,
 * pitch and pan steps, presets made, loaded and deleted, and settings put back on a new channel
 * and screen.
 */
package com.elvaza.Stellio;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Datas.PresetGainData;
import com.elvaza.Stellio.Dialogs.NewPlaylistDialog;
import com.elvaza.Stellio.Dialogs.PresetsDialog;
import com.elvaza.Stellio.Fragments.EqualizerBandsFragment;
import com.elvaza.Stellio.Fragments.EqualizerHostFragment;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Views.CircularSeekBar;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EqualizerTest.RealTabHost.class, EqualizerTest.RealTabSpec.class})
public class EqualizerTest {
    /** Robolectric's own TabHost shadow adds no tab views; these let the framework's code run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    private MainActivity activity;

    @Before
    public void setUp() {
        TestHost.reset();
    }

    @Test
    public void menuOpensEqualizerWithThreeTabs() throws Exception {
        startWithTrack();
        EqualizerHostFragment host = openEqualizer();
        FragmentTabHost tabs = (FragmentTabHost) host.getView().findViewById(android.R.id.tabhost);
        assertEquals(3, tabs.getTabWidget().getTabCount());
        assertTrue(tab(host, "Bands") instanceof EqualizerBandsFragment);
        // On a fresh start the header reads Bass&Treble; loading a preset changes it, as Flat does
        // below.
        assertEquals("Bass&Treble", host.titleView.getText().toString());
    }

    @Test
    public void movingBandGivesPlayingChannelItsGain() throws Exception {
        int channel = startWithTrack();
        View root = openEqualizer().getView();
        View bar = root.findViewById(R.id.seekEqual3);
        // A tap at mid width, a quarter of the height down, sets band 3; the asserts tie that tap
        // to progress 75 and a 6 dB gain.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 4f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() / 4f);
        assertEquals(6f, peakEq(channel, 3).fGain, 0.001f);
        assertEquals(String.format("%.1f db", 6f), ((TextView) root.findViewById(R.id.textDb3)).getText().toString());
        // The bounds preferences keep the raw progress under equal plus the band number.
        assertEquals(75, bounds().getInt("equal3", 0));
    }

    @Test
    public void effectSwitchesOnTakesKnobLevelAndSwitchesOff() throws Exception {
        int channel = startWithTrack();
        View root = openTab("Effects1");
        View button = root.findViewById(R.id.button17);
        // The first click switches effect 17 on, which puts a BQF filter on the channel at index
        // 0.
        button.performClick();
        assertNotNull(BASS.Inspect.fxParameters(channel, BASS_FX.BASS_FX_BFX_BQF, 0));
        View knob = root.findViewById(R.id.seekEqual17);
        float r = knob.getWidth() / 2f;
        // A touch at 1.7 radii across, on the knob's horizontal midline; the test expects it to
        // read as 250/3, about 83.33.
        touch(knob, MotionEvent.ACTION_DOWN, r * 1.7f, r);
        touch(knob, MotionEvent.ACTION_UP, r * 1.7f, r);
        float level = 250f / 3f;
        BASS_FX.BASS_BFX_BQF bqf = (BASS_FX.BASS_BFX_BQF) BASS.Inspect.fxParameters(channel, BASS_FX.BASS_FX_BFX_BQF, 0);
        // The filter gain comes from the knob level through the same progressToGain as the bands,
        // and the float level is stored under equalF17.
        assertEquals(EqualizerBandsFragment.progressToGain(level), bqf.fGain, 0.01f);
        assertEquals(level, bounds().getFloat("equalF17", 0), 0.01f);
        // A second click switches the effect off and removes the filter.
        button.performClick();
        assertNull(BASS.Inspect.fxParameters(channel, BASS_FX.BASS_FX_BFX_BQF, 0));
    }

    @Test
    public void tempoPitchAndPanReachChannelAsShown() throws Exception {
        int channel = startWithTrack();
        View root = openTab("Effects2");
        // One step each: tempo up, pitch down, pan right.
        root.findViewById(R.id.text21Right).performClick();
        root.findViewById(R.id.text22Left).performClick();
        root.findViewById(R.id.text23Right).performClick();
        // The label shows a multiplier, x1.04, while BASS_ATTRIB_TEMPO takes the change in
        // percent, 4; pitch reads -0.24 and pan 0.02, and the stored pitch position is 49.
        assertEquals("x1.04", ((TextView) root.findViewById(R.id.text21)).getText().toString());
        assertEquals(4f, BASS.Inspect.attribute(channel, BASS_FX.BASS_ATTRIB_TEMPO), 0.01f);
        assertEquals(-0.24f, BASS.Inspect.attribute(channel, BASS_FX.BASS_ATTRIB_TEMPO_PITCH), 0.01f);
        assertEquals(0.02f, BASS.Inspect.attribute(channel, BASS.BASS_ATTRIB_PAN), 0.001f);
        assertEquals(49, bounds().getInt("equal22", 0));
    }

    @Test
    public void newPresetIsStoredAtItsOwnTablePosition() throws Exception {
        startWithTrack();
        View root = openTab("Effects1");
        // button19 brings up a menu, and choosing itemNewPlaylist opens a NewPlaylistDialog that
        // takes the preset's name.
        root.findViewById(R.id.button19).performClick();
        shadowOf(activity).clickMenuItem(R.id.itemNewPlaylist);
        TestHost.idle();
        NewPlaylistDialog dialog = (NewPlaylistDialog) activity.getSupportFragmentManager().findFragmentByTag("NewPlaylistDialog");
        ((TextView) dialog.getDialog().findViewById(R.id.editNewPlaylist)).setText("Evening");
        dialog.getDialog().findViewById(R.id.buttonSaveNewDialog).performClick();
        TestHost.idle();
        MusicDatabase db = MusicDatabase.getInstance();
        // The new preset becomes the selected one, at the last position of the effects-first
        // table, and its row holds the name and the gains the test expects.
        int position = bounds().getInt("preset_pos_efffirst", -1);
        assertEquals(db.getEffectsFirstPresetCount() - 1, position);
        PresetGainData saved = (PresetGainData) db.getPresets(1).get(position);
        assertEquals("Evening", saved.name);
        assertEquals(0f, saved.gainBass, 0);
        assertEquals(519815f, saved.gainLow, 0);
    }

    @Test
    public void presetLoadsOntoChannelAndUserPresetDeletes() throws Exception {
        // A user band preset with 15 values is saved before start; the deletion below finds it in
        // the last row of the list.
        MusicDatabase.getInstance().saveBandPreset("Mine", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15);
        int channel = startWithTrack();
        EqualizerHostFragment host = openEqualizer();
        PresetsDialog dialog = openPresets(host, "Bands");
        ListView list = (ListView) dialog.getView().findViewById(R.id.listView);
        // Row 0 is Flat: loading it sets each of the 15 band gains to 0 and stores progress 50 for
        // band 14.
        list.performItemClick(null, 0, 0);
        TestHost.idle();
        assertEquals("Flat", host.titleView.getText().toString());
        for (int band = 0; band < 15; band++)
            assertEquals(0f, peakEq(channel, band).fGain, 0.001f);
        assertEquals(50, bounds().getInt("equal14", 0));

        list = (ListView) openPresets(host, "Bands").getView().findViewById(R.id.listView);
        int mine = list.getCount() - 1;
        // Builds the last row's view from the adapter to reach its close image; the click removes
        // Mine from the database and from the list, and the stored selection reads 0, the Flat
        // row.
        list.getAdapter().getView(mine, null, list).findViewById(R.id.imageClose).performClick();
        assertFalse(MusicDatabase.getInstance().hasBandPreset("Mine"));
        assertEquals(mine, list.getCount());
        assertEquals(0, bounds().getInt("preset_pos_bands", -1));
    }

    @Test
    public void settingsComeBackOnTheNextChannelAndScreen() throws Exception {
        startWithTrack();
        // Sets four things on the first channel: band 3 to progress 75, effect 17 on at the knob
        // level, button18, and one tempo step.
        View bar = openEqualizer().getView().findViewById(R.id.seekEqual3);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 4f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() / 4f);
        View root = openTab("Effects1");
        root.findViewById(R.id.button17).performClick();
        View knob = root.findViewById(R.id.seekEqual17);
        float r = knob.getWidth() / 2f;
        touch(knob, MotionEvent.ACTION_DOWN, r * 1.7f, r);
        touch(knob, MotionEvent.ACTION_UP, r * 1.7f, r);
        root.findViewById(R.id.button18).performClick();
        openTab("Effects2").findViewById(R.id.text21Right).performClick();

        // A second start gives a new channel; 100 ms of main looper time lets the stored settings
        // be applied to it.
        int channel = startWithTrack();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        float level = 250f / 3f;
        // The new channel has band 3 at the gain for 75, a high-shelf BQF at -12 dB at index 0 and
        // tempo 4; the new screen shows effect 17 on, the knob at its level and band 3 at 75.
        assertEquals(EqualizerBandsFragment.progressToGain(75), peakEq(channel, 3).fGain, 0.001f);
        BASS_FX.BASS_BFX_BQF treble = (BASS_FX.BASS_BFX_BQF) BASS.Inspect.fxParameters(channel, BASS_FX.BASS_FX_BFX_BQF, 0);
        assertEquals(BASS_FX.BASS_BFX_BQF_HIGHSHELF, treble.lFilter);
        assertEquals(-12f, treble.fGain, 0.01f);
        assertEquals(4f, BASS.Inspect.attribute(channel, BASS_FX.BASS_ATTRIB_TEMPO), 0.01f);
        root = openTab("Effects1");
        assertTrue(root.findViewById(R.id.button17).isSelected());
        assertEquals(level, ((CircularSeekBar) root.findViewById(R.id.seekEqual17)).getProgress(), 0.01f);
        assertEquals(75, ((SeekBar) openTab("Bands").findViewById(R.id.seekEqual3)).getProgress());
    }

    // helpers

    /**
     * Starts the app with alpha1.mp3 as the queue, loaded and paused (a playing 3 s track would
     * end and be loaded again on a new channel); returns the player's channel.
     */
    private int startWithTrack() throws Exception {
        File dir = TestHost.musicFolder("alpha1.mp3");
        // The app lists its native library folder at start; Robolectric leaves it unset.
        File lib = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lib");
        lib.mkdirs();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = lib.getPath();
        activity = TestHost.startApp();
        ArrayList<Audio> queue = new ArrayList<>();
        // A queue of one library track, built straight from the file path.
        queue.add(new Audio("Alpha Band", "First Song", new File(dir, "alpha1.mp3").getAbsolutePath(), "Alpha Album", (byte) 0));
        // The channel of any earlier load is kept, so the wait below ends only on the handle this
        // load creates; the second start in settingsComeBackOnTheNextChannelAndScreen needs that.
        int previous = PlayingService.player.channel;
        activity.setQueueAndLoad(queue, 0);
        TestHost.waitFor(() -> PlayingService.player.channel != 0 && PlayingService.player.channel != previous);
        return PlayingService.player.channel;
    }

    private EqualizerHostFragment openEqualizer() {
        activity.findViewById(R.id.menuEqualizer).performClick();
        TestHost.idle();
        return (EqualizerHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private View openTab(String tag) {
        EqualizerHostFragment host = openEqualizer();
        ((FragmentTabHost) host.getView().findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        TestHost.idle();
        return tab(host, tag).getView();
    }

    private static PresetsDialog openPresets(EqualizerHostFragment host, String tag) {
        ((View) host.titleView.getParent()).performClick();
        TestHost.idle();
        return (PresetsDialog) tab(host, tag).getFragmentManager().findFragmentByTag("PresetsDialog");
    }

    private static Fragment tab(EqualizerHostFragment host, String tag) {
        return host.getChildFragmentManager().findFragmentByTag(tag);
    }

    private static BASS_FX.BASS_BFX_PEAKEQ peakEq(int channel, int band) {
        // Reads the PEAKEQ parameters for one band, with the band number as the effect index.
        return (BASS_FX.BASS_BFX_PEAKEQ) BASS.Inspect.fxParameters(channel, BASS_FX.BASS_FX_BFX_PEAKEQ, band);
    }

    private SharedPreferences bounds() {
        return EqualizerHostFragment.getBoundsPreferences(activity);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both times are now, so the event has no elapsed time; it is recycled after dispatch, and
        // the main looper runs so posted work is done before the asserts.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
