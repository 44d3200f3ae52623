/*
 * List adapter that renders Group entries in the item_group layout with a name, a status and the
 * group's large photo. Unlike FriendsAdapter, it inflates a fresh row on every getView call and
 * looks up its children by id, ignoring convertView. Images come from the shared loader with the
 * empty-group icon as placeholder. reset stops loads and clears the memory cache.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.elvaza.Stellio.Adapters.ArrayMenuAdapter;
import com.elvaza.Stellio.Adapters.MenuActionListener;
import com.elvaza.Stellio.Datas.Group;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;

import java.util.ArrayList;

class GroupsAdapter extends ArrayMenuAdapter {
	public GroupsAdapter(Context context, ArrayList<?> objects,
	 MenuActionListener listener, int menuResId) {
		super(context, objects, listener, menuResId);
		imageLoader = MainActivity.getImageLoader(context);
		// Disk caching only; the empty-group icon covers loading, an empty URL and failure.
		DisplayImageOptions optionsPlayer = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisc(true)
		 .showImageForEmptyUri(R.drawable.icon_group_empty).showImageOnFail(R.drawable.icon_group_empty)
		 .showImageOnLoading(R.drawable.icon_group_empty).build();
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
		View root = inflater.inflate(R.layout.item_group, parent, false);
		// The cast requires every item in the list to be a Group.
		Group group = (Group) getItemAt(position);
		((TextView) root.findViewById(R.id.textAlbumArtist)).setText(group.name);
		((TextView) root.findViewById(R.id.textCountTracks)).setText(group.status);

		ImageView image = (ImageView) root.findViewById(R.id.imageSongPicture);
		imageLoader.displayImage(group.photo_big, image, displayOptions);
		return root;
	}
}
