/*
 * Loads cover images one at a time in the background with the CoversDialog's imageLoader and hands
 * each one to the dialog as it arrives. Each bitmap is published with its position in the uri
 * list. onProgressUpdate runs on the main thread and adds the bitmap at that position, or shows an
 * error toast when loading gave null. cancelLoading stops the loop between images.
 */
package com.elvaza.Stellio.Dialogs;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Utils.ToastUtils;

class CoverLoadTask extends AsyncTask<String, Object, Void> {
	private volatile boolean stopped = false;
	private volatile int index = 0;
	final CoversDialog dialog;

	CoverLoadTask(CoversDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	protected Void doInBackground(String... uris) {
		return loadImages(uris);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected Void loadImages(String... uris) {
		for (String uri : uris) {
			if (stopped || isCancelled())
				break;
			Bitmap bmp = dialog.imageLoader.loadImageSync(uri);
			publishProgress(bmp, index);
			// The index also advances for failed images, so positions follow uri order. With uris
			// a, b, c and b failing, a goes to 0, a toast shows, and c goes to 2.
			index++;
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		Bitmap bmp = (Bitmap) values[0];
		if (bmp == null) {
			ToastUtils.showToast(dialog.getString(R.string.error), dialog.getActivity());
		} else {
			dialog.addBitmap((Integer) values[1], bmp);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	/**
	 * The flag stops the loop before the next uri. A loadImageSync call already running is not
	 * interrupted.
	 */
	public void cancelLoading() {
		stopped = true;
		cancel(false);
	}
}
