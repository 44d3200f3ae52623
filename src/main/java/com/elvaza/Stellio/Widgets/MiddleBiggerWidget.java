/*
 * Larger middle widget: track changes and image reloads rebuild the whole view with a 150 dp
 * cover, play events swap only the play icon, and empty updates show saved defaults.
 */
package com.elvaza.Stellio.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.elvaza.Stellio.R;

public class MiddleBiggerWidget extends AbstractWidget {
    
    @Override
    protected void updateWidget(String event, AppWidgetManager manager, int[] ids, Context context) {
        switch (event) {
            case "Stellio.TrackChanged":
            case "Stellio.Reload_image":
                RemoteViews views = buildViews(context);
                manager.updateAppWidget(ids, views);
                break;
            case "empty_update":
                views = new RemoteViews(context.getPackageName(), R.layout.widget_middle_bigger);
                applyDefaults(context, views);
                manager.updateAppWidget(ids, views);
                break;
            case "Stellio.Play":
                views = new RemoteViews(context.getPackageName(), R.layout.widget_middle_bigger);
                applyPlayState(views);
                // A partial update merges into the views already shown, so title, cover and click
                // bindings stay as they were.
                manager.partiallyUpdateAppWidget(ids, views);
                break;
        }
    }

    /**
     * Needs a valid current playlist entry, which the base class checks before calling
     * updateWidget.
     */
    private static RemoteViews buildViews(Context context) {
        RemoteViews views;
        views = new RemoteViews(context.getPackageName(), R.layout.widget_middle_bigger);

        applyCurrentTrack(context, views, 150);
        applyPlayState(views);
        bindClickIntents(views, context);
        return views;
    }
}
