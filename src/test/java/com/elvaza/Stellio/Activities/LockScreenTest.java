/*
 * Checks the lock screen that a screen-off broadcast starts: its track text, horizontal flings
 * that change track, the play button, closing by an upward drag or fling, and staying closed when
 * the setting is off or after the Close action. screenOff reads the started intent and builds that
 * activity with window focus, and gesture feeds it timed MotionEvents.
 */
package com.elvaza.Stellio.Activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.TestHost;
import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Services.PlayingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        ArrayList<Audio> tracks = TestHost.shippedTracks();
        // The user turned the lock screen on; repeat one keeps the 3 s tracks from moving on.
        SettingsFragment.getAppPreferences().edit().putBoolean("lockscreen", true).putBoolean("loop_save", true).commit();
        activity = TestHost.startApp();
        TestHost.play(activity, tracks, 0);
        // Clears the intents recorded while starting and playing, so screenOff and the null checks
        // see only what a screen-off broadcast starts.
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void opensOnScreenOffShowsTheTrackAndFlingsChangeIt() {
        LockScreenActivity lock = screenOff();
        assertEquals("First Song", text(lock, R.id.textTitle));
        assertEquals("Alpha Band", text(lock, R.id.textArtist));
        assertTrue(lock.findViewById(R.id.imagePlay).isSelected());

        // 10 moves over 100 ms from x 300 to x 20 near the bottom edge make a left fling to the
        // next track; the reverse swipe goes back.
        swipe(lock, 300, 20, 10);
        TestHost.waitFor(() -> "Second Song".equals(text(lock, R.id.textTitle)));
        swipe(lock, 20, 300, 10);
        TestHost.waitFor(() -> "First Song".equals(text(lock, R.id.textTitle)));

        lock.findViewById(R.id.imagePlay).performClick();
        TestHost.runServices();
        TestHost.waitFor(() -> !lock.findViewById(R.id.imagePlay).isSelected());
        assertFalse(PlayingService.isPlaying);
    }

    @Test
    public void dragOrFlingUpCloses() {
        LockScreenActivity lock = screenOff();
        View content = lock.findViewById(R.id.linearLockContent);
        int height = content.getHeight();
        // Let go halfway: the content springs back.
        drag(lock, height - 10, height / 2, 20, true);
        assertFalse(lock.isFinishing());
        assertEquals(0f, content.getTranslationY(), 0f);
        // Dragged all the way up it closes.
        drag(lock, height - 10, -20, 40, false);
        assertTrue(lock.isFinishing());

        LockScreenActivity flung = screenOff();
        // 3 steps take 60 ms, 20 ms apart, then a lift: a fast fling, and a second of main looper
        // time lets the closing run before the check.
        drag(flung, height - 10, height / 2, 3, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(flung.isFinishing());
    }

    @Test
    public void staysClosedWhenSwitchedOffOrNotInTheForeground() {
        SettingsFragment.getAppPreferences().edit().putBoolean("lockscreen", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestHost.idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        SettingsFragment.getAppPreferences().edit().putBoolean("lockscreen", true).commit();
        // With the setting back on, the Close action and the service work it starts still keep the
        // next screen-off from starting anything.
        activity.sendAction("Stellio.Close");
        TestHost.runServices();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestHost.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private LockScreenActivity screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestHost.idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());
        // The shown window gets the focus, as on a device.
        return Robolectric.buildActivity(LockScreenActivity.class, started).setup().windowFocusChanged(true).get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A quick horizontal fling along the bottom edge, clear of the play button. */
    private static void swipe(Activity a, float fromX, float toX, int steps) {
        float y = a.findViewById(R.id.linearLockContent).getHeight() - 5;
        gesture(a, fromX, y, toX, y, steps, 100);
    }

    /** An upward drag along the left edge; slow drags are let go without a fling. */
    private static void drag(Activity a, float fromY, float toY, int steps, boolean release) {
        // 3 or fewer steps take 60 ms in all, more take 3000 ms; a negative ms tells gesture to
        // leave the finger down.
        long ms = steps <= 3 ? 60 : 3000;
        gesture(a, 10, fromY, 10, toY, steps, release ? ms : -ms);
    }

    private static void gesture(Activity a, float x1, float y1, float x2, float y2, int steps, long ms) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // The sign of ms only chooses whether an ACTION_UP follows; its size is the gesture's span
        // either way.
        long span = Math.abs(ms);
        for (int i = 1; i <= steps; i++) {
            // Step i of n sits at fraction i/n of the path and of the span: for span 60 and 3
            // steps the moves come at t + 20, 40 and 60 ms.
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + span * i / steps, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps, 0));
        }
        if (ms > 0) a.dispatchTouchEvent(MotionEvent.obtain(t, t + span, MotionEvent.ACTION_UP, x2, y2, 0));
        TestHost.idle();
    }
}
