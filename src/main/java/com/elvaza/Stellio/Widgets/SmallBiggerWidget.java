/*
 * Progress widget whose full view shows the track, a 125 dp cover, progress texts and a position
 * counter. Its own alarm broadcast, named by getAction, refreshes only the progress views while
 * playing. Track, reload and play events, and any unlisted event, end by scheduling the alarm
 * during playback and cancelling it otherwise.
 */
package com.elvaza.Stellio.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;

public class SmallBiggerWidget extends AbstractProgressWidget {
    
    @Override
    protected void updateWidget(String event, AppWidgetManager manager, int[] ids, Context context) {
        switch (event) {
            case "Stellio.TrackChanged":
            case "Stellio.Reload_image":
                RemoteViews views = buildViews(context);
                manager.updateAppWidget(ids, views);
                break;
            case "empty_update":
                views = new RemoteViews(context.getPackageName(), R.layout.widget_small_bigger);
                applyDefaults(context, views);
                manager.updateAppWidget(ids, views);
                // Returning here skips the alarm check below, leaving any existing alarm
                // untouched.
                return;
            case "SmallBiggerWidget.Update":
                // Each alarm tick redraws only the progress views, and only during playback;
                // returning keeps the alarm running as scheduled.
                if (PlayingService.isPlaying) {
                    views = new RemoteViews(context.getPackageName(), R.layout.widget_small_bigger);
                    updateProgressViews(views);
                    manager.partiallyUpdateAppWidget(ids, views);
                }
                return;
            case "Stellio.Play":
                views = new RemoteViews(context.getPackageName(), R.layout.widget_small_bigger);
                applyPlayState(views);
                manager.partiallyUpdateAppWidget(ids, views);
                break;
        }

        if (PlayingService.isPlaying) {
            scheduleAlarm(context);
        }
        else {
            cancelAlarm(context);
        }
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_small_bigger);
        applyCurrentTrack(context, views, 125);
        applyPlayState(views);
        updateProgressViews(views);
        bindClickIntents(views, context);
        // Integer addition runs before concatenation: index 2 in a 10-entry playlist gives 3, then
        // the of string, then 10.
        views.setTextViewText(R.id.textCount, PlayingService.getCurrentIndex() + 1 + " " + context.getResources().getString(R.string.of) + " " +
                PlayingService.playlist.size());
        return views;
    }

    @Override
    protected String getAction() {
        return "SmallBiggerWidget.Update";
    }
}
