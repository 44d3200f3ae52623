/*
 * Loads the audio albums of a user in the background, from a file cache or from VkApi with 100 as
 * the numeric argument. loadAlbums reads four params: onlyCache, user id, havePlaylist and
 * saveCache. A fetched list is written back to the cache only when saveCache is true.
 */
package com.elvaza.Stellio.Tasks;

import android.content.Context;

import com.elvaza.Stellio.Datas.AudioAlbum;
import com.elvaza.Stellio.Helpers.ListFileStore;
import com.elvaza.Stellio.vk.VkApi;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class AlbumsTask extends ConnectionTask {
    public AlbumsTask(Context context) {
        super(context);
    }

    /**
     * With onlyCache, only a null cache read falls through to the network; an empty cached list is
     * returned as is. If getAudioAlbums throws, result stays null and the message goes to the
     * inherited error field.
     */
    public ArrayList loadAlbums(Object... params) {
        ArrayList result = null;
        boolean onlyCache = (boolean) params[0];
        long userId = (long) params[1];
        boolean havePlaylist = (boolean) params[2];
        boolean saveCache = (boolean) params[3];
        try {
            if (onlyCache) {
                ListFileStore albums = new ListFileStore(AudioAlbum.class);
                result = albums.readList();
                if (result == null) {
                    result = VkApi.getInstance().getAudioAlbums(userId, 100, havePlaylist);
                    if (saveCache) {
                        new ListFileStore(AudioAlbum.class).writeList(result);
                    }
                }
            } else {
                result = VkApi.getInstance().getAudioAlbums(userId, 100, havePlaylist);
                if (saveCache) {
                    new ListFileStore(AudioAlbum.class).writeList(result);
                }
            }
        } catch (IOException | JSONException e) {
            this.error = e.getMessage();
        }
        return result;
    }

    @Override
    public Object doInBackground(Object[] params) {
        return loadAlbums(params);
    }
}
