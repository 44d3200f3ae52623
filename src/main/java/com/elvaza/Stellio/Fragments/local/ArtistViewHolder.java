/*
 * Holds the name, track count and dots views of an artist row for reuse.
 */
package com.elvaza.Stellio.Fragments.local;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.Stellio.R;

class ArtistViewHolder {
	public final TextView name;
	public final TextView trackCount;
	public final ImageView dots;

	public ArtistViewHolder(View convertView) {
		name = convertView.findViewById(R.id.textAlbumArtist);
		trackCount = convertView.findViewById(R.id.textCountTracks);
		dots = convertView.findViewById(R.id.imageDots);
	}
}
