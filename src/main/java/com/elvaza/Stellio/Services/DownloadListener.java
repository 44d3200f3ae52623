package com.elvaza.Stellio.Services;

/**
 *fired when a progress of current download changes. Can be used to update current view
 */
public interface DownloadListener {
    public void onItemRemoved(int index);
    public void onStateChanged(int state,int index);
    /**
     * progress is a 0-100 percent; index is the queue position.
     */
    public void onProgress(long downloadedBytes, long totalBytes, int index, int progress);
}
