/*
 * Runs AdApi.sendMail off the main thread with the first three string parameters, so execute needs
 * at least three, plus the CpaGamesActivity cache path and the id from AppUtils.getDeviceId2. The
 * Boolean it returns is the result; an IOException or JSONException gives false instead.
 */
package com.elvaza.Stellio.Dialogs;

import android.app.Activity;

import com.elvaza.Stellio.Activities.CpaGamesActivity;
import com.elvaza.Stellio.vk.AdApi;
import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.Utils.AppUtils;

import java.io.IOException;

import org.json.JSONException;

class AccountTask extends ActivityTask<String, Void, Boolean> {

	public AccountTask(Activity context) {
		super(context);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return submitMail(params);
	}

	protected Boolean submitMail(String... params) {
		try {
			String deviceId = AppUtils.getDeviceId2(context);
			return AdApi.sendMail(params[0], params[1], params[2],
					CpaGamesActivity.cachePath, deviceId);
		} catch (IOException | JSONException e) {
			String message = e.getMessage();
			// An exception may carry no message, so a fixed text keeps error non-null.
			if (message == null)
				message = "unknown error";
			error = message;
			return false;
		}
	}
}
