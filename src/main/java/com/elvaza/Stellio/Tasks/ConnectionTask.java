/*
 * Tracks the application's sync task and a static running flag across the task's life. abort sets
 * an error message, unregisters the task, calls VkApi's cancel and then cancels the task without
 * interrupting its thread. Once cancelled, AsyncTask calls onCancelled instead of onPostExecute,
 * so the listener gets neither the error nor a result.
 */
package com.elvaza.Stellio.Tasks;

import android.content.Context;

import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.vk.VkApi;

public abstract class ConnectionTask extends BaseAsyncTask {
    public static volatile boolean running=false;

	public ConnectionTask(Context context) {
		super(context);
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		MyApplication.getInstance().setSyncTask(this);
		running=true;
	}
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		MyApplication.getInstance().setSyncTask(null);
		running=false;
	}
    public void abort(){
        error="Connection has been interrupted";
        MyApplication.getInstance().setSyncTask(null);
        VkApi.getInstance().cancel();
        running=false;
        cancel(false);
    }
}
