/*
 * Background task that passes its first string argument to VkApi's searchLyrics and returns the
 * resulting map, or null when the call fails.
 */
package com.elvaza.Stellio.Dialogs;

import android.app.Activity;

import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.vk.VkApi;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

class HashMapLoadTask extends ActivityTask<String, Void, HashMap> {

	public HashMapLoadTask(Activity activity) {
		super(activity);
	}

	@Override
	protected HashMap doInBackground(String... params) {
		return loadHashMap(params);
	}


	/**
	 * Needs at least one argument. On IOException or JSONException the stack trace is printed and
	 * the message is kept in the inherited error field.
	 */
	protected HashMap loadHashMap(String... params) {
		HashMap result = null;
		try {
			result = VkApi.getInstance().searchLyrics(params[0]);
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			error = e.getMessage();
		}
		return result;
	}

}
