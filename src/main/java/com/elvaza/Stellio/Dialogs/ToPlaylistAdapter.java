/*
 * Adapter listing a ToPlaylistDialog's playlist names as plain text rows. It reads the dialog's
 * playlistNames array on every call, so the list reflects whatever array the dialog holds at that
 * moment.
 */
package com.elvaza.Stellio.Dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvaza.Stellio.R;

class ToPlaylistAdapter extends BaseAdapter {

	final public ToPlaylistDialog dialog;
	private final LayoutInflater inflater;

	@Override
	public int getCount() {
		return dialog.playlistNames.length;
	}

	@Override
	public Object getItem(int position) {
		return dialog.playlistNames[position];
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the row id.
		return position;
	}

	public ToPlaylistAdapter(ToPlaylistDialog dialog) {
		super();
		this.dialog = dialog;
		this.inflater = dialog.getActivity().getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated for each call; convertView is ignored.
		View view = inflater.inflate(R.layout.item_playlist_not_dots, parent, false);
		TextView title = (TextView) view.findViewById(R.id.textItem);
		title.setText(dialog.playlistNames[position]);
		return view;
	}

}
