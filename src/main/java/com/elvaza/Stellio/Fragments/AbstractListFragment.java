package com.elvaza.Stellio.Fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortListView;
import com.elvaza.Stellio.Adapters.SelectableAdapter;
import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Dialogs.LyricsDialog;
import com.elvaza.Stellio.Fragments.Vk.MyMusicHostFragment;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.elvaza.Stellio.Utils.ItemsList;
import com.elvaza.Stellio.Utils.ToastUtils;
import com.elvaza.Stellio.Views.ErrorStateView;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Base for track lists. For list types not excluded in initViews, dragging a row reorders
 * adapter.items, and also the service queue when this list is the one playing.
 */
public abstract class AbstractListFragment extends AbstractSearchFragment implements ActionMode.Callback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DragSortListView.DragSortListener {

		
	protected PullToRefreshLayout refreshLayout;
	protected ErrorStateView emptyView;
	protected PlaylistDatabase artworkHelper;
	protected String title;
	private com.mobeta.android.dslv.DragSortController dragController;
	private ActionMode actionMode;

	private LyricsDialog lyricsDialog;
	public ArrayList tracks;
	public SelectableAdapter adapter;
	boolean wasClicked;
	public ItemsList listType;

	// reads the list title and list type from the arguments
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		title = getArguments().getString("title");
		if (AudioFileUtils.isBlank(title))
			title = getResources().getString(R.string.all_songs);

		// The "icon" argument carries an ItemsList ordinal, not a drawable id.
		int typeOrdinal = getArguments().getInt("icon");
		listType = AppUtils.itemsListFromOrdinal(typeOrdinal);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_with_controlls, container, false);
		initViews(v);
		return v;
	}

	// binds the list to the activity, applies a pending search and restores the lyrics dialog
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		refreshList();
		MainActivity mainActivity = getMainActivity();
		
		Fragment parentFragment = getParentFragment();
		// Inside MyMusicHostFragment only the visible page gives its refreshLayout to the
		// activity; a list shown on its own always does.
		if (parentFragment != null && parentFragment instanceof MyMusicHostFragment) {
			if (((MyMusicHostFragment) parentFragment).isCurrentPage(this)) {
				mainActivity.setupPullToRefresh(this, refreshLayout);
			}
		} else {
			mainActivity.setupPullToRefresh(this, refreshLayout);
		}

		// wasClicked is saved in onDestroyView() and read back here, so the delayed step in
		// onItemClick stops running once it has fired and been saved.
		wasClicked = AppUtils.getSettingsPrefs(mainActivity).getBoolean("wasClicked", false);

		if (adapter != null)
			adapter.notifyDataSetChanged();

		final String search = getArguments().getString("search");
		if (!AudioFileUtils.isBlank(search)) {
			restoreSearch(search);
			onSearchQueryChanged(search);
		}

		// After recreation the dialog is found again by the tag used in showLyrics, so
		// onColorFilterChanged can still reach it.
		if (savedInstanceState != null) {
			lyricsDialog = (LyricsDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LyricsDialog");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	// closes the action mode and saves the "wasClicked" flag
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (actionMode != null)
			actionMode.finish();
		AppUtils.getSettingsPrefs(getActivity()).edit().putBoolean("wasClicked", wasClicked).commit();
	}
	
	@Override
	public void onPlaybackStopped() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * @param v the inflated layout from onCreateView
	 */
	protected void initViews(View v) {
		refreshLayout = (PullToRefreshLayout) v.findViewById(R.id.pullToRefresh);
		artworkHelper = PlaylistDatabase.getInstance();
		// listType is read below, so it must already hold the value taken from the arguments.
		DragSortListView dslv = (DragSortListView) v.findViewById(android.R.id.list);
		listView = dslv;
		emptyView = new ErrorStateView(getActivity(), listView);
		emptyView.setNothingFoundText(getString(R.string.nothing_found));
		emptyView.setWarningText(getTitle());
		dslv.setOnItemClickListener(this);
		dslv.setOnItemLongClickListener(this);
		dslv.setFastScrollEnabled(true);

		// init the drag-sort controller
		dragController = new com.mobeta.android.dslv.DragSortController(dslv, R.id.imagePicture, 0, 0, 0, 0);
		dragController.setRemoveEnabled(false);
		
		// only allow drag-sort on the list types not excluded here
		boolean allowDragSort = listType != ItemsList.MyWallVk
				&& listType!= ItemsList.FriendsPlaylistVk
				&& listType != ItemsList.FriendsWallVk
				&& listType != ItemsList.FriendsMusicVk
				&& listType != ItemsList.RecomendedVk
				&& listType != ItemsList.SearchVk
				&& listType != ItemsList.GroupsMusicVk
				&& listType != ItemsList.GroupsPlaylistsVk
				&& listType != ItemsList.GroupsWallVk
				&& listType != ItemsList.PopularVk
				&& listType != ItemsList.MyPlaylistsVk;
		
		// The drag listeners and scroll profile are attached only for the types allowed above.
		if (allowDragSort) {
			dslv.setFloatViewManager(dragController);
			dslv.setOnTouchListener(dragController);
			dslv.setDragScrollProfile(dragScrollProfile);

			dragController.setDragInitMode(0);
			dragController.setSortEnabled(true);
			dragController.setBackgroundColor(PlaybackFragment.currentColor);
			dslv.setDragSortListener(this);
		}

	}

	/**
	 * Drag callback of the drag-sort list, nothing to do here.
	 */
	@Override
	public void drag(int from, int to) {}

	/**
	 * Invoked after one of the adapter's items was moved; wasPlaylist tells
	 * whether this list is the one being played.
	 */
	public void onTrackMoved(int from, int to, boolean wasPlaylist) {}

	/**
	 * Invoked when drag-and-drop is used to move one of the adapter's items.
	 * Moves the item and updates the playing queue if this list is being played.
	 */
	@Override
	public void drop(int from, int to) {
		MainActivity mainActivity = getMainActivity();
		// Whether this is the playing queue is decided before the move, while both lists still
		// hold the same order.
		boolean wasPlaylist = AppUtils.areAudioListsEqual(mainActivity.playbackFragment.tracks, (ArrayList<Audio>) adapter.items);
		if (wasPlaylist) {
			// only change the index in service if it was the same playlist as being played
			int curIndex = PlayingService.currentIndex;
			// Shifts the playing index with the move. Moving 2 to 5 with index 4 gives 3; moving 5
			// to 2 with index 3 gives 4; index equal to from becomes to.
			if (curIndex == from)
				curIndex = to;
			else {
				if (to > from && curIndex > from && curIndex <= to)
					curIndex--;
				else if (to < from && curIndex < from && curIndex >= to)
					curIndex++;
			}
			// The track is read before removal, because remove shifts every index from "from"
			// onward.
			Audio track = (Audio) adapter.getItemAt(from);
			adapter.items.remove(from);
			adapter.items.add(to, track);
			// Compared before setPlaylist below, which makes curIndex the service's index.
			if (curIndex != PlayingService.currentIndex) {
				SettingsFragment.getAppPreferences().edit().putInt("index_track", curIndex).apply();
			}
			// The service, the playback fragment and the adapter all end up holding the same list
			// object.
			PlayingService.setPlaylist((ArrayList<Audio>) adapter.items, curIndex);
			mainActivity.playbackFragment.tracks = (ArrayList<Audio>) adapter.items;
			mainActivity.playbackFragment.selectTrack(curIndex);
			adapter.setPlayingPosition(curIndex);
			adapter.notifyDataSetChanged();
		} else {
			Audio track = (Audio) adapter.getItemAt(from);
			adapter.items.remove(from);
			adapter.items.add(to, track);
			adapter.notifyDataSetChanged();
		}
		onTrackMoved(from, to, wasPlaylist);
	}

	/**
	 * Remove callback of the drag-sort list, does nothing.
	 */
	@Override
	public void remove(int arg0) {} // unused



	/** {@inheritDoc} */
	@Override
	public boolean isCancelled() {
		if (isUnavailable() || !searchActive)
			return false;

		// want to change to full playlist on exit search, scroll to track
        // if there were results, try to find current track
		MainActivity mainActivity = getMainActivity();
		Audio curTrack = null;
		boolean foundInResults = false;
		// The size check keeps getItemAt(currentIndex) inside the list.
		if (adapter != null && adapter.items != null && adapter.items.size() > PlayingService.currentIndex) {
            if (AppUtils.areAudioListsEqual(adapter.items, mainActivity.playbackFragment.tracks)) {
                curTrack = (Audio) adapter.getItemAt(PlayingService.currentIndex);
                foundInResults = true;
            }
		}
		// curTrack is taken before clearSearch, and its position is looked up afterward in
		// whatever adapter.items then holds.
		clearSearch();
		// If the filtered list was not the playing queue, the search is just cleared.
		if (!foundInResults) {
			return true;
		}	

		int pos = -1;
		final int count = adapter.items.size();
		for (int i = 0; i < count; i++) {
			Audio track = (Audio) adapter.getItemAt(i);
			if (track.equals(curTrack)) {
				pos = i;
                break;
			}
		}
		
		// set the full playlist as current and scroll back to track
		if (pos >= 0) {
			// pos was found in adapter.items and is used here as an index into tracks.
			PlayingService.setPlaylist(tracks, pos);
			mainActivity.playbackFragment.playTracks(tracks, pos, AppUtils.getMenuIdByItem(listType));
			adapter.setPlaying(curTrack.getPath(), pos);
			adapter.notifyDataSetChanged();
			final int realPos = pos;

			// change the search setting back to show all
			final SharedPreferences prefs = SettingsFragment.getAppPreferences();
			// The stored search for the current section is set to empty, so the full list shows
			// next time.
			final String prefName = AppUtils.isPhoneSection(prefs) ? "search_phone" : "search_vk";
			prefs.edit().putString(prefName, "").commit();
			
            listView.post(new JumpToPosition(this, realPos));
		}
		return true;
	}

	@Override
	protected void onSearchQueryChanged(String text) {
        if (tracks == null || adapter == null || isDetached() || !isAdded())
			return;

		ArrayList<Audio> results = new ArrayList<Audio>();
		String lcQuery = text.toLowerCase();
		// A blank or whitespace-only query shows the tracks list itself, not a copy.
		if (lcQuery.trim().length() < 1) {
			results = tracks;
		} else {
			for (Audio track: (ArrayList<Audio>) tracks) {
				// Case-insensitive substring match on artist or title; a null artist or title
				// would throw here.
				if (track.getArtist().toLowerCase().contains(lcQuery)
						|| track.getTitle().toLowerCase().contains(lcQuery)) {
					results.add(track);
				}
			}
		}
		adapter.setItems(results);
		
		if (results.size() > 0) {
			emptyView.detach();
		} else {
			// An empty result from a blank query points to the list title; from a real query it
			// suggests changing the search.
			if (lcQuery.trim().length() == 0) {
				emptyView.setNothingFoundText(getString(R.string.nothing_found));
				emptyView.setWarningText(getTitle());
			} else {
				emptyView.setNothingFoundText(getString(R.string.nothing_found));
				emptyView.setWarningText(getString(R.string.try_to_change_searchq));
			}
			emptyView.showError();
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView,
			View itemView, int position, long id) {
		// The first long click opens the action mode with one selected track; later ones toggle
		// rows like a plain click does.
		if (actionMode == null) {
			actionMode = getActivity().startActionMode(this);
			actionMode.setTitle(getString(R.string.tracks) + ": 1");
			adapter.startSelection(position, itemView);
		} else
			updateActionTitle(itemView, position);
		return true;
	}

	protected ArrayList getSelectedTracks(boolean[] checked) {
		ArrayList<Audio> selected = new ArrayList<Audio>();
		// checked is indexed in adapter order, so it must not be longer than adapter.items.
		final int count = checked.length;
		for (int i = 0; i < count; i++) {
			if (checked[i]) {
				selected.add((Audio) adapter.getItemAt(i));
			}
		}
		return selected;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater mi = mode.getMenuInflater();
		mi.inflate(getActionMenuRes(), menu);
		return true;
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return true;
	}

	/**
	 * callback for action menu items, calls {@link #onMenuAction(MenuItem, boolean[])}
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean[] checked = adapter.getSelection();
		// A checked array whose length differs from the items is stale. The action is ignored and
		// the mode stays open.
		if (adapter.items.size() != checked.length)
			return false;
		
		onMenuAction(item, checked);
		mode.finish();
		return true;		
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		if (adapter != null)
			adapter.clearSelection();
		actionMode = null;		
	}

	/** scrolls to the current item, sets the current item in the adapter,
	 * if it's the current playlist. Also sets the curent item in adapter,
	 * and notifies.
	 */
	protected void scrollToCurrent(boolean selectTransition, boolean forceScroll) {
		if (adapter == null) return;
		MainActivity mainActivity = getMainActivity();
		// The size check keeps tracks.get(curIndex) below in range.
		if (mainActivity.playbackFragment.tracks != null && mainActivity.playbackFragment.tracks.size() > PlayingService.currentIndex) {
			int curIndex = PlayingService.getCurrentIndex();

			if (AppUtils.areAudioListsEqual(mainActivity.playbackFragment.tracks, (ArrayList<Audio>) adapter.items)) {
				// selectTransition animates the scroll; otherwise forceScroll jumps after 5 ms.
				// Either way the playing track is marked if this list is the queue.
				if (selectTransition)
					listView.smoothScrollToPosition(curIndex);
				else if (forceScroll)
					listView.postDelayed(new JumpToPosition(this, curIndex), 5);
				adapter.setPlaying(((Audio) mainActivity.playbackFragment.tracks.get(curIndex)).getPath(), curIndex);
			} else
				adapter.setPlaying(null, curIndex);
			adapter.notifyDataSetChanged();
		}
	}
	
	/** scrolls to the given track and marks it in the adapter,
	 * if this list is the current playlist.
	 */
	protected void scrollToTrack(boolean selectTransition, boolean forceScroll, int trackIndex) {
		if (adapter == null) return;
		MainActivity mainActivity = getMainActivity();
		// The size check keeps tracks.get(trackIndex) below in range.
		if (mainActivity.playbackFragment != null && mainActivity.playbackFragment.tracks != null && mainActivity.playbackFragment.tracks.size() > trackIndex) {

			if (AppUtils.areAudioListsEqual(mainActivity.playbackFragment.tracks, (ArrayList<Audio>) adapter.items)) {
				if (selectTransition)
					listView.smoothScrollToPosition(trackIndex);
				else if (forceScroll)
					listView.postDelayed(new JumpToPosition(this, trackIndex), 5);
				adapter.setPlaying(((Audio) mainActivity.playbackFragment.tracks.get(trackIndex)).getPath(), trackIndex);
			} else
				adapter.setPlaying(null, trackIndex);
			adapter.notifyDataSetChanged();
		}
	}

	public void removeTrack(MainActivity service, int position) {
		// want to know now, before adapter changes, if the changes will affect curTrack track
		final boolean changePlaying = AppUtils.areAudioListsEqual(service.playbackFragment.tracks, (ArrayList<Audio>) adapter.items);
		removeTrackAt(service, position, changePlaying);
	}
	
	public void removeTracks(MainActivity mainActivity, boolean[] checked,
			boolean changePlaying) {
		if (changePlaying) {
			int curIndex = PlayingService.currentIndex;
			boolean rewind = false;
			int offset = 0;
			for (int i = 0; i < checked.length; i++)
				if (checked[i]) {
					// Each removal shifts later items down one, so original index i is now at i -
					// offset. Example: checked {1,3} removes index 1, then original 3 at index 2.
					int tmpPos = i - offset++;
					if (curIndex == tmpPos)
						rewind = true;
					// Every removed track before the playing one moves the playing index down one.
					if (tmpPos < curIndex)
						curIndex--;
					else if (curIndex == adapter.items.size() - 1 && curIndex != 0)
						curIndex--;	
					adapter.items.remove(tmpPos);
				}
			// If the playing track was removed, the queue is reloaded at curIndex; otherwise only
			// the list and index are handed to the service.
			if (rewind)
				mainActivity.setQueueAndLoad((ArrayList<Audio>) adapter.items, curIndex);
			else
				PlayingService.setPlaylist((ArrayList<Audio>) adapter.items, curIndex);
			mainActivity.playbackFragment.tracks = (ArrayList<Audio>) adapter.items;
			mainActivity.playbackFragment.selectTrack(curIndex);
			adapter.setPlayingPosition(curIndex);
			adapter.notifyDataSetChanged();
		} else {
			int offset = 0;
			// A null checked array removes nothing but still notifies.
			if (checked != null)
				for (int i = 0; i < checked.length; i++)
					if (checked[i])
						adapter.items.remove(i - offset++);
			adapter.notifyDataSetChanged();
		}
	}
	
	/** removes the track at position; called by {@link #removeTrack(MainActivity, int)}.
	 * @param mainActivity
	 * @param position
	 * @param changePlaying if true then it will change the current playlist in the service
	 */
	protected void removeTrackAt(MainActivity mainActivity, int position, boolean changePlaying) {
		if (changePlaying) {
			int curIndex = PlayingService.currentIndex;
			boolean rewind = false;
			if (curIndex == position) // we removed the playing track
				rewind = true;
			if (position < curIndex)	// if we remove some tracks below current, decrement curIndex
				curIndex--;
			else if (curIndex == adapter.items.size() - 1 && curIndex != 0) // we removed the last track, rewind
				curIndex--;
			adapter.items.remove(position);
			if (rewind)	// the playing track was removed, load the track now at curIndex
				mainActivity.setQueueAndLoad((ArrayList<Audio>) adapter.items, curIndex);
			else
				PlayingService.setPlaylist((ArrayList<Audio>) adapter.items, curIndex);
			mainActivity.playbackFragment.tracks = (ArrayList<Audio>) adapter.items;
			mainActivity.playbackFragment.selectTrack(curIndex);
			adapter.setPlayingPosition(curIndex);
			adapter.notifyDataSetChanged();
		} else {
            adapter.items.remove(position);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Scrolls the list to the current position, if a track is playing.
	 * It calls {@link #scrollToTrack(boolean, boolean, int)}
	 */
	@Override
	public void onPositionChanged(int startId) {
		// Does nothing while the fragment is unavailable.
		if (!isUnavailable())
			scrollToTrack(true, false, PlayingService.getCurrentIndex());
	}

	@Override
	public void onColorFilterChanged(ColorFilter filter) {
		if (adapter != null)
		    adapter.notifyDataSetChanged();
		if (emptyView != null)
			emptyView.applyColorFilter(filter);
		// Applies PlaybackFragment.currentColor to dragController again, as initViews does.
		dragController.setBackgroundColor(PlaybackFragment.currentColor);
		applyScrollbarFilter(filter);
		if (lyricsDialog != null && lyricsDialog.isVisible())
			lyricsDialog.applyColorFilter(filter);
	}
	
	protected void showLyrics(int position) {
		// Lyrics need a logged-in session; otherwise only a toast is shown.
		if (UserSession.getInstance().isLoggedIn()) {
			Audio track = (Audio) adapter.getItemAt(position);
            lyricsDialog = LyricsDialog.newInstance(track);
            // The tag must match the one looked up in onActivityCreated() after recreation.
            lyricsDialog.show(getActivity().getSupportFragmentManager(), "LyricsDialog");
        } else {
			ToastUtils.showToast(R.string.please_sign_in_for_lyrics, getActivity());
		}
	}

	// scrolls to the playing track without animation
	@Override
	public void onResume() {
		super.onResume();
		// Passing false, true jumps to the playing track without animation.
		scrollToCurrent(false, true);
	}
	
	private com.mobeta.android.dslv.DragSortListView.DragScrollProfile dragScrollProfile = new DragScrollSpeed(this);
	
	/** sets the title and icon of this list
	 */
	protected void refreshList() {
		int iconRes = AppUtils.getIconResId(listType);
		setTitleAndIcon(title, iconRes);
	}

	private void updateActionTitle(View view, int position) {
		adapter.toggleSelection(position, view);
		int checked = adapter.getSelectionCount();
		// Deselecting the last row finishes the mode, which runs onDestroyActionMode, clears the
		// selection and sets actionMode back to null.
		if (checked <= 0)
			actionMode.finish();
		else
			actionMode.setTitle(getString(R.string.tracks) + ": " + String.valueOf(checked));
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View itemView,
			int position, long id) {
		if (actionMode != null) {
			updateActionTitle(itemView, position);
		} else {
			final MainActivity mainActivity = getMainActivity();
			int curIndex = PlayingService.getCurrentIndex();

			// A click on the track already playing, same index and equal track, only calls
			// playTrack and keeps the queue as it is.
			if (curIndex == position && mainActivity.playbackFragment.tracks != null && mainActivity.playbackFragment.tracks.size() > curIndex &&
                    ((Audio) adapter.items.get(position)).equals(mainActivity.playbackFragment.tracks.get(curIndex)))
				mainActivity.playTrack();
			else {
				PlayingService.isPlaying = true;
				// Any other click replaces the whole queue with this list and starts at the
				// clicked position.
				mainActivity.setQueueAndLoad((ArrayList<Audio>) adapter.items, position);
				mainActivity.playbackFragment.playTracks((ArrayList<Audio>) adapter.items, position, getIconResId());
				scrollToTrack(false, false, position);
				onListReady();

				// Runs only while wasClicked is false; the posted step sets it after 100 ms.
				if (!wasClicked) {
					new Handler().postDelayed(new ExpandPlayerOnce(this, mainActivity), 100);
				}
			}
		}
	}



	protected abstract String getTitle();

	/** handle action menu item click, implement in sub-class
	 * @param item the action item clicked
	 * @param checked from calling {@link SelectableAdapter#getSelection()}
	 */
	protected abstract void onMenuAction(MenuItem item, boolean[] checked);

	protected abstract int getIconResId();

	protected abstract int getActionMenuRes();

	/** callback when a regular item was clicked, but AFTER we have done default click handling
	 * it will not be called for items clicked when actionMode is active.
	 */
	protected abstract void onListReady();

	/**
	 * Drag scroll speed of the track list, capped at 2.8.
	 */
	static class DragScrollSpeed implements DragSortListView.DragScrollProfile {
		final AbstractListFragment fragment;

		DragScrollSpeed(AbstractListFragment abstractlistfragment) {
			fragment = abstractlistfragment;
		}

		@Override
		public float getSpeed(float w, long t) {
			// For w above 0.75 the speed becomes count / 0.005, e.g. 3 items give 600, capped to
			// 2.8.
			float maxSpeed = 2.8f;
			if (w > 0.75f)
				w = ((float) fragment.adapter.getCount()) / 0.005f;
			return w >= maxSpeed ? maxSpeed : w;
		}
	}

	/**
	 * Jumps the list to the given position without animation. isCancelled posts it, and
	 * scrollToCurrent and scrollToTrack post it 5 ms later when forceScroll is set.
	 */
	static class JumpToPosition implements Runnable {
		final AbstractListFragment fragment;
		final int position;

		JumpToPosition(AbstractListFragment abstractlistfragment, int i) {
			fragment = abstractlistfragment;
			position = i;
		}

		@Override
		public void run() {
			fragment.listView.setSelection(position);
		}
	}

	/**
	 * Runs once after a first track is started; setting wasClicked stops later clicks from posting it,
	 * and onDestroyView() saves the flag.
	 */
	static class ExpandPlayerOnce implements Runnable {
		final AbstractListFragment fragment;
		final MainActivity activity;

		ExpandPlayerOnce(AbstractListFragment abstractlistfragment, MainActivity mainActivity) {
			this.fragment = abstractlistfragment;
			this.activity = mainActivity;
		}

		@Override
		public void run() {
			fragment.wasClicked = true;
			this.activity.slidingLayout.expandPanel();
		}
	}
}
