/*
 * Small widget showing the current track with a 75 dp cover, a position counter and the playback
 * buttons. It extends AbstractWidget, so it has no progress alarm.
 */
package com.elvaza.Stellio.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;

public class SmallPrwWidget extends AbstractWidget {

    @Override
    protected void updateWidget(String event, AppWidgetManager manager, int[] ids, Context context) {
        switch (event) {
            case "Stellio.TrackChanged":
            case "Stellio.Reload_image":
                RemoteViews views = buildViews(context);
                manager.updateAppWidget(ids, views);
                break;
            case "Stellio.Play":
                views = new RemoteViews(context.getPackageName(), R.layout.widget_small_prw);
                applyPlayState(views);
                // Only the play icon is pushed, merged into what the widget already shows.
                manager.partiallyUpdateAppWidget(ids, views);
                break;
            case "empty_update":
                views = new RemoteViews(context.getPackageName(), R.layout.widget_small_prw);
                applyDefaults(context, views);
                manager.updateAppWidget(ids, views);
                break;
        }
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews views;
        // Requires a valid current playlist entry, which AbstractWidget checks before updateWidget
        // runs.
        views = new RemoteViews(context.getPackageName(), R.layout.widget_small_prw);

        applyCurrentTrack(context, views, 75);
        applyPlayState(views);

        bindClickIntents(views, context);
        // Shows the one-based position: index 0 of 4 entries gives 1, then the of string, then 4.
        views.setTextViewText(R.id.textCount, PlayingService.getCurrentIndex() + 1 + " " + context.getResources().getString(R.string.of) + " " +
                PlayingService.playlist.size());
        return views;
    }
}
