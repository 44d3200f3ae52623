/*
 * Reads gain presets from a cursor into PresetGainData objects, one per row.
 */
package com.elvaza.Stellio.Datas;

import android.database.Cursor;

import java.util.ArrayList;

public class PresetGainData extends NamedData {
	public float gainLow;
	public float gainMid;
	public float gainHigh;
	public float gainTreble;
	public float gainBass;
	public float gainVolume;
	
	/**
	 * Columns are read by position: 0 is the name; 1 to 6 are low, mid, high, treble, bass and
	 * volume; 7 is the enabled flag, true only for 1. The cursor is closed here, and an empty
	 * cursor gives an empty list.
	 */
	public static ArrayList <PresetGainData> listFromCursor(Cursor c) {
		ArrayList <PresetGainData> result = new ArrayList<PresetGainData>(c.getCount());
		if (c.moveToFirst()){
			do {
				PresetGainData data = new PresetGainData();
				data.name = c.getString(0);
				data.gainLow = c.getInt(1);
				data.gainMid = c.getInt(2);
				data.gainHigh = c.getInt(3); 					
				data.gainTreble = c.getInt(4);
				data.gainBass = c.getInt(5);
				data.gainVolume = c.getInt(6); 					
				data.enabled = c.getInt(7) == 1;
				result.add(data);
			}while (c.moveToNext());
		}
		c.close();
		return result;
	}
}
