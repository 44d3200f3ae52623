/*
 * Caches the four child views of a friend row, looked up once by id, so FriendsAdapter can rebind
 * a recycled row without calling findViewById again.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Views.RoundedImageView;

class FriendViewHolder {
	public final RoundedImageView picture;
	public final TextView name;
	public final TextView status;
	public final LinearLayout container;

	public FriendViewHolder(View root) {
		picture = (RoundedImageView) root.findViewById(R.id.imageSongPicture);
		// Name and status reuse the album-artist and track-count ids of the shared item_group
		// layout.
		name = (TextView) root.findViewById(R.id.textAlbumArtist);
		status = (TextView) root.findViewById(R.id.textCountTracks);
		container = (LinearLayout) root.findViewById(R.id.linearAlbumArtist);
	}
}
