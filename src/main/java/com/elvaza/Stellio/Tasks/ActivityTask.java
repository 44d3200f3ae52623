/*
 * Registers the task with the application as its cache task for the task's lifetime and mirrors
 * that in the static running flag. Both are set in onPreExecute and cleared on either completion
 * or cancellation, so the flag is shared by the whole process, not held per instance.
 */
package com.elvaza.Stellio.Tasks;

import android.app.Activity;

import com.elvaza.Stellio.MyApplication;

public abstract class ActivityTask<Params, Progress, Result> extends BaseAsyncTask<Params, Progress, Result> {
	public static volatile boolean running=false;

	public ActivityTask(Activity activity) {
		super(activity);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		MyApplication.getInstance().setCacheTask(this);
		running=true;
	}
	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		MyApplication.getInstance().setCacheTask(null);
		running=false;
	}
	@Override
	protected void onCancelled(Result result) {
		super.onCancelled(result);
		MyApplication.getInstance().setCacheTask(null);
		running=false;
	}
}
