/*
 * Hides a folder after the user confirms, taking the index unchanged from FolderAdapter's selected
 * list position.
 */
package com.elvaza.Stellio.Fragments.local;

import com.elvaza.Stellio.Dialogs.IndexConfirmListener;

class HideStoreListener implements IndexConfirmListener {
	final FolderAdapter adapter;

	HideStoreListener(FolderAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onIndexConfirmed(int index) {
		adapter.fragment.hideFolder(index);
	}
}
