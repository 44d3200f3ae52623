/*
 * Deletes a track after the user confirms, where the index is a position in the fragment's tracks
 * list.
 */
package com.elvaza.Stellio.Fragments.local;

import com.elvaza.Stellio.Dialogs.IndexConfirmListener;

class DeleteFileListener implements IndexConfirmListener {
	final FolderAdapter adapter;

	DeleteFileListener(FolderAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onIndexConfirmed(int index) {
		adapter.fragment.deleteTrack(index);
	}
}
