/*
 * Background task that asks AdApi.checkLicense for a Boolean verdict, adding this device's id from
 * AppUtils.getDeviceId2.
 */
package com.elvaza.Stellio.Dialogs;

import android.app.Activity;

import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.vk.AdApi;

import java.io.IOException;

import org.json.JSONException;

public class PathSubmitTask extends ActivityTask<String, Void, Boolean> {

	public PathSubmitTask(Activity activity) {
		super(activity);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return submitWithPath(params);
	}

	/**
	 * Needs at least two arguments, which are passed first and second. A third argument, when
	 * present, goes last; otherwise null goes in its place.
	 */
	protected Boolean submitWithPath(String... params) {
		// Stays false when the check throws; the exception message is then kept in the inherited
		// error field.
		Boolean result = false;
		try {
			if (params.length >= 3)
				result = AdApi.checkLicense(params[0], params[1], AppUtils.getDeviceId2(MyApplication.getInstance()), params[2]);
			else
				result = AdApi.checkLicense(params[0], params[1], AppUtils.getDeviceId2(MyApplication.getInstance()), null);
		} catch (IOException | JSONException e) {
			error = e.getMessage();
		}
		return result;
	}

}
