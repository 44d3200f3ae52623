package com.elvaza.Stellio;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.EqualizerBandsFragment;
import com.elvaza.Stellio.Fragments.EqualizerHostFragment;
import com.elvaza.Stellio.Services.PlayingService;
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
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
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
        startPlaying();
        EqualizerHostFragment host = openEqualizer();
        FragmentTabHost tabs = (FragmentTabHost) host.getView().findViewById(android.R.id.tabhost);
        assertEquals(3, tabs.getTabWidget().getTabCount());
        assertTrue(tab(host, "Bands") instanceof EqualizerBandsFragment);
        assertEquals("Bass&Treble", host.titleView.getText().toString());
    }

    @Test
    public void movingBandGivesPlayingChannelItsGain() throws Exception {
        int channel = startPlaying();
        View bar = openEqualizer().getView().findViewById(R.id.seekEqual3);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 4f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() / 4f);
        assertEquals(EqualizerBandsFragment.progressToGain(75), peakEq(channel, 3).fGain, 0.001f);
        assertEquals(75, bounds().getInt("equal3", 0));
    }

    @Test
    public void effectSwitchesOnTakesKnobLevelAndSwitchesOff() throws Exception {
        int channel = startPlaying();
        View root = openTab("Effects1");
        View button = root.findViewById(R.id.button17);
        button.performClick();
        assertNotNull(BASS.Inspect.fxParameters(channel, BASS_FX.BASS_FX_BFX_BQF, 0));
        View knob = root.findViewById(R.id.seekEqual17);
        float r = knob.getWidth() / 2f;
        touch(knob, MotionEvent.ACTION_DOWN, r * 1.7f, r);
        touch(knob, MotionEvent.ACTION_UP, r * 1.7f, r);
        float level = 250f / 3f;
        BASS_FX.BASS_BFX_BQF bqf = (BASS_FX.BASS_BFX_BQF) BASS.Inspect.fxParameters(channel, BASS_FX.BASS_FX_BFX_BQF, 0);
        assertEquals(EqualizerBandsFragment.progressToGain(level), bqf.fGain, 0.01f);
        assertEquals(level, bounds().getFloat("equalF17", 0), 0.01f);
        button.performClick();
        assertNull(BASS.Inspect.fxParameters(channel, BASS_FX.BASS_FX_BFX_BQF, 0));
    }

    @Test
    public void tempoPitchAndPanReachChannelAsShown() throws Exception {
        int channel = startPlaying();
        View root = openTab("Effects2");
        root.findViewById(R.id.text21Right).performClick();
        root.findViewById(R.id.text22Left).performClick();
        root.findViewById(R.id.text23Right).performClick();
        assertEquals("x1.04", ((TextView) root.findViewById(R.id.text21)).getText().toString());
        assertEquals(4f, BASS.Inspect.attribute(channel, BASS_FX.BASS_ATTRIB_TEMPO), 0.01f);
        assertEquals(-0.24f, BASS.Inspect.attribute(channel, BASS_FX.BASS_ATTRIB_TEMPO_PITCH), 0.01f);
        assertEquals(0.02f, BASS.Inspect.attribute(channel, BASS.BASS_ATTRIB_PAN), 0.001f);
        assertEquals(49, bounds().getInt("equal22", 0));
    }

    // helpers

    /**
     * Starts the app with alpha1.mp3 as the queue, loaded and paused (a playing 3 s track would
     * end and be loaded again on a new channel); returns the player's channel.
     */
    private int startPlaying() throws Exception {
        File dir = TestHost.musicFolder("alpha1.mp3");
        File lib = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lib");
        lib.mkdirs();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = lib.getPath();
        activity = TestHost.startApp();
        ArrayList<Audio> queue = new ArrayList<>();
        queue.add(new Audio("Alpha Band", "First Song", new File(dir, "alpha1.mp3").getAbsolutePath(), "Alpha Album", (byte) 0));
        activity.setQueueAndLoad(queue, 0);
        TestHost.waitFor(() -> PlayingService.player.channel != 0);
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

    private static Fragment tab(EqualizerHostFragment host, String tag) {
        return host.getChildFragmentManager().findFragmentByTag(tag);
    }

    private static BASS_FX.BASS_BFX_PEAKEQ peakEq(int channel, int band) {
        return (BASS_FX.BASS_BFX_PEAKEQ) BASS.Inspect.fxParameters(channel, BASS_FX.BASS_FX_BFX_PEAKEQ, band);
    }

    private SharedPreferences bounds() {
        return EqualizerHostFragment.getBoundsPreferences(activity);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
