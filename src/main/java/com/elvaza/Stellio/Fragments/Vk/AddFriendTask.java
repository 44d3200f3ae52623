/*
 * Background task that sends params[0], together with the current session's user id, to
 * VkApi.deleteAudio and returns that call's boolean result.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.app.Activity;

import java.io.IOException;

import org.json.JSONException;

import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.vk.VkApi;

public class AddFriendTask extends ActivityTask<Long, Void, Boolean> {
	public AddFriendTask(Activity activity) {
		super(activity);
	}

	@Override
	protected Boolean doInBackground(Long... params) {
		return addFriend(params);
	}

	protected Boolean addFriend(Long... params) {
		try {
			return VkApi.getInstance().deleteAudio(params[0],
			 UserSession.getInstance().userId);
		} catch (IOException | JSONException e) {
			// On an IOException or JSONException the message goes to the inherited error field and
			// the task reports false.
			error = e.getMessage();
			return false;
		}
	}
}
