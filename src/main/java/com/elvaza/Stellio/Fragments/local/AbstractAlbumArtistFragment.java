/*
 * Provides the shared behaviour for album and artist name lists: sort-order lookup, search
 * filtering with matching empty-state messages, the per-entry menu and item clicks. Subclasses
 * supply the adapter in onCreateView and implement loadItems, buildSearchState, getTitle and
 * getIconRes, which the menu and click handlers call to turn a name into tracks. View setup
 * happens in onViewCreated and the colour filter is applied in onActivityCreated, after the error
 * view exists.
 */
package com.elvaza.Stellio.Fragments.local;

import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaza.Stellio.Adapters.CursorMenuAdapter;
import com.elvaza.Stellio.Adapters.MenuActionListener;
import com.elvaza.Stellio.Dialogs.ToPlaylistDialog;
import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.ItemsList;
import com.elvaza.Stellio.Utils.ToastUtils;
import com.elvaza.Stellio.Views.ErrorStateView;

import java.util.ArrayList;

/*
 * Base for the local album and artist lists: a filterable list of names
 * whose entries open, play or add to a playlist the tracks they contain.
 */

public abstract class AbstractAlbumArtistFragment extends AbstractLocalFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        MenuActionListener {

    CursorMenuAdapter adapter;


    /**
     * Maps the stored sort position for a list type to an ORDER BY column, read from the key
     * "sort" + type + "_pos". With nothing stored, Album uses 6 and gets "track", Artist uses 0
     * and gets "date_added", Genre uses 2 and gets "title COLLATE NOCASE". Playlist uses 0 and
     * gets null, so the query has no ORDER BY, while PlsFile shares the Playlist key but gets
     * "date_added", because the null case checks only Playlist.
     */
    public static String getSortOrder(SharedPreferences prefs, ItemsList listType) {

        int defSortPos;
        String sortType;
        String column;
        switch (listType) {
            case Album:
                defSortPos = 6;
                sortType = "Album";
                break;
            case Artist:
                defSortPos = 0;
                sortType = "Artist";
                break;
            case Genre:
                defSortPos = 2;
                sortType = "Genre";
                break;
            case Folders:
                defSortPos = 0;
                sortType = "Folder";
                break;
            case PlsFile:
            case Playlist:
                defSortPos = 0;
                sortType = "Playlist";
                break;
            default:
                sortType = "";
                defSortPos = 2;
        }
        // The key built here matches the "sort" + suffix names used by the sort dialog in
        // AbstractLocalListFragment.
        int sortPos = prefs.getInt("sort" + sortType + "_pos", defSortPos);
        switch (sortPos) {
            case 1:
                column = "artist COLLATE NOCASE";
                break;
            case 2:
                column = "title COLLATE NOCASE";
                break;
            case 3:
                column = "album COLLATE NOCASE";
                break;
            case 4:
                column = "composer COLLATE NOCASE";
                break;
            case 5:
                column = "parent  COLLATE NOCASE";
                break;
            case 6:
                column = "track";
                break;
            default:
                column = listType==ItemsList.Playlist ? null : "date_added";
                break;
        }
        return column;
    }


    @Override
    public void onPlaybackStopped() {
        // empty
    }

    @Override
    protected void onSearchQueryChanged(String searchText) {
        // After filtering, an empty result picks its message from the query: blank or
        // whitespace-only text shows the error with a hint to pull for a scan, while real text
        // shows nothing found with a hint to change the query.
        adapter.applyFilter(searchText);
        if (adapter.getItemCount() > 0) {
            listView2.detach();
        } else {
            if (searchText.trim().length() == 0) {
                listView2.setNothingFoundText(getString(R.string.error));
                listView2.setWarningText(getString(R.string.pull_for_scanning));
            } else {
                listView2.setNothingFoundText(getString(R.string.nothing_found));
                listView2.setWarningText(getString(R.string.try_to_change_searchq));
            }
            showEmptyState();
        }
    }

    abstract protected ArrayList loadItems(String name);

    abstract protected ItemsList buildSearchState();

    abstract protected String getTitle();

    abstract protected int getIconRes();

    @Override
    public void onMenuItemAction(MenuItem aItem, int itemPosition) {
        // Adapter items are names, so the menu position resolves to an album or artist name that
        // loadItems turns into tracks.
        String item = (String) adapter.getItem(itemPosition);
        switch (aItem.getItemId()) {
            case R.id.itemToPlaylist:
                // Adding to a playlist is refused while a background task runs, and the user is
                // asked to wait instead.
                if (BackgroundTask.running) {
                    ToastUtils.showPleaseWait(getActivity());
                } else {
                    ToPlaylistDialog dlg = ToPlaylistDialog.newInstance(loadItems(item));
                    dlg.show(getFragmentManager(), "ToPlaylistDialog");
                }
                break;
            case R.id.itemPlayAll:
                ArrayList tracks = loadItems(item);
                // An empty track list starts nothing and saves no state.
                if (tracks.size() > 0) {
                    MainActivity mainActivity = getMainActivity();
                    // The playback UI is updated first, then the service flag, then the queue is
                    // loaded from index 0 and the name and list type are saved.
                    mainActivity.playbackFragment.playTracks(tracks, 0, R.menu.action_option);
                    PlayingService.isPlaying = true;
                    mainActivity.setQueueAndLoad(tracks, 0);
                    AppUtils.savePhoneState(item, buildSearchState(), mainActivity, "",
                            "");
                }
                break;
        }
        // Runs after every menu action, including ids that match neither case.
        hideKeyboard();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> aParent, View aArg1, int aPosition, long aArg3) {
        // The popup is anchored to the row's dots icon; returning true consumes the long press.
        adapter.showMenu(aPosition, aArg1.findViewById(R.id.imageDots));
        return true;
    }

    @Override
    public void onColorFilterChanged(ColorFilter filter) {
        listView2.applyColorFilter(filter);
        applyScrollbarFilter(filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_with_controlls, container, false);
    }

    @Override
    public void onRepeatChanged(boolean isRepeat) {
        super.onRepeatChanged(isRepeat);
        // The base class has already shown the storage state or detached it; re-running the
        // current search recomputes the empty state from the adapter's count.
        onSearchQueryChanged(getSearchText());
    }

    @Override
    protected void onLoadStart() {
        // Hides the adapter's items while a load or an unmounted-storage state is shown;
        // onLoadStop brings them back.
        adapter.setHidden(true);
    }

    @Override
    protected void onLoadStop() {
        adapter.setHidden(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The base call must run first, since it finds the pull-to-refresh layout that
        // showEmptyState later reuses.
        super.onViewCreated(view, savedInstanceState);
        setTitleAndIcon(getTitle(), getIconRes());
        listView = (ListView) view.findViewById(android.R.id.list);
        // The error view wraps the list; reloadList, showEmptyState and onSearchQueryChanged all
        // rely on it, so it must exist before any of them run.
        listView2 = new ErrorStateView(getActivity(), listView);
        listView2.setNothingFoundText(getString(R.string.nothing_found));
        listView2.setWarningText(getString(R.string.pull_for_scanning));
        // The adapter was created by the subclass in onCreateView, which runs before this method.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        if (adapter.getItemCount() == 0) {
            showEmptyState();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here rather than in onViewCreated, once listView2 exists, because onColorFilterChanged
        // draws on it.
        onColorFilterChanged(PlaybackFragment.currentColorFilter);
    }

    @Override
    public void onItemClick(AdapterView<?> l, View view, int position, long id) {
        // A tap opens the tracks for that name in a new track list, built through the subclass's
        // loadItems and search state.
        String title = (String) adapter.getItem(position);
        replaceFragment(
                ListTracksFragment.newInstance(loadItems(title), title, buildSearchState(), null), true);
    }
}
