/*
 * Holds the name, track count and dots views of a genre row for reuse.
 */
package com.elvaza.Stellio.Fragments.local;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.Stellio.R;

class GenreViewHolder {
	public final TextView name;
	public final TextView trackCount;
	public final ImageView dots;

	public GenreViewHolder(View view) {
		name = view.findViewById(R.id.textAlbumArtist);
		trackCount = view.findViewById(R.id.textCountTracks);
		dots = view.findViewById(R.id.imageDots);
	}
}
