/*
 * Base AsyncTask that routes its outcome to an optional TaskListener. Subclasses set error during
 * the work; onPostExecute passes a non-null error to onError and otherwise passes the result to
 * onResult. onPreExecute clears error before the work starts, and with no listener set the result
 * is dropped.
 */
package com.elvaza.Stellio.Tasks;

import android.content.Context;
import android.os.AsyncTask;

public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>  {
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        error = null;
    }

    protected final Context context;
    /**
     * Volatile because the background thread writes it and the main thread reads it in
     * onPostExecute.
     */
    public volatile String error;

    private TaskListener<Result> listener;

    public void setListener(TaskListener<Result> listener) {
        this.listener = listener;
    }


    public BaseAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (error != null && listener != null)
            listener.onError(error);
        else if (listener != null)
            listener.onResult(result);
    }

}
