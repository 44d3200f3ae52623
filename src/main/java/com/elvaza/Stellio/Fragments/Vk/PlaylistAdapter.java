/*
 * List adapter for AudioAlbum rows that also handles each row's overflow button. getView stores
 * the row position in the dots button's tag. onClick reads that tag into selectedPosition and
 * opens a popup menu, and onMenuItemClick acts on that position through the owning
 * PlaylistVkFragment. The popup offers edit and delete only when the owner shows the user's own
 * playlists.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.elvaza.Stellio.Adapters.ArrayMenuAdapter;
import com.elvaza.Stellio.Adapters.MenuActionListener;
import com.elvaza.Stellio.Datas.AudioAlbum;
import com.elvaza.Stellio.Dialogs.IndexConfirmListener;
import com.elvaza.Stellio.Dialogs.SureDialog;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Utils.ItemsList;

import java.util.ArrayList;

class PlaylistAdapter extends ArrayMenuAdapter implements
 View.OnClickListener, PopupMenu.OnMenuItemClickListener {
	public PlaylistAdapter(PlaylistVkFragment fragment, Context context,
	 ArrayList<?> objects, MenuActionListener listener, int menuResId) {
		super(context, objects, listener, menuResId);
		owner = fragment;
	}

	final PlaylistVkFragment owner;
	/**
	 * Position whose popup was opened last; it holds meaning only between onClick and the menu
	 * choice that follows.
	 */
	private int selectedPosition;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlaylistViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_playlist, parent, false);
			holder = new PlaylistViewHolder(convertView);
			convertView.setTag(holder);
		} else
			holder = (PlaylistViewHolder) convertView.getTag();

		AudioAlbum album = (AudioAlbum) getItemAt(position);
		// highlightPosition comes from the base adapter. The else branch clears the background
		// because a recycled row may still carry the highlight from another position.
		if (highlightPosition == position)
			convertView.setBackgroundResource(R.drawable.track_selector_reverse);
		else
			convertView.setBackgroundDrawable(null);

		holder.title.setText(album.title);
		// The tag is refreshed on every bind because the holder's button is reused for different
		// positions.
		holder.dotsButton.setTag(position);
		holder.dotsButton.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		selectedPosition = (Integer) v.getTag();
		PopupMenu popup = new PopupMenu(context, v);
		// Other list types get an empty menu, so no edit or delete item can be chosen for them.
		popup.inflate(owner.listType.equals(ItemsList.MyPlaylistsVk)
		 ? R.menu.action_vk_album : R.menu.bar_empty);
		popup.setOnMenuItemClickListener(this);
		popup.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.itemEditAlbum :
				owner.showEditDialog(selectedPosition);
				break;
			case R.id.itemDeleteAlbum : {
				SharedPreferences preferences = SettingsFragment
				 .getPreferences((Context) owner.getActivity());
				// When the deletePlaylstNoAsk preference is set, the playlist is deleted at once.
				// Otherwise SureDialog, given the same key, asks first and hands the index back to
				// deletePlaylist on confirmation.
				if (preferences.getBoolean("deletePlaylstNoAsk", false))
					owner.deletePlaylist(selectedPosition);
				else {
					SureDialog dialog = SureDialog.newInstance("deletePlaylstNoAsk",
					 owner.getString(R.string.delete_playlist), selectedPosition);
					dialog.setResultListener(new IndexConfirmListener() {
						@Override
						public void onIndexConfirmed(int index) {
							owner.deletePlaylist(index);
						}
					});
					dialog.show(owner.getActivity().getSupportFragmentManager(), "SureDialog");
				}
			}
			break;
		}
		// Every item is reported as handled, including ids not matched by the switch.
		return true;
	}
}
