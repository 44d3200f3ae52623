/*
 * Places five kinds of home screen widget, starts the app and plays the shipped tracks through
 * TestHost, then checks that every widget shows the current track and that widget buttons move
 * PlayingService between tracks and pause it. A second test checks that the two progress widgets
 * schedule alarms while playing, refresh elapsed time, progress and total when those alarms fire,
 * and leave no alarm once playback pauses. The HomeScreen shadow reapplies partial updates onto
 * the views the shadow manager holds. The view and text helpers read those merged views.
 */
package com.elvaza.Stellio.Widgets;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.TestHost;
import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Services.PlayingService;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.HomeScreen.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private ArrayList<Audio> tracks;

    @Before
    public void setUp() throws Exception {
        // Resetting first stops player state and preferences from one test leaking into the next,
        // before loop_save is written.
        TestHost.reset();
        tracks = TestHost.shippedTracks();
        // Repeat one keeps the 3 s tracks from moving on by themselves.
        SettingsFragment.getAppPreferences().edit().putBoolean("loop_save", true).commit();
    }

    @Test
    public void widgetsShowThePlayingTrackAndTheirButtonsDriveThePlayer() {
        SettingsFragment.getAppPreferences().edit().putString("last_title", "Saved Song").commit();
        // types and layouts are parallel arrays: index i pairs a provider class with its layout,
        // so ids[1] is SmallBiggerWidget and ids[2] is SmallPrwWidget, the two checked for the
        // track count.
        Class<?>[] types = {SmallWidget.class, SmallBiggerWidget.class, SmallPrwWidget.class, MiddleWidget.class, MiddleBiggerWidget.class};
        int[] layouts = {R.layout.widget_small, R.layout.widget_small_bigger, R.layout.widget_small_prw, R.layout.widget_middle, R.layout.widget_middle_bigger};
        int[] ids = new int[5];
        for (int i = 0; i < 5; i++) {
            // The raw cast lets a Class<?> element pass where createWidget expects a provider
            // class.
            ids[i] = widgets.createWidget((Class) types[i], layouts[i]);
            // Placed before anything plays, a widget shows the last track saved.
            assertEquals("Saved Song", text(ids[i], R.id.widgetTitle));
        }
        MainActivity activity = TestHost.startApp();
        TestHost.play(activity, tracks, 0);
        for (int id : ids) {
            assertEquals("First Song", text(id, R.id.widgetTitle));
            assertEquals("Alpha Band", text(id, R.id.widgetArtist));
        }
        // The first of three shipped tracks is playing, so index 0 of 3 is shown as "1 of 3".
        assertEquals("1 of 3", text(ids[2], R.id.textCount));

        // The click fires the widget's pending intent, and click then runs the started services.
        // The wait polls until the service has moved to index 1.
        click(ids[0], R.id.widgetNext);
        TestHost.waitFor(() -> PlayingService.currentIndex == 1);
        for (int id : ids) assertEquals("Second Song", text(id, R.id.widgetTitle));
        assertEquals("2 of 3", text(ids[1], R.id.textCount));

        // Previous is pressed on a different widget from Next, and the result is read from yet
        // another, so all widgets must share the player's state.
        click(ids[3], R.id.widgetPrevious);
        TestHost.waitFor(() -> PlayingService.currentIndex == 0);
        assertEquals("First Song", text(ids[4], R.id.widgetTitle));

        // Play toggles playback. It was playing, so this pauses it, and every widget must switch
        // its button to the play drawable.
        click(ids[4], R.id.widgetPlay);
        TestHost.waitFor(() -> !PlayingService.isPlaying);
        for (int id : ids) assertEquals(R.drawable.dr_widget_play, shadowOf(((ImageView) view(id, R.id.widgetPlay)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void progressWidgetsTickOnTheAlarmWhilePlaying() throws Exception {
        int small = widgets.createWidget(SmallWidget.class, R.layout.widget_small);
        int bigger = widgets.createWidget(SmallBiggerWidget.class, R.layout.widget_small_bigger);
        MainActivity activity = TestHost.startApp();
        TestHost.play(activity, tracks, 0);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // One alarm is expected for each of the two progress widgets placed above.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        // Waiting for position 1 ensures the forced tick reports time past zero.
        TestHost.waitFor(() -> PlayingService.player.getPosition() >= 1);
        // Robolectric's alarm manager only records alarms, so each alarm's pending intent is sent
        // by hand to imitate a tick.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarm.operation.send();
        // Runs the work the sent intents queued, so the widget views are updated before they are
        // read.
        TestHost.idle();
        for (int id : new int[]{small, bigger}) {
            // Either 0:01 or 0:02 is accepted to allow for timing between the wait and the tick.
            // The actual text is the failure message.
            assertTrue(text(id, R.id.textElapsed), text(id, R.id.textElapsed).matches("0:0[12]"));
            // One second of a three-second track gives 33 on a scale of 100.
            assertTrue(((ProgressBar) view(id, R.id.progressBar)).getProgress() >= 33);
            assertEquals("0:03", text(id, R.id.textTotal));
        }
        // Toggles playback off, after which no alarm may stay scheduled.
        activity.sendAction("Stellio.Play");
        TestHost.waitFor(() -> !PlayingService.isPlaying);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    private View view(int widget, int id) {
        return widgets.getViewFor(widget).findViewById(id);
    }

    private String text(int widget, int id) {
        return ((TextView) view(widget, id)).getText().toString();
    }

    private void click(int widget, int id) {
        view(widget, id).performClick();
        // Services started by the click's pending intent run only when this is called.
        TestHost.runServices();
    }

    /** The home screen's part: merges partial updates into the widget's views (Robolectric's manager drops them). */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            // reapply applies only the actions in these RemoteViews to the existing view tree, so
            // content from earlier full updates stays and the partial changes merge into it.
            for (int id : ids) views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }
}
