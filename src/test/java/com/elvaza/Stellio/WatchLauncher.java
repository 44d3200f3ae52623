package com.elvaza.Stellio;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Services.PlayingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the phone app and its player on the music folder given as -Dmusic=<folder>, then the
 * watch app beside it on the in-process watch link; taps play on the watch, swipes to its player
 * page and writes a screenshot of the watch's window to target/watch.png. Not part of the test
 * run; README has its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h320dp-watch-hdpi")
public class WatchLauncher {
    @Test
    public void start() throws Exception {
        TestHost.reset();
        String music = System.getProperty("music");
        if (music != null) {
            SettingsFragment.getAppPreferences().edit().putString("scanfolder", new File(music).getAbsolutePath()).commit();
        }
        MainActivity phone = TestHost.startApp();
        if (PlayingService.playlist == null || PlayingService.playlist.isEmpty()) {
            throw new AssertionError("no tracks found; give a music folder with -Dmusic=<folder>");
        }
        // The phone's player loads the track its panel shows.
        phone.loadTrack(PlayingService.currentIndex);
        TestHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return PlayingService.remoteHelper != null && PlayingService.player.duration > 0;
        });
        MainWearActivity watch = Robolectric.buildActivity(MainWearActivity.class).setup().get();
        TextView title = watch.playbackFragment.getView().findViewById(R.id.textTitle);
        TestHost.waitFor(() -> title.getText().length() > 0);
        System.out.println("watch shows: " + title.getText());

        View play = watch.playbackFragment.getView().findViewById(R.id.framePlay);
        long now = SystemClock.uptimeMillis();
        play.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        play.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        TestHost.waitFor(() -> PlayingService.isPlaying);
        System.out.println("phone playing after the watch's play: " + PlayingService.isPlaying);

        ((ViewPager) watch.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        TestHost.idle();
        TestHost.screenshot(watch, "target/watch.png");
    }
}
