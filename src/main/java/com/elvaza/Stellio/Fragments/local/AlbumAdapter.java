/*
 * Shows the albums from the track database as list rows, either all albums or only one artist's
 * albums when the fragment has an artist name set. queryCursor runs the matching SQL query and
 * resets the per-row noCoverFlags array, and getView binds each row from the cursor. Covers come
 * from the fragment's albumCache or, on a cache miss, from an AlbumCoverTask. That task writes
 * back into the cache or into noCoverFlags, so later binds of the same row skip reloading.
 */
package com.elvaza.Stellio.Fragments.local;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import com.elvaza.Stellio.Adapters.CursorMenuAdapter;
import com.elvaza.Stellio.Adapters.MenuActionListener;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.R;

class AlbumAdapter extends CursorMenuAdapter {
	public AlbumAdapter(AlbumFragment fragment, Context context, MenuActionListener actionListener, int menu) {
		super(context, actionListener, menu);
		this.fragment = fragment;
	}

	/**
	 * Owner of artistName and albumCache, both read on every query or bind.
	 */
	final AlbumFragment fragment;
	/**
	 * True at a row position once its cover load returned nothing, so that row shows the
	 * placeholder icon without another load.
	 */
	boolean[] noCoverFlags;

	/**
	 * The filter is wrapped in wildcards, so filter "ab" becomes "%ab%" and matches any album
	 * containing "ab"; the artist query also drops albums named MediaStore.UNKNOWN_STRING.
	 */
	@Override
	public Cursor queryCursor(String filter) {
		Cursor cursor;
		if (fragment.artistName == null) {
			cursor = PlaylistDatabase.getInstance().database.rawQuery(ALBUMS_QUERY, new String[]{"%" + filter + "%"});
		} else {
			cursor = PlaylistDatabase.getInstance().database.rawQuery(ALBUM_ARTISTS_QUERY, new String[]{fragment.artistName, "%" + filter + "%", MediaStore.UNKNOWN_STRING});
		}

		int length = cursor.getCount();
		// noCoverFlags is indexed by row position, so it is replaced when the row count changes. A
		// new query with the same count clears the earlier flags.
		if (noCoverFlags == null || noCoverFlags.length != length) {
			noCoverFlags = new boolean[length];
		} else {
			Arrays.fill(noCoverFlags, false);
		}

		return cursor;
	}

	/**
	 * Returns the album name from column 0 of the row at position i.
	 */
	@Override
	public Object getItem(int i) {
		cursor.moveToPosition(i);
		return cursor.getString(0);
	}

	/**
	 * Recycles row views through their tag-held AlbumViewHolder, and picks the cover in a fixed
	 * order: the no-cover placeholder first, then a cached bitmap, then a background load.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final AlbumViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_album, parent, false);
			holder = new AlbumViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (AlbumViewHolder) convertView.getTag();
		}

		if (highlightPosition == position) {
			convertView.setBackgroundResource(R.drawable.track_selector_reverse);
		} else {
			convertView.setBackgroundDrawable(null);
		}

		cursor.moveToPosition(position);
		final String album = cursor.getString(0);
		final long albumId = cursor.getLong(2);

		holder.artist.setText(cursor.getString(1));
		holder.albumArtist.setText(album);

		// The position tag lets AlbumCoverTask see whether the recycled view still shows this row
		// when its load finishes.
		holder.dots.setTag(position);
		holder.dots.setOnClickListener(this);

		if (noCoverFlags[position]) {
			holder.image.setImageResource(R.drawable.ic_album_list);
		} else {
			Bitmap bitmap = (Bitmap) fragment.albumCache.get(album);
			if (bitmap != null) {
				holder.image.setImageBitmap(bitmap);
			} else {
				// Clears the image so a recycled view does not keep showing the previous row's
				// cover while the load runs.
				holder.image.setImageDrawable(null);
				AlbumCoverTask task = new AlbumCoverTask(this, holder, album, albumId, position);
				// SERIAL_EXECUTOR runs the cover loads one after another rather than in parallel.
				task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			}
		}

		return convertView;
	}

	/**
	 * NOCASE grouping merges albums whose names differ only in letter case into one row, and that
	 * row takes its artist and album_id from one of the grouped tracks.
	 */
	private static final String ALBUMS_QUERY = "SELECT album,artist,album_id" +
			" FROM alltracks" +
			" GROUP BY album " +
			" COLLATE NOCASE" +
			" HAVING album LIKE ?" +
			" ORDER BY album COLLATE NOCASE ASC";

	/**
	 * WHERE keeps only the artist's rows before grouping; HAVING runs after grouping, so the album
	 * checks test the row picked for each group.
	 */
	private static final String ALBUM_ARTISTS_QUERY = "SELECT album,artist,album_id" +
			" FROM alltracks" +
			" WHERE artist = ?" +
			" GROUP BY album " +
			" COLLATE NOCASE" +
			" HAVING album LIKE ?" +
			" AND album != ?" +
			" ORDER BY album COLLATE NOCASE ASC";
}
