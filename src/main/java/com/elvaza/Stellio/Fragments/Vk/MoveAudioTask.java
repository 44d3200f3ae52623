/*
 * Background task that forwards its three Long parameters, in order, to VkApi.reorderAudio and
 * returns the boolean result; on an IOException or JSONException it stores the message in error
 * and returns false.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.app.Activity;

import java.io.IOException;

import org.json.JSONException;

import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.vk.VkApi;

class MoveAudioTask extends ActivityTask<Long, Void, Boolean> {
	public MoveAudioTask(Activity activity) {
		super(activity);
	}

	@Override
	protected Boolean doInBackground(Long... params) {
		return moveAudio(params);
	}

	protected Boolean moveAudio(Long... params) {
		try {
			return VkApi.getInstance().reorderAudio(params[0], params[1], params[2]);
		} catch (IOException | JSONException e) {
			error = e.getMessage();
			return false;
		}
	}
}
