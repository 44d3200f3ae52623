/*
 * Holds a playlist row's title text and overflow-dots image, found once by id so PlaylistAdapter
 * can rebind recycled rows.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.Stellio.R;

class PlaylistViewHolder {
	public final TextView title;
	public final ImageView dotsButton;

	public PlaylistViewHolder(View root) {
		title = (TextView) root.findViewById(R.id.textItem);
		dotsButton = (ImageView) root.findViewById(R.id.imageDots);
	}
}
