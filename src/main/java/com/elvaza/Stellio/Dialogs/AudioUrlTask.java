/*
 * Looks up cover URLs for the first Audio passed to execute with CoverSearch.searchCovers in the
 * background. An IOException yields a null result and puts its message, which may itself be null,
 * in error.
 */
package com.elvaza.Stellio.Dialogs;

import android.app.Activity;

import com.elvaza.Stellio.vk.CoverSearch;
import com.elvaza.Stellio.Datas.Audio;

import java.io.IOException;

class AudioUrlTask extends com.elvaza.Stellio.Tasks.ActivityTask<Audio, Void, String[]> {

	public AudioUrlTask(Activity context) {
		super(context);
	}

	@Override
	protected String[] doInBackground(Audio... audios) {
		return getAudioUrls(audios);
	}

	protected String[] getAudioUrls(Audio... audios) {
		try {
			return CoverSearch.searchCovers(audios[0]);

		} catch (IOException e) {
			error = e.getMessage();
			return null;
		}
	}
}
