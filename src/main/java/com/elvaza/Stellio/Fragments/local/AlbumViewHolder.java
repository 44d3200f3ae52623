/*
 * Holds the child views of one album row, found once so AlbumAdapter can reuse them when it
 * rebinds a recycled row.
 */
package com.elvaza.Stellio.Fragments.local;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.Stellio.R;

class AlbumViewHolder {
	public final ImageView image;
	/**
	 * AlbumAdapter puts the album title in this view and the artist in artist.
	 */
	public final TextView albumArtist;
	public final TextView artist;
	public final ImageView dots;

	public AlbumViewHolder(View parent) {
		image = parent.findViewById(R.id.imageSongPicture);
		albumArtist = parent.findViewById(R.id.textAlbumArtist);
		artist = parent.findViewById(R.id.textOnlyArtist);
		dots = parent.findViewById(R.id.imageDots);
	}
}
