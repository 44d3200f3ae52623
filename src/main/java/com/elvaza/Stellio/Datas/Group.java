/*
 * Holds a VK group's id, name, status and big photo URL. parseList builds one Group per object of
 * a JSON array, and writeToParcel and the Parcel constructor move the four fields in and out of a
 * Parcel in the same order.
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
 * Saves minimal info about a VK group
 */
public class Group implements Parcelable, Serializable {
	private static final long serialVersionUID = 1;

	public long gid;
	public String name;
	public String status;
	public String photo_big;

	private Group() {

	}

	/**
	 * Items of a groups.get answer (extended, fields=status): "id", "name", "photo_big" and the
	 * optional "status" (empty when missing). Name and status are HTML-unescaped.
	 */
	public static ArrayList<Group> parseList(JSONArray array) throws JSONException {
		ArrayList<Group> result = new ArrayList<Group>(array.length());
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			Group group = new Group();
			// An item missing id, name or photo_big makes getLong or getString throw
			// JSONException, so the whole list fails instead of skipping that item.
			group.gid = json.getLong("id");
			group.name = VkApi.unescapeHtml(json.getString("name"));
			group.status = VkApi.unescapeHtml(json.optString("status"));
			group.photo_big = json.getString("photo_big");
			result.add(group);
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order of these writes must match the reads in Group(Parcel), or fields come back
		// shifted.
		out.writeLong(gid);
		out.writeString(name);
		out.writeString(status);
		out.writeString(photo_big);
	}

	public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
		public Group createFromParcel(Parcel in) {
			return new Group(in);
		}

		public Group[] newArray(int size) {
			return new Group[size];
		}
	};

	Group(Parcel in) {
		gid = in.readLong();
		name = in.readString();
		status = in.readString();
		photo_big = in.readString();
	}
}
