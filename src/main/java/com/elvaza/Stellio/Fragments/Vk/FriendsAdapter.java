package com.elvaza.Stellio.Fragments.Vk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.d_2;
import com.elvaza.Stellio.Adapters.ArrayMenuAdapter;
import com.elvaza.Stellio.Adapters.MenuActionListener;
import com.elvaza.Stellio.Datas.User;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;

import java.util.ArrayList;

/**
 * Friend rows with avatars. Recycled rows keep their FriendViewHolder in the tag, so each row view
 * runs findViewById only once.
 */
class FriendsAdapter extends ArrayMenuAdapter {
	public FriendsAdapter(Context context, ArrayList<?> objects,
	 MenuActionListener listener, int menuResId) {
		super(context, objects, listener, menuResId);
		imageLoader = MainActivity.getImageLoader(context);
		// The display options are built once per adapter and shared by every row.
		d_2 optionsPlayer = new com.nostra13.universalimageloader.core.e().a(false).b(true)
		 .b(R.drawable.icon_friend_empty).c(R.drawable.icon_friend_empty)
		 .a(R.drawable.icon_friend_empty).a();
		displayOptions = optionsPlayer;
	}

	private final com.nostra13.universalimageloader.core.f imageLoader;
	private final d_2 displayOptions;

	@Override
	public void reset() {
		imageLoader.d();
		imageLoader.c();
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

		User friend = (User) getItemAt(position);
		// String concatenation prints a null name part as "null".
		holder.name.setText(friend.first_name + " " + friend.last_name);
		holder.status.setText(friend.status);
		imageLoader.a(friend.photo_medium, holder.picture, displayOptions);
		return convertView;
	}
}
