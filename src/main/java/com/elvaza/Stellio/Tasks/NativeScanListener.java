package com.elvaza.Stellio.Tasks;

/**
 * Callbacks for each item a scan finds: cue tracks, audio files and pls entries.
 */
public interface NativeScanListener {
	public void onGetCueAudio(String cuePath, String artist, String title, String album, String genre, String year, int track, int duration);
	public void onGetAudio(String url, String artist, String title, String album, String genre, String year, int track, int duration, int bitrate, int size);
	public void onGetPls(String url, String title);
}
