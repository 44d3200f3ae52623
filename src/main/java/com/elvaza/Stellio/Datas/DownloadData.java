/*
 * Downloads one audio track over HTTP into a local file on its own thread and reports progress and
 * state changes to an optional DownloadListener. start2 sets STATE_STARTED and starts a thread
 * running run(). pause only changes the state; the read loop sees this between buffers and stops,
 * keeping the partial file and downloadedBytes so the next start2 resumes with a Range request.
 * Failures go through resetDownload, which deletes the file and ends in STATE_STOPPED. The state
 * and byte counters are volatile because the download thread writes them while other threads read
 * them.
 */
package com.elvaza.Stellio.Datas;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvaza.Stellio.Utils.AudioFileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadData implements Parcelable, Runnable {

	/** Download is stopped and its file deleted */
	public static final int STATE_STOPPED = 3;

	/** Download is in progress */
	public static final int STATE_STARTED = 1;

	/** Download is paused */
	public static final int STATE_PAUSED = 2;

	/** Download is completed */
	public static final int STATE_COMPLETED = 4;
	
	/**
	 * Holds one of the STATE_ constants. start2, pause, run and resetDownload write it under this
	 * object's lock.
	 */
	public volatile int state;

	/** The path of the file to save */
	public final String filePath;
	
	/** The name to show */
	public final String displayName;

	public final String subdir;

	public final int index;

	/** Total number of bytes to receive */
	public volatile long totalBytes;
	/** The number of bytes that have been received */
	public volatile long downloadedBytes;
	
	public final Audio audio;
	
	/**
	 * Its callbacks run on the download thread, not on the thread that set the listener.
	 */
	private volatile DownloadListener listener;

	public DownloadData(Audio audio, boolean isOfflineSubdirExists, int index, String subdir) {
		this.filePath = AudioFileUtils.buildTrackFilePath(audio,isOfflineSubdirExists);
		this.displayName = audio.getArtist() + " - " + audio.getTitle();
		this.index = index;
		this.subdir = subdir;
		this.audio = audio;
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}
	/**
	 * Starts download
	 */
	public void start2() {
		synchronized (this) {
			state = STATE_STARTED;
		}
		// Each call creates a new thread, and resuming after a pause depends on downloadedBytes
		// carrying over into run().
		Thread t = new Thread(this);
		t.start();
	}

	public void pause() {
		synchronized (this) {
			state = STATE_PAUSED;
		}
	}

	@Override
	public void run(){
		final int BUF_LENGTH = 1024;
		HttpURLConnection connection = null;
		BufferedInputStream in             = null;
		FileOutputStream    fileOutput     = null;
		try { 
			URL url = new URL(audio.getPath());
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setConnectTimeout(10*1000);
			connection.setUseCaches(false);
			// To resume, only the bytes after those already saved are requested, and the file
			// below is opened for appending unless the server sends the whole body again.
			// totalBytes keeps its earlier value.
			if (downloadedBytes > 0) {
				// For example, with 4096 bytes saved the header is bytes=4096-. Any reply other
				// than 206 Partial Content zeroes the counter, so the file is opened without
				// append and written again from the start.
				connection.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
				if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					synchronized (this) {
						downloadedBytes = 0;
					}
				}
			} else {
				String str;
				if ((str = connection.getHeaderField("Content-Length")) != null) {
					try {
						long length = Long.parseLong(str);
						// A missing, unparseable or non-positive Content-Length ends the download
						// through resetDownload before any file is opened.
						if (length < 1) {
							resetDownload();
							return;
						}
						synchronized (this) {
							totalBytes = length;
						}
					} catch (NumberFormatException ex) {
						resetDownload();
						return;
					}
				} else {
					resetDownload();
					return;
				}
			}
			fileOutput    = new FileOutputStream(filePath, downloadedBytes > 0);
			in = new BufferedInputStream(connection.getInputStream());
			byte[] buffer = new byte[BUF_LENGTH];
			int    readLen;
			// Stops at end of stream, or as soon as another thread changes the state, as pause
			// does. The counter grows after each write, so a later resume asks for the right
			// offset.
			while ((readLen = in.read(buffer)) > 0 && state == STATE_STARTED) {
				fileOutput.write(buffer, 0, readLen);
				synchronized (this) {
					downloadedBytes = downloadedBytes + readLen;
				}
				if (listener != null) {
					listener.onProgress(totalBytes,downloadedBytes);
				}
			}
			// If the loop ended because of a pause, the state stays PAUSED and no callback is
			// sent.
			if (state == STATE_STARTED) {
				synchronized (this) {
					state = STATE_COMPLETED;
				}
				if (listener != null) {
					listener.onStateChanged(STATE_COMPLETED);
				}
			}
		} catch (IOException e) {
			resetDownload();
		} finally {
			if (fileOutput != null) {
				try {   fileOutput.close(); } catch (IOException ex) { }
			}
			if (in != null) {
				try {   in.close();         } catch (IOException ex) { }
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}


	/**
	 * Zeroes both counters and deletes the partial file, so the next run() sends a fresh request
	 * and reads Content-Length again.
	 */
	private void resetDownload() {
		totalBytes = 0;
		downloadedBytes = 0;
		File file = new File(filePath);
		file.delete();
		synchronized (this) {
			state = STATE_STOPPED;
		}
		if (listener != null) {
			listener.onStateChanged(STATE_STOPPED);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order must match the Parcel constructor. The listener is not written, so a
		// restored object has none until setListener is called.
		dest.writeString(displayName);
		dest.writeParcelable(audio, 0);
		dest.writeString(filePath);
		dest.writeString(subdir);
		dest.writeInt(index);
		dest.writeInt(state);
		dest.writeLong(downloadedBytes);
		dest.writeLong(totalBytes);
	}

	public final static Parcelable.Creator<DownloadData> CREATOR =
	        new Parcelable.Creator<DownloadData>() {
	            public DownloadData createFromParcel(Parcel in) {
	                return new DownloadData(in);
	            }

	            public DownloadData[] newArray(int size) {
	                return new DownloadData[size];
	            }
	        };

	
	DownloadData(Parcel in) {
		displayName = in.readString();
		audio = in.readParcelable(Audio.class.getClassLoader());
		filePath = in.readString();
		subdir = in.readString();
		index = in.readInt();
		state = in.readInt();
		downloadedBytes = in.readLong();
		totalBytes = in.readLong();
    }

}
