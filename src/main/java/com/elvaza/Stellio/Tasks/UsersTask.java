/*
 * Loads the session user's friends from VkApi behind a file cache. With params[0] true the cache
 * is read first, and the network is used only when it is null or empty; with false the network is
 * always used. Every network result is written back to the cache.
 */
package com.elvaza.Stellio.Tasks;

import android.content.Context;

import com.elvaza.Stellio.Datas.User;
import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Helpers.ListFileStore;
import com.elvaza.Stellio.vk.VkApi;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class UsersTask extends ConnectionTask {
    public UsersTask(Context context) {
        super(context);
    }

    /**
     * On IOException or JSONException the message goes to the inherited error field and result
     * keeps what it held before the throw: null, or an empty cached list.
     */
    public ArrayList loadUsers(Boolean... params) {
        ArrayList result = null;
        try {
            if (params[0]) {
                ListFileStore users = new ListFileStore(User.class);
                result = users.readList();
                if (result == null || result.size() == 0) {
                    result = VkApi.getInstance().getFriends(UserSession.getInstance().userId);
                    new ListFileStore(User.class).writeList(result);
                }
            } else {
                result = VkApi.getInstance().getFriends(UserSession.getInstance().userId);
                new ListFileStore(User.class).writeList(result);
            }
        } catch (IOException | JSONException e) {
            this.error = e.getMessage();
        }
        return result;
    }

    /**
     * params[0] must be a Boolean; it is passed on as the single vararg.
     */
    @Override
    public Object doInBackground(Object[] params) {
        return loadUsers((Boolean) params[0]);
    }
}
