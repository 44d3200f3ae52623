/*
 * Calls joinMainGroup on the shared VkApi instance in the background and returns its Boolean. A
 * failure with IOException or JSONException returns null rather than false and stores the message
 * in error.
 */
package com.elvaza.Stellio.Dialogs;

import android.app.Activity;

import com.elvaza.Stellio.vk.VkApi;
import com.elvaza.Stellio.Tasks.ActivityTask;

import java.io.IOException;

import org.json.JSONException;

class StatusTask extends ActivityTask<Void, Void, Boolean> {

	public StatusTask(Activity context) {
		super(context);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return updateStatus(params);
	}

	protected Boolean updateStatus(Void... params) {
		try {
			Boolean ok = VkApi.getInstance().joinMainGroup();
			return ok;
		} catch (IOException | JSONException e) {
			error = e.getMessage();
			return null;
		}
	}
}
