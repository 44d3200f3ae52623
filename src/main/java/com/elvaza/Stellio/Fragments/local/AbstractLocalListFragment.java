/*
 * Base for the local track-list screens: restores the path and tracks from the fragment arguments,
 * saves the list state once it is ready, and handles the info dialog, deletion, sorting and
 * pull-to-refresh scans. onRepeatChanged reloads the tracks, points the playback queue at them,
 * and writes them back into the arguments so a recreated fragment starts from the fresh list.
 * Listeners for dialogs that survive recreation are attached again in onActivityCreated.
 */
package com.elvaza.Stellio.Fragments.local;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Dialogs.AudioListener;
import com.elvaza.Stellio.Dialogs.IndexConfirmListener;
import com.elvaza.Stellio.Dialogs.InfoDialog;
import com.elvaza.Stellio.Dialogs.PrefDialog;
import com.elvaza.Stellio.Dialogs.SureDialog;
import com.elvaza.Stellio.Fragments.AbstractListFragment;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.DebugLog;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.elvaza.Stellio.Utils.ItemsList;
import com.elvaza.Stellio.Utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;

public abstract class AbstractLocalListFragment extends AbstractListFragment implements
        AudioListener {

    protected String currentPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the arguments without a null check, so callers must always set arguments
        // containing at least "path" and "tracks".
        currentPath = getArguments().getString("path");
        tracks = getArguments().getParcelableArrayList("tracks");
    }

    @Override
    protected void onListReady() {
        SharedPreferences prefs = AppUtils.getSettingsPrefs(getActivity());
        // Saves the title, list type, current path and search text to the settings preferences.
        AppUtils.savePhoneState(title, listType, prefs, currentPath, getSearchText());

    }

    /**
     * Hides the items and shows the USB state; stopLoading is its counterpart and shows the error
     * state instead.
     */
    protected void startLoading() {
        adapter.setHidden(true);
        emptyView.showUsb();

        if (refreshLayout != null) {
            getMainActivity().setupPullToRefresh(this, refreshLayout);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onAudioChanged(int position, Audio audio) {
        // Called by InfoDialog after a track's tags change; the row at the same position is
        // replaced with the new data.
        adapter.setItemAt(position, audio);
        MainActivity mainActivity = getMainActivity();
        mainActivity.playbackFragment.requestUpdate();
        // The now-playing track is refreshed only when this list is the one being played and the
        // edited row is the current position.
        if (AppUtils.areAudioListsEqual(adapter.items, mainActivity.playbackFragment.tracks)
                && position == mainActivity.playbackFragment.getCurrentPosition()) {
            mainActivity.playbackFragment.updateCurrentTrack();
        }

    }

    public void showTrackInfo(int position) {
        // Only files with readable tags get the info dialog.
        Audio file = (Audio) adapter.getItemAt(position);
        boolean isValid = MainActivity.isValidTags(file.getPath());
        if (isValid) {
            InfoDialog dialog = InfoDialog.newInstance(file, position);
            dialog.setUpdateListener(this);
            dialog.show(getFragmentManager(), "InfoDialog");
        } else {
            // A file whose tags can't be read gets a toast instead of the dialog.
            ToastUtils.showToast(getString(R.string.error) + " Invalid file", getActivity());
        }
    }

    @Override
    public void onPlaybackChanged() {
        // Unlike AbstractLocalFragment, this goes straight to the loading state without checking
        // storage first.
        startLoading();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Outside search the full list bar is inflated; during a search the ordinal bar is used.
        if (!searchActive) {
            inflater.inflate(R.menu.bar_list_phone, menu);
        } else {
            inflater.inflate(R.menu.bar_ordinal_list_phone, menu);
        }
    }

    private void deleteTrack(int index) {
        MainActivity activity = getMainActivity();
        Audio mTrack = (Audio) adapter.getItemAt(index);
        String path = mTrack.getPath();
        File toDelete = new File(path);
        // Failure is reported only when the delete returned false and the file is still there, so
        // an already missing file still has its database entries cleaned up.
        if (!toDelete.delete() && toDelete.exists()) {
            ToastUtils.showToast(getString(R.string.error), getActivity());
            return;
        }

        PlaylistDatabase playlistDatabase = PlaylistDatabase.getInstance();
        // Removing the track from every playlist and from alltracks runs in one transaction: if a
        // step throws, endTransaction in the finally block commits nothing because it was not
        // marked successful.
        playlistDatabase.database.beginTransactionNonExclusive();
        try {
        for (String str : playlistDatabase.getPlaylistNames()) {
            playlistDatabase.removeTrack(mTrack, str);
        }
        playlistDatabase.database.delete("alltracks", "_data = ?", new String[] {
                path
        });
        playlistDatabase.database.setTransactionSuccessful();
        } finally {
            playlistDatabase.database.endTransaction();
        }
        // After the app database, the entry is removed from the MediaStore and the track cache,
        // then from the shown list.
        activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?",
                new String[] {
                        path
                });
        MusicDatabase.getInstance().removeCachedTrackByPath(path);

        removeTrack(activity, index);
    }

    protected void confirmDelete(int index) {
        // Deletion is refused while a background task runs.
        if (BackgroundTask.running) {
            ToastUtils.showToast(R.string.please_wait, getActivity());
            return;
        }
        // When "deleteFileNoAsk" is set the file is removed at once; otherwise a confirm dialog
        // receives the index and returns it to the callback.
        boolean deleteByDefault = SettingsFragment.getPreferences(getActivity()).getBoolean("deleteFileNoAsk",
                false);
        if (deleteByDefault) {
            deleteTrack(index);
        } else {
            SureDialog dialog = SureDialog.newInstance("deleteFileNoAsk", getString(R.string.delete), index);
            // This anonymous listener does not survive recreation, which is why onActivityCreated
            // attaches a new one to a restored SureDialog.
            dialog.setResultListener(new IndexConfirmListener() {

                @Override
                public void onIndexConfirmed(int index) {
                    deleteTrack(index);
                }
            });
            dialog.show(getFragmentManager(), "SureDialog");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.itemSort) {
            String[] sortArray = getResources().getStringArray(R.array.sort_array);
            String preferenceSuffix;
            int defSortPos;
            // The defaults and suffixes match getSortOrder, so the dialog opens on the position
            // that getSortOrder would fall back to.
            if (listType == ItemsList.Album) {
                defSortPos = 6;
                preferenceSuffix = "Album";
            } else if (listType == ItemsList.Artist) {
                defSortPos = 0;
                preferenceSuffix = "Artist";
            } else if (listType == ItemsList.Playlist || listType == ItemsList.PlsFile) {
                defSortPos = 0;
                preferenceSuffix = "Playlist";
                // Playlists offer only the first three sort options, positions 0 to 2;
                // getSortOrder maps position 0 to null for Playlist and to date_added for other
                // types.
                String[] tmp = new String[3];
                System.arraycopy(sortArray, 0, tmp, 0, 3);
                sortArray = tmp;
            } else if (listType == ItemsList.Genre) {
                defSortPos = 2;
                preferenceSuffix = "Genre";
            } else {
                defSortPos = 2;
                preferenceSuffix = "";
            }

            DebugLog.logError("onOptionsItemSelected item = ");
            PrefDialog dlg = PrefDialog.newInstanceWithCheckBox(SettingsFragment
                    .getAppPreferences().getInt("sort" + preferenceSuffix + "_pos", defSortPos),
                    sortArray, getString(R.string.sort), "sort" + preferenceSuffix,
                    getString(R.string.reverse_order));
            dlg.show(getFragmentManager(), "PrefDialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefreshStarted(View view) {
        if (BackgroundTask.running) {
            return;
        }
        MainActivity mainActivity = getMainActivity();
        mainActivity.startScan();
    }

    protected void stopLoading() {
        emptyView.showError();
        if (refreshLayout != null) {
            getMainActivity().setupPullToRefresh(this, refreshLayout);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On recreation the dialogs are restored by the fragment manager but their listeners are
        // not, so both are reconnected to this fragment.
        if (savedInstanceState != null) {
            InfoDialog dialogInfo = (InfoDialog) getFragmentManager().findFragmentByTag("InfoDialog");
            if (dialogInfo != null) {
                dialogInfo.setUpdateListener(this);
            }
            SureDialog dialog = (SureDialog) getFragmentManager().findFragmentByTag("SureDialog");
            if (dialog != null) {
                dialog.setResultListener(new IndexConfirmListener() {

                    @Override
                    public void onIndexConfirmed(int index) {
                        deleteTrack(index);
                    }
                });
            }
        } else {
            getMainActivity().scanIfNeeded();
        }
        // Runs in both branches: unmounted storage always ends in the loading state.
        boolean isMounted = AudioFileUtils.isExternalStorageMounted();
        if (!isMounted) {
            startLoading();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onRepeatChanged(boolean isRepeat) {

        // A repeat notification only redraws the rows; other calls reload the tracks from storage.
        if (isUnavailable()) {
            return;
        }
        if (isRepeat) {
            adapter.notifyDataSetChanged();
            return;
        }
        // The visibility of items and the USB state is set before the reload so the UI matches the
        // storage state.
        boolean isMounted = AudioFileUtils.isExternalStorageMounted();
        if (!isMounted) {
            startLoading();
        } else {
            emptyView.detach();
            adapter.setHidden(false);
        }
        MainActivity mainActivity = getMainActivity();
        ArrayList<Audio> newTracks = AppUtils.loadTracks(listType, mainActivity, title,
                currentPath);

        // With nothing playing, the new list becomes the queue from index 0, through
        // setQueueAndLoad when the service has no playlist yet, and otherwise through setPlaylist.
        if (mainActivity.playbackFragment.tracks == null
                || mainActivity.playbackFragment.tracks.size() == 0) {
            tracks = newTracks;
            onListReady();
            if (PlayingService.playlist == null) {
                mainActivity.setQueueAndLoad(newTracks, 0);
            } else {
                PlayingService.setPlaylist(newTracks, 0);
            }

            mainActivity.playbackFragment.playTracks(newTracks, 0, getIconResId());

            onSearchQueryChanged(getSearchText());
        } else {
            // Equality is measured before tracks is replaced and the search filter runs again, so
            // it compares what was shown with the playing queue.
            boolean listsAreEqual = AppUtils.areAudioListsEqual(adapter.items, mainActivity.playbackFragment.tracks);
            tracks = newTracks;
            onSearchQueryChanged(getSearchText());
            int position = mainActivity.playbackFragment.getCurrentPosition();
            // The size check keeps get(position) in range when the queue is shorter than the
            // stored position.
            if (listsAreEqual && mainActivity.playbackFragment.tracks.size() > position) {
                Audio track = (Audio) mainActivity.playbackFragment.tracks.get(position);
                int size = adapter.items.size();
                int index;
                // Finds the playing track in the refreshed list; for example, if it now sits at
                // index 5, row 5 is marked playing and the queue restarts from 5.
                for (index = 0; index < size; index++) {
                    if (track.equals(adapter.getItemAt(index))) {
                        adapter.setPlaying(track.getPath(), index);
                        break;
                    }
                }
                // Fall back to the first track when the playing one is not in the new list.
                if (index == size) {
                    index = 0;
                }
                // An empty refreshed list leaves the playback queue unchanged.
                if (size > 0) {
                    PlayingService.setPlaylist(adapter.items, index);
                    mainActivity.playbackFragment.playTracks(adapter.items, index,
                            getIconResId());
                }
            }

        }

        // Stores the new tracks in the arguments so onCreate reads them after recreation; new
        // arguments are created when none exist.
        if (getArguments() != null) {
            getArguments().putParcelableArrayList("tracks", newTracks);
        } else {
            Bundle args = new Bundle();
            args.putParcelableArrayList("tracks", newTracks);
            setArguments(args);
        }
    }

}
