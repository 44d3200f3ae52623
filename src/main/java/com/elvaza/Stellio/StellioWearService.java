/*
 * Turns "/track_change" data items into a notification while running in the background. onCreate
 * connects a Wearable API client, which is used to load the cover image, and onDestroy disconnects
 * it. A changed item at that path that has an artist and no true "skipNotif" flag is passed with
 * its title, play state and image to createNotif. That method posts a notification whose wearable
 * display opens NotifWearActivity and whose tap opens MainWearActivity.
 */
package com.elvaza.Stellio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.List;

public class StellioWearService extends WearableListenerService{
	private GoogleApiClient mGoogleApiClient;

	@Override
	public void onCreate() {
		super.onCreate();
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Wearable.API)
				.build();
		mGoogleApiClient.connect();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mGoogleApiClient.disconnect();
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		super.onDataChanged(dataEvents);
		// Events are frozen into a list so the buffer can be closed before they are read.
		List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
		dataEvents.close();
		for (DataEvent event : events) {
			// Deleted items are skipped, and only the first "/track_change" item is used, because
			// the loop breaks there even when no notification is made.
			if (event.getType() != DataEvent.TYPE_CHANGED){
				continue;
			}
			Uri uri = event.getDataItem().getUri();
			String path = uri != null ? uri.getPath() : null;
			if ("/track_change".equals(path)){
				DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
				boolean skipNotif = dataMap.getBoolean("skipNotif", false);
				if (!skipNotif) {
					String artist = dataMap.getString("artist");
					if (artist != null) {
						Asset asset = dataMap.getAsset("image");
						Bitmap bitmap = WearUtils.loadBitmapFromAsset(mGoogleApiClient, asset);
						String title = dataMap.getString("title");
						boolean playing = dataMap.getBoolean("playing");
						createNotif(bitmap, playing, title, artist);
					}
				}
				break;
			}
		}
	}

	/**
	 * FLAG_UPDATE_CURRENT gives the existing display intent the new extras, which
	 * NotifWearActivity reads in onCreate, and the fixed id 129 makes each post replace the
	 * previous notification. The artist is shown as the title and the track title as the text; a
	 * null bitmap falls back to the fallback_cover drawable.
	 */
	private void createNotif(Bitmap bitmap, boolean playing, String title,
			String artist) {
		PendingIntent intentDisplay = PendingIntent.getActivity(this, 1, new Intent(this, NotifWearActivity.class).
				putExtra("playing", playing).
				putExtra("title", title).
				putExtra("artist", artist), PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent intent = PendingIntent.getActivity(this, 5, new Intent(this, MainWearActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(this).
				setAutoCancel(false).
				setOngoing(false).
				setContentText(title).
				setContentTitle(artist).
				setSmallIcon(R.drawable.ic_launcher).
				setContentIntent(intent).
				setPriority(Notification.PRIORITY_MAX).
				extend(new Notification.WearableExtender().setDisplayIntent(intentDisplay).setBackground(bitmap != null ? bitmap : BitmapFactory.decodeResource(getResources(), R.drawable.fallback_cover))).
				build();

		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(129, notification);
	}
}
