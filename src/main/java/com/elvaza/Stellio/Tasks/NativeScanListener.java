/*
 * Callbacks a scanner invokes for each item it finds, each with its parent: plain audio files with
 * tags and tag encodings, cue tracks with a start second, and pls files.
 */
package com.elvaza.Stellio.Tasks;

public interface NativeScanListener {
	public void onGetCueAudio(String parent, String audioPath, String title, String artist, String album, String genre, int startSecond, int track);
	public void onGetAudio(String parent, String path, String title, String artist, String album, String genre, int titleEncoding, int artistEncoding, int albumEncoding, int track);
	public void onGetPls(String parent, String fileName);
}
