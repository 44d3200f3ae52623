/*
 * Base app-widget provider that turns every received broadcast carrying an action into an
 * updateWidget call for all widget ids of the concrete subclass, provided the playlist has an
 * entry at the current index. onUpdate chooses between a full track refresh and an empty default
 * state. The static helpers fill RemoteViews from saved preferences, the current playlist entry,
 * its cover art and the play state, and bind the control buttons to PlayingService.
 */
package com.elvaza.Stellio.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Tasks.AlbumArtTask;
import com.elvaza.Stellio.Utils.ScreenUtils;

public abstract class AbstractWidget extends AppWidgetProvider {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The base class runs first, so standard widget broadcasts still reach onUpdate and the
        // other callbacks; those same actions then also reach updateWidget, where each subclass
        // decides by event name.
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (action != null) {
            // Helpers such as applyCurrentTrack index the playlist directly, so no update is sent
            // without a valid current entry.
            if (PlayingService.playlist != null && PlayingService.playlist.size() > PlayingService.currentIndex) {
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                if(manager != null) {
                    ComponentName me = new ComponentName(context, this.getClass());
                    int[] ids = manager.getAppWidgetIds(me);
                    // With no placed instances there is nothing to update.
                    if(ids.length >= 1){
                        updateWidget(action, manager, ids, context);
                    }
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        super.onUpdate(context, manager, appWidgetIds);

        if (PlayingService.playlist != null && PlayingService.playlist.size() > PlayingService.currentIndex) {
            updateWidget("Stellio.TrackChanged", manager, appWidgetIds, context);
        }
        else {
            updateWidget("empty_update", manager, appWidgetIds, context);
        }

    }

    protected abstract void updateWidget(String event, AppWidgetManager manager, int[] ids, Context context);

    /**
     * Used when no track is loaded: shows the last saved title and artist, or "<unknown>", with
     * the play icon and the fallback cover.
     */
    protected static RemoteViews applyDefaults(Context context, RemoteViews views){
        SharedPreferences prefs = SettingsFragment.getAppPreferences();

        views.setImageViewResource(R.id.widgetPlay, R.drawable.dr_widget_play);
        views.setTextViewText(R.id.widgetTitle, prefs.getString("last_title", "<unknown>"));
        views.setTextViewText(R.id.widgetArtist, prefs.getString("last_artist", "<unknown>"));
        views.setImageViewResource(R.id.widgetAlbum, R.drawable.fallback_cover_widget);

        bindClickIntents(views, context);

        return views;
    }

    /**
     * Callers must ensure the playlist holds the current index, as onReceive and onUpdate check.
     */
    protected static void applyCurrentTrack(Context context, RemoteViews views, int coverSize) {
        Audio currentAudio = (Audio) PlayingService.playlist.get(PlayingService.getCurrentIndex());
        views.setTextViewText(R.id.widgetTitle, currentAudio.getTitle());
        views.setTextViewText(R.id.widgetArtist, currentAudio.getArtist());

        applyCover(currentAudio, context, views, coverSize);
    }

    protected static void applyCover(Audio currentAudio, Context context, RemoteViews views, int coverSize) {
        // coverSize arrives in dp, for example 150 for the larger middle widget, and is converted
        // to pixels for the bitmap request.
        coverSize = ScreenUtils.dipToPixels(context, coverSize);
        Bitmap bitmap = AlbumArtTask.loadBitmapForAudio(currentAudio, coverSize, coverSize, context);
        if (bitmap != null) {
            views.setImageViewBitmap(R.id.widgetAlbum, bitmap);
        }
        else {
            views.setImageViewResource(R.id.widgetAlbum, R.drawable.fallback_cover_widget);
        }
    }

    protected static void applyPlayState(RemoteViews views) {
        // Shows the pause icon while playing and the play icon otherwise.
        int playDrawable = PlayingService.isPlaying ? R.drawable.dr_widget_pause : R.drawable.dr_widget_play;
        views.setImageViewResource(R.id.widgetPlay, playDrawable);
    }

    protected static void bindClickIntents(RemoteViews views, Context context) {
        final ComponentName cn = new ComponentName(context, PlayingService.class);
        // The three service intents differ only by action, which is enough to keep their
        // PendingIntents apart even though all use request code 0.
        Intent clickIntent = new Intent("Stellio.Play");
        clickIntent.setComponent(cn);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(R.id.widgetPlay, PendingIntent.getService(context, 0, clickIntent, 0));

        clickIntent = new Intent("Stellio.Next");
        clickIntent.setComponent(cn);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(R.id.widgetNext, PendingIntent.getService(context, 0, clickIntent, 0));

        clickIntent = new Intent("Stellio.Previous");
        clickIntent.setComponent(cn);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(R.id.widgetPrevious, PendingIntent.getService(context, 0, clickIntent, 0));

        // Tapping the cover opens MainActivity.
        clickIntent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, 0);
        views.setOnClickPendingIntent(R.id.widgetAlbum, pendingIntent);
    }
}
