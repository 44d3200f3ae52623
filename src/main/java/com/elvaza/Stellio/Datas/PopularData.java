package com.elvaza.Stellio.Datas;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A VK audio genre for audio.getPopular: its genre_id and its name. The names are the ones the
 * watch app lists (MainWearActivity.GENRES) and sends back.
 */
public class PopularData implements Parcelable {
	private static final String[] TITLES = {"Rock", "Pop", "Rap & Hip-Hop", "Easy Listening",
			"Dance & House", "Instrumental", "Metal", "Alternative", "Dubstep", "Jazz & Blues",
			"Drum & Bass", "Trance", "Chanson", "Ethnic", "Acoustic & Vocal", "Reggae", "Classical",
			"Indie Pop", "Speech", "Electropop & Disco", "Other"};
	private static final long[] IDS = {1, 2, 3, 4, 5, 6, 7, 21, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
			19, 22, 18};

	private final long id;
	private final String title;

	private PopularData(long id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * A new list of every genre, in menu order.
	 */
	public static ArrayList<PopularData> getAll() {
		ArrayList<PopularData> result = new ArrayList<PopularData>(TITLES.length);
		for (int i = 0; i < TITLES.length; i++)
			result.add(new PopularData(IDS[i], TITLES[i]));
		return result;
	}

	/**
	 * The genre_id of the genre with this name; 0 (no genre filter) for an unknown name.
	 */
	public static long getGenreId(String title) {
		for (int i = 0; i < TITLES.length; i++)
			if (TITLES[i].equals(title))
				return IDS[i];
		return 0;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeString(title);
	}

	public static final Parcelable.Creator<PopularData> CREATOR = new Parcelable.Creator<PopularData>() {
		public PopularData createFromParcel(Parcel in) {
			return new PopularData(in.readLong(), in.readString());
		}

		public PopularData[] newArray(int size) {
			return new PopularData[size];
		}
	};
}
