/*
 * Keeps a user's id, first and last names, medium photo URL and status. It is built from a JSON
 * object and passed between components either as a Parcelable or through Java serialization.
 */
package com.elvaza.Stellio.Datas;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import com.elvaza.Stellio.vk.VkApi;

/**
 * Saves minimal info about a user
 * 
 *
 */
public class User implements Parcelable,Serializable{
	private static final long serialVersionUID = 1;
	
	public long uid;
	public String first_name;
	public String last_name;
	public String photo_medium;
	public String status;
	
	private User(){
		
	}
	
	/**
	 * The id is read as a string and then parsed, so a non-numeric id throws
	 * NumberFormatException. A missing id, first_name, last_name or photo_medium throws
	 * JSONException. A missing status becomes an empty string through optString. Both names pass
	 * through VkApi.unescapeHtml.
	 */
	public static User fromJson(JSONObject json) throws JSONException
	{
		User result = new User();
		result.uid = Long.parseLong(json.getString("id"));
		result.first_name = VkApi.unescapeHtml(json.getString("first_name"));
		result.last_name = VkApi.unescapeHtml(json.getString("last_name"));
		result.photo_medium = json.getString("photo_medium");
		result.status = json.optString("status");
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Written in the same order that the Parcel constructor reads.
		out.writeLong(uid);
		out.writeString(first_name);
		out.writeString(last_name);
		out.writeString(photo_medium);
		out.writeString(status);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
    
    
    User(Parcel in) {
    	uid = in.readLong();
    	first_name = in.readString();
    	last_name = in.readString();
    	photo_medium = in.readString();
    	status = in.readString();
	}
}
