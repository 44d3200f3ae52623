/*
 * List adapter that renders User entries as item_group rows with a name, a status and an avatar.
 * Rows are recycled through a FriendViewHolder kept in the view's tag. Avatars load through the
 * image loader from MainActivity, with a placeholder icon. reset stops pending loads and empties
 * the loader's memory cache.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.elvaza.Stellio.Adapters.ArrayMenuAdapter;
import com.elvaza.Stellio.Adapters.MenuActionListener;
import com.elvaza.Stellio.Datas.User;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;

import java.util.ArrayList;

class FriendsAdapter extends ArrayMenuAdapter {
	public FriendsAdapter(Context context, ArrayList<?> objects,
	 MenuActionListener listener, int menuResId) {
		super(context, objects, listener, menuResId);
		imageLoader = MainActivity.getImageLoader(context);
		// Images are cached on disk only. The empty-friend icon is shown while loading, when the
		// URL is empty and when loading fails.
		DisplayImageOptions optionsPlayer = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisc(true)
		 .showImageForEmptyUri(R.drawable.icon_friend_empty).showImageOnFail(R.drawable.icon_friend_empty)
		 .showImageOnLoading(R.drawable.icon_friend_empty).build();
		displayOptions = optionsPlayer;
	}

	private final com.nostra13.universalimageloader.core.ImageLoader imageLoader;
	private final DisplayImageOptions displayOptions;

	@Override
	public void reset() {
		imageLoader.stop();
		imageLoader.clearMemoryCache();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_group, parent, false);
			holder = new FriendViewHolder(convertView);
			convertView.setTag(holder);
		} else
			holder = (FriendViewHolder) convertView.getTag();

		// The cast means the list given to the constructor must hold only User objects.
		User friend = (User) getItemAt(position);
		// A null first or last name appears as the text "null" in the joined string.
		holder.name.setText(friend.first_name + " " + friend.last_name);
		holder.status.setText(friend.status);
		// Called on every bind, so a recycled row is pointed at the current friend's photo rather
		// than keeping the previous one.
		imageLoader.displayImage(friend.photo_medium, holder.picture, displayOptions);
		return convertView;
	}
}
