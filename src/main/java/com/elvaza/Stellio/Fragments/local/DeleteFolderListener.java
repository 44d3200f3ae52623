/*
 * Deletes a folder after the user confirms, taking the index as a position in the fragment's
 * subFolders array.
 */
package com.elvaza.Stellio.Fragments.local;

import com.elvaza.Stellio.Dialogs.IndexConfirmListener;

class DeleteFolderListener implements IndexConfirmListener {
	final FolderAdapter adapter;

	DeleteFolderListener(FolderAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onIndexConfirmed(int index) {
		adapter.fragment.deleteFolder(adapter.fragment.subFolders[index]);
	}
}
