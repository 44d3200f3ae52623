/*
 * Loads a track list for one ItemsList source, either from MusicDatabase's cache or from VkApi.
 * params[0] selects the source, and the later params depend on it. params[1] is an owner id, a
 * search query, the int for getPopularAudio or the second getAudio argument; params[3] is the
 * owner for group and friend playlists; params[2] is a title for the saved-list filters. When a
 * network fetch throws, the cached tracks of the same source are returned instead.
 */
package com.elvaza.Stellio.Tasks;

import android.content.Context;

import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Utils.ItemsList;
import com.elvaza.Stellio.vk.VkApi;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class MusicListTask extends ConnectionTask {
    public MusicListTask(Context context) {
        super(context);
    }

    /**
     * Returns null without setting error when params is null or params[0] is not an ItemsList; a
     * constant with no case also leaves null.
     */
    public ArrayList loadItems(Object... params) {
        ArrayList result = null;
        if (params != null && params[0] instanceof ItemsList) {
            ItemsList type = (ItemsList) params[0];
            try {
                switch (type) {
                    case SavedVk:
                        result = MusicDatabase.getInstance().getAllCachedTracks();
                        break;
                    // Merges cached tracks stored under the three My* types, matched by ordinal,
                    // so reordering ItemsList changes which cached rows match.
                    case MySavedVk:
                        result = MusicDatabase.getInstance().getCachedTracksByType(
                                new int[]{
                                        ItemsList.MyMusicVk.ordinal(),
                                        ItemsList.MyWallVk.ordinal(),
                                        ItemsList.MyPlaylistsVk.ordinal()
                                });
                        break;
                    case MyMusicVk:
                        // The last getAudio argument is true only for group sources, GroupsMusicVk
                        // and GroupsPlaylistsVk.
                        result = VkApi.getInstance().getAudio(UserSession.getInstance().userId, null, 6000, false);
                        break;
                    case GroupsMusicVk:
                        result = VkApi.getInstance().getAudio((Long) params[1], null, 2000, true);
                        break;
                    case FriendsMusicVk:
                        result = VkApi.getInstance().getAudio((Long) params[1], null, 1200, false);
                        break;
                    case SearchVk:
                        result = VkApi.getInstance().searchAudio((String) params[1]);
                        break;
                    case MyWallVk:
                        result = VkApi.getInstance().getWallAudio(UserSession.getInstance().userId, false);
                        break;
                    case FriendsWallVk:
                        result = VkApi.getInstance().getWallAudio((Long) params[1], false);
                        break;
                    case GroupsWallVk:
                        result = VkApi.getInstance().getWallAudio((Long) params[1], true);
                        break;
                    case PopularVk:
                        // params[1] must be a Long; it is unboxed and narrowed to int, so a value
                        // above Integer.MAX_VALUE wraps.
                        result = VkApi.getInstance().getPopularAudio((int) (long) ((Long) params[1]), 600);
                        break;
                    case RecomendedVk:
                        result = VkApi.getInstance().getRecommendations(300,
                                UserSession.getInstance().userId);
                        break;
                    case MyPlaylistsVk:
                        // params[1] fills the second getAudio argument that MyMusicVk leaves null.
                        result = VkApi.getInstance().getAudio(UserSession.getInstance().userId,
                                (Long) params[1], 1000, false);
                        break;
                    case GroupsPlaylistsVk:
                        // The owner comes from params[3] here, not params[1].
                        result = VkApi.getInstance().getAudio((Long) params[3],
                                (Long) params[1], 1000, true);
                        break;
                    case FriendsPlaylistVk:
                        result = VkApi.getInstance().getAudio((Long) params[3],
                                (Long) params[1], 2000, false);
                        break;
                    case FriendsSavedVk:
                        // Filters cached tracks by the title in params[2] across the friends'
                        // music, wall and playlist types; GroupsSavedVk does the same for groups.
                        result = MusicDatabase.getInstance().getCachedTracksByTypeAndTitleVk((String) params[2],
                                new int[]{
                                        ItemsList.FriendsMusicVk.ordinal(),
                                        ItemsList.FriendsWallVk.ordinal(),
                                        ItemsList.FriendsPlaylistVk.ordinal()
                                });
                        break;
                    case GroupsSavedVk:
                        result = MusicDatabase.getInstance().getCachedTracksByTypeAndTitleVk((String) params[2], new int[]{
                                ItemsList.GroupsMusicVk.ordinal(),
                                ItemsList.GroupsWallVk.ordinal(),
                                ItemsList.GroupsPlaylistsVk.ordinal()
                        });
                        break;
                }
            } catch (IOException | JSONException e) {
                // подгружаем трэки из кэша при переходе в офлайн
                result = MusicDatabase.getInstance().getCachedTracksByTypeAndTitleVk((String) params[2],
                        new int[]{
                                type.ordinal()
                        });

                // An empty cache makes the fallback a failure: error gets the exception message
                // and null is returned. The fallback reads params[2] as a String, so callers of
                // network sources pass it as well.
                if (result.size() <= 0) {
                    this.error = e.getMessage();
                    result = null;
                }
            }
        }

        return result;
    }

    /**
     * Passes the raw params array to loadItems unchanged.
     */
    @Override
    public Object doInBackground(Object[] params) {
        return loadItems(params);
    }
}
