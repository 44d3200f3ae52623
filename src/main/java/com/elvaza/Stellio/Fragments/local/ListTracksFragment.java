/*
 * Shows a list of tracks, either a database playlist or any other track list, and runs the actions
 * chosen from its menus. Factory methods pack the tracks, title, list type, search text and
 * optional file path into the arguments. Actions on any list other than a database playlist first
 * copy it into a new numbered "unsaved" playlist through createPlaylist; later edits then change
 * that playlist's table. Actions are refused with a "please wait" toast while
 * BackgroundTask.running is set. File deletion runs on a background task that cleans the
 * playlists, the track table and the media store.
 */
package com.elvaza.Stellio.Fragments.local;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;

import com.elvaza.Stellio.Adapters.FileAdapter;
import com.elvaza.Stellio.Adapters.MenuActionListener;
import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Dialogs.CoversDialog;
import com.elvaza.Stellio.Dialogs.ToPlaylistDialog;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.ItemsList;
import com.elvaza.Stellio.Utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;

public class ListTracksFragment extends AbstractLocalListFragment implements MenuActionListener {
    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
    }

    /**
     * The list type is stored under "icon" as its enum ordinal rather than its name.
     */
    public static ListTracksFragment newInstance(ArrayList Tracks, String title, ItemsList listType, String searchText) {
        ListTracksFragment f = new ListTracksFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList("tracks", Tracks);
        args.putInt("icon", listType.ordinal());
        args.putString("search", searchText);
        args.putString("title", title);
        f.setArguments(args);

        return f;
    }

    /**
     * Same arguments as newInstance plus the source file path, used for lists parsed from playlist
     * files.
     */
    public static ListTracksFragment newInstanceWithPath(ArrayList Tracks, String title, ItemsList listType, String searchText, String path) {
        ListTracksFragment f = new ListTracksFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList("tracks", Tracks);
        args.putInt("icon", listType.ordinal());
        args.putString("search", searchText);
        args.putString("title", title);
        args.putString("path", path);
        f.setArguments(args);
        return f;
    }

    @Override
    protected int getIconResId() {
        // Despite the method name, this returns a menu resource: action_option for database
        // playlists, action_playlist for any other list.
        return listType == ItemsList.Playlist ? R.menu.action_option : R.menu.action_playlist;
    }

    @Override
    protected String getTitle() {
        return listType == ItemsList.Playlist ? getString(R.string.click_on_for_add_to_playlist) : getString(R.string.pull_for_scanning);
    }

    /**
     * checked holds one flag per adapter row and is turned into the selected tracks by
     * getSelectedTracks.
     */
    @Override
    protected void onMenuAction(MenuItem item, final boolean[] checked) {
        switch (item.getItemId()) {
            case R.id.itemToPlaylist:
                if (BackgroundTask.running) {
                    ToastUtils.showPleaseWait(getActivity());
                } else {
                    ToPlaylistDialog tpl = ToPlaylistDialog.newInstance(getSelectedTracks(checked));
                    tpl.show(getFragmentManager(), "ToPlaylistDialog");
                }
                break;
            case R.id.itemPlayAll:
                if (BackgroundTask.running){
                    ToastUtils.showToast(R.string.please_wait,getActivity());
                }
                else{
                    MainActivity ma = getMainActivity();
                    // The selection replaces the shown list, so playback and the adapter both hold
                    // the same tracks from index 0.
                    tracks = getSelectedTracks(checked);
                    adapter.setItems(tracks);
                    ma.playbackFragment.playTracks(tracks, 0, R.menu.action_playlist);
                    PlayingService.isPlaying = true;
                    ma.setQueueAndLoad(tracks, 0);
                    // Passing true also stores the new unsaved playlist as the saved phone state.
                    createPlaylist(true);
                }
                break;
            case R.id.itemDeleteFile: {
                if (BackgroundTask.running) {
                    ToastUtils.showToast(R.string.please_wait, getActivity());
                } else {
                    final MainActivity ma = getMainActivity();
                    // Computed before any rows are removed, because after removal the adapter no
                    // longer matches the playing queue.
                    final boolean refreshList = AppUtils.areAudioListsEqual(ma.playbackFragment.tracks, adapter.items);
                    // The selection is captured before removeTracks, since the checked flags refer
                    // to rows as they are now.
                    final ArrayList list = getSelectedTracks(checked);
                    removeTracks(ma, checked, refreshList);
                    ma.pullToRefresh.setRefreshing(true);
                    // Deletes the files and removes them from every playlist, the track table and the media store.
                    BackgroundTask task = new BackgroundTask() {
                        @Override
                        public void doWork() {
                            PlaylistDatabase db = PlaylistDatabase.getInstance();
                            db.database.beginTransactionNonExclusive();
                            try {
                            for (Audio t : (ArrayList<Audio>) list) {
                                String path = t.getPath();
                                // A track is skipped only when deletion failed and the file is
                                // still there. A file that was already missing is still cleaned
                                // out of the databases.
                                if (!(new File(path)).delete() && new File(path).exists()) continue;
                                String[] playlistNames = db.getPlaylistNames();
                                for (String name : playlistNames) {
                                    db.removeTrack(t, name);
                                }
                                db.database.delete("alltracks", "_data = ?", new String[]{path});
                                ma.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[]{path});
                                MusicDatabase.getInstance().removeCachedTrackByPath(path);
                            }
                            // All database changes for the batch commit together. The media store
                            // deletes and cache removals are made outside this transaction.
                            db.database.setTransactionSuccessful();
                            } finally {
                                db.database.endTransaction();
                            }
                        }
                    };
                    task.setCallback(new Runnable() {
                        @Override
                        public void run() {
                            // The task may finish after the fragment is gone, so the refresh
                            // spinner is only touched while it is still available.
                            if (!isUnavailable()) {
                                ma.pullToRefresh.setRefreshing(false);
                            }
                        }
                    });
                    task.start();
                }
                break;
            }
            case R.id.itemDeleteTrack: {
                if (BackgroundTask.running) {
                    ToastUtils.showToast(R.string.please_wait, getActivity());
                } else {
                    MainActivity ma = getMainActivity();
                    boolean refreshList = AppUtils.areAudioListsEqual(ma.playbackFragment.tracks, adapter.items);
                    // For a database playlist, the rows are removed from the table named by title,
                    // all in one transaction. Any other list is instead saved as a new unsaved
                    // playlist without the removed tracks.
                    if (listType == ItemsList.Playlist) {
                        artworkHelper.database.beginTransactionNonExclusive();
                        ArrayList list = getSelectedTracks(checked);
                        removeTracks(ma, checked, refreshList);
                        for (Audio track : (ArrayList<Audio>) list) {
                            artworkHelper.removeTrack(track, title);
                        }
                        artworkHelper.database.setTransactionSuccessful();
                        artworkHelper.database.endTransaction();
                    } else {
                        removeTracks(ma, checked, refreshList);
                        createPlaylist(refreshList);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected int getActionMenuRes() {
        return listType == ItemsList.Playlist ? R.menu.action_mode_playlist : R.menu.action_mode_option;
    }

    @Override
    public void onTrackMoved(int from, int to, boolean current) {
        // A moved playlist is rewritten by emptying its table and inserting tracks in their new
        // order. The stored playlist sort settings are then reset to -1, false and null.
        if (listType == ItemsList.Playlist) {
            artworkHelper.database.execSQL("delete from " + quoteIdentifier(title));
            artworkHelper.addTracks(tracks, title);
            SettingsFragment.getAppPreferences().edit().putInt("sortPlaylist_pos", -1).putBoolean("sortPlaylist_check", false).putString("sortPlaylist", null).commit();
        } else {
            createPlaylist(current);
        }
    }

    /**
     * Makes the playlist name usable as an SQL table name by doubling inner quotes: My "Mix"
     * becomes "My ""Mix""".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    // Turns the current list into a new numbered "unsaved" playlist.
    private void createPlaylist(boolean saveState) {
        SharedPreferences prefs = SettingsFragment.getAppPreferences();
        // The counter is committed before use, so names keep increasing across restarts. For
        // example, with lastPlsName at 4, the new playlist is named "<unsaved>_5" and 5 is stored.
        int num = prefs.getInt("lastPlsName", 0) + 1;
        prefs.edit().putInt("lastPlsName", num).commit();
        String newTitle = getString(R.string.unsaved) + "_" + num;
        ItemsList newType = ItemsList.Playlist;
        this.title = newTitle;
        listType = newType;
        // The list is no longer tied to a file path once it becomes a database playlist.
        currentPath = null;
        if (saveState) {
            AppUtils.savePhoneState(newTitle, newType, prefs, currentPath, getSearchText());
        }
        setTitleAndIcon(newTitle, R.drawable.icon_playlist);
        // The playlist entry is created first, then filled with the current tracks under the new
        // name.
        artworkHelper.addPlaylist(newTitle);
        artworkHelper.addTracks(tracks, newTitle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only runs on a fresh start; after a restore the queue is not restarted.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args.getBoolean("instantly_play", false) && tracks.size() > 0) {
                MainActivity ma = getMainActivity();
                PlayingService.isPlaying = true;
                ma.setQueueAndLoad(tracks, 0);
                onListReady();
            }
        }
    }

    private void deleteTrack(int position) {
        if (BackgroundTask.running){
            ToastUtils.showToast(R.string.please_wait,getActivity());
        } else {
            MainActivity ma = getMainActivity();
            boolean refreshList = AppUtils.areAudioListsEqual(ma.playbackFragment.tracks, adapter.items);
            // The track is read before removeTrackAt, because the positions after it shift once it
            // is removed.
            Audio track = (Audio) adapter.items.get(position);
            removeTrackAt(ma, position, refreshList);
            if (listType == ItemsList.Playlist) {
                artworkHelper.removeTrack(track, title);
            } else {
                createPlaylist(refreshList);
            }
        }
    }

    @Override
    public void onMenuItemAction(MenuItem item, final int index) {
        switch (item.getItemId()) {
            case R.id.itemToPlaylist:
                if (BackgroundTask.running) {
                    ToastUtils.showPleaseWait(getActivity());
                } else {
                    // A one-item list lets the playlist dialog handle single tracks the same way
                    // as selections.
                    ArrayList tracks = new ArrayList();
                    tracks.add(adapter.items.get(index));

                    ToPlaylistDialog tpl = ToPlaylistDialog.newInstance(tracks);
                    tpl.show(getFragmentManager(), "ToPlaylistDialog");
                }
                break;
            case R.id.itemDeleteFile: {
                // File deletion for a single row goes through confirmDelete instead of the batch
                // code above.
                confirmDelete(index);
                break;
            }
            case R.id.itemDeleteTrack: {
                if (BackgroundTask.running) {
                    ToastUtils.showPleaseWait(getActivity());
                } else {
                    deleteTrack(index);
                }
                break;
            }
            case R.id.itemInfo:
                showTrackInfo(index);
                break;
            case R.id.itemShare:
                shareAudio((Audio) adapter.getItemAt(index), false);
                break;
            case R.id.itemGetLiricks:
                showLyrics(index);
                break;
            case R.id.itemCover: {
                CoversDialog cd = CoversDialog.newInstance((Audio) adapter.items.get(index), index);
                cd.show(getFragmentManager(), "CoversDialog");
                break;
            }

            case R.id.itemSetAsRingtone:
                AppUtils.setAsRingtone((Audio) adapter.items.get(index));
                break;
        }
        // Runs after every menu action, including ones that only open a dialog.
        hideKeyboard();
    }

    @Override
    protected void initViews(View root) {
        super.initViews(root);
        MainActivity ma = getMainActivity();
        // The adapter is given the current track path and PlayingService.currentIndex along with
        // the list. Playlists get the action_playlist row menu, and other lists get action_option.
        adapter = new FileAdapter(tracks, ma, this, listType == ItemsList.Playlist ? R.menu.action_playlist : R.menu.action_option, ma.getCurrentTrackPath(), PlayingService.currentIndex);
        listView.setAdapter(adapter);
        // An empty list has nothing to load, so the loading indicator is stopped at once.
        if (adapter.getItemCount() == 0) {
            stopLoading();
        }
    }
}
