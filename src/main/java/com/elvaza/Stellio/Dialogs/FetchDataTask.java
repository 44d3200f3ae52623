/*
 * Background task that runs AdApi.fetchCountry() off the UI thread and yields its string, or null
 * when the call fails.
 */
package com.elvaza.Stellio.Dialogs;

import android.app.Activity;

import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.vk.AdApi;

import java.io.IOException;

import org.json.JSONException;

public class FetchDataTask extends ActivityTask<Void, Void, String> {

	public FetchDataTask(Activity activity) {
		super(activity);
	}

	@Override
	protected String doInBackground(Void... params) {
		return fetchData(params);
	}

	protected String fetchData(Void... params) {
		String result = null;
		// An IOException or JSONException is not rethrown; its message goes into the inherited
		// error field and null is returned.
		try {
			result = AdApi.fetchCountry();
		} catch (IOException | JSONException e) {
			error = e.getMessage();
		}
		return result;
	}

}
