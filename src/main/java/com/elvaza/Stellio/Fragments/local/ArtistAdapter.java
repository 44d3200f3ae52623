/*
 * Lists artist names with their track counts. It gets its cursor from
 * ArtistFragment.queryArtistNames and binds rows through a recycled ArtistViewHolder. The row
 * under an open menu gets the reversed selector background.
 */
package com.elvaza.Stellio.Fragments.local;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.elvaza.Stellio.Adapters.CursorMenuAdapter;
import com.elvaza.Stellio.Adapters.MenuActionListener;
import com.elvaza.Stellio.R;

class ArtistAdapter extends CursorMenuAdapter implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
	public ArtistAdapter(Context context, MenuActionListener actionListener, int menu) {
		super(context, actionListener, menu);
		// Read once here so each bind does not look up the string resource again.
		tracksLabel = context.getResources().getString(R.string.tracks);
	}

	private final String tracksLabel;

	@Override
	public Cursor queryCursor(String filter) {
		return ArtistFragment.queryArtistNames(filter);
	}

	/**
	 * Returns the artist name from column 0.
	 */
	@Override
	public Object getItem(int position) {
		cursor.moveToPosition(position);
		return cursor.getString(0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ArtistViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_artist, parent, false);
			holder = new ArtistViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ArtistViewHolder) convertView.getTag();
		}

		if (highlightPosition == position) {
			convertView.setBackgroundResource(R.drawable.track_selector_reverse);
		} else {
			convertView.setBackgroundDrawable(null);
		}

		cursor.moveToPosition(position);
		holder.name.setText(cursor.getString(0));
		// Column 1 is the count, so a count of 12 shows the label followed by ": 12".
		holder.trackCount.setText(tracksLabel + ": " + cursor.getInt(1));
		// The tag holds the row position, and this adapter is the click listener for the dots.
		holder.dots.setTag(position);
		holder.dots.setOnClickListener(this);
		return convertView;
	}
}
