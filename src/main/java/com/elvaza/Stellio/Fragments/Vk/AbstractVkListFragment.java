/*
 * Shows a VK track list and lets the user act on its tracks. A load is started through
 * MusicListTask, which reports back to onResult (then onTracksLoaded) or onError; these fill the
 * adapter, set the empty view and the pull-to-refresh spinner, and can seed the play queue from
 * saved preferences. Menu actions on selected tracks run background tasks whose listeners show
 * toasts, and downloads go to DownloadingService, the system DownloadManager or a
 * PreDownloadDialog, depending on preferences. The refreshing flag links loading to the spinner
 * logic, downloadTask blocks overlapping downloadAll runs, and stateSaved lets onDestroyView tell
 * a state save from a final teardown. The loaded list is kept under the "tracks" key in both the
 * arguments and the saved-state bundle, so restoreState can rebuild the list without loading
 * again.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.elvaza.Stellio.Adapters.MenuActionListener;
import com.elvaza.Stellio.Adapters.VkTrackAdapter;
import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Datas.DownloadData;
import com.elvaza.Stellio.Dialogs.DeleteCashDialog;
import com.elvaza.Stellio.Dialogs.PreDownloadDialog;
import com.elvaza.Stellio.Dialogs.ToVkPlaylistDialog;
import com.elvaza.Stellio.Fragments.AbstractListFragment;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.DownloadingService;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Tasks.ConnectionTask;
import com.elvaza.Stellio.Tasks.MusicListTask;
import com.elvaza.Stellio.Tasks.TaskListener;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.elvaza.Stellio.Utils.ItemsList;
import com.elvaza.Stellio.Utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * listType, title, tracks, adapter, listView, emptyView and refreshLayout are not declared here,
 * so they are inherited. This class is itself the TaskListener for MusicListTask, and its onResult
 * and onError receive list results.
 */
public abstract class AbstractVkListFragment extends AbstractListFragment implements TaskListener, MenuActionListener {
	/**
	 * Read from the arguments in onCreate, then passed to every MusicListTask together with
	 * listType, title and albumId.
	 */
	protected Long vkId;
	/**
	 * Not assigned in this class, so it is passed to MusicListTask as it stands, which may be
	 * null.
	 */
	protected Long albumId;
	/**
	 * Set to true when a load starts and cleared in onTracksLoaded and onError. The delayed
	 * runnable in loadTracks and showSearchField read it to decide whether the spinner should
	 * show.
	 */
	boolean refreshing;
	/**
	 * The last ToVkPlaylistDialog shown, kept so that onColorFilterChanged can reach it. After
	 * recreation it is looked up again by its tag in restoreState.
	 */
	private ToVkPlaylistDialog toPlaylistDialog;
    /**
     * Non-null while a bulk download task is preparing and set back to null in that task's
     * onPostExecute. Only downloadAll checks it before starting.
     */
    AsyncTask downloadTask;
    /**
     * Shared by likeTracks. The isUnavailable() check comes before getString(), because
     * Fragment.getString() throws when the fragment is not attached.
     */
    private final TaskListener taskListener = new TaskListener() {
        @Override
        public void onResult(Object result) {
            // A null result would throw on unboxing in the Boolean overload, and a non-Boolean
            // result would throw ClassCastException.
            onResult((Boolean) result);
        }

        public void onResult(Boolean result) {
            if (isUnavailable())
                return;
            if (result) {
                ToastUtils.showToast(R.string.successfully, MyApplication.getInstance());
            } else {
                ToastUtils.showToast(getString(R.string.error) + ": " + "Unknown error", MyApplication.getInstance());
            }
        }

        @Override
        public void onError(String errorString) {
            if (isUnavailable())
                return;
            ToastUtils.showToast(getString(R.string.error) + ": " + errorString, MyApplication.getInstance());
        }
    };

	@Override
	public void onResult(Object result) {
		// The cast is unchecked. A null list is passed on, and onTracksLoaded shows it as an
		// "Unknown error" state.
		onTracksLoaded((ArrayList<Audio>) result);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arg = getArguments();
		// Bundle.getLong returns 0 when the key is missing. getArguments() must be non-null, so
		// the fragment has to be created with an arguments bundle.
		vkId = arg.getLong("vk_id");
	}

	@Override
	protected void onMenuAction(MenuItem item, boolean[] checkedTracks) {
		switch (item.getItemId()) {
			case R.id.itemLike:
				likeTracks(getSelectedTracks(checkedTracks));
				break;
			case R.id.itemDislike:
				dislikeTracks(getSelectedTracks(checkedTracks), checkedTracks);
				break;
			case R.id.itemDownload:
				downloadTracks(getSelectedTracks(checkedTracks));
				break;
			case R.id.itemToPlaylistFast:
				// The false here and the true in the next case are the isMove flag, as in
				// addToPlaylistDialog. Both cases store the dialog so that color changes reach it.
				toPlaylistDialog = ToVkPlaylistDialog.newInstance(getSelectedTracks(checkedTracks), false);
				toPlaylistDialog.show(getFragmentManager(), "ToVkPlaylistDialog");
				break;
            case R.id.itemMoveToAlbum:
                toPlaylistDialog = ToVkPlaylistDialog.newInstance(getSelectedTracks(checkedTracks), true);
                toPlaylistDialog.show(getFragmentManager(), "ToVkPlaylistDialog");
                break;
		}
	}

    @Override
    public void onColorFilterChanged(ColorFilter filter) {
        super.onColorFilterChanged(filter);
        // A dialog that exists but is not visible is not updated here.
        if (toPlaylistDialog != null && toPlaylistDialog.isVisible()){
            toPlaylistDialog.applyColorFilter(filter);
        }
    }

    /**
     * Runs SaveTracksTask on the shared thread pool. On success, rows are removed only if the
     * adapter size still equals checkedTracks.length. For example, with 10 rows and 10 flags the
     * checked rows are removed, but if the list has been reloaded to 12 rows the positions no
     * longer match, and only the toast is shown.
     */
    private void dislikeTracks(final ArrayList<Audio> selectedTracks, final boolean[] checkedTracks) {
		SaveTracksTask t = new SaveTracksTask(getActivity());
		t.setListener(new TaskListener() {
			@Override
			public void onResult(Object result) {
				onResult((Boolean) result);
			}

			public void onResult(Boolean result) {
				if (isUnavailable())
					return;
				// The inner if is the whole body of this braceless if. The toast below runs in
				// either case.
				if (result && adapter != null)
					if (adapter.items.size() == checkedTracks.length) {
						// Tells removeTracks whether the visible list is the same as the
						// PlayingService playlist.
						boolean isSame = AppUtils.areAudioListsEqual(adapter.items, PlayingService.playlist);
                        removeTracks(getMainActivity(), checkedTracks, isSame);
                    }
                if (result) {
                    ToastUtils.showToast(R.string.successfully, MyApplication.getInstance());
                } else {
                    ToastUtils.showToast(getString(R.string.error) + ": " + "Unknown error", MyApplication.getInstance());
                }
            }

			@Override
			public void onError(String errorString) {
				if (isUnavailable())
					return;
				ToastUtils.showToast(getString(R.string.error) + ": " + errorString, MyApplication.getInstance());
			}
		});
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedTracks);
	}

	/**
	 * Runs DeleteTracksTask with the shared taskListener. It only reports the outcome by toast and
	 * does not change the list.
	 */
	private void likeTracks(ArrayList<Audio> selectedTracks) {
		DeleteTracksTask task = new DeleteTracksTask(getActivity());
		task.setListener(taskListener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedTracks);

	}

	/**
	 * The cached file is found by artist and title, not by list position. A null path gives an
	 * error toast, and notifyDataSetChanged redraws the row.
	 */
	protected void deleteCachedTrack(int position) {
		final MainActivity activity = getMainActivity();
		MusicDatabase db = MusicDatabase.getInstance();
		Audio audio = (Audio) adapter.getItemAt(position);
		String path = db.getCachedTrackPath(audio.getArtist(), audio.getTitle());
		if (path == null) {
			ToastUtils.showToast(R.string.error, activity);
			adapter.notifyDataSetChanged();
		}
		else {
			// With "cache_no_ask" set, the file is deleted at once; otherwise DeleteCashDialog
			// receives the path and the decision.
			if (SettingsFragment.getPreferences(activity).getBoolean("cache_no_ask", false)) {
				File deleteFile= new File(path);
				boolean result = deleteFile.delete();
				if (result) {
                    db.removeCachedTrackByPath(path);
                    // The "alltracks" row matching this path is deleted only when
                    // BackgroundTask.running is false.
                    if (!BackgroundTask.running) {
                        PlaylistDatabase playlistDatabase = PlaylistDatabase.getInstance();
                        playlistDatabase.database.delete("alltracks", "_data = ?", new String[]{path});
                    }
					activity.refreshPlayback();
                    ToastUtils.showToast(R.string.successfully, activity);
				}
				else {
                    ToastUtils.showToast(R.string.error, activity);
				}
				// In the four saved-list types, the row is removed whether or not the file
				// deletion succeeded.
				if (listType.equals(ItemsList.FriendsSavedVk) || listType.equals(ItemsList.GroupsSavedVk) || listType.equals(ItemsList.MySavedVk) || listType.equals(ItemsList.SavedVk)) {
					removeTrack(getMainActivity(), position);
				}
			}

			else {
				DeleteCashDialog dcd = DeleteCashDialog.newInstance(path);
				dcd.show(getFragmentManager(), "DeleteCacheDialog");
			}
		}
	}

	@Override
	protected void onListReady() {
		// Writes the title, list type, vkId and current search text through AppUtils.saveVkState.
		// onTracksLoaded calls this after it seeds the play queue.
		SharedPreferences sp = AppUtils.getSettingsPrefs(getActivity());
		AppUtils.saveVkState(title, listType, sp, vkId, getSearchText());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Outside search the full VK menu is used. During search the ordinal menu is used, and the
		// custom action bar view is enabled only when getParentFragment() is non-null.
		if (!searchActive)
			inflater.inflate(R.menu.bar_list_vk, menu);
		else {
			inflater.inflate(R.menu.bar_ordinal_list_vk, menu);
			if (getParentFragment() != null) {
				ActionBar actionBar = getActivity().getActionBar();
				actionBar.setDisplayShowCustomEnabled(true);
				actionBar.setDisplayShowTitleEnabled(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// After downloadAll, the call still falls through to super, and the superclass result is
		// what gets returned.
		if (item.getItemId() == R.id.itemDownloadAll) {
			downloadAll();
		}
		return super.onOptionsItemSelected(item);
	}

	protected void downloadAll() {
		// While an earlier bulk task is still preparing, a second request does nothing, with no
		// toast.
		if (downloadTask != null)
			return;
		if (adapter == null || adapter.getCount() == 0) {
            ToastUtils.showToast(getString(R.string.error) + ": " + "Nothing to download", getActivity());
            return;
		}
		// Passes the live adapter list, and the background loop in the chosen task iterates over
		// that same list.
		downloadTracks(adapter.items);
	}

    /**
     * In the background it keeps only tracks with no cached entry by artist and title. For
     * example, 5 tracks with 2 already cached give 3 DownloadData items in one "act_downloads"
     * intent; if all 5 are cached, the user gets the "Nothing to download" toast instead.
     */
    private void startDownloadTask(final String title, final boolean noExt, final Context context, final ArrayList<Audio> selectedTracks) {
        downloadTask = new AsyncTask<Void, Void, ArrayList<DownloadData>>() {

            @Override
            protected ArrayList<DownloadData> doInBackground(Void... params) {
                ArrayList<DownloadData> downloadDatas = new ArrayList<DownloadData>();
                MusicDatabase db = MusicDatabase.getInstance();
                for (Audio track : selectedTracks) {
                    if (!db.hasCachedTrack(track.getArtist(), track.getTitle())) {
                        downloadDatas.add(new DownloadData(track, noExt, listType.ordinal(), title));
                    }
                }
                return downloadDatas;
            }

            @Override
            protected void onPostExecute(ArrayList<DownloadData> downloadDatas) {
                super.onPostExecute(downloadDatas);
                if (downloadDatas.size() > 0) {
                    Intent downloadIntent = new Intent(context, DownloadingService.class);
                    downloadIntent.setAction("act_downloads");
                    downloadIntent.putExtra("downloads", downloadDatas);
                    context.startService(downloadIntent);
                } else {
                    ToastUtils.showToast(context.getString(R.string.error) + ": " + "Nothing to download", context);
                }
                // downloadTask is cleared only here, so downloadAll stays blocked until this task
                // reaches onPostExecute.
                downloadTask = null;
            }
        };
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * The int listType parameter hides the field and holds the ordinal passed by downloadTracks.
     * The task returns true when nothing was enqueued, and that drives the toast.
     */
    private void startDownloadManagerTask(final String title, final boolean noExt, final Context context, final int listType, final ArrayList<Audio> selectedTracks) {
        downloadTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                boolean isEmpty = true;
                MusicDatabase db = MusicDatabase.getInstance();
                for (Audio audio : selectedTracks) {
                    if (!db.hasCachedTrack(audio.getArtist(), audio.getTitle())) {
                        isEmpty = false;
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(audio.getPath()));
                        // The destination comes from AudioFileUtils.buildTrackFilePath; noExt is
                        // passed through to it and also to MusicDatabase.
                        String path = AudioFileUtils.buildTrackFilePath(audio, noExt);
                        Uri uri = Uri.parse("file://" + path);
                        request.setDestinationUri(uri);
                        request.setTitle(audio.getArtist() + " " + audio.getTitle());
                        request.setDescription(path);
                        long id = downloadManager.enqueue(request);
                        // The id returned by enqueue is stored with the track, list type and title
                        // in MusicDatabase.
                        MusicDatabase.getInstance().insertCachedTrackWithDownloadId(audio, listType, title, "null", id);
                    }
                }
                return isEmpty;
            }

            @Override
            protected void onPostExecute(Boolean isEmpty) {
                super.onPostExecute(isEmpty);
                if (isEmpty) {
                    ToastUtils.showToast(getString(R.string.error) + ": " + "Nothing to download", context);
                }
                downloadTask = null;
            }
        };
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * When the list is a VK search, the search text serves as the download title. The preferences
     * are read on every call: "no_ask_pre_download" skips the dialog, and "defaultdownloadmanager"
     * then chooses between the system DownloadManager and DownloadingService.
     */
    private void downloadTracks(final ArrayList<Audio> selectedTracks) {
        final FragmentActivity activity = getActivity();
        final String title;
        if (listType.equals(ItemsList.SearchVk))
            title = getSearchText();
        else
            title = AbstractVkListFragment.this.title;
        SharedPreferences sp = SettingsFragment.getPreferences(activity);
        if (sp.getBoolean("no_ask_pre_download", false)) {
            final boolean noExt = sp.getBoolean("download_no_ext", false);
            if (sp.getBoolean("defaultdownloadmanager", false)) {
                startDownloadManagerTask(title, noExt, activity, listType.ordinal(), selectedTracks);
            } else {
                startDownloadTask(title, noExt, activity, selectedTracks);
            }
        } else {
            // The dialog receives the enum listType, while the direct paths pass only its ordinal.
            PreDownloadDialog dialog = PreDownloadDialog.createForTracks(selectedTracks, listType, title);
            dialog.show(getFragmentManager(), "PreDownloadingDialog");
        }
    }

	@Override
    protected String getTitle() {
        return getString(R.string.pull_to_r_check_internet);
    }

    private void loadTracks() {
		final FragmentActivity activity = getActivity();
		MusicListTask loadTask = new MusicListTask(activity);
		loadTask.setListener(this);
		// Results come back through this fragment's onResult or onError.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listType, vkId, title, albumId);
		refreshing = true;
		// show the refresh indicator only if loading takes noticeable time
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (refreshing && !isUnavailable()) {
					Fragment parentFragment = getParentFragment();
					// The spinner is skipped only when the parent is a MyMusicHostFragment and
					// this is not its current page. For example, a load on a hidden pager page
					// sets no spinner.
					if (parentFragment == null || !(parentFragment instanceof MyMusicHostFragment) || ((MyMusicHostFragment) parentFragment).isCurrentPage(AbstractVkListFragment.this)) {
						final MainActivity activ = getMainActivity();
						activ.pullToRefresh.setRefreshing(true);
					}
				}
			}
		}, 150);
	}

	@Override
	public void showSearchField() {
		super.showSearchField();
		if (isUnavailable()) {
            return;
        }
        scrollToCurrent(false, false);
        MainActivity activity = getMainActivity();
        activity.setupPullToRefresh(this, refreshLayout);
        if (refreshing) {
            activity.pullToRefresh.setRefreshing(true);
        } else if (!BackgroundTask.running) {
            activity.pullToRefresh.setRefreshing(false);
        }
	}

    /**
     * A fresh start uses tracks stored in the arguments by an earlier onTracksLoaded, or loads
     * them if there are none. A restored start rebuilds the list from the saved bundle.
     */
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null){
            if (getArguments().containsKey("tracks")){
                onTracksLoaded(getArguments().getParcelableArrayList("tracks"));
            }
            else{
                loadTracks();
            }
        }
        else{
            // The saved list is null after an error, so onTracksLoaded first shows "Unknown
            // error". The saved error texts below then replace it, which is why this call comes
            // first.
            onTracksLoaded(savedInstanceState.getParcelableArrayList("tracks"));
            if (savedInstanceState.containsKey("error_title")) {
                emptyView.setWarningText(savedInstanceState.getString("error_subtitle"));
                emptyView.setNothingFoundText(savedInstanceState.getString("error_title"));
            }
            ConnectionTask syncTask = MyApplication.getInstance().getSyncTask();

            // A MusicListTask kept by the application is reattached when getParentFragment() is null. Otherwise it
            // is aborted and loading starts over.
            if (syncTask != null)
                if (syncTask instanceof MusicListTask) {
                    // Reattaching sends the running task's result to this new instance instead of
                    // starting another request.
                    if (getParentFragment() == null) {
                        syncTask.setListener(this);
                        if (ConnectionTask.running) {
                            getMainActivity().pullToRefresh.setRefreshing(true);
                        }
                    } else {
                        syncTask.abort();
                        loadTracks();
                    }
                }
            // Returns null when no dialog with that tag is attached.
            toPlaylistDialog = (ToVkPlaylistDialog) getFragmentManager().findFragmentByTag("ToVkPlaylistDialog");
        }
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Runs after the views exist, which onTracksLoaded needs because it touches emptyView and
        // listView.
        restoreState(savedInstanceState);
	}

	@Override
	public void onRefreshStarted(View view) {
		Activity activity = getActivity();
		MusicListTask task = new MusicListTask(activity);
		task.setListener(this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listType, vkId, title, albumId);
		refreshing = true;
	}

	@Override
	public void onError(String errorString) {
		if (isUnavailable())
			return;
		// With tracks cleared, onSaveInstanceState stores a null list, and restoreState replays it
		// as an error.
		tracks = null;
		if (!BackgroundTask.running) {
			Fragment parentFragment = getParentFragment();
			MainActivity activ = getMainActivity();
			if (parentFragment != null && parentFragment instanceof MyMusicHostFragment) {
				if (((MyMusicHostFragment) parentFragment).isCurrentPage(this)) {
					// Applies the same page rule as loadTracks, here to turn the spinner off, and
					// does so only when BackgroundTask.running is false.
					activ.pullToRefresh.setRefreshing(false);
				}
			} else {
				activ.pullToRefresh.setRefreshing(false);
			}
		}
		refreshing = false;
		if (adapter != null) {
            // Hides the old rows, so that the error texts in the empty view are what the user
            // sees.
            adapter.setHidden(true);
		}
        hideStatus();
		emptyView.setNothingFoundText(getString(R.string.error));
		emptyView.setWarningText(errorString);
	}

	/**
	 * Handles three cases: null gives an error state, an empty list gives "nothing found", and any
	 * other list fills the adapter and may seed the player. Each case ends by applying the current
	 * search text again.
	 */
	public void onTracksLoaded(ArrayList<Audio> loadedTracks) {
		if (isUnavailable())
			return;
        MainActivity activ = getMainActivity();
        boolean isCurrentPage = true;
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof MyMusicHostFragment) {
            isCurrentPage = ((MyMusicHostFragment) parentFragment).isCurrentPage(AbstractVkListFragment.this);
        }

        // The spinner is cleared only for the current page and only while no BackgroundTask is
        // running. refreshing is reset in every case.
        if (!BackgroundTask.running && isCurrentPage)
            activ.pullToRefresh.setRefreshing(false);
        refreshing = false;
        tracks = loadedTracks;
        if (loadedTracks == null) {
            hideStatus();
            emptyView.setNothingFoundText(getString(R.string.error));
            emptyView.setWarningText("Unknown error");
        } else if (loadedTracks.size() == 0) {
            hideStatus();
            emptyView.setWarningText(getString(R.string.pull_nothing_found));
        } else {
            // Storing the list in the arguments lets restoreState show it without a reload when
            // the fragment starts with no saved state.
            getArguments().putParcelableArrayList("tracks", loadedTracks);
            // nothing queued yet: restore the last played track and position from this list
            if ((activ.playbackFragment.tracks == null || activ.playbackFragment.tracks.size() == 0) && isCurrentPage) {
                SharedPreferences sp = SettingsFragment.getPreferences(activ);
                int index = sp.getInt("index_track", 0);
                String t = sp.getString("last_title", "uk");
                String a = sp.getString("last_artist", "uk");
                int seek = 0;
                // Example: saved index 7 with a 5-track list skips the direct check and searches.
                // If the saved track is at position 2, index becomes 2 with the saved seek; if it
                // is not found, index ends at 0 with seek 0.
                if (loadedTracks.size() > index) {
                    Audio trackAudio = loadedTracks.get(index);
                    if (a.equals(trackAudio.getArtist()) && t.equals(trackAudio.getTitle())) {
                        seek = sp.getInt("Stellio.CurTime", 0);
                    } else {
                        for (int i = 0; i < loadedTracks.size(); i++) {
                            trackAudio = loadedTracks.get(i);
                            if (a.equals(trackAudio.getArtist()) && t.equals(trackAudio.getTitle())) {
                                index = i;
                                seek = sp.getInt("Stellio.CurTime", 0);
                                break;
                            } else {
                                // Resetting to 0 on each miss means an index that does not match
                                // never survives the loop.
                                index = 0;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < loadedTracks.size(); i++) {
                        Audio trackAudio = loadedTracks.get(i);
                        if (a.equals(trackAudio.getArtist()) && t.equals(trackAudio.getTitle())) {
                            index = i;
                            seek = sp.getInt("Stellio.CurTime", 0);
                            break;
                        } else {
                            index = 0;
                        }
                    }
                }
                // When nothing is playing, playback starts at index and seek. Otherwise only the
                // service playlist is replaced, and the current sound keeps going.
                if (!PlayingService.isPlaying) {
                    activ.playQueue(loadedTracks, index, seek);
                } else {
                    PlayingService.setPlaylist(loadedTracks, index);
                }
                activ.playbackFragment.playTracks(loadedTracks, index, AppUtils.getMenuIdByItem(listType));
                onListReady();
            }
            // The first load creates the adapter with the current track path and index, so the
            // playing row is marked. Later loads refresh that adapter in place.
            if (adapter == null) {
                adapter = new VkTrackAdapter(loadedTracks, activ, this, getIconResId(), activ.getCurrentTrackPath(), PlayingService.currentIndex);
                adapter.hidden = false;
                listView.setAdapter(adapter);
            } else {
                adapter.hidden = false;
                adapter.setPlaying(activ.getCurrentTrackPath(), PlayingService.currentIndex);
                adapter.setItems(loadedTracks);
                // The adapter is reattached when the list view has lost it and getParentFragment() is non-null.
                if (getParentFragment() != null && listView.getAdapter() == null){
                    listView.setAdapter(adapter);
                }
            }
        }
        // Filters the new list by the search text that is active now.
        onSearchQueryChanged(getSearchText());
	}

	@Override
	public void onRepeatChanged(boolean isRepeat) {
		// Redraws the rows so they reflect the new repeat setting.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onPlaybackChanged() {
	}

	/**
	 * Set in onSaveInstanceState and cleared at the end of each onDestroyView and in initViews, so
	 * it only describes the current view cycle.
	 */
	private boolean stateSaved;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// May store null after an error, and restoreState relies on that.
		outState.putParcelableArrayList("tracks", tracks);
        if (emptyView != null) {
            outState.putString("error_title", emptyView.getNothingFoundText());
            outState.putString("error_subtitle", emptyView.getWarningText());
        } else {
            // Removing the keys keeps restoreState from showing error texts when emptyView did not
            // exist.
            outState.remove("error_title");
            outState.remove("error_subtitle");
        }
		// Marks that state was saved. onDestroyView() uses this to tell a save from a final teardown.
		stateSaved = true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Without a preceding save this counts as final teardown. The application-wide sync task
		// is aborted and cleared so it does not report to a dead view.
		if (!stateSaved) {
			MyApplication app = MyApplication.getInstance();
			ConnectionTask syncTask = app.getSyncTask();
			if (syncTask != null) {
				syncTask.abort();
				app.setSyncTask(null);
			}
			if (!BackgroundTask.running) {
				getMainActivity().pullToRefresh.setRefreshing(false);
			}
		}
		// Reset so that the next view cycle starts out unsaved.
		stateSaved = false;
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);
		// Clears any leftover flag from an earlier view, before that view's onDestroyView has run.
		stateSaved = false;
	}

	/**
	 * Wraps one track in a list, so a single-row action uses the same dialog as a multi-selection.
	 */
	protected void addToPlaylistDialog(Audio audio, boolean isMove) {
		ArrayList<Audio> audios = new ArrayList<Audio>();
		audios.add(audio);
		toPlaylistDialog = ToVkPlaylistDialog.newInstance(audios, isMove);
		toPlaylistDialog.show(getFragmentManager(), "ToVkPlaylistDialog");
	}

	protected void hideStatus() {
        // Shows the empty view's error state, then binds pull-to-refresh again, but only for the
        // current page of a MyMusicHostFragment parent or when there is no such parent.
        emptyView.showError();
        if (refreshLayout != null) {
            Fragment fr = getParentFragment();
            if (fr == null || !(fr instanceof MyMusicHostFragment) || ((MyMusicHostFragment) fr).isCurrentPage(AbstractVkListFragment.this)) {
                getMainActivity().setupPullToRefresh(this, refreshLayout);
            }
		}
	}

	/**
	 * The track id is read from the adapter when the call is made, while the row is removed later.
	 * That removal happens only if tracks still has more entries than position; for example, with
	 * 3 tracks left and position 4 the task succeeds but no row is removed.
	 */
	protected void addToMyMusic(final int position) {
		AddFriendTask task = new AddFriendTask(getActivity());
		task.setListener(new TaskListener() {
			@Override
			public void onResult(Object result) {
				onResult((Boolean) result);
			}

			public void onResult(Boolean result) {
				if (isUnavailable())
					return;
				if (result) {
					ToastUtils.showToast(R.string.successfully, getActivity());
					if (tracks != null && tracks.size() > position) {
						removeTrack(getMainActivity(), position);
					}
				} else {
					ToastUtils.showToast(R.string.error, getActivity());
				}
			}

			@Override
			public void onError(String errorString) {
				if (isUnavailable())
					return;
				ToastUtils.showToast(getString(R.string.error) + ": " + errorString, getActivity());
			}
		});
		Audio track = (Audio) adapter.getItemAt(position);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, track.getId());
	}

    /**
     * Static, so callers outside this fragment can use it. It sends the track id and owner id, and
     * a returned id above 0 counts as success. Toasts use the application context.
     */
    public static void addAudioToVk(Audio audio, final Activity activ, Object caller) {
        AddAudioTask task = new AddAudioTask(activ);
        task.setListener(new TaskListener() {
            @Override
            public void onResult(Object result) {
                onResult((Long) result);
            }

            public void onResult(Long id) {
                if (id > 0) {
                    ToastUtils.showToast(R.string.successfully, MyApplication.getInstance());
                } else {
                    ToastUtils.showToast(activ.getString(R.string.error) + ": " + "Unknown error", MyApplication.getInstance());
                }
            }

            @Override
            public void onError(String errorString) {
                if (activ != null)
                    ToastUtils.showToast(activ.getString(R.string.error) + ": " + errorString, MyApplication.getInstance());
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audio.getId(), audio.getOwnerId());
    }

    /**
     * Enqueues one track on the calling thread, with the same request setup as
     * startDownloadManagerTask. It does not check the cache itself.
     */
    public static void downloadWithManager(Audio audio, Context context, boolean noExt, String title, int listType) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(audio.getPath()));
        String path = AudioFileUtils.buildTrackFilePath(audio, noExt);
        Uri uri = Uri.parse("file://" + path);
        request.setDestinationUri(uri);
        request.setTitle(audio.getArtist() + " " + audio.getTitle());
        request.setDescription(path);
        long id = downloadManager.enqueue(request);
        MusicDatabase.getInstance().insertCachedTrackWithDownloadId(audio, listType, title, "null", id);
    }

    /**
     * Unlike downloadWithManager, it stops first when MusicDatabase already has the track cached
     * by artist and title. It then follows the same preference branches as downloadTracks, but for
     * a single DownloadData sent with the "act_download_one" action.
     */
    public void downloadTrack(Audio audio, Context context) {
        MusicDatabase db = MusicDatabase.getInstance();
        if (db.hasCachedTrack(audio.getArtist(), audio.getTitle())) {
            ToastUtils.showToast(getString(R.string.error) + ": " + "Track is already downloaded", context);
            return;
        }
        SharedPreferences sp = SettingsFragment.getPreferences(context);

        String title;
        if (listType.equals(ItemsList.SearchVk))
            title = getSearchText();
        else
            title = AbstractVkListFragment.this.title;

        if (sp.getBoolean("no_ask_pre_download", false)) {
            boolean noExt = SettingsFragment.getPreferences(context).getBoolean("download_no_ext", false);
            if (sp.getBoolean("defaultdownloadmanager", false)) {
                downloadWithManager(audio, context, noExt, title, listType.ordinal());
            } else {
                Intent downloadIntent = new Intent(context, DownloadingService.class);
                downloadIntent.setAction("act_download_one");
                DownloadData downloadData = new DownloadData(audio, noExt, listType.ordinal(), title);
                downloadIntent.putExtra("download", downloadData);
                context.startService(downloadIntent);
            }
        } else {
            PreDownloadDialog dialog = PreDownloadDialog.createForTrack(audio, listType, title);
            dialog.show(getFragmentManager(), "PreDownloadDialog");
        }
	}
}
