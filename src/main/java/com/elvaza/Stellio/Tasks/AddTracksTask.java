/*
 * Adds a list of audio tracks to an album through VkApi in the background. doInBackground hands
 * its params to addTracks, which takes one of two paths. It either moves the given ids straight
 * into the album, or first copies every track into the user's audio with addTracksOneByOne and
 * then moves those copies by their new ids. Every VkApi call is spaced at least 1500 ms apart by
 * sleeping the calling thread, and an interrupt during a sleep is ignored. removeTracksOneByOne
 * deletes tracks with the same spacing.
 */
package com.elvaza.Stellio.Tasks;

import android.app.Activity;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.vk.VkApi;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTracksTask extends ActivityTask {
    public AddTracksTask(Activity context) {
        super(context);
    }

    /**
     * params must be, in order, a boolean addTo, an ArrayList<Audio> and a long album id; a wrong
     * type throws ClassCastException, which is not caught here. Returns true only when every call
     * finished; an IOException or JSONException leaves false and puts the message in the inherited
     * error field.
     */
    protected Boolean addTracks(Object... params) {
        Boolean result = false;
        try
        {
            boolean addTo = (boolean) params[0];
            ArrayList<Audio> ids = (ArrayList<Audio>) params[1];
            long albumId = (long) params[2];

            if (addTo) {
                addTracksToPlaylist(ids, VkApi.getInstance(), albumId);
            } else {
                // Without addTo, every track is first added to my music (addTracksOneByOne),
                // and the copies it returns, under their new ids, are moved.
                addTracksToPlaylist(addTracksOneByOne(ids, VkApi.getInstance()), VkApi.getInstance(), albumId);
            }
            result = true;
        } catch (IOException | JSONException e) {
            this.error = e.getMessage();
        }
        return result;
    }

    /**
     * Sends ids in comma-separated batches, flushing once the text before the append was at least
     * 300 chars, so a batch ends with the id that pushed it over. With 9-digit ids each adds 10
     * chars: before the 32nd id the length is 309, so a batch of 32 ids goes out. lastTime starts
     * at 0, so the first move never waits.
     */
    public static void addTracksToPlaylist(ArrayList<Audio> ids, VkApi vkApi, long id) throws IOException, JSONException {
        StringBuilder sb = new StringBuilder();

        int size = ids.size();
        long lastTime = 0;
        for (int i=0;i<size;i++) {
            int len = sb.length();
            if (len != 0) {
                sb.append(",");
            }
            sb.append(ids.get(i).getId());

            if (len >= 300) {
                long delta = System.currentTimeMillis()-lastTime;
                if (delta < 1500) {
                    try {
                        Thread.sleep(1500 - delta);
                    } catch (InterruptedException e) {}
                }
                lastTime = System.currentTimeMillis ();

                vkApi.moveToAlbum(id, sb.toString());
                sb = new StringBuilder();
            }
        }

        // Keeps the final partial batch at least 1500 ms after the previous move; this wait runs
        // even when sb is empty, while an empty list makes no call at all.
        long delta = System.currentTimeMillis()-lastTime;
        if (delta < 1500) {
            try {
                Thread.sleep(1500 - delta);
            } catch (InterruptedException e) {}
        }

        if (sb.length() != 0)
            vkApi.moveToAlbum(id, sb.toString());
    }

    /**
     * Deletes each track by id and owner id, one call per track, with no wait after the last; the
     * first exception stops the loop, so the remaining tracks are not deleted.
     */
    public static void removeTracksOneByOne(ArrayList<Audio> ids, VkApi vkApi) throws IOException, JSONException {
        int count = ids.size();
        for (int i=0;i<count;i++) {
            long start = System.currentTimeMillis();
            Audio audio = ids.get(i);
            vkApi.deleteAudio(audio.getId(), audio.getOwnerId());
            long end = System.currentTimeMillis();
            if (i != count-1 && end-start < 1500) {
                try {
                    Thread.sleep(1500 - (end - start));
                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * One call per track. Calls are spaced 1500 ms from the start of each call, so a 400 ms call
     * is followed by 1100 ms of sleep. There is no wait after the last track. Returns the copies
     * in my music, under the ids audio.add gave them.
     */
    public static ArrayList<Audio> addTracksOneByOne(ArrayList<Audio> ids, VkApi vkApi) throws IOException, JSONException {
        ArrayList<Audio> added = new ArrayList<Audio>();
        int count = ids.size();
        for (int i=0;i<count;i++) {
            long start = System.currentTimeMillis();
            Audio audio = ids.get(i);
            long newId = vkApi.addAudio(audio.getId(), audio.getOwnerId());
            // The copy is built from JSON holding only the new id, the session user as owner, and
            // the original artist and title.
            added.add(Audio.fromJson(new JSONObject().put("id", newId).put("owner_id", UserSession.getInstance().userId)
                    .put("artist", audio.getArtist()).put("title", audio.getTitle())));
            long end = System.currentTimeMillis();
            if (i != count-1 && end-start < 1500) {
                try {
                    Thread.sleep(1500 - (end - start));
                } catch (InterruptedException e) {}
            }
        }
        return added;
    }

    /**
     * Passes the raw params array to addTracks and returns its Boolean.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return addTracks(params);
    }
}
