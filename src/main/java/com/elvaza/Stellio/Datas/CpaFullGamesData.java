/*
 * Holds one section of games (id, title, total) with the games grouped into lists by integer key,
 * and carries it between Android components as a Parcelable. writeToParcel writes sectionId,
 * title, total, the map size, then each key followed by its list. The Parcel constructor reads the
 * values back in exactly that order, so the two must change together.
 */
package com.elvaza.Stellio.Datas;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CpaFullGamesData implements Parcelable {
	public int sectionId;
	public String title;
	public int total;
	
	/**
	 * Маппит ключ в список игр
	 */
	public Map <Integer, List<CpaGameData>> gamesByKey;
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public CpaFullGamesData createFromParcel(Parcel in) {
			return new CpaFullGamesData(in);
		}

		public CpaFullGamesData[] newArray(int size) {
			return new CpaFullGamesData[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(sectionId);
		out.writeString(title);
		out.writeInt(total);
		// The count goes first so the reader knows how many key/list pairs follow. An empty map
		// writes 0 and reads back as an empty HashMap.
		out.writeInt(gamesByKey.size());
		Iterator<Map.Entry<Integer, List<CpaGameData>>> iterator = gamesByKey.entrySet().iterator(); 
		while (iterator.hasNext()) {
			Map.Entry<Integer, List<CpaGameData>> entry = iterator.next();
			out.writeInt(entry.getKey());
			out.writeList(entry.getValue());		
		}
	}
	
	@SuppressWarnings("unchecked")
	CpaFullGamesData(Parcel in) {
		sectionId=in.readInt();
		title=in.readString();
		total=in.readInt();
		int mapSize=in.readInt();
		gamesByKey=new HashMap <Integer, List<CpaGameData>>(mapSize);
		for(int i=0 ; i<mapSize ; i++){
			int key = in.readInt();
			List<CpaGameData> games = in.readArrayList(CpaGameData.class.getClassLoader()); 
			gamesByKey.put(key, games);
		}
	}
	
	public CpaFullGamesData(){
		
	}
}
