/*
 * Lists the saved playlists and handles opening, playing, creating, renaming and deleting them.
 * Each PlaylistItem is either a database playlist (type 1), stored as a table named after the
 * playlist plus a row in "playlists", or a playlist file at its parent path that PlaylistParser
 * reads. A row click opens a ListTracksFragment. The row menu and the options menu start actions,
 * some through dialogs whose callbacks are reattached in onActivityCreated after recreation. Every
 * change ends by calling onSearchQueryChanged with the current search text, which refilters the
 * adapter and chooses between the list and the empty state.
 */
package com.elvaza.Stellio.Fragments.local;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaza.Stellio.Adapters.MenuActionListener;
import com.elvaza.Stellio.Dialogs.IndexConfirmListener;
import com.elvaza.Stellio.Dialogs.NewPlaylistDialog;
import com.elvaza.Stellio.Dialogs.StringActionListener;
import com.elvaza.Stellio.Dialogs.SureDialog;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.Helpers.PlaylistParser;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.ItemsList;
import com.elvaza.Stellio.Utils.ToastUtils;
import com.elvaza.Stellio.Views.ErrorStateView;

import java.io.File;
import java.util.ArrayList;

public class PlaylistFragment extends AbstractLocalFragment implements AdapterView.OnItemLongClickListener, StringActionListener, MenuActionListener {
    PlaylistAdapter adapter;
    /**
     * Set in onCreateView from the PlaylistDatabase singleton, so it is only usable once the view
     * exists.
     */
    PlaylistDatabase dbHelper;
    /**
     * Name of the playlist being renamed. It is set when the rename dialog opens and saved as
     * "oldPlsName" so a recreated fragment can finish the rename.
     */
    String oldPlaylistName;
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView adapterView, View view, int index, long j) {
            PlaylistItem playlist = adapter.getPlaylist(index);
            // Type 1 is a playlist stored in the database, anything else is a playlist file.
            if (playlist.type == 1) {
                ListTracksFragment lf =  ListTracksFragment.newInstance(dbHelper.loadPlaylist(playlist.name),playlist.name,ItemsList.Playlist ,null);
                replaceFragment(lf , true);
            } else {
                ArrayList tracks = PlaylistParser.parse(new File(playlist.parent), getActivity());
                // A file that parses to no tracks leaves the screen unchanged.
                if (tracks.size() > 0) {
                    ListTracksFragment lf =  ListTracksFragment.newInstanceWithPath(tracks,playlist.name,ItemsList.PlsFile ,null,playlist.parent);
                    replaceFragment(lf,true);
                }
            }
        }
    };
    /**
     * Callback for the rename dialog, kept apart from the fragment's own callback, which creates
     * playlists.
     */
    private final StringActionListener renameListener = new StringActionListener() {
        @Override
        public boolean isNameTaken(String name) {
            boolean exists = false;
            String[] tmpP = dbHelper.getPlaylistNames();
            int i = 0;
            while (i < tmpP.length) {
                // The comparison is case-sensitive, so "rock" is free even if "Rock" exists.
                if (tmpP[i].equals(name)) {
                    exists = true;
                    break;
                }
                i++;
            }
            return exists;
        }

        @Override
        public void onNameEntered(String name) {
            if (BackgroundTask.running) {
                ToastUtils.showToast(R.string.please_wait, getActivity());
            } else {
                dbHelper.database.beginTransactionNonExclusive();
                try {
                    // The table rename and the update of the "playlists" row share one
                    // transaction, so either both commit or neither does.
                    dbHelper.database.execSQL("ALTER TABLE " + quoteIdentifier(oldPlaylistName) + " RENAME TO " + quoteIdentifier(name) + ";");
                    ContentValues values = new ContentValues();
                    values.put("playlist", name);
                    dbHelper.database.update("playlists", values, "playlist = ?", new String[]{oldPlaylistName});
                    dbHelper.database.setTransactionSuccessful();
                } finally {
                    dbHelper.database.endTransaction();
                }
                PlaylistFragment.this.onSearchQueryChanged(getSearchText());
            }
        }
    };

    @Override
    protected void onSearchQueryChanged(String name) {
        // An empty result keeps the "nothing found" text and picks the warning by query. A blank
        // query suggests creating a playlist, and any other query suggests changing the search.
        adapter.applyFilter(name);
        if (adapter.getItemCount() > 0) {
            listView2.detach();
        } else {
            listView2.setNothingFoundText(getString(R.string.nothing_found));
            if (name.trim().length() == 0) {
                listView2.setWarningText(getString(R.string.click_to_new_playlist));
            } else {
                listView2.setWarningText(getString(R.string.try_to_change_searchq));
            }
            showEmptyState();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitleAndIcon(getResources().getString(R.string.Playlists), R.drawable.icon_playlist);
        // Dialogs kept by the fragment manager survive recreation, but their callbacks do not, so
        // each one found is wired up again.
        NewPlaylistDialog diag = (NewPlaylistDialog) getFragmentManager().findFragmentByTag("NewPlaylistDialog");
        if (diag != null) {
            diag.setCallback(this);
        }
        diag = (NewPlaylistDialog) getFragmentManager().findFragmentByTag("EditNewPlaylistDialog");
        if (diag != null) {
            // The rename dialog only exists once a rename has started, and that rename saved
            // oldPlsName first.
            oldPlaylistName = savedInstanceState.getString("oldPlsName");
            diag.setCallback(renameListener);
        }

        SureDialog diagAbout = (SureDialog) getFragmentManager().findFragmentByTag("SureDialog");
        if (diagAbout != null) {
            diagAbout.setResultListener(new IndexConfirmListener() {
                @Override
                public void onIndexConfirmed(int index) {
                    // The index stored in the dialog is looked up again in the current adapter.
                    deletePlaylist(adapter.getPlaylist(index));
                }
            });
        }
    }

    @Override
    public void onPlaybackStopped() {
        
    }

    @Override
    public void onColorFilterChanged(ColorFilter colorFilter) {
        listView2.applyColorFilter(colorFilter);
        applyScrollbarFilter(colorFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.list_with_controlls, container, false);
        listView = (ListView) root.findViewById(android.R.id.list);
        // ErrorStateView wraps the list view and is used to switch between the list and the empty
        // or warning texts.
        listView2 = new ErrorStateView(getActivity(), listView);
        listView2.setNothingFoundText(getString(R.string.nothing_found));
        listView2.setWarningText(getString(R.string.click_to_create_playlist));
        dbHelper = PlaylistDatabase.getInstance();
        adapter = new PlaylistAdapter(getActivity(), this, R.menu.action_option_playlist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(this);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (oldPlaylistName != null)
            outState.putString("oldPlsName", oldPlaylistName);
    }

    @Override
    public void onViewCreated(View arg0, Bundle arg1) {
        super.onViewCreated(arg0, arg1);
        // With no playlists yet, the empty state and the create hint are shown as soon as the view
        // exists.
        if (adapter.getItemCount() < 1) {
            listView2.setNothingFoundText(getString(R.string.nothing_found));
            listView2.setWarningText(getString(R.string.click_to_create_playlist));
            showEmptyState();
        }
    }

    @Override
    protected void onLoadStart() {
        // The adapter's rows are hidden while loading and shown again when loading stops.
        adapter.setHidden(true);
    }
    @Override
    protected void onLoadStop() {
        adapter.setHidden(false);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        // While searching, the plain bar_ordinal menu replaces the playlist menu.
        if (!searchActive) {
            inflater.inflate(R.menu.bar_playlist, menu);
        } else {
            inflater.inflate(R.menu.bar_ordinal, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        switch (item.getItemId()) {
            case R.id.itemNewPlaylist:
                if (BackgroundTask.running) {
                    ToastUtils.showPleaseWait(getActivity());
                } else {
                    // This file opens the dialog in mode 1 to create a playlist and mode 2 to
                    // rename one. Both pass the current playlist count.
                    NewPlaylistDialog np = NewPlaylistDialog.newInstanceWithCount(1, dbHelper.countPlaylists());
                    np.setCallback(this);
                    np.show(getFragmentManager(), "NewPlaylistDialog");
                }
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }
        return returnVal;
    }

    @Override
    public boolean isNameTaken(String name) {
        boolean exists = false;

        String[] tmpP = dbHelper.getPlaylistNames();

        for (int i = 0; i < tmpP.length; i++) {
            if (tmpP[i].equals(name)) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    @Override
    public void onNameEntered(String name) {
        if (BackgroundTask.running) {
            ToastUtils.showToast(R.string.please_wait, getActivity());
        } else {
            // A new playlist is added empty, and the list is refreshed so it appears straight
            // away.
            dbHelper.addPlaylist(name);
            PlaylistFragment.this.onSearchQueryChanged(getSearchText());
        }
    }

    @Override
    public void onHiddenChanged(boolean z) {
        super.onHiddenChanged(z);
        // The list is rebuilt every time the fragment is shown or hidden, picking up changes made
        // elsewhere.
        PlaylistFragment.this.onSearchQueryChanged(getSearchText());
    }

    @Override
    public boolean onItemLongClick(AdapterView arg0, View arg1, int index, long arg3) {
        // A long press opens the same row menu as the dots button. Returning true consumes the
        // press so no click follows.
        adapter.showMenu(index, arg1.findViewById(R.id.imageDots));
        return true;
    }

    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    // Playlist files are deleted from disk as well.
    private void deletePlaylist(PlaylistItem playlist) {
        // The database entry is deleted for both kinds; only file playlists also lose their file
        // on disk.
        if (playlist.type != 1)
            new File(playlist.parent).delete();
        dbHelper.deletePlaylist(playlist.name);
        PlaylistFragment.this.onSearchQueryChanged(getSearchText());
    }

    @Override
    public void onMenuItemAction(MenuItem item, final int index) {
        final PlaylistItem playlist = adapter.getPlaylist(index);

        switch (item.getItemId()) {
            case R.id.itemPlayAll:
                ArrayList tracks;
                ItemsList playlistType;
                int menuRes;
                // Database playlists play with the playlist row menu, and file playlists play with
                // the plain option menu.
                if (playlist.type == 1) {
                    tracks = dbHelper.loadPlaylist(playlist.name);
                    playlistType = ItemsList.Playlist;
                    menuRes = R.menu.action_playlist;
                } else {
                    tracks = PlaylistParser.parse(new File(playlist.parent), getActivity());
                    playlistType = ItemsList.PlsFile;
                    menuRes = R.menu.action_option;
                }
                if (tracks.size() > 0) {
                    MainActivity ma = getMainActivity();
                    ma.playbackFragment.playTracks(tracks, 0, menuRes);
                    PlayingService.isPlaying = true;
                    ma.setQueueAndLoad(tracks, 0);
                    // Saves the playlist name, its type and its path with an empty search text as
                    // the phone state.
                    AppUtils.savePhoneState(playlist.name, playlistType, ma, playlist.parent, "");
                }
                break;
            case R.id.itemEditAlbum:
                if (BackgroundTask.running) {
                    ToastUtils.showPleaseWait(getActivity());
                } else {
                    // Only database playlists can be renamed, because the rename works on a table
                    // named after the playlist.
                    if (playlist.type == 1) {
                        NewPlaylistDialog np = NewPlaylistDialog.newInstanceWithCount(2, dbHelper.countPlaylists());
                        np.setCallback(renameListener);
                        np.show(getFragmentManager(), "EditNewPlaylistDialog");
                        // Stored after show(); the callback only fires once the user enters a
                        // name.
                        oldPlaylistName = playlist.name;
                    } else {
                        ToastUtils.showToast((getString(R.string.error) + ": Can't rename this playlist"), getActivity());
                    }
                }
                break;
            case R.id.itemDeleteList:
                if (BackgroundTask.running) {
                    ToastUtils.showPleaseWait(getActivity());
                } else if (SettingsFragment.getPreferences((Context) getActivity()).getBoolean("deletePlaylstNoAsk", false)) {
                    deletePlaylist(playlist);
                } else {
                    SureDialog diagAbout = SureDialog.newInstance("deletePlaylstNoAsk", getString(R.string.delete_playlist), index);
                    diagAbout.setResultListener(new IndexConfirmListener() {
                        @Override
                        public void onIndexConfirmed(int index) {
                            deletePlaylist(playlist);
                        }
                    });
                    diagAbout.show(getFragmentManager(), "SureDialog");
                }
                break;
        }
    }
}
