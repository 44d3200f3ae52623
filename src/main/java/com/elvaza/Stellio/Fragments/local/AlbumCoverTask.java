/*
 * Loads one album cover off the main thread for a row that AlbumAdapter has just bound. When the
 * load finishes, the result is applied only if the holder still shows the same row. It then either
 * caches the bitmap in the fragment's albumCache or marks the row in noCoverFlags, and fades in
 * the image in both cases.
 */
package com.elvaza.Stellio.Fragments.local;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Tasks.AlbumArtTask;

class AlbumCoverTask extends AsyncTask<Void, Void, Bitmap> {
	final AlbumViewHolder holder;
	final String album;
	final long albumId;
	final int position;
	final AlbumAdapter outer;

	AlbumCoverTask(AlbumAdapter outer, AlbumViewHolder holder, String album, long albumId, int position) {
		this.outer = outer;
		this.holder = holder;
		this.album = album;
		this.albumId = albumId;
		this.position = position;
	}

	@Override
	protected Bitmap doInBackground(Void... args) {
		// Uses the measured width for both sides, so the requested bitmap is square.
		int size = holder.image.getMeasuredWidth();
		return AlbumArtTask.loadBitmapFromPath(album, albumId, size, size, MyApplication.getInstance());
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		super.onPostExecute(bitmap);
		// getView retags the dots with each new position, so a mismatch means the view was
		// recycled to another row and the result is dropped.
		if ((Integer) holder.dots.getTag() == position) {
			if (bitmap == null) {
				// Marks the row so later binds show the placeholder directly instead of starting
				// another load.
				outer.noCoverFlags[position] = true;
				Animation animation = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.middle_fade_in);
				holder.image.setImageResource(R.drawable.ic_album_list);
				holder.image.startAnimation(animation);
			} else {
				// Cached under the album name, the same key getView looks up.
				outer.fragment.albumCache.put(album, bitmap);
				Animation animation = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.middle_fade_in);
				holder.image.setImageBitmap(bitmap);
				holder.image.startAnimation(animation);
			}
		}
	}
}
