/*
 * Base for list screens filled from network tasks. onActivityCreated picks the data source (a
 * retained adapter, a list passed in the arguments, saved state, or a fresh load), and subclasses
 * start loading in loadData, with the task reporting back through onResult or onError. showItems
 * and onError store the result, switch between the list and a status view, and clear the
 * activity's shared pull-to-refresh spinner; search text is applied through the subclass's
 * filterItems. The refreshing flag tracks an outstanding load, and savedState tells onPause that
 * state was just saved, so the app-wide sync task is left running.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.graphics.ColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaza.Stellio.Adapters.ArrayMenuAdapter;
import com.elvaza.Stellio.Adapters.MenuActionListener;
import com.elvaza.Stellio.Fragments.AbstractSearchFragment;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Tasks.ConnectionTask;
import com.elvaza.Stellio.Tasks.TaskListener;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.elvaza.Stellio.Views.ErrorStateView;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public abstract class AbstractVkFragment extends AbstractSearchFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, TaskListener, MenuActionListener {
    /**
     * True from the start of a load until showItems or onError handles its result; the delayed
     * spinner in startRefresh and showSearchField both read it.
     */
    boolean refreshing;
    protected ErrorStateView statusView;
    protected ArrayMenuAdapter adapter;
    protected ArrayList items;
    private PullToRefreshLayout pullToRefresh;
    /**
     * Set by onSaveInstanceState and cleared in onCreateView and at the end of every onPause.
     */
    private boolean savedState;

    public void onResult(Object result) {
        showItems((ArrayList) result);
    }

    protected abstract void loadData(boolean force);

    public void onPlaybackStopped() {
    }

    /**
     * Rewires the activity's pull-to-refresh to this fragment and syncs its spinner: on while a
     * load is pending, off only if no BackgroundTask is running, so a running BackgroundTask keeps
     * it spinning.
     */
    public void showSearchField() {
        super.showSearchField();
        if (isUnavailable())
            return;
        MainActivity ac = getMainActivity();
        ac.setupPullToRefresh(this, pullToRefresh);
        if (refreshing) {
            ac.pullToRefresh.setRefreshing(true);
        } else if (!BackgroundTask.running) {
            ac.pullToRefresh.setRefreshing(false);
        }

    }

    /**
     * Opens the adapter's popup menu anchored on the row's dots icon and consumes the long click.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.showMenu(position, view.findViewById(R.id.imageDots));
        return true;
    }

    public void onMenuItemAction(MenuItem item, int position) {

    }

    public void onPositionChanged(int position) {

    }

    public void onPlaybackChanged() {
    }

    public void onRepeatChanged(boolean mode) {

    }

    public void showItems(ArrayList result) {
        if (isUnavailable())
            return;
        Fragment fragment;
        // The spinner belongs to the activity, so it is cleared only when no BackgroundTask runs
        // and, inside a MyMusicHostFragment, only when this fragment is the visible page.
        if (!BackgroundTask.running) {
            fragment = getParentFragment();
            MainActivity ac = getMainActivity();
            if (fragment != null && fragment instanceof MyMusicHostFragment) {
                if (((MyMusicHostFragment) fragment).isCurrentPage(this))
                    ac.pullToRefresh.setRefreshing(false);
            } else
                ac.pullToRefresh.setRefreshing(false);
        }
        refreshing = false;
        items = result;
        // A null result is shown as an unknown error and an empty list as nothing found with a
        // pull hint; both hide the adapter through buildSearchState.
        if (result == null) {
            statusView.setNothingFoundText(getString(R.string.error));
            statusView.setWarningText("Unknown error");
            buildSearchState();
        } else if (result.size() == 0) {
            buildSearchState();
            statusView.setNothingFoundText(getString(R.string.nothing_found));
            statusView.setWarningText(getString(R.string.pull_nothing_found));
        }
        else {
            // Re-applies the current search text so a reload keeps the user's filter.
            populateAdapter(items);
            onSearchQueryChanged(getSearchText());
        }
    }

    /**
     * Uses the same spinner handling as showItems; the error text becomes the status subtitle, and
     * items is cleared so a state save after an error stores no list.
     */
    public void onError(String error) {
        if (isUnavailable()) return;
        items = null;
        if (!BackgroundTask.running) {
            Fragment fragment = getParentFragment();
            MainActivity ac = getMainActivity();
            if (fragment != null && fragment instanceof MyMusicHostFragment) {
                if (((MyMusicHostFragment) fragment).isCurrentPage(this))
                    ac.pullToRefresh.setRefreshing(false);
            } else
                ac.pullToRefresh.setRefreshing(false);
        }
        refreshing = false;
        statusView.setNothingFoundText(getString(R.string.error));
        statusView.setWarningText(error);
        buildSearchState();
    }

    /**
     * Saves the list and the status texts for onActivityCreated to restore, and sets the flag so
     * the next onPause skips aborting the sync task.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("data", items);
        if (statusView != null) {
            outState.putString("error_title", statusView.getNothingFoundText());
            outState.putString("error_subtitle", statusView.getWarningText());
        } else {
            outState.remove("error_title");
            outState.remove("error_subtitle");
        }
        savedState = true;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onSearchQueryChanged(String s) {
        if (adapter == null)
            return;
        // Subclasses match against lowercased fields, so the query is lowercased once here; for
        // example "Rock" keeps a group named "Hard rock". With no adapter yet there is nothing to
        // filter.
        ArrayList filteredItems = filterItems(s.toLowerCase());
        adapter.setItems(filteredItems);
        // An empty match shows a hint to change the query instead of a blank list.
        if (filteredItems.size() > 0)
            statusView.detach();
        else {
            statusView.setNothingFoundText(getString(R.string.nothing_found));
            statusView.setWarningText(getString(R.string.try_to_change_searchq));
            statusView.showError();
        }
    }

    protected abstract void populateAdapter(ArrayList itemList);

    protected abstract ArrayList filterItems(String query);

    @Override
    public void onRefreshStarted(View view) {
        // The pull gesture already shows the spinner, so no delayed show is needed here; this
        // loads with false, while startRefresh passes true.
        refreshing = true;
        loadData(false);
    }

    public void onColorFilterChanged(ColorFilter filter) {
        statusView.applyColorFilter(filter);
        applyScrollbarFilter(filter);
    }

    private void startRefresh() {
        refreshing = true;
        loadData(true);

        // The spinner is shown only if the load is still pending after 150 ms, so a fast result
        // never flashes it; inside a host fragment it is shown only for the visible page.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (refreshing && !isUnavailable()) {
                    Fragment fragment = getParentFragment();
                    if (fragment == null || !(fragment instanceof MyMusicHostFragment) || ((MyMusicHostFragment) fragment).isCurrentPage(AbstractVkFragment.this))
                        getMainActivity().pullToRefresh.setRefreshing(true);
                }
            }
        }, 150);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An adapter surviving from an earlier view is reattached as it is, and any search text is
        // submitted again.
        if (adapter != null) {
            listView.setAdapter(adapter);
            if (!AudioFileUtils.isBlank(getSearchText()))
                submitSearch();
        } else if (getArguments() != null && getArguments().containsKey("playlists")) {
            showItems(getArguments().getParcelableArrayList("playlists"));
            if (!AudioFileUtils.isBlank(getSearchText()))
                submitSearch();
        } else if (savedInstanceState == null)
            startRefresh();
        else {
            items = savedInstanceState.getParcelableArrayList("data");
            showItems(items);
            // The saved texts are applied after showItems because showItems overwrites them with
            // its own messages for null or empty lists.
            if (savedInstanceState.containsKey("error_title")) {
                statusView.setWarningText(savedInstanceState.getString("error_subtitle"));
                statusView.setNothingFoundText(savedInstanceState.getString("error_title"));
            }
            ConnectionTask task = MyApplication.getInstance().getSyncTask();
            if (task != null) {
                // A top-level fragment takes over the pending sync task and shows the spinner if
                // it is still running; a child fragment aborts it and loads again.
                if (getParentFragment() == null) {
                    task.setListener(this);
                    if (ConnectionTask.running)
                        getMainActivity().pullToRefresh.setRefreshing(true);
                }
                else {
                    task.abort();
                    startRefresh();
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_with_controlls, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        statusView = new ErrorStateView(getActivity(), listView);
        statusView.setNothingFoundText(getString(R.string.nothing_found));
        statusView.setWarningText(getString(R.string.pull_to_r_check_internet));
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        savedState = false;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Child fragments get pull-to-refresh wired later, by showSearchField or buildSearchState,
        // once they are the visible page.
        pullToRefresh = (PullToRefreshLayout) view.findViewById(R.id.pullToRefresh);
        if (getParentFragment() == null) // check if it is a child fragment
            getMainActivity().setupPullToRefresh(this, pullToRefresh);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without a preceding state save, pausing aborts the app-wide sync task, forgets it, and
        // stops the spinner unless a BackgroundTask still uses it.
        if (!savedState) {
            MyApplication myApplication = MyApplication.getInstance();
            ConnectionTask task = myApplication.getSyncTask();
            if (task != null) {
                task.abort();
                myApplication.setSyncTask(null);
            }
            if (!BackgroundTask.running)
                getMainActivity().pullToRefresh.setRefreshing(false);
        }
        // Reset so the next pause is judged on its own.
        savedState = false;
    }

    /**
     * Hides the list items and shows the status view. When this fragment is top-level or the
     * visible page, it also points the activity's pull-to-refresh at it, so a pull calls
     * onRefreshStarted and reloads.
     */
    protected void buildSearchState() {
        if (adapter != null) adapter.setHidden(true);
        statusView.showError();
        if (pullToRefresh != null) {
            Fragment fragment = getParentFragment();
            if (fragment == null || !(fragment instanceof MyMusicHostFragment) || ((MyMusicHostFragment) fragment).isCurrentPage(this))
                getMainActivity().setupPullToRefresh(this, pullToRefresh);
        }
    }
}
