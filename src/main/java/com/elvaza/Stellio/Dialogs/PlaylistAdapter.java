/*
 * Shows one row per playlist, each an item_playlist_not_dots layout whose text is the title of the
 * AudioAlbum at that position.
 */
package com.elvaza.Stellio.Dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvaza.Stellio.Adapters.ItemListAdapter;
import com.elvaza.Stellio.Datas.AudioAlbum;
import com.elvaza.Stellio.R;

import java.util.ArrayList;

class PlaylistAdapter extends ItemListAdapter {
	public PlaylistAdapter(Context context, ArrayList items) {
		super(context, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call. Every item must be an AudioAlbum, or the cast
		// fails.
		View v = inflater.inflate(R.layout.item_playlist_not_dots, parent, false);
		((TextView) v.findViewById(R.id.textItem)).setText(((AudioAlbum)getItemAt(position)).title);
		return v;
	}
};
