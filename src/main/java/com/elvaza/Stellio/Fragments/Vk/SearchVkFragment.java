/*
 * VK track search screen. A query can come from the arguments, the search field, pull to refresh
 * or a speech result. startSearch runs a MusicListTask on the thread pool with this fragment as
 * listener, and onResult forwards the list to onTracksLoaded. onTracksLoaded shows error or empty
 * text, or fills the adapter, and it seeds the player queue when playback holds nothing.
 * restoreState rebuilds the screen from passed tracks, a pending search text or saved state, and
 * reattaches to a sync task that is still running.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.MenuItem;
import android.view.View;

import com.elvaza.Stellio.Adapters.VkTrackAdapter;
import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Dialogs.CoversDialog;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Tasks.ConnectionTask;
import com.elvaza.Stellio.Tasks.MusicListTask;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.ItemsList;

import java.util.ArrayList;
import java.util.List;

public class SearchVkFragment extends AbstractVkListFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public void onRefreshStarted(View view) {
		startSearch(getSearchText());
	}

	public static SearchVkFragment newInstance(String title, String searchText) {
		SearchVkFragment fragment = new SearchVkFragment();

		Bundle args = new Bundle();
		args.putInt("icon", ItemsList.SearchVk.ordinal());
		if (searchText != null) args.putString("search", searchText);
		args.putString("title", title);
		fragment.setArguments(args);

		return fragment;
	}

	// Result of the speech recognition request
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 174 with RESULT_OK is handled here; any other code, or a cancelled
		// result, goes to the superclass.
		if (resultCode == Activity.RESULT_OK && requestCode == 174) {
			List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// The first recognition result becomes the query; an empty or missing list only clears
			// the field.
			if (results != null && results.size() >0) {
				searchField.setText(results.get(0));
				startSearch(results.get(0));
			} else
				searchField.setText("");
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	public static SearchVkFragment newInstance(String title, String searchText,
	 ArrayList<Audio> data) {
		SearchVkFragment fragment = new SearchVkFragment();

		Bundle args = new Bundle();
		args.putInt("icon", ItemsList.SearchVk.ordinal());
		if (searchText != null) args.putString("search", searchText);
		args.putString("title", title);
		// Tracks passed in through the arguments let restoreState show them without running a new
		// search.
		args.putParcelableArrayList("tracks", data);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected void onSearchQueryChanged(String query) {}

	@Override
	protected int getIconResId() {
		return R.menu.action_vk;
	}

	@Override
	public void onMenuItemAction(MenuItem item, int position) {
		switch (item.getItemId()) {
			case R.id.itemDeleteCache:
				deleteCachedTrack(position);
				break;
			case R.id.itemLike :
				addAudioToVk((Audio) adapter.getItemAt(position), getActivity(),
				 this);
				break;
			case R.id.itemToPlaylistFast:
				addToPlaylistDialog((Audio) adapter.getItemAt(position), false);
				break;
			case R.id.itemDownload:
				downloadTrack((Audio) adapter.getItemAt(position), getActivity());
				break;
			case R.id.itemShare:
				shareAudio((Audio) adapter.getItemAt(position), false);
				break;
			case R.id.itemGetLiricks :
				showLyrics(position);
				break;
			case R.id.itemCover :
				CoversDialog.newInstance((Audio) adapter.items.get(position), position)
				 .show(getFragmentManager(), "CoversDialog");
				break;
		}
		// Runs after every menu action, including ids the switch does not match.
		hideKeyboard();
	}

	@Override
	protected int getActionMenuRes() {
		return R.menu.action_mode_vk;
	}

	// Aborts a search task that is still running
	private void loadTracks() {
		ConnectionTask task = MyApplication.getInstance().getSyncTask();
		// Only a MusicListTask is aborted; a sync task of any other kind keeps running.
		if (task != null && task instanceof MusicListTask) task.abort();
	}

	private void startSearch(String query) {
		// The refresh spinner is switched on before the task starts, and onTracksLoaded switches
		// it off.
		getMainActivity().pullToRefresh.setRefreshing(true);
		MusicListTask task = new MusicListTask(getActivity());
		task.setListener(this);
		// The thread-pool executor keeps the search from queuing behind other AsyncTasks on the
		// default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listType,
		 query, query);
	}

	// MusicList listener
	@Override
	public void onResult(Object data) {
		// Unchecked cast: the task's result must be an ArrayList of Audio or null.
		onTracksLoaded((ArrayList<Audio>) data);
	}

	@Override
	public void onTracksLoaded(ArrayList<Audio> tracks) {
		// All further work is skipped once the fragment can no longer update its views.
		if (isUnavailable()) return;
		searchField.requestFocus();
		this.tracks = tracks;
		// A null list means the load failed, and an empty list means nothing matched; each case
		// gets its own empty-view text.
		if (tracks == null) {
			if (adapter != null) adapter.setHidden(true);
			hideStatus();
			emptyView.setNothingFoundText(getString(R.string.error));
			emptyView.setWarningText("Unknown error");
		} else if (tracks.size() == 0) {
			if (adapter != null) adapter.setHidden(true);
			hideStatus();
			emptyView.setNothingFoundText(getString(R.string.nothing_found));
			emptyView.setWarningText(getString(R.string.pull_nothing_found));
		} else {
			emptyView.detach();
			MainActivity activity = getMainActivity();
			// When playback holds no tracks, the results become the queue from index 0, so the
			// first search is ready to play; a non-empty playback list is left alone.
			if (activity.playbackFragment.tracks == null ||
			 activity.playbackFragment.tracks.size() == 0) {
				// setQueueAndLoad is used while the service has no playlist yet; otherwise only
				// the static playlist is replaced.
				if (PlayingService.playlist == null) activity.setQueueAndLoad((ArrayList<Audio>)
				 tracks, 0); else PlayingService.setPlaylist((ArrayList<Audio>) tracks,
				 0);
				activity.playbackFragment.playTracks((ArrayList<Audio>) tracks, 0,
				 AppUtils.getMenuIdByItem(listType));
			}

			// The first load creates the adapter with the current track path and
			// PlayingService.currentIndex; later loads reuse it through setItems.
			if (adapter == null) {
				adapter = new VkTrackAdapter(tracks, activity,
				 this, getIconResId(), activity.getCurrentTrackPath(),
				 PlayingService.currentIndex);
				adapter.hidden = false;
				listView.setAdapter(adapter);
			} else {
				adapter.hidden = false;
				adapter.setItems(tracks);
			}
		}
		// The spinner stays on while a BackgroundTask is still running.
		if (!BackgroundTask.running) getMainActivity().pullToRefresh.setRefreshing(false);
	}

	@Override
	protected void submitSearch() {
		super.submitSearch();
		// The running MusicListTask is aborted before the new search is started.
		loadTracks();
		startSearch(getSearchText());
	}

	@Override
	protected void restoreState(Bundle savedState) {
		activateSearch();
		// With no saved state the arguments decide: passed tracks take precedence over a search
		// text, and with neither the list stays empty.
		if (savedState == null) {
			if (getArguments().containsKey("tracks"))
				onTracksLoaded(getArguments().getParcelableArrayList("tracks"));
			else if (getArguments().containsKey("search")) {
				String val = getArguments().getString("search");
				searchField.setText(val);
				startSearch(val);
			}
			return;
		}

		// Saved tracks are shown first, so a saved error text can then replace the empty-view text
		// that onTracksLoaded set.
		onTracksLoaded(savedState.getParcelableArrayList("tracks"));

		if (savedState.containsKey("error_title")) {
			emptyView.setWarningText(savedState.getString("error_subtitle"));
			emptyView.setNothingFoundText(savedState.getString("error_title"));
		}

		// A sync task still running from before is given this fragment as its listener, so its
		// result arrives here, and the spinner is turned back on while it runs.
		ConnectionTask task = MyApplication.getInstance().getSyncTask();
		if (task != null) {
			task.setListener(this);
			if (ConnectionTask.running)
				getMainActivity().pullToRefresh.setRefreshing(true);
		}
	}
}
