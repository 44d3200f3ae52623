/*
 * Sends feedback through AdApi.sendFeedback in the background. It passes the ANDROID_ID from
 * Settings.Secure, the CpaGamesActivity cache path, the AppUtils.getDeviceId2 id and the first two
 * string parameters. The id lookups run before the try, so only IOException and JSONException from
 * the send are caught. Those give a null result, not false, with the message in error.
 */
package com.elvaza.Stellio.Dialogs;

import android.app.Activity;
import android.provider.Settings;

import com.elvaza.Stellio.Activities.CpaGamesActivity;
import com.elvaza.Stellio.vk.AdApi;
import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.Utils.AppUtils;

import java.io.IOException;

import org.json.JSONException;

class LoginTask extends ActivityTask<String, Void, Boolean> {

	public LoginTask(Activity context) {
		super(context);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return submitFeedback(params);
	}

	protected Boolean submitFeedback(String... params) {
		String deviceId = AppUtils.getDeviceId2(context);
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		try {
			return AdApi.sendFeedback(androidId, CpaGamesActivity.cachePath,
					deviceId, params[0], params[1]);
		} catch (IOException | JSONException e) {
			error = e.getMessage();
			return null;
		}
	}
}
