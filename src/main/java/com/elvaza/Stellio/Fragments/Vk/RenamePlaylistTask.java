/*
 * Untyped background task that calls VkApi.editAlbum with a String from params[0] and a Long from
 * params[1] and returns the boolean result, or false with error set on an IOException or
 * JSONException.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.app.Activity;

import java.io.IOException;

import org.json.JSONException;

import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.vk.VkApi;

class RenamePlaylistTask extends ActivityTask {
	public RenamePlaylistTask(Activity activity) {
		super(activity);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return renamePlaylist(params);
	}

	protected Boolean renamePlaylist(Object... params) {
		try {
			return VkApi.getInstance().editAlbum((String) params[0],
			 (Long) params[1]);
		} catch (IOException | JSONException e) {
			error = e.getMessage();
			return false;
		}
	}
}
