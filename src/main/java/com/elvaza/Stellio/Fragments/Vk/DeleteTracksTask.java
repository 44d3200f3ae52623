/*
 * Background task that hands its first list of Audio to AddTracksTask.addTracksOneByOne, together
 * with the shared VkApi instance.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.app.Activity;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.Tasks.AddTracksTask;
import com.elvaza.Stellio.vk.VkApi;

class DeleteTracksTask extends ActivityTask<ArrayList<Audio>, Void, Boolean> {
	public DeleteTracksTask(Activity activity) {
		super(activity);
	}

	@Override
	protected Boolean doInBackground(ArrayList<Audio>... params) {
		return addTracks(params);
	}

	protected Boolean addTracks(ArrayList<Audio>... params) {
		try {
			// Returns true only if the helper finishes without an IOException or JSONException. A
			// failure part way through reports false, and nothing here undoes tracks already
			// processed.
			AddTracksTask.addTracksOneByOne(params[0], VkApi.getInstance());
			return true;
		} catch (IOException | JSONException e) {
			error = e.getMessage();
			return false;
		}
	}
}
