/*
 * List adapter that shows the folders held by a FoldersChooserDialog, reading its folders array,
 * folderInfoMap, image loader and image options directly. Each row's dots view carries its
 * position as a tag. Clicking it opens a popup menu, and that row stays selected and highlighted
 * until the menu is dismissed. A menu choice either deletes the folder, at once or after a
 * confirmation dialog, or opens a rename dialog whose result goes to the dialog's
 * editFolderListener.
 */
package com.elvaza.Stellio.Dialogs;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Fragments.local.FolderInfo;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Utils.ToastUtils;

class FolderListAdapter extends BaseAdapter implements View.OnClickListener, PopupMenu.OnDismissListener,
		PopupMenu.OnMenuItemClickListener {

	@Override
	public int getCount() {
		// While hidden is set the list shows no rows, though getFolderCount still reports the real
		// number of folders.
		if (hidden)
			return 0;
		return getFolderCount();
	}

	public int getFolderCount() {
		return dialog.folders.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	final public FoldersChooserDialog dialog;

	/**
	 * Row index the open popup menu acts on; showMenu sets it before the menu appears.
	 */
	private int selectedIndex;

	private String countLabel;

	/**
	 * getView draws a row with the reverse selector only when its position equals this value.
	 */
	private int highlightedIndex;

	public FolderListAdapter(FoldersChooserDialog dialog) {
		super();
		this.dialog = dialog;
		inflater = LayoutInflater.from(dialog.getActivity());
		// Same constant that onDismiss restores after a menu closes.
		highlightedIndex = 519815;
		countLabel = dialog.getString(R.string.tracks);
	}

	@Override
	public void onClick(View v) {
		showMenu((Integer) v.getTag(), v);
	}

	public void showMenu(int position, View v) {
		selectedIndex = position;
		highlightedIndex = position;
		((View) v.getParent()).setBackgroundResource(R.drawable.track_selector_reverse);
		PopupMenu popup = new PopupMenu(dialog.getActivity(), v);
		popup.inflate(R.menu.action_filesystem_less);
		popup.setOnMenuItemClickListener(this);
		popup.setOnDismissListener(this);
		popup.show();
	}

	@Override
	public void onDismiss(PopupMenu menu) {
		highlightedIndex = 519815;
		// Redraws the list so the row highlighted in showMenu loses its background.
		this.notifyDataSetChanged();
	}

	private LayoutInflater inflater;

	public boolean hidden;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call; convertView is not reused.
		convertView = inflater.inflate(R.layout.item_file_less, parent, false);
		ImageView imagePicture = (ImageView) convertView.findViewById(R.id.imagePicture);
		TextView title = (TextView) convertView.findViewById(R.id.textTitle);
		View info = convertView.findViewById(R.id.imageDots);
		TextView textSubTitle = (TextView) convertView.findViewById(R.id.textSubTitle);
		View background = convertView.findViewById(R.id.linearItemTrack);

		// The tag lets onClick recover which row's dots were tapped.
		info.setTag(position);
		info.setOnClickListener(this);
		// A folder with no entry in folderInfoMap shows a count of 0 and gets no cover image.
		FolderInfo fi = (FolderInfo) dialog.folderInfoMap.get(dialog.folders[position]);
		if (fi != null) {
			dialog.imageLoader.displayImage(fi.coverPath, imagePicture, dialog.imageOptions);
			textSubTitle.setText(countLabel + ": " + fi.trackCount);
		} else {
			textSubTitle.setText(countLabel + ": 0");
		}
		if (highlightedIndex == position)
			background.setBackgroundResource(R.drawable.track_selector_reverse);
		else
			background.setBackgroundDrawable(null);
		title.setText(dialog.folders[position].getName());

		return convertView;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// While a BackgroundTask runs, menu actions are refused with a toast; returning true still
		// marks the click as handled.
		if (BackgroundTask.running) {
			ToastUtils.showToast(R.string.please_wait, dialog.getActivity());
			return true;
		}
		switch (item.getItemId()) {
			case R.id.itemDeleteFile:
				// With the deleteFolderNoAsk preference on, the folder is deleted without asking.
				// Otherwise SureDialog is shown with that preference key and the row index, and
				// deletion runs only when it confirms.
				if (SettingsFragment.getPreferences(dialog.getActivity()).getBoolean("deleteFolderNoAsk", false))
					dialog.deleteFolder(dialog.folders[selectedIndex]);
				else {
					SureDialog sureDialog = SureDialog.newInstance("deleteFolderNoAsk", dialog.getString(R.string.delete), selectedIndex);
					sureDialog.setResultListener(new IndexConfirmListener() {

						@Override
						public void onIndexConfirmed(int selectedIndex) {
							// Uses the index handed back by the confirmation rather than the
							// field, which a later showMenu call may have changed.
							dialog.deleteFolder(dialog.folders[selectedIndex]);
						}
					});
					sureDialog.show(dialog.getFragmentManager(), "SureDialog");
				}
				break;
			case R.id.itemEditAlbum:
				// Stored on the dialog before the rename dialog opens, and its name prefills that
				// dialog.
				dialog.editedFolder = dialog.folders[selectedIndex];
				NewPlaylistDialog playlistDialog = NewPlaylistDialog.newInstanceWithInitTitle(5,
						dialog.editedFolder.getName());
				playlistDialog.setCallback(dialog.editFolderListener);
				playlistDialog.show(dialog.getFragmentManager(), "editFolderDialog");
				break;
		}
		return true;
	}

}
