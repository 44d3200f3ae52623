/*
 * Lists the playlists that AlbumsTask loads for the session's user. Tapping one adds the tracks
 * given to newInstance to it, and a button creates a new playlist by name. Task results come back
 * through the TaskListener methods. showPlaylists fills a PlaylistAdapter, while an ErrorStateView
 * covers the list for errors and empty results. The lifecycle order matters: onCreateView builds
 * the views, onViewCreated wires them into the pull-to-refresh attacher, and onActivityCreated
 * then either restores saved playlists and a running sync or starts the first load. Each task
 * callback shown here checks that the fragment is still attached before it touches views.
 */
package com.elvaza.Stellio.Dialogs;

import android.graphics.ColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.AudioAlbum;
import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.Tasks.AddTracksTask;
import com.elvaza.Stellio.Tasks.AlbumsTask;
import com.elvaza.Stellio.Tasks.ConnectionTask;
import com.elvaza.Stellio.Tasks.MediaScanTask;
import com.elvaza.Stellio.Tasks.ResolveUserIdTask;
import com.elvaza.Stellio.Tasks.TaskListener;
import com.elvaza.Stellio.Utils.ToastUtils;
import com.elvaza.Stellio.Views.ErrorStateView;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class ToVkPlaylistDialog extends DialogFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, StringActionListener,
		TaskListener, uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener {
	PlaylistAdapter adapter;
	/**
	 * Read from the "tracks" argument and passed unchanged to AddTracksTask when a playlist is
	 * tapped.
	 */
	private ArrayList tracks;
	/**
	 * Read from the "from_my" argument and forwarded as the first AddTracksTask parameter.
	 */
	private boolean fromMy;
	private ListView playlistList;
	private TextView countText;
	/**
	 * Covers playlistList with the error or nothing-found state. It is created in onCreateView.
	 */
	private ErrorStateView statusView;
	private PullToRefreshLayout refreshLayout;
	uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher pullToRefreshAttacher;
	/**
	 * Header transformer whose progress bar color follows PlaybackFragment.currentColor.
	 */
	private uk.co.senab.actionbarpulltorefresh.library.DialogHeaderTransformer headerOptions;

	/**
	 * Receives the AlbumsTask result through an unchecked cast, so the task must deliver an
	 * ArrayList or null.
	 */
	@Override
	public void onResult(Object result) {
		showPlaylists((ArrayList) result);
	}

	/**
	 * The arguments go into a Bundle so they survive the fragment being recreated. onCreate reads
	 * them back.
	 */
	public static ToVkPlaylistDialog newInstance(ArrayList tracks,
			boolean fromMy) {
		ToVkPlaylistDialog f = new ToVkPlaylistDialog();

		Bundle args = new Bundle();
		args.putBoolean("from_my", fromMy);
		args.putParcelableArrayList("tracks", tracks);
		f.setArguments(args);
		return f;
	}

	/**
	 * Works only after onCreateView and onViewCreated, because statusView and headerOptions are
	 * null before them. The header takes currentColor, not the given filter.
	 */
	public void applyColorFilter(ColorFilter cf) {
		statusView.applyColorFilter(cf);
		headerOptions.setProgressBarColor(PlaybackFragment.currentColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fromMy = getArguments().getBoolean("from_my");
		tracks = getArguments().getParcelableArrayList("tracks");
	}

	@Override
	public void onDestroyView() {
		// Once the view is gone, this cancels whatever task MyApplication holds as its cache task.
		// cancel(false) does not interrupt a background step that is already running.
		super.onDestroyView();
		ActivityTask task = MyApplication.getInstance().getCacheTask();
		if (task != null) {
			task.cancel(false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This needs refreshLayout, so it relies on onCreateView having already run.
		headerOptions = new uk.co.senab.actionbarpulltorefresh.library.DialogHeaderTransformer();

		pullToRefreshAttacher = new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher(getActivity(),
				new uk.co.senab.actionbarpulltorefresh.library.Options.Builder().headerTransformer(headerOptions)
						.headerLayout(R.layout.dialog_header).build(),
				(FrameLayout) view.findViewById(R.id.ptr_container));

		pullToRefreshAttacher.setOnRefreshListener(this);
		refreshLayout.setPullToRefreshAttacher(pullToRefreshAttacher);
		refreshLayout.addAllChildrenAsPullable();
		headerOptions.setProgressBarColor(PlaybackFragment.currentColor);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.dialog_to_playlist, container, false);
		playlistList = (ListView) v.findViewById(R.id.listDialogFromPlay);
		v.findViewById(R.id.buttonCreateNew).setOnClickListener(this);
		countText = (TextView) v.findViewById(R.id.textCount);
		// The label starts at 0 until playlists arrive.
		countText.setText(getString(R.string.playlists_count) + 0);
		playlistList.setOnItemClickListener(this);
		refreshLayout = (PullToRefreshLayout) v
				.findViewById(R.id.pullToRefresh);
		statusView = new ErrorStateView(getActivity(), playlistList);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			NewPlaylistDialog newPlaylistDialog = (NewPlaylistDialog) getFragmentManager()
					.findFragmentByTag("NewPlaylistDialog");
			// A NewPlaylistDialog that was open across recreation gets this instance as its
			// callback, so an entered name reaches the live dialog.
			if (newPlaylistDialog != null)
				newPlaylistDialog.setCallback(this);

			// "datas" is only present if an adapter existed when onSaveInstanceState() saved state.
			ArrayList datas = savedInstanceState.getParcelableArrayList("datas");
			if (datas != null) {
				showPlaylists(datas);
			}

			// Обновление происходит
			ConnectionTask syncTask = MyApplication
					.getInstance().getSyncTask();
			// A sync started before recreation may still be running. Only an AlbumsTask is rebound
			// to this instance, with the spinner restored, so its result lands in showPlaylists.
			if (syncTask != null)
			{
				if(syncTask instanceof AlbumsTask)
				{
					pullToRefreshAttacher.setRefreshing(true);
					syncTask.setListener(this);
				}
			}
		}
		else
		{
			// First creation loads with the leading flag true, whereas a pull refresh passes
			// false.
			AlbumsTask task = new AlbumsTask(getActivity());
			task.setListener(this);
			pullToRefreshAttacher.setRefreshing(true);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true,
					UserSession.getInstance().userId, false, true);
		}
	}

	/**
	 * Results can arrive late, so nothing is updated when isRemoving() or isDetached() is true or getActivity() is null.
	 */
	public void showPlaylists(ArrayList albums) {
		if (isRemoving() || isDetached() || getActivity() == null)
			return;
		
		// The spinner is stopped in every branch. A null list shows a generic error, and an empty
		// list shows nothing found with a pull-to-refresh hint.
		pullToRefreshAttacher.setRefreshing(false);
		if (albums == null)
		{
			statusView.setNothingFoundText(getString(R.string.error));
			statusView.setWarningText("Unknown error");
			statusView.showError();
		}
		else if(albums.size() < 1)
		{
			statusView.setNothingFoundText(getString(R.string.nothing_found));
			statusView.setWarningText(getString(R.string.nothing_found_pull));
			statusView.showError();
		}
		else
		{
			// The adapter is created once and then reused through setItems, so onSaveInstanceState
			// and isNameTaken see the latest list.
			if (adapter == null) {
				adapter = new PlaylistAdapter(getActivity(), albums);
				playlistList.setAdapter(adapter);
			} else {
				adapter.setItems(albums);
			}
			// For example, three playlists show the label followed by "3".
			countText.setText(getString(R.string.playlists_count) + albums.size());
			statusView.detach();
		}
		
	}

	@Override
	public void onError(String error) {
		if (isRemoving() || isDetached() || getActivity() == null)
			return;
		
		pullToRefreshAttacher.setRefreshing(false);
		statusView.setNothingFoundText(getString(R.string.error));
		statusView.setWarningText(error);
		statusView.showError();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list is saved only when an adapter exists, and onActivityCreated reads it back under
		// "datas".
		if (adapter != null)
			outState.putParcelableArrayList("datas", adapter.items);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonCreateNew:
			// No new playlist can be started while MediaScanTask.running is set; a please-wait
			// toast shows instead.
			if (MediaScanTask.running)
				ToastUtils.showPleaseWait(getActivity());
			else {
				// Passes 1 and the current playlist count, which is 0 before any load, to
				// newInstanceWithCount.
				NewPlaylistDialog dlg = NewPlaylistDialog
						.newInstanceWithCount(1,
								adapter == null ? 0 : adapter.getCount());
				dlg.setCallback(this);
				dlg.show(getFragmentManager(), "NewPlaylistDialog");
			}
			break;
		}
	}

	@Override
	public boolean isNameTaken(String name) {
		// Titles are compared by an exact, case-sensitive scan. With no list loaded, every name
		// counts as free.
		if (adapter == null || adapter.items == null)
			return false;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((AudioAlbum) adapter.getItemAt(i)).title.equals(name))
				return true;
		}
		return false;
	}

	@Override
	public void onNameEntered(final String playlistName) {
		// The spinner shows while ResolveUserIdTask runs with the name, and its Long result is
		// used as the new playlist's id.
		pullToRefreshAttacher.setRefreshing(true);
		ResolveUserIdTask task = new ResolveUserIdTask(getActivity());
		task.setListener(new TaskListener() {
			@Override
			public void onResult(Object result) {
				onPlaylistCreated((Long) result);
			}

			public void onPlaylistCreated(Long playlistId) {
				if (isRemoving() || isDetached() || getActivity() == null)
					return;
				
				pullToRefreshAttacher.setRefreshing(false);
				// A null id only shows an error toast. The new AudioAlbum is appended only when an
				// adapter exists, so before any list loads the playlist is not shown and countText
				// is not changed.
				if (playlistId == null) {
					ToastUtils.showToast(getString(R.string.error) + ": "
							+ "Unknown error", getActivity());
				} else {
					if (adapter != null)
						adapter.addItem(new AudioAlbum(playlistId, playlistName));
				}
			}

			@Override
			public void onError(String message) {
				if (isRemoving() || isDetached() || getActivity() == null)
					return;
				
				pullToRefreshAttacher.setRefreshing(false);
				ToastUtils.showToast(getString(R.string.error) + ": " + message, getActivity());
			}
		});
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, playlistName);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// Adds the argument tracks to the tapped playlist's album_id through AddTracksTask,
		// together with fromMy.
		AddTracksTask task = new AddTracksTask(getActivity());
		task.setListener(new TaskListener() {
			@Override
			public void onResult(Object result) {
				onTrackAdded((Boolean) result);
			}

			public void onTrackAdded(Boolean result) {
				if (isRemoving() || isDetached() || getActivity() == null)
					return;
				
				pullToRefreshAttacher.setRefreshing(false);
				// Success shows a toast and closes the dialog. Any other result keeps it open with
				// an error toast.
				if (result == true) {
					ToastUtils.showToast(R.string.successfully, getActivity());
					dismiss();
				} else {
					ToastUtils.showToast(R.string.error, getActivity());
				}
			}

			@Override
			public void onError(String message) {
				if (isRemoving() || isDetached() || getActivity() == null)
					return;
				
				pullToRefreshAttacher.setRefreshing(false);
				ToastUtils.showToast(getString(R.string.error) + ": " + message, getActivity());
			}
		});
		pullToRefreshAttacher.setRefreshing(true);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fromMy, tracks,
				((AudioAlbum) adapter.getItemAt(position)).album_id);
	}

	@Override
	public void onRefreshStarted(View arg0) {
		// This is started by a pull gesture, so unlike the first load it does not call
		// setRefreshing(true) itself. The result returns through onResult or onError.
		AlbumsTask task = new AlbumsTask(getActivity());
		task.setListener(this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false,
				UserSession.getInstance().userId, false, true);
	}
}
