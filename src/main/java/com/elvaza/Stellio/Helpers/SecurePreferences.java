package com.elvaza.Stellio.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Private key/value store for the VK session and the unlock state: a plain SharedPreferences file
 * (FILE_NAME, MODE_PRIVATE) that StellioBackupAgent backs up.
 */
public class SecurePreferences {
	/**
	 * Name of the SharedPreferences file.
	 */
	static final String FILE_NAME = "secure_prefs";

	private final SharedPreferences preferences;

	public SecurePreferences(Context context) {
		preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The stored value, or null when the key is absent.
	 */
	public String getString(String key) {
		return preferences.getString(key, null);
	}

	/**
	 * Stores the value at once (commit), so that a backup requested right after includes it.
	 */
	public void put(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}
}
