/*
 * Callback for a DownloadData's byte progress and for its moves between the STATE_ constants.
 */
package com.elvaza.Stellio.Datas;

public interface DownloadListener {
	void onProgress(long total, long downloaded);
	
	void onStateChanged(int newState);
}
