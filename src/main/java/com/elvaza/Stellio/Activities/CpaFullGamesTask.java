/*
 * Loads the full games data in the background. The first parameter picks between a live check
 * through the VK API (repost and like counts plus group membership) and the values cached in
 * preferences. Both paths end in one AdApi.getFullGamesData call. The live path writes what it
 * learns back to preferences, so later cached runs see it. Network or JSON failures become the
 * inherited error message and a null result.
 */
package com.elvaza.Stellio.Activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.elvaza.Stellio.Datas.CpaFullGamesData;
import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.vk.AdApi;
import com.elvaza.Stellio.vk.VkApi;

import java.io.IOException;

import org.json.JSONException;

class CpaFullGamesTask extends ActivityTask<Integer, Void, CpaFullGamesData> {
    public CpaFullGamesTask(Activity activity) {
        super(activity);
    }

    @Override
    protected CpaFullGamesData doInBackground(Integer... params) {
        return loadData(params);
    }

    protected CpaFullGamesData loadData(Integer... offset) {
        try {
            // Only -2 with a logged-in session triggers the live checks; any other value reads the
            // cached preferences.
            int dbCode = offset[0];
            String serverId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			String uniqueid=AppUtils.getDeviceId2(context);
            SharedPreferences pref = SettingsFragment.getPreferences(context);
			Boolean isSubscribed=false;;
			int idCheckRepost=0;
			int likes=-1;
            if (dbCode == -2 && UserSession.getInstance().isLoggedIn()) {
                // The default value means no post id came from the config, which the next check
                // relies on to fetch one from the server.
                int sourceId = pref.getInt("source_id_check_repost", 519815);

                //Если по каким-то причинам не удалось получить пост из конфига
                //то грузим его с сервера
                if (sourceId == 519815) {
                    sourceId = AdApi.fetchSourcePostId(serverId, CpaGamesActivity.cachePath,uniqueid);
                }
                // Element 0 is kept as the repost count and element 1 as the likes count.
                int[] arr = VkApi.getInstance().
                        getRepostAndLikeCounts(UserSession.getInstance().userId,
                                pref.getInt("id_check_repost", 0), sourceId);
				likes=arr[1];
				idCheckRepost=arr[0];
                // Counts are saved only the first time a non-negative repost count arrives; the
                // start time is stamped once and kept on later runs.
                if (!pref.getBoolean("need_check_repost", false) && idCheckRepost>=0) {
                    pref.edit().putBoolean("need_check_repost", true).putInt("likes_count", arr[1]).putInt("count_check_repost", idCheckRepost).commit();
                    if (pref.getLong("time_check_repost", -1) == -1) {
                        pref.edit().putLong("time_check_repost", System.currentTimeMillis()).commit();
                    }
                }
                boolean wasSubscribed = pref.getBoolean("signed_group", false);
				//Проверка членства в паблике
				isSubscribed =  VkApi.getInstance().isMainGroupMember();

				// The flag is only ever raised here, never cleared, so a later membership check
				// that returns false does not reset it.
				if (!wasSubscribed && isSubscribed) {
                    pref.edit().putBoolean("signed_group", true).commit();
                }  
            } else {
                // Cached defaults when nothing was saved: not subscribed, repost count -2, likes
                // -1.
                isSubscribed = pref.getBoolean("signed_group", false);
				idCheckRepost = pref.getInt("count_check_repost", -2);
				likes = pref.getInt("likes_count", -1);
            }

            return AdApi.getFullGamesData(serverId, CpaGamesActivity.cachePath, idCheckRepost, uniqueid,likes, isSubscribed);
 
        } catch (IOException | JSONException e) {

            // An exception with no message still yields a non-null error string, so callers can
            // tell failure from success.
            String msg = e.getMessage();
            if (msg == null)
                msg = "unknown error";
            error = msg;

            return null;
        }
    }

}
