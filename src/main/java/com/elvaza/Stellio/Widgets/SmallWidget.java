/*
 * Redraws the small home-screen widget according to the broadcast action it receives. Progress
 * ticks and play-state changes use partial updates that change only those views. Track changes,
 * image reloads and the empty state send a full RemoteViews that replaces the widget's layout, so
 * createViews must set every part. After a track or play-state action, or any unlisted action, the
 * alarm is scheduled while playback runs and cancelled otherwise.
 */
package com.elvaza.Stellio.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;

public class SmallWidget extends AbstractProgressWidget {
    @Override
    protected void updateWidget(final String action, final AppWidgetManager appWidgetManager,
                                final int[] appWidgetIds, final Context context) {
        switch (action) {
            case "SmallWidget.Update":
                // While paused the tick does nothing, and the early return leaves the alarm
                // untouched.
                if (PlayingService.isPlaying) {
                    final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_small);
                    updateProgressViews(views);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                }
                return;

            case "empty_update":
                final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_small);
                applyDefaults(context, views);
                appWidgetManager.updateAppWidget(appWidgetIds, views);
                return;

            case "Stellio.TrackChanged":
            case "Stellio.Reload_image":
                appWidgetManager.updateAppWidget(appWidgetIds, createViews(context));
                break;

            case "Stellio.Play":
                final RemoteViews playViews = new RemoteViews(context.getPackageName(), R.layout.widget_small);
                applyPlayState(playViews);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, playViews);
                break;
        }

        if (PlayingService.isPlaying) {
            scheduleAlarm(context);
        } else {
            cancelAlarm(context);
        }
    }

    /**
     * Builds the complete widget state, including click intents, since updateAppWidget discards
     * what was shown before.
     */
    private static RemoteViews createViews(final Context context) {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_small);
        applyCurrentTrack(context, remoteViews, 75);
        applyPlayState(remoteViews);
        updateProgressViews(remoteViews);
        bindClickIntents(remoteViews, context);
        return remoteViews;
    }

    @Override
    protected String getAction() {
        return "SmallWidget.Update";
    }
}
