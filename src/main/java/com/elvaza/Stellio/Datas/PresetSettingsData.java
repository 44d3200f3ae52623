/*
 * Reads effect-setting presets from a cursor into PresetSettingsData objects, one per row.
 */
package com.elvaza.Stellio.Datas;

import android.database.Cursor;

import java.util.ArrayList;

public class PresetSettingsData extends NamedData {
	public int bassLevel;
	public int virtualizerLevel;
	public int reverbLevel;
	public int loudnessLevel;
	public int balance;
	public int stereoWidth;
	public boolean bassEnabled;
	public boolean loudnessEnabled;
	
	/**
	 * Columns are read by position: 0 is the name. Columns 1 to 6 hold the bass, virtualizer,
	 * reverb and loudness levels, then balance and stereo width. Columns 7 and 8 are the bass and
	 * loudness switches, and 9 is the enabled flag. Each flag is true only for 1. The cursor is
	 * closed before returning.
	 */
	public static ArrayList <PresetSettingsData> listFromCursor(Cursor c) {
		ArrayList <PresetSettingsData> result = new ArrayList<PresetSettingsData>(c.getCount());
		if (c.moveToFirst()){
			do {
				PresetSettingsData data = new PresetSettingsData();
				data.name = c.getString(0);
				data.bassLevel = c.getInt(1);
				data.virtualizerLevel = c.getInt(2);
				data.reverbLevel = c.getInt(3); 					
				data.loudnessLevel = c.getInt(4);
				data.balance = c.getInt(5);
				data.stereoWidth = c.getInt(6); 					
				data.bassEnabled = c.getInt(7) == 1;
				data.loudnessEnabled = c.getInt(8) == 1;
				data.enabled = c.getInt(9) == 1;
				result.add(data);
			}while (c.moveToNext());
		}
		c.close();
		return result;
	}
}
