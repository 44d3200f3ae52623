/*
 * Loads the session user's groups from VkApi, with 1000 as the numeric argument, behind a file
 * cache. With params[0] true the cache is read first, and the network is used only when it is null
 * or empty; with false the network is always used. Every network result is written back to the
 * cache.
 */
package com.elvaza.Stellio.Tasks;

import android.content.Context;

import com.elvaza.Stellio.Datas.Group;
import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Helpers.ListFileStore;
import com.elvaza.Stellio.vk.VkApi;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class GroupsTask extends ConnectionTask {
    public GroupsTask(Context context) {
        super(context);
    }

    /**
     * On IOException or JSONException the message goes to the inherited error field and result
     * keeps what it held before the throw: null, or an empty cached list.
     */
    public ArrayList loadGroups(Boolean... params) {
        ArrayList result = null;
        try {
            if (params[0]) {
                ListFileStore groups = new ListFileStore(Group.class);
                result = groups.readList();
                if (result == null || result.size() == 0) {
                    result = VkApi.getInstance().getGroups(UserSession.getInstance().userId, 1000);
                    new ListFileStore(Group.class).writeList(result);
                }
            } else {
                result = VkApi.getInstance().getGroups(UserSession.getInstance().userId, 1000);
                new ListFileStore(Group.class).writeList(result);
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
        return loadGroups((Boolean) params[0]);
    }
}
