/*
 * Background task that calls VkApi.addAudio with its first two Long parameters and returns that
 * result, or -1 after storing the exception message in the inherited error field.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.app.Activity;

import java.io.IOException;

import org.json.JSONException;

import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.vk.VkApi;

class AddAudioTask extends ActivityTask<Long, Void, Long> {
	public AddAudioTask(Activity activity) {
		super(activity);
	}

	@Override
	protected Long doInBackground(Long... params) {
		return addAudio(params);
	}

	protected Long addAudio(Long... params) {
		try {
			// Needs at least two parameters; fewer throws an index exception that this catch does
			// not handle.
			return VkApi.getInstance().addAudio(params[0], params[1]);
		} catch (IOException | JSONException e) {
			error = e.getMessage();
			return (long)-1;
		}
	}
}
