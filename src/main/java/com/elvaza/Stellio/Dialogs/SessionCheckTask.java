/*
 * Asks the shared VkApi instance, in the background, whether the user is a member of the main
 * group, and returns that Boolean. An IOException or JSONException gives null, distinct from
 * false, with the message in error.
 */
package com.elvaza.Stellio.Dialogs;

import android.app.Activity;

import com.elvaza.Stellio.vk.VkApi;
import com.elvaza.Stellio.Tasks.ActivityTask;

import java.io.IOException;

import org.json.JSONException;

public class SessionCheckTask extends ActivityTask<Void, Void, Boolean> {

	public SessionCheckTask(Activity context) {
		super(context);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return checkSession(params);
	}

	protected Boolean checkSession(Void... params) {
		try {
			Boolean isMember = VkApi.getInstance().isMainGroupMember();
			return isMember;
		} catch (IOException | JSONException e) {
			error = e.getMessage();
			return null;
		}
	}
}
