/*
 * Builds the rows of the downloads list and turns taps on them into calls on the
 * DownloadingDialog's downloadingService. Rows for unfinished items show a state button, sizes and
 * a percentage. Rows for completed items show the name and the file path. Both buttons carry their
 * row position as a tag, and onClick uses it to pick the item and the service call. The list is
 * redrawn after every tap, and the dialog is dismissed when a delete leaves items empty.
 */
package com.elvaza.Stellio.Dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvaza.Stellio.Adapters.ItemListAdapter;
import com.elvaza.Stellio.Datas.DownloadData;
import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.R;

import java.util.ArrayList;

class DownloadAdapter extends ItemListAdapter implements
		View.OnClickListener {
	/**
	 * Gives access to downloadingService, which may be null, and is dismissed when the list
	 * becomes empty.
	 */
	final DownloadingDialog dialog;

	public DownloadAdapter(DownloadingDialog dialog, Context context,
			ArrayList<DownloadData> items) {
		super(context, items);
		this.dialog = dialog;
	}

	/**
	 * A new row is inflated on every call, so the layout can differ by state without checking what
	 * convertView holds.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		DownloadData data = (DownloadData) items.get(position);
		// state 4 is a finished download
		if (data.state != DownloadData.STATE_COMPLETED) {
			v = inflater.inflate(R.layout.item_download_proc, parent, false);
			ImageView stateImage = (ImageView) v.findViewById(R.id.imageState);
			View imageDelete = v.findViewById(R.id.imageDelete);
			// onClick reads this position back to find the item.
			imageDelete.setTag(position);
			imageDelete.setOnClickListener(this);
			View error = v.findViewById(R.id.textError);

			switch (data.state) {
			// Started and paused rows use the same play drawable and differ only in the selected
			// flag.
			case DownloadData.STATE_STARTED:
				error.setVisibility(View.GONE);
				stateImage.setImageResource(R.drawable.dr_c_play);
				stateImage.setSelected(true);
				stateImage.setTag(position);
				stateImage.setOnClickListener(this);
				break;

			case DownloadData.STATE_PAUSED:
				error.setVisibility(View.GONE);
				stateImage.setImageResource(R.drawable.dr_c_play);
				stateImage.setSelected(false);
				stateImage.setTag(position);
				stateImage.setOnClickListener(this);
				break;
			case DownloadData.STATE_STOPPED:
				// failed: show the error text and a reload button
				error.setVisibility(View.VISIBLE);
				stateImage.setImageResource(R.drawable.dr_reload);
				stateImage.setSelected(true);
				stateImage.setTag(position);
				stateImage.setOnClickListener(this);
				break;
			case 0:
				// queued
				error.setVisibility(View.GONE);
				// Queued rows get no state listener, so tapping their icon does nothing.
				stateImage.setOnClickListener(null);
				stateImage.setImageResource(R.drawable.icon_queue);
				break;
			}

			int progress = 0;
			float kB = 1024f;
			float MB = kB * kB;
			// Both counters must be non-zero, which also avoids dividing by zero. For example,
			// 3,145,728 of 10,485,760 bytes gives round(30.0) = 30, and the size text reads "3.0
			// MB/10.0 MB".
			if (data.downloadedBytes != 0 && data.totalBytes != 0) {
				progress = Math
						.round(data.downloadedBytes * 100f / data.totalBytes);
			}
			((TextView) v.findViewById(R.id.textSize)).setText(String
					.format("%.1f MB/%.1f MB", data.downloadedBytes / MB,
							data.totalBytes / MB));
			ProgressBar progressBar = (ProgressBar) v
					.findViewById(R.id.progressBar);
			progressBar.setIndeterminate(false);
			progressBar.setProgress(progress);

			LayerDrawable layers = (LayerDrawable) progressBar
					.getProgressDrawable();
			Drawable progressDrawable = layers
					.findDrawableByLayerId(android.R.id.progress);
			// Only the progress layer is tinted, with the playback screen's current color filter.
			progressDrawable.setColorFilter(PlaybackFragment.currentColorFilter);

			((TextView) v.findViewById(R.id.textProgress)).setText(progress
					+ "%");

			((TextView) v.findViewById(R.id.textName)).setText(data.displayName);
		} else {
			v = inflater.inflate(R.layout.item_download_comp, parent, false);
			((TextView) v.findViewById(R.id.textName)).setText(data.displayName);
			((TextView) v.findViewById(R.id.textPath)).setText(data.filePath);
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		// The tag is the position that getView stored on this button.
		int index = (Integer) v.getTag();
		switch (v.getId()) {
		case R.id.imageState:
			DownloadData data = (DownloadData) items.get(index);
			switch (data.state) {
			// A running download calls refreshNotification, a paused one calls resumeDownload, and
			// a failed one calls redownload with its position. With no service set, only the list
			// is redrawn.
			case DownloadData.STATE_STARTED:
				if (dialog.downloadingService != null) {
					dialog.downloadingService.refreshNotification();
				}
				notifyDataSetChanged();
				break;
			case DownloadData.STATE_PAUSED:
				if (dialog.downloadingService != null) {
					dialog.downloadingService.resumeDownload();
				}
				notifyDataSetChanged();
				break;
			case DownloadData.STATE_STOPPED:
				if (dialog.downloadingService != null) {
					dialog.downloadingService
							.redownload(index);
				}
				notifyDataSetChanged();
				break;
			}
			break;
		case R.id.imageDelete:
			if (dialog.downloadingService != null) {
				dialog.downloadingService.deleteDownload(
						index);
			}
			notifyDataSetChanged();
			// If items is empty after the delete, the dialog is closed with state loss allowed.
			if (items.size() == 0) {
				dialog.dismissAllowingStateLoss();
			}
			break;
		}
	}
};
