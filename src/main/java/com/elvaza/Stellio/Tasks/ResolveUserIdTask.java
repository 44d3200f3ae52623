/*
 * Calls VkApi.addAlbum with the first string parameter in the background and returns the Long it
 * yields.
 */
package com.elvaza.Stellio.Tasks;

import android.app.Activity;

import com.elvaza.Stellio.vk.VkApi;

import java.io.IOException;

import org.json.JSONException;

public class ResolveUserIdTask extends ActivityTask {
    public ResolveUserIdTask(Activity context) {
        super(context);
    }

    /**
     * params[0] is passed to addAlbum as is; on IOException or JSONException the result is null
     * and the message goes to the inherited error field.
     */
    protected Long resolveUserId(String... params) {
        Long result = null;
        try {
            result = VkApi.getInstance().addAlbum(params[0]);
        } catch (IOException | JSONException e) {
            this.error = e.getMessage();
        }
        return result;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return resolveUserId((String) params[0]);
    }
}
