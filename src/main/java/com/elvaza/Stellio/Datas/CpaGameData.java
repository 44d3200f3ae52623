package com.elvaza.Stellio.Datas;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One offer of the ad server's offer wall (the "phone", "computer" and "browser" lists of its
 * answer). JSON keys of an offer object:
 * <ul>
 * <li>"id" (int, required), "title" (required), "method" (required: "mail", "browser",
 * "install", "repost" or "vk_group");</li>
 * <li>"description" and "key_text" (HTML), "image" (image URL), "url" (the page to open or the
 * post to repost), "tasks" (lines of "label: count");</li>
 * <li>"passed" and "needed" (task progress), "progress" (percent, 100 or more is complete),
 * "unlock_percent" (the share of the unlock this offer gives).</li>
 * </ul>
 * Optional texts default to "", optional numbers to 0.
 */
public class CpaGameData implements Parcelable {
	private int id;
	private String title;
	private String description;
	private String imageUrl;
	private String keyText;
	private String method;
	private String tasks;
	private String url;
	private int passed;
	private int needed;
	private int progress;
	private int unlockPercent;

	private CpaGameData() {

	}

	public static CpaGameData fromJson(JSONObject json) throws JSONException {
		CpaGameData result = new CpaGameData();
		result.id = json.getInt("id");
		result.title = json.getString("title");
		result.method = json.getString("method");
		result.description = json.optString("description");
		result.imageUrl = json.optString("image");
		result.keyText = json.optString("key_text");
		result.tasks = json.optString("tasks");
		result.url = json.optString("url");
		result.passed = json.optInt("passed");
		result.needed = json.optInt("needed");
		result.progress = json.optInt("progress");
		result.unlockPercent = json.optInt("unlock_percent");
		return result;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getKeyText() {
		return keyText;
	}

	public String getMethod() {
		return method;
	}

	public String getTasks() {
		return tasks;
	}

	public String getUrl() {
		return url;
	}

	public int getPassed() {
		return passed;
	}

	public int getNeeded() {
		return needed;
	}

	public int getProgress() {
		return progress;
	}

	public int getUnlockPercent() {
		return unlockPercent;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(title);
		out.writeString(description);
		out.writeString(imageUrl);
		out.writeString(keyText);
		out.writeString(method);
		out.writeString(tasks);
		out.writeString(url);
		out.writeInt(passed);
		out.writeInt(needed);
		out.writeInt(progress);
		out.writeInt(unlockPercent);
	}

	public static final Parcelable.Creator<CpaGameData> CREATOR = new Parcelable.Creator<CpaGameData>() {
		public CpaGameData createFromParcel(Parcel in) {
			return new CpaGameData(in);
		}

		public CpaGameData[] newArray(int size) {
			return new CpaGameData[size];
		}
	};

	CpaGameData(Parcel in) {
		id = in.readInt();
		title = in.readString();
		description = in.readString();
		imageUrl = in.readString();
		keyText = in.readString();
		method = in.readString();
		tasks = in.readString();
		url = in.readString();
		passed = in.readInt();
		needed = in.readInt();
		progress = in.readInt();
		unlockPercent = in.readInt();
	}
}
