/*
 * Turns the rows of a preset query into PresetBandsData objects, one per row, each with a name,
 * fifteen band values and an enabled flag.
 */
package com.elvaza.Stellio.Datas;

import android.database.Cursor;

import java.util.ArrayList;

public class PresetBandsData extends NamedData {
	public int band0;
	public int band1;
	public int band2;
	public int band3;
	public int band4;
	public int band5;
	public int band6;
	public int band7;
	public int band8;
	public int band9;
	public int band10;
	public int band11;
	public int band12;
	public int band13;
	public int band14;
	
	/**
	 * Columns are read by position: 0 is the name, 1 to 15 are band0 to band14, and 16 is the
	 * enabled flag, which is true only when it equals 1. An empty cursor gives an empty list. The
	 * cursor is closed before this returns, so callers must not use it again.
	 */
	public static ArrayList <PresetBandsData> listFromCursor(Cursor c) {
		ArrayList <PresetBandsData> result = new ArrayList<PresetBandsData>(c.getCount());
		if (c.moveToFirst()){
			do {
				PresetBandsData data = new PresetBandsData();
				data.name = c.getString(0);
				data.band0 = c.getInt(1);
				data.band1 = c.getInt(2);
				data.band2 = c.getInt(3); 					
				data.band3 = c.getInt(4);
				data.band4 = c.getInt(5);
				data.band5 = c.getInt(6); 					
				data.band6 = c.getInt(7);
				data.band7 = c.getInt(8);
				data.band8 = c.getInt(9); 					
				data.band9 = c.getInt(10);
				data.band10 = c.getInt(11);
				data.band11 = c.getInt(12); 					
				data.band12 = c.getInt(13);
				data.band13 = c.getInt(14);
				data.band14 = c.getInt(15); 					
				data.enabled = c.getInt(16) == 1;
				result.add(data);
			}while (c.moveToNext());
		}
		c.close();
		return result;
	}
}
