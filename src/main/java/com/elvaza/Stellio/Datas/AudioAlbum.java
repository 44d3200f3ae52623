/*
 * Holds one VK audio album's id and title. It is built from API JSON by parseList and can be
 * passed between components through a Parcel or by Java serialization.
 */
package com.elvaza.Stellio.Datas;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elvaza.Stellio.vk.VkApi;

/**
 * A VK audio album (playlist): its id and title.
 */
public class AudioAlbum implements Parcelable, Serializable {
	/**
	 * Keep in step with the serialized fields.
	 */
	private static final long serialVersionUID = 1;

	public long album_id;
	public String title;

	public AudioAlbum(long album_id, String title) {
		this.album_id = album_id;
		this.title = title;
	}

	/**
	 * Items of an audio.getAlbums answer: "id" and "title" (HTML-unescaped). A missing key throws
	 * JSONException.
	 */
	public static ArrayList<AudioAlbum> parseList(JSONArray array) throws JSONException {
		// Sized to the array, so adding every item needs no regrowth; an item that is not a JSON
		// object also throws JSONException.
		ArrayList<AudioAlbum> result = new ArrayList<AudioAlbum>(array.length());
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			result.add(new AudioAlbum(json.getLong("id"), VkApi.unescapeHtml(json.getString("title"))));
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the Parcel constructor, which reads album_id and then title.
		out.writeLong(album_id);
		out.writeString(title);
	}

	public static final Parcelable.Creator<AudioAlbum> CREATOR = new Parcelable.Creator<AudioAlbum>() {
		public AudioAlbum createFromParcel(Parcel in) {
			return new AudioAlbum(in);
		}

		public AudioAlbum[] newArray(int size) {
			return new AudioAlbum[size];
		}
	};

	/**
	 * Used only by CREATOR; reads the fields in the order writeToParcel wrote them.
	 */
	AudioAlbum(Parcel in) {
		album_id = in.readLong();
		title = in.readString();
	}
}
