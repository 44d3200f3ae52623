/*
 * Background task that passes its first Long parameter to VkApi.deleteAlbum and returns the
 * boolean result; an IOException or JSONException leaves its message in error and yields false.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.app.Activity;

import java.io.IOException;

import org.json.JSONException;

import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.vk.VkApi;

class DeleteAudioTask extends ActivityTask<Long, Void, Boolean> {
	public DeleteAudioTask(Activity activity) {
		super(activity);
	}

	@Override
	protected Boolean doInBackground(Long... params) {
		return deleteAudio(params);
	}

	protected Boolean deleteAudio(Long... ids) {
		try {
			return VkApi.getInstance().deleteAlbum(ids[0]);
		} catch (IOException | JSONException e) {
			error = e.getMessage();
			return false;
		}
	}
}
