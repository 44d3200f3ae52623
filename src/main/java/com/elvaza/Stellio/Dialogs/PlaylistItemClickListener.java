/*
 * Adds the chosen dialog's tracks to a playlist on a pool thread. If that playlist is the one
 * currently shown in the phone section, the same tracks are also appended to the playback list.
 * Tracks, names and the database helper are read from the ToPlaylistDialog the listener was built
 * with, so that dialog must have filled them before any click. BackgroundTask.running is set
 * before the write and cleared after it, and the refresh spinner is stopped only if ConnectionTask
 * is not also running.
 */
package com.elvaza.Stellio.Dialogs;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Tasks.ConnectionTask;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.ItemsList;

class PlaylistItemClickListener implements AdapterView.OnItemClickListener {
    final ToPlaylistDialog playlistDialog;

    PlaylistItemClickListener(ToPlaylistDialog dialog) {
        super();
        playlistDialog = dialog;
    }

    public void onItemClick(AdapterView adapterview, View view, int position, long id) {
        final MainActivity activity = (MainActivity)playlistDialog.getActivity();
        // Looked up by list position on the UI thread and passed as the task's single parameter;
        // onNameEntered calls this method with the last index to select a newly created playlist.
        final String playlistName = playlistDialog.playlistNames[position];

        new AsyncTask<String,Integer,Void>() {
            protected void onPreExecute() {
                super.onPreExecute();
                activity.pullToRefresh.setRefreshing(true);
                BackgroundTask.running = true;
                // Dismissed before the write starts, so the dialog closes at once while the
                // spinner shows progress.
                playlistDialog.dismiss();
            }

            protected Void doInBackground(String... params) {
                playlistDialog.playlistHelper.addTracks(playlistDialog.tracks, params[0]);
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                SharedPreferences preferences = SettingsFragment.getAppPreferences();
                // a playlist that happens to be visible in the UI
                if (AppUtils.isPhoneSection(preferences)
                    && AppUtils.getPhoneItem(preferences) == ItemsList.Playlist
                        && playlistName.equals(AppUtils.getPhoneTitle(preferences))) {
                    // Only the in-memory playback list is extended here; the database write
                    // already happened in doInBackground.
                    activity.playbackFragment.tracks.addAll(playlistDialog.tracks);
                    activity.playbackFragment.pagerAdapter.notifyDataSetChanged();
                    activity.playbackFragment.updateCurrentTrack();
                }
                BackgroundTask.running = false;
                if (activity!=null && activity.pullToRefresh!=null && !ConnectionTask.running)
                    activity.pullToRefresh.setRefreshing(false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, playlistName);
    }
}
