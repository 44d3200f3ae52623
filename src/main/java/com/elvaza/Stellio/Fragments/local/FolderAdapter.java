/*
 * Lists one folder's contents as a single list with the subfolders first, followed by the tracks.
 * A position below subFolders.length is a folder, and any later position maps to track index
 * position minus subFolders.length. Each row's dots open a popup menu whose actions act on the
 * fragment's subFolders and tracks or open dialogs. Delete and hide confirmations come back
 * through DeleteFileListener, DeleteFolderListener and HideStoreListener. A separate selection
 * mode keeps a boolean array over the tracks and stops the dots from opening menus.
 */
package com.elvaza.Stellio.Fragments.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Dialogs.CoversDialog;
import com.elvaza.Stellio.Dialogs.InfoDialog;
import com.elvaza.Stellio.Dialogs.LyricsDialog;
import com.elvaza.Stellio.Dialogs.NewPlaylistDialog;
import com.elvaza.Stellio.Dialogs.SureDialog;
import com.elvaza.Stellio.Dialogs.ToPlaylistDialog;
import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.elvaza.Stellio.Utils.ItemsList;
import com.elvaza.Stellio.Utils.ToastUtils;

import java.util.ArrayList;

class FolderAdapter extends BaseAdapter implements View.OnClickListener, PopupMenu.OnDismissListener,
		PopupMenu.OnMenuItemClickListener {

	// marks that no row is highlighted
	private static final int NO_POSITION = 519815;

	/**
	 * While true, getCount reports 0, so the list shows nothing although the data stays.
	 */
	public boolean hidden2;

	public void setHidden(boolean hidden2) {
		this.hidden2 = hidden2;
		notifyDataSetChanged();
	}

	/**
	 * The highlight starts cleared, and playingPath sets which track row gets the now-playing
	 * look.
	 */
	public FolderAdapter(FoldersFragment fragment, String playingPath) {
		this.fragment = fragment;
		this.playingPath = playingPath;
		highlightedPosition = NO_POSITION;
		inflater2 = LayoutInflater.from(fragment.getActivity());
	}

	final FoldersFragment fragment;
	private final LayoutInflater inflater2;

	/**
	 * Null outside selection mode; when set, it has one entry per track and getView reads it by
	 * track index, not by list position.
	 */
	protected boolean[] selection;
	/**
	 * Set to -1 by getItemCount when selection mode ends.
	 */
	private int selectedCount;
	private int highlightedPosition;
	private String playingPath;
	/**
	 * Popup row recorded by showPopupMenu, which onMenuItemClick reads to find its target.
	 */
	private int selectedPosition;

	/**
	 * Starts selection mode with a fresh all-false array, turns the given entry on and refreshes.
	 * The count is then set to 1, whatever the toggle left it at.
	 */
	public void showMenu(int position, View v) {
		selection = new boolean[fragment.tracks.size()];
		toggleSelection(position, v);
		notifyDataSetChanged();
		selectedCount = 1;
	}

	/**
	 * Ends selection mode: it drops the array, sets the count to -1 and refreshes, so the dots
	 * become clickable again.
	 */
	public void getItemCount() {
		selection = null;
		selectedCount = -1;
		notifyDataSetChanged();
	}

	/**
	 * Returns the current selected count and changes nothing.
	 */
	public int reset() {
		return selectedCount;
	}

	/**
	 * Flips one entry and repaints that row's background at once, without waiting for a rebind. It
	 * fails if selection is null.
	 */
	public void toggleSelection(int position, View v) {
		selection[position] = !selection[position];
		if (selection[position]) {
			selectedCount++;
			v.findViewById(R.id.linearItemTrack).setBackgroundResource(R.drawable.track_selector_reverse);
		} else {
			selectedCount--;
			v.findViewById(R.id.linearItemTrack).setBackgroundDrawable(null);
		}
	}

	public boolean[] getSelection() {
		return selection;
	}

	public void setPlayingPath(String path) {
		this.playingPath = path;
	}

	/**
	 * Counts every row, ignoring hidden2.
	 */
	public int getTotalCount() {
		return fragment.subFolders.length + fragment.tracks.size();
	}

	@Override
	public final int getCount() {
		if (hidden2) return 0;
		return getTotalCount();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = inflater2.inflate(R.layout.item_file, parent, false);
		ImageView image = v.findViewById(R.id.imagePicture);
		TextView album = v.findViewById(R.id.textTitle);
		TextView numAlbums = v.findViewById(R.id.textSubTitle);
		View imageDots = v.findViewById(R.id.imageDots);
		View linearTrack = v.findViewById(R.id.linearItemTrack);

		imageDots.setTag(position);
		// In selection mode the dots stop responding, so a tap cannot open a menu.
		if (selection == null) {
			imageDots.setOnClickListener(this);
		} else {
			imageDots.setClickable(false);
		}

		if (fragment.subFolders.length > position) {
			// With no cached info, the row shows the folder icon and a count of 0.
			FolderInfo folderInfo = fragment.folderInfoCache.get(fragment.subFolders[position]);
			if (folderInfo != null) {
				if (folderInfo.coverPath == null) {
					image.setImageResource(R.drawable.icon_folder_4);
				} else {
					fragment.imageLoader.displayImage(folderInfo.coverPath, image, fragment.displayOptions);
				}
				numAlbums.setText(fragment.getString(R.string.tracks) + ": " + folderInfo.trackCount);
			} else {
				image.setImageResource(R.drawable.icon_folder_4);
				numAlbums.setText(fragment.getString(R.string.tracks) + ": " + 0);
			}

			album.setText(fragment.subFolders[position].getName());

			if (highlightedPosition == position) {
				linearTrack.setBackgroundResource(R.drawable.track_selector_reverse);
			} else {
				linearTrack.setBackgroundDrawable(null);
			}

			linearTrack.setLayoutParams(fragment.folderLayoutParams);
		} else {
			// With 3 subfolders, position 5 maps to track index 2.
			int index = position - fragment.subFolders.length;
			Audio track = fragment.tracks.get(index);
			// Both checks must pass, so the same file at another index in the list is not marked
			// as playing.
			if (track.getPath().equals(playingPath) && PlayingService.currentIndex == index) {
				image.setImageResource(PlayingService.isPlaying ? R.drawable.icon_play : R.drawable.list_pause);
				// Highlight or selection overrides the tinted now-playing background.
				if (highlightedPosition == position || (selection != null && selection[index])) {
					linearTrack.setBackgroundResource(R.drawable.track_selector_reverse);
				} else {
					// Tints the selector with the playback screen's current color filter.
					Drawable background = fragment.getResources().getDrawable(R.drawable.tracks_selector);
					background.setColorFilter(PlaybackFragment.currentColorFilter);
					linearTrack.setBackgroundDrawable(background);
				}
			} else {
				image.setImageResource(R.drawable.icon_music);
				if (highlightedPosition == position || (selection != null && selection[index])) {
					linearTrack.setBackgroundResource(R.drawable.track_selector_reverse);
				} else {
					linearTrack.setBackgroundDrawable(null);
				}
			}
			linearTrack.setLayoutParams(fragment.trackLayoutParams);
			album.setText(track.getTitle());
			numAlbums.setText(track.getArtist());
		}
		return v;
	}

	/**
	 * Paints the row directly so the highlight shows at once, and picks the folder or track menu
	 * by position.
	 */
	public void showPopupMenu(int pos, View imageDots) {
		selectedPosition = pos;
		highlightedPosition = pos;

		View track = ((View) imageDots.getParent()).findViewById(R.id.linearItemTrack);
		track.setBackgroundResource(R.drawable.track_selector_reverse);

		PopupMenu popup = new PopupMenu(fragment.getActivity(), imageDots);
		if (fragment.subFolders.length > pos) {
			popup.inflate(R.menu.action_filesystem_dir);
		} else {
			popup.inflate(R.menu.action_option);
		}
		popup.setOnMenuItemClickListener(this);
		popup.setOnDismissListener(this);
		popup.show();
		fragment.hideKeyboard();
	}

	@Override
	public void onClick(View v) {
		// The tag set in getView carries the row position.
		showPopupMenu((Integer) v.getTag(), v);
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		fragment.hideKeyboard();
		switch (menuItem.getItemId()) {
			case R.id.itemToPlaylist:
				// While a background task runs, this action only shows a wait message.
				if (BackgroundTask.running) {
					ToastUtils.showPleaseWait(fragment.getActivity());
					break;
				}
				// For a folder, every track found under it is offered to the playlist dialog.
				if (fragment.subFolders.length > selectedPosition) {
					ToPlaylistDialog.newInstance(FoldersFragment.findTracksUnder(fragment.subFolders[selectedPosition]))
							.show(fragment.getFragmentManager(), "ToPlaylistDialog");
					break;
				}
				ArrayList<Audio> tracks = new ArrayList<>();
				tracks.add(fragment.tracks.get(selectedPosition - fragment.subFolders.length));
				ToPlaylistDialog dialog = ToPlaylistDialog.newInstance(tracks);
				dialog.show(fragment.getFragmentManager(), "ToPlaylistDialog");

				break;
			case R.id.itemPlayAll:
				// Reads subFolders at selectedPosition, so it needs a folder row; an empty folder
				// does nothing.
				ArrayList<Audio> list = FoldersFragment.findTracksUnder(fragment.subFolders[selectedPosition]);
				if (list.size() > 0) {
					MainActivity activity = fragment.getMainActivity();
					activity.playbackFragment.playTracks(list, 0, R.menu.action_option);
					PlayingService.isPlaying = true;
					activity.setQueueAndLoad(list, 0);

					Context context = fragment.getActivity();
					String name = AudioFileUtils.getFileBaseNameFromPath(fragment.subFolders[selectedPosition].getName());
					String path = fragment.subFolders[selectedPosition].getAbsolutePath();
					// Saves the played folder's name and path as a folder entry.
					AppUtils.savePhoneState(name, ItemsList.EntryFolder, context, path, "");
				}
				break;
			case R.id.itemEditAlbum:
				if (BackgroundTask.running) {
					ToastUtils.showToast(R.string.please_wait, fragment.getActivity());
					break;
				}
				// Stored on the fragment so renameListener knows which folder to rename.
				fragment.fileToRename = fragment.subFolders[selectedPosition];
				// 5 selects the folder rename mode of the dialog
				NewPlaylistDialog dialog2 = NewPlaylistDialog.newInstanceWithInitTitle(5, fragment.fileToRename.getName());
				dialog2.setCallback(fragment.renameListener);
				dialog2.show(fragment.getFragmentManager(), "editFolderDialog");

				break;
			case R.id.itemDeleteFile:
				if (BackgroundTask.running) {
					ToastUtils.showToast(R.string.please_wait, fragment.getActivity());
					break;
				}
				// Because folders come first, selectedPosition is the folder's own index here.
				if (fragment.subFolders.length > selectedPosition) {
					SharedPreferences prefs = SettingsFragment.getPreferences((Context) fragment.getActivity());
					// When the stored preference is true, the item is deleted at once without
					// asking.
					if (prefs.getBoolean("deleteFolderNoAsk", false)) {
						fragment.deleteFolder(fragment.subFolders[selectedPosition]);
					} else {
						SureDialog dialog1 = SureDialog.newInstance("deleteFolderNoAsk", fragment.getString(R.string.delete), selectedPosition);
						dialog1.setResultListener(new DeleteFolderListener(this));
						dialog1.show(fragment.getFragmentManager(), "SureDialog");
					}
					break;
				}
				if (SettingsFragment.getPreferences((Context) fragment.getActivity()).getBoolean("deleteFileNoAsk", false)) {
					// Tracks need the folder offset removed to get the index in the tracks list.
					fragment.deleteTrack(selectedPosition - fragment.subFolders.length);
				} else {
					SureDialog dialog1 = SureDialog.newInstance("deleteFileNoAsk", fragment.getString(R.string.delete), selectedPosition - fragment.subFolders.length);
					dialog1.setResultListener(new DeleteFileListener(this));
					dialog1.show(fragment.getFragmentManager(), "SureDialog");
				}
				break;
			case R.id.itemRemoveFromStore:
				if (BackgroundTask.running) {
					ToastUtils.showPleaseWait(fragment.getActivity());
					break;
				}
				SharedPreferences prefs = SettingsFragment.getPreferences((Context) fragment.getActivity());
				if (prefs.getBoolean("hideStoreNoAsk", false)) {
					// Passes the whole list position, not an index with the folder offset removed.
					fragment.hideFolder(selectedPosition);
				} else {
					SureDialog dialog1 = SureDialog.newInstance("hideStoreNoAsk", fragment.getString(R.string.hide), selectedPosition);
					dialog1.setResultListener(new HideStoreListener(this));
					dialog1.show(fragment.getFragmentManager(), "SureDialog");
				}
				break;
			case R.id.itemInfo:
				Audio audio = fragment.tracks.get(selectedPosition - fragment.subFolders.length);
				// Files whose tags fail the check get an error toast instead of the info dialog.
				if (MainActivity.isValidTags(audio.getPath())) {
					InfoDialog infoDialog = InfoDialog.newInstance(audio, selectedPosition - fragment.subFolders.length);
					infoDialog.setUpdateListener(fragment);
					infoDialog.show(fragment.getFragmentManager(), "InfoDialog");
				} else {
					String string = fragment.getString(R.string.error) + " Invalid file";
					ToastUtils.showToast(string, fragment.getActivity());
				}

				break;
			case R.id.itemShare:
				Audio audio2 = fragment.tracks.get(selectedPosition - fragment.subFolders.length);
				fragment.shareAudio(audio2, false);
				break;
			case R.id.itemGetLiricks:
				LyricsDialog.newInstance(fragment.tracks.get(selectedPosition - fragment.subFolders.length))
						.show(fragment.getFragmentManager(), "LyricsDialog");
				break;
			case R.id.itemCover:
				int index = selectedPosition - fragment.subFolders.length;
				CoversDialog coversDialog = CoversDialog.newInstance(fragment.tracks.get(index), index);
				coversDialog.show(fragment.getFragmentManager(), "CoversDialog");
				break;
			case R.id.itemSetAsRingtone:
				AppUtils.setAsRingtone(fragment.tracks.get(selectedPosition - fragment.subFolders.length));
				break;
		}
		return true;
	}

	@Override
	public void onDismiss(PopupMenu menu) {
		// Refreshes to remove the background that showPopupMenu painted directly on the row.
		highlightedPosition = NO_POSITION;
		notifyDataSetChanged();
	}
}
