/*
 * Lists the playlists table rows whose names contain the filter. getItem turns the current row
 * into a PlaylistItem with its name, parent and type.
 */
package com.elvaza.Stellio.Fragments.local;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.Stellio.Adapters.CursorMenuAdapter;
import com.elvaza.Stellio.Adapters.MenuActionListener;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.R;

class PlaylistAdapter extends CursorMenuAdapter {
	@Override
	public Object getItem(int i) {
		return getPlaylist(i);
	}

	public PlaylistAdapter(Context context, MenuActionListener actionListener, int menu) {
		super(context, actionListener, menu);
	}

	@Override
	public Cursor queryCursor(String filter) { //load playlists
		return PlaylistDatabase.getInstance().database.query("playlists",
				new String[]{"playlist", "parent", "type"},
				"playlist LIKE ? ",
				new String[]{'%' + filter + '%'},
				null, null, null);
	}


	/**
	 * Moves the shared cursor, so it reads columns 0 to 2 in the order the query selected them.
	 */
	public PlaylistItem getPlaylist(int i) {
		cursor.moveToPosition(i);
		PlaylistItem item = new PlaylistItem();
		item.name = cursor.getString(0);
		item.parent = cursor.getString(1);
		item.type = cursor.getInt(2);
		return item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		cursor.moveToPosition(position);
		convertView = inflater.inflate(R.layout.item_playlist, parent, false);
		TextView myTitle = convertView.findViewById(R.id.textItem);
		myTitle.setText(cursor.getString(0));//name
		ImageView imageView = convertView.findViewById(R.id.imageDots);
		imageView.setTag(position);
		imageView.setOnClickListener(this);
		return convertView;

	}
}
