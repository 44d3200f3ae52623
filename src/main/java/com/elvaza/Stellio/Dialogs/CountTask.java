/*
 * Calls repostWall on the shared VkApi instance with the first string parameter and returns its
 * integer. On IOException or JSONException the result is -1, and error holds the message or
 * "unknown error" when the exception has none.
 */
package com.elvaza.Stellio.Dialogs;

import android.app.Activity;

import com.elvaza.Stellio.vk.VkApi;
import com.elvaza.Stellio.Tasks.ActivityTask;

import java.io.IOException;

import org.json.JSONException;

class CountTask extends ActivityTask<String, Void, Integer> {

	public CountTask(Activity context) {
		super(context);
	}

	@Override
	protected Integer doInBackground(String... audios) {
		return fetchCount(audios);
	}

	protected Integer fetchCount(String... audios) {
		try {
			return VkApi.getInstance().repostWall(audios[0]);
		} catch (IOException | JSONException e) {
			String message = e.getMessage();
			if (message == null)
				message = "unknown error";
			error = message;
			return -1;
		}
	}
}
