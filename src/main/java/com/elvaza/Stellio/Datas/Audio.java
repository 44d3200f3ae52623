package com.elvaza.Stellio.Datas;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import com.elvaza.Stellio.vk.VkApi;

/**
 * One track: a local file (type 0), possibly a part of a cue sheet, or a VK track (type 1) whose
 * location is its stream URL. "&lt;unknown&gt;" stands for a missing artist or album.
 */
public class Audio implements Parcelable {
	private static final byte TYPE_LOCAL = 0;
	private static final byte TYPE_VK = 1;

	private String artist;
	private String title;
	private String album;
	/**
	 * The file path of a local track, the stream URL (or cached file) of a VK track.
	 */
	private final String path;
	private final byte type;
	/**
	 * VK audio id and owner id; 0 for local tracks.
	 */
	private long id;
	private long ownerId;
	/**
	 * MediaStore album id of a local track.
	 */
	private long albumId;
	/**
	 * Cue start and end in seconds; both 0 for a whole file.
	 */
	private int time1;
	private int time2;
	/**
	 * kbps; 0 = unknown, a negative value is minus the duration until the bitrate is estimated.
	 */
	private int bitrate;

	public Audio(String artist, String title, String path, String album, byte type) {
		this.artist = artist;
		this.title = title;
		this.path = path;
		this.album = album;
		this.type = type;
	}

	/**
	 * Reads the current row of a cursor with the PlaylistDatabase.columns projection (title,
	 * _data, album, artist, album_id, time1, time2). The cursor is left open.
	 */
	public static Audio fromCursor(Cursor c) {
		Audio a = new Audio(c.getString(3), c.getString(0), c.getString(1), c.getString(2), TYPE_LOCAL);
		a.albumId = c.getLong(4);
		a.time1 = c.getInt(5);
		a.time2 = c.getInt(6);
		return a;
	}

	/**
	 * All rows of a cursor with the PlaylistDatabase.columns projection, in reverse order when
	 * reverse is set. The cursor is left open for the caller to close.
	 */
	public static ArrayList<Audio> fromCursor(Cursor c, boolean reverse) {
		ArrayList<Audio> result = new ArrayList<Audio>(c.getCount());
		if (c.moveToFirst()) {
			do {
				result.add(fromCursor(c));
			} while (c.moveToNext());
		}
		if (reverse)
			Collections.reverse(result);
		return result;
	}

	/**
	 * Rows of cached_tracks (title, _data, artist, _id, owner_id) as VK tracks whose location is
	 * the cached file. The cursor is closed.
	 */
	public static ArrayList<Audio> listFromCursor(Cursor c) {
		ArrayList<Audio> result = new ArrayList<Audio>();
		try {
			int title = c.getColumnIndexOrThrow("title");
			int data = c.getColumnIndexOrThrow("_data");
			int artist = c.getColumnIndexOrThrow("artist");
			int id = c.getColumnIndexOrThrow("_id");
			int ownerId = c.getColumnIndexOrThrow("owner_id");
			while (c.moveToNext()) {
				Audio a = new Audio(c.getString(artist), c.getString(title), c.getString(data), "", TYPE_VK);
				a.id = c.getLong(id);
				a.ownerId = c.getLong(ownerId);
				result.add(a);
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * A VK API audio object: id, owner_id, artist, title and url. Artist and title are
	 * HTML-unescaped; a missing url becomes an empty string.
	 */
	public static Audio fromJson(JSONObject json) throws JSONException {
		Audio a = new Audio(VkApi.unescapeHtml(json.getString("artist")),
				VkApi.unescapeHtml(json.getString("title")), json.optString("url"), "", TYPE_VK);
		a.id = json.getLong("id");
		a.ownerId = json.getLong("owner_id");
		return a;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	/**
	 * The file's path, or a VK track's stream URL.
	 */
	public String getPath() {
		return path;
	}

	public long getId() {
		return id;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public long getAlbumId() {
		return albumId;
	}

	public int getTime1() {
		return time1;
	}

	public int getTime2() {
		return time2;
	}

	public boolean hasCueTimes() {
		return time1 != 0 || time2 != 0;
	}

	public boolean isVk() {
		return type == TYPE_VK;
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	/**
	 * Local tracks are equal by path, time1 and time2 (the playlist tables' unique key), VK tracks
	 * by owner and id. VK tracks without an id (such as lyrics search results) compare by artist
	 * and title.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Audio))
			return false;
		Audio a = (Audio) o;
		if (type != a.type)
			return false;
		if (type == TYPE_VK) {
			if (id != 0 || a.id != 0)
				return id == a.id && ownerId == a.ownerId;
			return same(artist, a.artist) && same(title, a.title);
		}
		return same(path, a.path) && time1 == a.time1 && time2 == a.time2;
	}

	@Override
	public int hashCode() {
		if (type == TYPE_VK) {
			if (id != 0)
				return 31 * (int) (ownerId ^ (ownerId >>> 32)) + (int) (id ^ (id >>> 32));
			return 31 * hash(artist) + hash(title);
		}
		return (31 * hash(path) + time1) * 31 + time2;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	private static int hash(String s) {
		return s == null ? 0 : s.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(artist);
		out.writeString(title);
		out.writeString(album);
		out.writeString(path);
		out.writeByte(type);
		out.writeLong(id);
		out.writeLong(ownerId);
		out.writeLong(albumId);
		out.writeInt(time1);
		out.writeInt(time2);
		out.writeInt(bitrate);
	}

	public static final Parcelable.Creator<Audio> CREATOR = new Parcelable.Creator<Audio>() {
		public Audio createFromParcel(Parcel in) {
			return new Audio(in);
		}

		public Audio[] newArray(int size) {
			return new Audio[size];
		}
	};

	Audio(Parcel in) {
		artist = in.readString();
		title = in.readString();
		album = in.readString();
		path = in.readString();
		type = in.readByte();
		id = in.readLong();
		ownerId = in.readLong();
		albumId = in.readLong();
		time1 = in.readInt();
		time2 = in.readInt();
		bitrate = in.readInt();
	}
}
