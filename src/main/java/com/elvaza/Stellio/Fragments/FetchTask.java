/*
 * Runs a VK request off the UI thread. doInBackground passes its argument array straight to
 * fetchData, which may first join a group through the VkApi singleton and then fetches a user
 * name. An IOException or JSONException puts its message in the inherited error field and leaves
 * the result null. A failed join also skips the name lookup, because both calls share one try
 * block.
 */
package com.elvaza.Stellio.Fragments;

import android.app.Activity;

import java.io.IOException;

import org.json.JSONException;

import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.vk.VkApi;

/**
 * params[0] must be a Boolean telling whether to joinOtherGroup first. params[1] must be a Long
 * passed to getUserName.
 */
class FetchTask extends ActivityTask {

    @Override
    protected Object doInBackground(Object aobj[]) {
        return fetchData(aobj);
    }

    public FetchTask(Activity activity1) {
        super(activity1);
    }

    protected String fetchData(Object... params) {
        String str = null;
        try {
            VkApi vk = VkApi.getInstance();
            if (((Boolean) params[0]).booleanValue()) {
                vk.joinOtherGroup();
            }
            str = vk.getUserName(((Long) params[1]));
        } catch (IOException e) {
            error = e.getMessage();
        } catch (JSONException e) {
            error = e.getMessage();
        }
        return str;
    }
}
