/*
 * Middle widget that handles the same four events as the larger variant but draws the current
 * track with a 42 dp cover.
 */
package com.elvaza.Stellio.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.elvaza.Stellio.R;

public class MiddleWidget extends AbstractWidget {
    
    @Override
    protected void updateWidget(String event, AppWidgetManager manager, int[] ids, Context context) {
        switch (event) {
            case "Stellio.TrackChanged":
            case "Stellio.Reload_image":
                // A full rebuild replaces every view, so buildViews binds the click intents again.
                RemoteViews views = buildViews(context);
                manager.updateAppWidget(ids, views);
                break;
            case "Stellio.Play":
                views = new RemoteViews(context.getPackageName(), R.layout.widget_middle);
                applyPlayState(views);
                // The partial update touches only the play icon; the other views keep their last
                // state.
                manager.partiallyUpdateAppWidget(ids, views);
                break;
            case "empty_update":
                views = new RemoteViews(context.getPackageName(), R.layout.widget_middle);
                applyDefaults(context, views);
                // Full update with defaults, sent when onUpdate finds no playable entry.
                manager.updateAppWidget(ids, views);
                break;
        }
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews views;
        views = new RemoteViews(context.getPackageName(), R.layout.widget_middle);

        applyCurrentTrack(context, views, 42);
        applyPlayState(views);
        bindClickIntents(views, context);
        return views;
    }
}
