/*
 * Browses the device's folders one level at a time, showing subfolders that hold indexed tracks
 * and then the tracks stored directly in the current folder, all read from the "alltracks" table
 * of PlaylistDatabase. The shared state is currentDir, subFolders, tracks and folderInfoCache, and
 * loadDirectory replaces them together. List rows are addressed with one rule: the first
 * subFolders.length positions are folders and every later position p is track p -
 * subFolders.length. Rename, delete and hide actions change the files, then the database rows,
 * then clear folderInfoCache and reload the folder. The fragment also keeps the highlighted row
 * and the playing queue in PlayingService and playbackFragment in step with the shown tracks, and
 * builds folder icons with a cover image through the image loader's preprocessor.
 */
package com.elvaza.Stellio.Fragments.local;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Dialogs.AudioListener;
import com.elvaza.Stellio.Dialogs.IndexConfirmListener;
import com.elvaza.Stellio.Dialogs.InfoDialog;
import com.elvaza.Stellio.Dialogs.NewPlaylistDialog;
import com.elvaza.Stellio.Dialogs.PrefDialog;
import com.elvaza.Stellio.Dialogs.StringActionListener;
import com.elvaza.Stellio.Dialogs.SureDialog;
import com.elvaza.Stellio.Dialogs.ToPlaylistDialog;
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
import com.elvaza.Stellio.Utils.ScreenUtils;
import com.elvaza.Stellio.Utils.ToastUtils;
import com.elvaza.Stellio.Views.ErrorStateView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Besides listing folders, the class acts as the action-mode callback for multi-selecting tracks,
 * the long-click handler, the image loader's bitmap preprocessor that draws a cover into a folder
 * icon, and the listener for edited track info.
 */
public class FoldersFragment extends AbstractLocalFragment implements ActionMode.Callback , AdapterView.OnItemLongClickListener, com.nostra13.universalimageloader.core.process.BitmapProcessor, AudioListener {
	/**
	 * Set once by the static block below, from which of two mount directories can be listed.
	 */
	public static String rootPath;

	private TextView titleView;
	/** Presently shown folder */
	File currentDir;
	private FolderAdapter adapter;
	/**
	 * Keyed by folder File and bounded by entry count; holds each folder's track count and cover
	 * URI, and also stores zero counts.
	 */
	LruCache<File, FolderInfo> folderInfoCache;
	private SQLiteDatabase database;
	/**
	 * Tracks whose parent is currentDir, filtered by the search text; row p maps to tracks.get(p -
	 * subFolders.length).
	 */
	ArrayList<Audio> tracks;
	/**
	 * Subfolders that passed folderFilter, sorted by name; their count is the offset between list
	 * rows and track indices.
	 */
	File[] subFolders;
	/**
	 * Screen density as a multiple of 160 dpi, for example 480 dpi gives 3.0; process uses it to
	 * place the cover inside the folder icon.
	 */
	private float density;

	com.nostra13.universalimageloader.core.ImageLoader imageLoader;
	DisplayImageOptions displayOptions;
	private Bitmap folderIconBack;
	private Bitmap folderIconFront;

	AbsListView.LayoutParams folderLayoutParams;
	AbsListView.LayoutParams trackLayoutParams;

	ActionMode actionMode;
	/**
	 * Source folder for a rename; it is saved and restored with the instance state so a rename
	 * dialog that outlives recreation still knows its target.
	 */
	File fileToRename;

	/**
	 * Orders files by name ignoring case, so "alpha" sorts before "Beta".
	 */
	public static final Comparator nameComparator = new Comparator(){
		@Override
		public int compare(Object o1, Object o2){
			return compareNames((File)o1, (File)o2);
		}
		public int compareNames(File f1, File f2){
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	};

	static {
		// File.list() returns null when the directory cannot be read, so /storage is used only
		// when it exists and can be listed.
		File f=new File("/storage");
		if (f.exists() && f.list()!=null)
			rootPath="/storage";
		else rootPath="/mnt";
	}

	public FoldersFragment(){
		super();
	}
	/**
	 * Both values go into the arguments bundle; onActivityCreated reads "path" as the start folder
	 * and "search" as an initial query.
	 */
	public static FoldersFragment newInstance(String searchQuery, String currentPath){
		FoldersFragment fragment = new FoldersFragment();
		Bundle arguments = new Bundle();
		arguments.putString("search", searchQuery);
		arguments.putString("path", currentPath);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onResume(){
		super.onResume();
		// Jumps to the playing track without animation whenever the fragment comes back to the
		// foreground.
		scrollToPlaying(false, true);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The default LruCache size of each entry is 1, so this holds up to 950 folders.
		folderInfoCache=new LruCache(950);
		imageLoader= MainActivity.getImageLoader(getActivity());

		// Memory and disc caching are off and every loaded image passes through process(), so each
		// row gets a freshly composited icon; the plain folder drawable stands in while loading,
		// on failure and for an empty URI.
		displayOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(false)
		.cacheOnDisc(false)
		.showImageForEmptyUri(R.drawable.icon_folder_4)
		.showImageOnFail(R.drawable.icon_folder_4)
		.showImageOnLoading(R.drawable.icon_folder_4)
		.preProcessor(this)
		.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root=inflater.inflate(R.layout.file_system, container, false);
		// Empty values let the adapter report zero rows before the first loadDirectory call.
		tracks=new ArrayList();
		subFolders=new File[0];

		titleView=(TextView) root.findViewById(R.id.textTitle);
		listView=(ListView) root.findViewById(android.R.id.list);

		listView2 = new ErrorStateView(getActivity(), listView);
		listView2.setNothingFoundText(getString(R.string.nothing_found));
		listView2.setWarningText(getString(R.string.pull_for_scanning));

		adapter = new FolderAdapter(this, getMainActivity().getCurrentTrackPath());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(this);
		return root;
	}
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Search mode uses a different action bar menu.
		if(!searchActive) {
			inflater.inflate(R.menu.bar_list_phone, menu);
		} else {
			inflater.inflate(R.menu.bar_ordinal_list_phone, menu);
		}		
	}
	
	@Override
	protected void onSearchQueryChanged(String search) {
		// Only the tracks are queried again; the subfolder rows stay as they are.
		if (currentDir != null) tracks = findTracksInFolder(currentDir, search);
		else tracks.clear();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onLoadStart() {
		// Rows are hidden while a load runs and shown again in onLoadStop.
		adapter.setHidden(true);
	}
	
	@Override
	protected void onLoadStop() {
		adapter.setHidden(false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Icons, density and row layout params must exist before any rows are drawn or any covers
		// are processed.
		loadIcons();
		setTitleAndIcon(getResources().getString(R.string.folders), R.drawable.icon_folder);

		// After recreation, dialog fragments come back without their anonymous listeners, so each
		// one is looked up by tag and its callback is attached again.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("fileToRename")) {
				fileToRename = new File(savedInstanceState.getString("fileToRename"));
			}
			SureDialog sureDialog = (SureDialog) getFragmentManager().findFragmentByTag("SureDialog");
			if (sureDialog != null) {
				String key = sureDialog.getKey();
				if ("deleteFileNoAsk".equals(key)) {
					sureDialog.setResultListener(new IndexConfirmListener() {
						@Override
						public void onIndexConfirmed(int index) {
							deleteTrack(index);
						}
					});
				} else if ("deleteFolderNoAsk".equals(key)) {
					sureDialog.setResultListener(new IndexConfirmListener() {
						@Override
						public void onIndexConfirmed(int index) {
							// Here the confirmed index is a folder position, read against the
							// current subFolders array.
							deleteFolder(subFolders[index]);
						}
					});
				} else if ("hideStoreNoAsk".equals(key)) {
					sureDialog.setResultListener(new IndexConfirmListener() {
						@Override
						public void onIndexConfirmed(int index) {
							hideFolder(index);
						}
					});
				}
			}
			NewPlaylistDialog dialog = (NewPlaylistDialog) getFragmentManager().findFragmentByTag("editFolderDialog");
			if (dialog != null) {
				dialog.setCallback(renameListener);
			}
			// This local shadows the field; the folder falls back from the saved path, to the
			// "path" argument, to the beginning folder.
			String currentDir = savedInstanceState.getString("currentDir");
			if (AudioFileUtils.isBlank(currentDir)) {
				if (getArguments() != null) {
					currentDir = getArguments().getString("path");
				} else {
					currentDir = AudioFileUtils.getBeginningFolder(true);
				}
			}
			loadDirectory(new File(currentDir));
			InfoDialog infoDialog = (InfoDialog) getFragmentManager().findFragmentByTag("InfoDialog");
			if (infoDialog != null) {
				infoDialog.setUpdateListener(this);
			}
		} else {
			// On a fresh start the "path" argument is used only if that folder exists; otherwise
			// the beginning folder is opened.
			String passedPath = null;
			if (getArguments() != null) {
				passedPath = getArguments().getString("path");
			}
			File passedFolder =  null;
			if (!AudioFileUtils.isBlank(passedPath)) passedFolder = new File(passedPath);
			if (passedFolder == null || !passedFolder.exists()) {
				passedFolder = new File(AudioFileUtils.getBeginningFolder(true));
			}
			loadDirectory(passedFolder);
			
			String passedSearch = null;
			if (getArguments() != null) {
				passedSearch = getArguments().getString("search");
			}
			// The search is applied after loadDirectory so that currentDir is set when
			// onSearchQueryChanged queries it.
			if (!AudioFileUtils.isBlank(passedSearch)) {
				restoreSearch(passedSearch);
				onSearchQueryChanged(passedSearch);
			}
			
			// With "instantly_play" the loaded folder becomes the queue at "index_track", but only
			// when it holds at least one track.
			if (getArguments() != null && getArguments().getBoolean("instantly_play", false)) {
				if (tracks.size() > 0) {
					MainActivity activity = getMainActivity();
					PlayingService.isPlaying = true;
					activity.setQueueAndLoad(tracks, getArguments().getInt("index_track"));
					buildSearchState();
				}
			}
		}
	}

	/**
	 * Clearing an active search takes priority over going up; going up stops at the beginning
	 * folder and at the file system root, and returning false leaves the back press to the caller.
	 */
	public boolean onBackPressed() {
		boolean handled = true;
		if (searchActive) {
			clearSearch();
		} else if (currentDir.getParent() != null && !currentDir.getAbsolutePath().equals(AudioFileUtils.getBeginningFolder(false))) {
			loadDirectory(currentDir.getParentFile());
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Both callbacks resolve names inside currentDir, so the renamed folder stays in the same
	 * parent.
	 */
	final StringActionListener renameListener = new StringActionListener() {
		@Override
		public boolean isNameTaken(String value) {
			File f = new File(currentDir.getPath(), value);
			return f.exists();
		}
		@Override
		public void onNameEntered(String newName) {
				MainActivity activity = getMainActivity();
				activity.pullToRefresh.setRefreshing(true);
				// The rename runs off the UI thread; on success every indexed path under the old
				// folder is rewritten. Example: old /m/A, new /m/B, row parent /m/A/Live and data
				// /m/A/Live/x.mp3 become /m/B/Live and /m/B/Live/x.mp3.
				new AsyncTask<File, Void, Boolean>(){
					@Override
					protected Boolean doInBackground(File... arg0){
						boolean ok = arg0[0].renameTo(arg0[1]);
						if (ok) {
							String oldPath = AudioFileUtils.toCanonicalPath(arg0[0]);
							String newPath = AudioFileUtils.toCanonicalPath(arg0[1]);
							PlaylistDatabase db = PlaylistDatabase.getInstance();
							// The trailing slash in the pattern keeps a sibling such as /m/AB from
							// matching /m/A, and direct children still match because their data is
							// oldPath/name.
							Cursor c = db.database.query("alltracks", 
									new String[] { "_data", "parent" }, "_data LIKE ?", new String[] { "%" + oldPath + "/%" }, null, null, null);
							// The updates share one transaction; endTransaction in finally commits
							// only if setTransactionSuccessful was reached, and the cursor is
							// closed there as well.
							db.database.beginTransactionNonExclusive();
							try {
							if (c.moveToFirst()) {
								do {
									String oldParent = c.getString(1);
									String oldData = c.getString(0);
	
									// The first oldPath.length() characters of the stored parent
									// are swapped for newPath, and the data path is rebuilt as the
									// new parent plus the file name part.
									String fullParent = newPath + oldParent.substring(oldPath.length(), oldParent.length());
									String fullData = fullParent + oldData.substring(oldParent.length(), oldData.length());
									ContentValues values = new ContentValues();
									values.put("parent", fullParent);
									values.put("_data", fullData);
									db.database.update("alltracks", values, "_data = ?", new String[] { oldData });
								} while (c.moveToNext());
							}
							db.database.setTransactionSuccessful();
							} finally {
							db.database.endTransaction();
							c.close();
							}
						}
						return ok;
					}
					@Override
					protected void onPostExecute(Boolean result){
						super.onPostExecute(result);
						// The task can end after the fragment is detached, so UI work is skipped
						// then.
						if (!isUnavailable()) {
							getMainActivity().pullToRefresh.setRefreshing(false);
							if (result){
								// Cached entries are keyed by the old File objects and hold old
								// cover paths, so the whole cache is cleared before reloading.
								folderInfoCache.evictAll();
								loadDirectory(currentDir);
							} else {
								ToastUtils.showToast(getString(R.string.error)+": Can't rename directory", getActivity());
							}
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileToRename, new File(currentDir.getPath(), newName));
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (currentDir!=null) outState.putString("currentDir", currentDir.getAbsolutePath());
		if (fileToRename != null) outState.putString("fileToRename", fileToRename.getAbsolutePath());
	}

	private final AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener  (){
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id){
			// Example: with 3 subfolders, position 5 is track 2.
			boolean isFolder = (subFolders.length > position);
			// In action mode a tap only toggles track selection; folder taps are ignored.
			if (actionMode != null){
				if (!isFolder) {
					toggleSelection(view, position - subFolders.length);
				}
			} else if (isFolder) { //if we click on folder
				loadDirectory(subFolders[position]);
			} else {//if it is a file
				final MainActivity activity = getMainActivity();
				int trackIndex = position - subFolders.length;
				int currentIndex = PlayingService.getCurrentIndex();
				// The queue is rebuilt unless the tapped track is already the current one in the
				// playing queue; the size check guards the get call.
				if (currentIndex == trackIndex && activity.playbackFragment.tracks != null
					&& activity.playbackFragment.tracks.size() > currentIndex && tracks.get(trackIndex).equals(activity.playbackFragment.tracks.get(currentIndex))) {
					activity.playTrack();
				} else {
					// Otherwise the whole track list of this folder becomes the queue, starting at
					// the tapped track.
					PlayingService.isPlaying=true;
					activity.setQueueAndLoad(tracks, trackIndex);
					activity.playbackFragment.playTracks(
							tracks, trackIndex, R.menu.action_option);
					// Saves the folder, its path and the search text through
					// AppUtils.savePhoneState after the queue is set.
					buildSearchState();
					hideKeyboard();
				}
			}
		}
	};

	///Loads a new folder, displays its subfolders and audios on the screen
	private void loadDirectory(File folder){
		// Steps run in this order: listFiles with folderFilter counts tracks and fills
		// folderInfoCache, tracks are queried with the current search, then currentDir and the
		// title are updated and the sorted list is shown.
		String folderPath = folder.getAbsolutePath();
		if (folderPath.equals(AudioFileUtils.getBeginningFolder(false)))
			titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_phone0, 0, 0, 0);
		else
			titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_folder0, 0, 0, 0);
		// listFiles returns null for an unreadable folder or a non-directory, which then shows no
		// subfolders.
		if ((subFolders=folder.listFiles(folderFilter))==null)
			subFolders=new File[0];
		tracks=findTracksInFolder(folder, getSearchText());
		currentDir=folder;
		titleView.setText(folderPath);

		Arrays.sort(subFolders, nameComparator);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The playing row is found only when the playing queue equals the shown tracks; in shuffle
	 * mode the queue index is mapped through shuffleOrder, and the row is that index plus
	 * subFolders.length.
	 */
	protected void scrollToPlaying(boolean smooth, boolean scrollIfNeed) {
		final MainActivity activity = getMainActivity();
		if (activity.playbackFragment.tracks == null ||
				activity.playbackFragment.tracks.size() <= PlayingService.currentIndex)
			return;
		final int currentIndex = PlayingService.shuffle ? (Integer) PlayingService.shuffleOrder.get(PlayingService.currentIndex) : PlayingService.currentIndex;
		
		if (AppUtils.areAudioListsEqual(activity.playbackFragment.tracks, tracks)) {
			if (smooth) {
				listView.smoothScrollToPosition(subFolders.length + currentIndex);
			} else if (scrollIfNeed) {
				// setSelection is posted so it runs after the list has laid out its rows.
				listView.post(new Runnable() {
					@Override
					public void run() {
						listView.setSelection(currentIndex + subFolders.length);
					}
				});
			}
			adapter.setPlayingPath(((Audio) activity.playbackFragment.tracks.get(currentIndex)).getPath());
		} else {
			// A null path clears the highlight when another list is playing.
			adapter.setPlayingPath(null);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Same as scrollToPlaying, but for an index already mapped to a queue position.
	 */
	protected void scrollToTrack(boolean smooth, boolean scrollIfNeed, final int index) {
		final MainActivity activity = getMainActivity();
		if (activity.playbackFragment.tracks == null ||
				activity.playbackFragment.tracks.size() <= index)
			return;
		
		if (AppUtils.areAudioListsEqual(activity.playbackFragment.tracks, tracks)) {
			if (smooth) {
				listView.smoothScrollToPosition(subFolders.length + index);
			} else if (scrollIfNeed) {
				listView.post(new Runnable() {
					@Override
					public void run() {
						listView.setSelection(index + subFolders.length);
					}
				});
			}
			adapter.setPlayingPath(((Audio) activity.playbackFragment.tracks.get(index)).getPath());
		} else {
			adapter.setPlayingPath(null);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPositionChanged(int newPosition) {
		// The new position is mapped through shuffleOrder in shuffle mode, then scrolled to
		// smoothly without forcing a jump.
		scrollToTrack(true, false, PlayingService.shuffle ? ((Integer) PlayingService.shuffleOrder.get(newPosition)).intValue() : newPosition);
	}

	@Override
	public void onColorFilterChanged(ColorFilter filter) {
		// The filter is applied to the empty-state view and scrollbar, and the rows redraw to pick
		// it up.
		listView2.applyColorFilter(filter);
		applyScrollbarFilter(filter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Accepts only directories that contain indexed tracks at any depth. A cached non-zero count
	 * is accepted at once, while a missing or cached zero count is counted again, so folders that
	 * gain tracks show up on the next load.
	 */
	private final FileFilter folderFilter=new FileFilter(){
		@Override
		public boolean accept(File f){
			if (!(f.isDirectory())){
				return false;
			}
			else{
				FolderInfo cached=(FolderInfo)folderInfoCache.get(f);
				if (cached!=null && cached.trackCount!=0){
					return true;
				}
				else{
					//count the folder's tracks and store the result in the cache
					FolderInfo folderInfo=new FolderInfo();
					folderInfo.trackCount=countTracks(AudioFileUtils.toCanonicalPath(f));
					if (folderInfo.trackCount>0){
						String coverArt=findCoverImage(f);
						folderInfo.coverPath=coverArt==null?null:"file://"+coverArt;
						folderInfoCache.put(f, folderInfo);
						return true;
					} else {
						folderInfoCache.put(f, folderInfo);
						return false;
					}
				}
			}
		}
	};

	/**
	 * Returns the tracks whose parent is exactly this folder's canonical path and whose path
	 * contains the search text, sorted by the folder sort preference; the "sortFolder_check" flag
	 * is passed on to Audio.fromCursor.
	 */
	public static ArrayList findTracksInFolder(File folder, String searchText) {
		SharedPreferences preferences=SettingsFragment.getAppPreferences();
		PlaylistDatabase db = PlaylistDatabase.getInstance();
		String query = "parent = ? AND _data LIKE ? ";
		Cursor c = db.database.query("alltracks", PlaylistDatabase.columns, query,
		        new String[] { AudioFileUtils.toCanonicalPath(folder), "%" + searchText + "%" },
		        null, null, AbstractAlbumArtistFragment.getSortOrder(preferences, ItemsList.Folders));
		ArrayList result = Audio.fromCursor(c, preferences.getBoolean("sortFolder_check", false));
		c.close();
		return result;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
        final boolean result;
		switch (itemId) {
            // Opens the sort dialog preset to the stored "sortFolder_pos" choice, with a checkbox
            // under the "sortFolder" key.
            case R.id.itemSort:
			{
				final SharedPreferences preferences = SettingsFragment.getAppPreferences();
				PrefDialog.newInstanceWithCheckBox(
						preferences.getInt("sortFolder_pos", 0),
						getResources().getStringArray(R.array.sort_array),
						getString(R.string.sort),
						"sortFolder",
						getString(R.string.reverse_order)).
					show(getFragmentManager(), "PrefDialog");
				result = true;
			}
			break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
    }
	
	/**
	 * Needs currentDir to be set, so it is called only after a folder has been loaded.
	 */
	final void buildSearchState() {
		AppUtils.savePhoneState(currentDir.getName(),  ItemsList.Folders, getActivity(), 
				currentDir.getAbsolutePath(), getSearchText());
	}
	
	///Returns the number of tracks whose path contains the given folder path,
	///so 0 means "no audios here".
	private int countTracks(String folder){
        // The database handle is fetched on first use. Because the pattern ends in folder + "/",
        // tracks in nested subfolders at any depth are counted too, so a folder holding only
        // subfolders with music still shows.
        if (database == null) database = PlaylistDatabase.getInstance().database;
		Cursor mCursor = database.rawQuery("SELECT count(_data) FROM alltracks WHERE _data LIKE ? LIMIT 1", new String[] { "%" + folder + "/%" });
		int result = 0;
		if (mCursor.moveToFirst())
			result = mCursor.getInt(0);
		mCursor.close();
		return result;
	}
	
	/**
	 * Folder rows are 70 dp high and track rows 60 dp; density is stored for process.
	 */
	private void loadIcons(){
		folderIconBack = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_2);
		folderIconFront = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_1);
		int itemHeight = ScreenUtils.dipToPixels(getResources(), 70);
		density = getResources().getDisplayMetrics().densityDpi/160.0f;
		int trackHeight = ScreenUtils.dipToPixels(getResources(), 60);
		folderLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
		trackLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, trackHeight);
	}
	
	@Override
	public void onRepeatChanged(boolean justNotify){
		// With justNotify the folder is only reloaded; otherwise the queue is also rebuilt from
		// the reloaded list when it was showing this folder.
		super.onRepeatChanged(justNotify);
		DebugLog.logError("onNeedToRefresh called, justNotify = "+justNotify);
		if (justNotify) {
			folderInfoCache.evictAll();
			loadDirectory(currentDir);
		} else {
			// The comparison is made before loadDirectory because the reload replaces tracks with
			// a new list.
			boolean playingQueueIsShown = AppUtils.areAudioListsEqual(tracks, getMainActivity().playbackFragment.tracks);
			folderInfoCache.evictAll();
			loadDirectory(currentDir);//but reopen this folder
			final MainActivity activity = getMainActivity();
			final int queue_size = activity.playbackFragment.tracks.size();
			final int current_index = activity.playbackFragment.getCurrentPosition();
			// The playing track is looked up in the new list; if it is no longer there, the queue
			// restarts at index 0.
			if (playingQueueIsShown && queue_size > current_index) {
				Audio track = (Audio) activity.playbackFragment.tracks.get(current_index);
				int newIndex = 0;
				for (int i = 0; i < tracks.size(); ++i) {
					if (track.equals(tracks.get(i))) {
						newIndex = i;
						break;
					}
				}
				if (tracks.size() > 0) {
					PlayingService.setPlaylist(tracks, newIndex);
					activity.playbackFragment.playTracks(tracks, newIndex, R.menu.action_option);
				}
			}
		}
	}

	@Override
	public Bitmap process(Bitmap loadedImage) {
	    if (isUnavailable() || folderIconFront == null || folderIconBack == null) return null;
		Matrix matrix = new Matrix();
		Camera camera = new Camera();
		camera.rotateX(40);
		camera.rotateY(25);
		camera.rotateZ(-2.5f);
	    camera.getMatrix(matrix);
		Bitmap result = Bitmap.createBitmap(folderIconBack.getWidth() + (int)density * 3,
				folderIconBack.getHeight() + (int)density * 3, Bitmap.Config.ARGB_4444);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

		Canvas c = new Canvas(result);

		matrix.postTranslate(5.333f * density, 4.0f * density);
		matrix.preScale(
				(folderIconBack.getWidth() - 3.333f * density) / loadedImage.getWidth(),
				(folderIconBack.getHeight() - 3.333f * density) / loadedImage.getHeight());

		c.drawBitmap(folderIconBack, 0, 0, paint);
		c.drawBitmap(loadedImage, matrix, paint);
		c.drawBitmap(folderIconFront, 0, density * 1.3333f, paint);
		return result;
	}

	@Override 
	public void onDetach() {
		// Stops pending loads and frees the icon bitmaps and cached folder info when the fragment
		// leaves the activity.
		super.onDetach();
		imageLoader.stop();
		imageLoader.clearMemoryCache();
		if (folderIconBack != null && !folderIconBack.isRecycled()) folderIconBack.recycle();
		if (folderIconFront != null && !folderIconFront.isRecycled()) folderIconFront.recycle();
		if (folderInfoCache != null) folderInfoCache.evictAll();
	}
	
	/**
	 * Returns the first .jpeg, .jpg or .png entry in the order dir.list() gives; the suffix test
	 * is case-sensitive, so "COVER.JPG" does not match.
	 */
	private String findCoverImage(File dir){
		String[] images = dir.list();
		if (images == null) return null;
		for (String image : images) {
			if (image.endsWith(".jpeg") || image.endsWith(".jpg") || image.endsWith(".png")) {
				return AudioFileUtils.joinPath(dir.getPath(), image);
			}
		}
		return null;
	}

	@Override
	public void onPlaybackStopped() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Unlike findTracksInFolder, this matches every indexed path that contains the folder path, so
	 * tracks at any depth are included.
	 */
	public static ArrayList findTracksUnder(File file) {
		SharedPreferences preferences=SettingsFragment.getAppPreferences();
		PlaylistDatabase db = PlaylistDatabase.getInstance();
		String query = "_data LIKE ? ";
		String path = AudioFileUtils.toCanonicalPath(file);
		Cursor c = db.database.query("alltracks", PlaylistDatabase.columns, query,
		        new String[] { "%" + path + "%" }, null, null, AbstractAlbumArtistFragment.getSortOrder(preferences, ItemsList.Folders));
		ArrayList result = Audio.fromCursor(c, preferences.getBoolean("sortFolder_check", false));
		c.close();
		return result;
	}
	
	/**
	 * Removes the file, then its rows in the app database and MediaStore, then its cached entry,
	 * and finally updates the shown list and queue.
	 */
	protected void deleteTrack(int position) {
		String path = ((Audio) tracks.get(position)).getPath();
		File file = new File(path);
		file.delete();
		MainActivity activity = getMainActivity();
        PlaylistDatabase.getInstance().database.delete("alltracks", "_data = ?", new String[] { path });
		activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[] { path });
        MusicDatabase.getInstance().removeCachedTrackByPath(path);
		removeTrackAt(activity, position);
	}
	
	@Override
	public void onAudioChanged(int position, Audio track) {
		// The edited track replaces the old one at the same index, and the player view refreshes
		// its current track only if that index is the one playing in this queue.
		tracks.set(position, track);
		adapter.notifyDataSetChanged();
		MainActivity activity = getMainActivity();
		activity.playbackFragment.requestUpdate();
		if (AppUtils.areAudioListsEqual(tracks, activity.playbackFragment.tracks) && position == activity.playbackFragment.getCurrentPosition()) {
			activity.playbackFragment.updateCurrentTrack();
		}
	}
	
	/**
	 * Deletes children before the directory itself and stops at the first failure, so a false
	 * result can leave part of the tree removed; unwritable files and unlistable directories
	 * return false.
	 */
	public static boolean deleteRecursively(File file) {
		if (!file.canWrite()) return false;
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children == null) return false;
			for (File child : children) {
				if (!deleteRecursively(child)) return false;
			}
		}
		return file.delete();
	}

	
	void deleteFolder(final File folder) {
		// BackgroundTask.running makes track deletion wait with a toast while the folder delete
		// runs.
		BackgroundTask.running = true;
		final MainActivity activity = getMainActivity();
		activity.pullToRefresh.setRefreshing(true);
		new AsyncTask<File, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(File... params) {
				File dir = params[0];
				boolean result = deleteRecursively(dir);
				if (result) {
					// Index rows are removed only after the files are gone, using the same
					// trailing-slash pattern as the rename.
					PlaylistDatabase.getInstance().database.delete("alltracks", "_data LIKE ? ", new String[] {"%" + AudioFileUtils.toCanonicalPath(dir) + "/%" });
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				BackgroundTask.running = false;
				if (!isUnavailable()) {
					getMainActivity().pullToRefresh.setRefreshing(false);
					if (result) {
						folderInfoCache.evictAll();
						loadDirectory(currentDir);
					} else {
						ToastUtils.showToast(getString(R.string.error)+": Can not delete this directory", getActivity());
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, folder);
	}

	/**
	 * When the shown list is the playing queue, the current index is shifted so it still points at
	 * the same track. Example: 5 tracks, current 3; removing 1 gives 2, removing 3 keeps 3 (the
	 * next track), and removing the last one at 4 gives 3.
	 */
	protected void removeTrackAt(MainActivity activity, int position) {
		if (AppUtils.areAudioListsEqual(activity.playbackFragment.tracks, tracks)) {
			int currentIndex = PlayingService.currentIndex;
			boolean playingRemoved = false;
			if (currentIndex == position)
				playingRemoved = true;
			if (position < currentIndex)
				--currentIndex;
			else if (currentIndex == tracks.size() - 1 && currentIndex != 0)
				--currentIndex;
			tracks.remove(position);
			if (playingRemoved) {
				// A removed playing track forces a new load; otherwise only the queue is replaced
				// at the adjusted index.
				activity.setQueueAndLoad(tracks, currentIndex);
			} else {
				PlayingService.setPlaylist(tracks, currentIndex);
			}
			activity.playbackFragment.tracks = tracks;
            activity.playbackFragment.selectTrack(currentIndex);
			adapter.notifyDataSetChanged();
		} else {
			tracks.remove(position);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu){
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.action_mode_folders, menu);
		return true;
	}
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu){
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// The selection array must match the track list one to one; if the list changed, the
		// action is refused.
		boolean[] selItems = adapter.getSelection();
		if (tracks.size() != selItems.length) {
			return false;
		}
		handleActionItem(item, selItems);
		mode.finish();
		return true;
	}

	private void handleActionItem(final MenuItem item, boolean[] selItems){
		final int itemId = item.getItemId();
		switch (itemId) {
			case R.id.itemToPlaylist:
			{
				ToPlaylistDialog dialog = ToPlaylistDialog.newInstance(getSelectedTracks(selItems));
				dialog.show(getFragmentManager(), "ToPlaylistDialog");
				break;
			}
			case R.id.itemDeleteFile:
			{
				// A folder delete still running blocks file deletion.
				if (BackgroundTask.running) {
					ToastUtils.showToast(R.string.please_wait, getActivity());
					break;
				}
				final MainActivity activity = getMainActivity();
				// Whether the queue must change is decided before removeSelectedTracks shrinks
				// tracks.
				boolean update = AppUtils.areAudioListsEqual(activity.playbackFragment.tracks, tracks);
				final ArrayList mArray = getSelectedTracks(selItems);
				// The list and queue update at once, while the files and database rows are removed
				// in the background from the mArray copy.
				removeSelectedTracks(activity, selItems, update);
				activity.pullToRefresh.setRefreshing(true);
				BackgroundTask task = new BackgroundTask() {
					@Override
					public void doWork() {
						PlaylistDatabase db = PlaylistDatabase.getInstance();
						db.database.beginTransactionNonExclusive();
						for (Audio audio : (ArrayList<Audio>) mArray) {
							String path = audio.getPath();
							File file = new File(path);
							file.delete();
							// The track is removed from every playlist as well as from the index
							// and MediaStore, all inside one database transaction.
							for (String playlist : db.getPlaylistNames()) 
								db.removeTrack(audio, playlist);
							db.database.delete("alltracks", "_data = ?", new String[] { path });
							activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[] { path });
	        		        MusicDatabase.getInstance().removeCachedTrackByPath(path);
						}
						db.database.setTransactionSuccessful();
						db.database.endTransaction();
					}
				};
				task.setCallback(new Runnable() {
					@Override
					public void run() {
						if (!isUnavailable()) activity.pullToRefresh.setRefreshing(false);
					}
				});
				task.start();
				break;
			}
		}
	}

	/**
	 * Selection index i maps straight to tracks.get(i).
	 */
	protected ArrayList getSelectedTracks(boolean[] selItems) {
		ArrayList mArray = new ArrayList();
		for (int i = 0; i < selItems.length; ++i) {
			if (selItems[i])
				mArray.add(tracks.get(i));
		}
		return mArray;
	}
	
	/**
	 * iDelIndex counts removals so far, turning an original index into its place in the shrinking
	 * list. Example: selection F,T,F,T removes index 1, then original 3 at 3 - 1 = 2. The current
	 * index is adjusted per removal as in removeTrackAt.
	 */
	protected void removeSelectedTracks(MainActivity activity, boolean[] selectedItems, boolean updatePQ) {
		if (updatePQ) {
			int index = PlayingService.currentIndex;
			int iDelIndex = 0;
			boolean playingRemoved = false;
			for (int i = 0; i < selectedItems.length; ++i) {
				if (selectedItems[i]) {
					if (index == i - iDelIndex) {
						playingRemoved = true;
					}
					if (i - iDelIndex < index) {
						--index;
					} else if (index == tracks.size() - 1 && index != 0) {
						--index;
					}
					tracks.remove(i - iDelIndex);
					++iDelIndex;
				}
			}
			if (playingRemoved) {
				activity.setQueueAndLoad(tracks, index);
			} else {
				PlayingService.setPlaylist(tracks, index);
			}
			activity.playbackFragment.tracks = tracks;
            activity.playbackFragment.selectTrack(index);
			adapter.notifyDataSetChanged();
		} else {
			int iDelIndex = 0;
			for (int i = 0; i < selectedItems.length; ++i) {
				if (selectedItems[i]) {
					tracks.remove(i - iDelIndex);
					++iDelIndex;
				}
			}
			adapter.notifyDataSetChanged();
		}		
	}
	
	@Override
	public void onDestroyActionMode(ActionMode mode){
		if (adapter != null) {
			adapter.getItemCount();
		}
		actionMode = null;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		if (actionMode == null) {
			if (position >= subFolders.length) {
				actionMode = getActivity().startActionMode(this);
				actionMode.setTitle(getString(R.string.tracks)+": 1");
				adapter.showMenu(position - subFolders.length, view);
			}
			else
				adapter.showPopupMenu(position, view);

		} else {
			if (position >= subFolders.length) {
				toggleSelection(view, position - subFolders.length);
			}
		}
		return true;
	}

	/**
	 * The count returned by adapter.reset() drives the title, and action mode ends once no track
	 * is selected.
	 */
	private void toggleSelection(View view, int position) {
		adapter.toggleSelection(position, view);

		int count = adapter.reset();
		if (count <= 0) {
			actionMode.finish();
		} else
			actionMode.setTitle(getString(R.string.tracks)+": "+String.valueOf(count));
	}

	/**
	 * Writes a .nomedia file into the folder; on success it removes every index row whose path
	 * contains the folder path, so the folder counts zero tracks and drops out of the reloaded
	 * list.
	 */
	void hideFolder(int folder) {
		String pathFolder = AudioFileUtils.toCanonicalPath(subFolders[folder]);
		File fileHideStore = new File(pathFolder, ".nomedia");
		boolean write = MainActivity.writeFile("no_media content haha", fileHideStore);

		if (write){
			DebugLog.logError("new file path  " + fileHideStore.exists() + " path " + fileHideStore.getPath());
	        PlaylistDatabase.getInstance().database.delete("alltracks", "_data LIKE ? ", new String[] { "%" + pathFolder + "%" });
			folderInfoCache.evictAll();
			loadDirectory(currentDir);
		}
		else
			ToastUtils.showToast(getString(R.string.error)+": Can not hide this dir", getActivity());

	}
}
