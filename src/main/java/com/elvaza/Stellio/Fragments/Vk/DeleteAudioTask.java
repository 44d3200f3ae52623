package com.elvaza.Stellio.Fragments.Vk;

import android.app.Activity;

import java.io.IOException;

import org.json.JSONException;

import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.vk.VkApi;

/**
 * Passes ids[0] to VkApi.deleteAlbum. On I/O or JSON failure it sets error and returns false.
 */
class DeleteAudioTask extends ActivityTask {
	public DeleteAudioTask(Activity activity) {
		super(activity);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return deleteAudio((Long[]) params);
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
