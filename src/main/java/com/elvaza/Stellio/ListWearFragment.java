/*
 * Shows one list on the watch: either the list the player is playing now, or browse results such
 * as artists, albums, genres, playlists, folders and the items named ...Vk. Taps, panel buttons
 * and pull-to-refresh send path-style messages through the host MainWearActivity. Answers come
 * back through onLoadedAudios, onLoadedList and onErrorLoad, and each is accepted only if it
 * matches the menu and panel items recorded when the request went out. The arrays titles, artistes
 * and ids are shared with the inner adapters, which read them directly on every bind. The fields
 * index and isPlaying tell those adapters which row to highlight and which icon to show.
 * onViewCreated wires every view, so it must run before any other method here.
 */
package com.elvaza.Stellio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.elvaza.Stellio.Helpers.DebugLog;

import java.lang.reflect.Field;

import uk.co.senab.actionbarpulltorefresh.library.DialogHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

/**
 * The fragment is itself the list's item-click listener and the pull-to-refresh listener;
 * onViewCreated registers it for both.
 */
public class ListWearFragment
		extends Fragment
		implements AdapterView.OnItemClickListener, OnRefreshListener {
	//region Fields
	/**
	 * Alpha for scroller
	 */
	final static int alpha = 178;

	/**
	 * UI elements
	 */
	private ListView listView;
	/**
	 * Every child of this layout is made pullable in initPullToRefresh, so a pull starting on any
	 * of them can begin a refresh.
	 */
	private PullToRefreshLayout pullToRefreshLayout;
	/**
	 * Drawn over listView to show the error or "nothing found" messages; removeViews hides it
	 * again once a non-empty list arrives.
	 */
	private EmptyLayout emptyLayout;
	private ImageView imageBackground;
	/**
	 * Created in onViewCreated with headerTransformer and the ptr_container frame;
	 * setRefreshing(true/false) shows or hides the loading header.
	 */
	public PullToRefreshAttacher pullToRefreshAttacher;
	/**
	 * Its progress bar color is set from the track color in onTrackChange and onPlsChange.
	 */
	private DialogHeaderTransformer headerTransformer;
	/**
	 * Holds the four buttons Music, Wall, Playlist and Saved; refreshPanel decides whether it is
	 * hidden, shown collapsed or expanded.
	 */
	public SlidingUpPanelLayout slidingUpPanel;

	/**
	 * Data for ListView
	 */
	private String[] titles, artistes;
	/**
	 * Parallel to titles in list mode. In folder mode, ids.length counts the folder rows, which
	 * come first in titles, with tracks after them. Set to null by onLoadedAudios.
	 */
	private long[] ids;

	/**
	 * adapter for listView
	 */
	private BAdapter adapter;

	/**
	 * whether the list shows the currently playing list
	 */
	public boolean mCurrent;

	/**
	 * index of the current track and its playing status
	 */
	private int index;
	/**
	 * Only read by the adapters to choose between the play and pause icon on the row at index.
	 */
	private volatile boolean isPlaying;

	/**
	 * bytes of the last selected list item, sent with requests
	 */
	public byte[] mLastSelectedBytes;
	/**
	 * id bytes of the last selected playlist
	 */
	private byte[] mLastPlsBytes;
	/**
	 * position of the last selected friend or group
	 */
	private int mLastSelectedFG;
	/**
	 * menu and panel items shown now
	 */
	public MenuItems mCurMenuItem;
	/**
	 * Items whose data is on screen now; onLoadedAudios, onLoadedList and onErrorLoad set them
	 * from the answer that was accepted.
	 */
	public PanelItems mCurPanelItem;
	/**
	 * these are for waiting answer from server and draw it then
	 */
	public MenuItems mWaitMenuItem;
	/**
	 * Items a request is pending for. A null panel item makes the onLoaded methods accept an
	 * answer for any panel item.
	 */
	public PanelItems mWaitPanelItem;
	/**
	 * thumb drawable of the fast scroll bar
	 */
	private Drawable imageThumb;
	/**
	 * Is loading some data
	 */
	private boolean mLoading;
	/**
	 * whether the list shows audios rather than lists
	 */
	private boolean mAudiosList;

	/**
	 * Changes only the height of the existing layout params; a view that has none is left
	 * untouched. Calling setLayoutParams again makes the view take the new height.
	 */
	public static void setHeight(View v, final int height) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp != null) {
			lp.height = height;
			v.setLayoutParams(lp);
		}
	}

	/**
	 * touching the list collapses the expanded panel or toggles the menu
	 */
	private final View.OnTouchListener onTouchListView = new View.OnTouchListener() {
		// The activity's own touch handling runs first; if it consumes the event, the list does
		// nothing more with it.
		@Override
		public boolean onTouch(final View v, final MotionEvent e) {
			MainWearActivity ma = getMA();
			boolean touched = ma.onTouch(v, e);
			if (touched) {
				return true;
			}
			// If the list is the current screen and the panel is expanded, every event except
			// ACTION_UP is consumed, and UP collapses the panel. With the panel not expanded,
			// false is returned so the list scrolls and clicks as usual.
			boolean listCurrent = ma.isListCurrent();
			//collapse panel or toggle menu when touch listView
			if (listCurrent) {
				if (slidingUpPanel.isPanelExpanded()) {
					if (e.getActionMasked() == MotionEvent.ACTION_UP)
						touched = slidingUpPanel.collapsePanel();
					else
						return true;
				} else {
					touched = false;
				}
			} else {
				// If the list is not the current screen, every event is consumed (true stops the
				// ListView's own handling), and only ACTION_UP toggles the menu.
				if (e.getActionMasked() == MotionEvent.ACTION_UP)
					touched = ma.toggle();
				else
					touched = true;
			}
			return touched;
		}
	};

	/**
	 * The panel's alpha follows the slide offset, from 0 when collapsed to 1 when expanded;
	 * onViewCreated starts it at 0 to match.
	 */
	private final SlidingUpPanelLayout.SimplePanelSlideListener panelSlideListener =
			new SlidingUpPanelLayout.SimplePanelSlideListener() {
				@Override
				public void onPanelSlide(View panel, float slideOffset) {
					viewPanel.setAlpha(slideOffset);
				}
			};
	//endregion

	public MainWearActivity getMA() {
		// Casts the host activity, so any host other than MainWearActivity throws
		// ClassCastException; while detached, getActivity returns null.
		return (MainWearActivity) getActivity();
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater,
	                         final ViewGroup container,
	                         final Bundle savedInstanceState) {
		// The layout is inflated without being attached; the container only provides its layout
		// params.
		return inflater.inflate(R.layout.rect_list_tracks, container, false);
	}

	/**
	 * The first successful call gets the fast-scroll thumb drawable by reflection and caches it in
	 * imageThumb. Later calls only re-tint it and set its alpha to alpha, which is 178 of 255,
	 * about 70 % opaque.
	 */
	protected void setScrollBarColor(ColorFilter colorFilter) {
		if (this.imageThumb != null) {
			this.imageThumb.setColorFilter(colorFilter);
			this.imageThumb.setAlpha(alpha);
		} else {
			// Reads the private AbsListView field mFastScroller, then that object's mThumbImage.
			// Any exception is swallowed: a missing field, or a null scroller making getClass
			// throw. In that case imageThumb stays null and the next color change tries again.
			try {
				Field mFastScrollerFiled = AbsListView.class.getDeclaredField("mFastScroller");
				mFastScrollerFiled.setAccessible(true);
				Object mFastScroller = mFastScrollerFiled.get((Object) this.listView);
				Field mThumbImageField = mFastScroller.getClass().getDeclaredField("mThumbImage");
				mThumbImageField.setAccessible(true);
				ImageView image = (ImageView) mThumbImageField.get(mFastScroller);
				this.imageThumb = image.getDrawable();
				this.imageThumb.setAlpha(alpha);
				this.imageThumb.setColorFilter(colorFilter);
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Connects the attacher to the layout and makes its current children pullable. onErrorLoad
	 * runs this again, so children present at that time are registered too.
	 */
	private void initPullToRefresh() {
		this.pullToRefreshLayout.setPullToRefreshAttacher(this.pullToRefreshAttacher);
		this.pullToRefreshLayout.addAllChildrenAsPullable();
		// For LinearLayout children the delegate always answers true, so a pull on them starts a
		// refresh whatever their scroll state.
		this.pullToRefreshAttacher.useViewDelegate(LinearLayout.class, new ViewDelegate() {
			@Override
			public boolean isReadyForPull(View view, float x, float y) {
				return true;
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.listView = (ListView) view.findViewById(R.id.listView);
		this.listView.setOnItemClickListener(this);
		this.listView.setOnTouchListener(this.onTouchListView);
		this.listView.setFastScrollEnabled(true);
		this.pullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.pullToRefresh);
		// The error title is the default message; showNothingFound and onErrorLoad overwrite it
		// before showing the empty state.
		this.emptyLayout = new EmptyLayout(getActivity(), this.listView);
		this.emptyLayout.setTitleMessage(getString(R.string.error));
		this.headerTransformer = new DialogHeaderTransformer();
		// The pull header from dialog_header is placed into the ptr_container frame, and
		// headerTransformer draws its progress bar.
		this.pullToRefreshAttacher = new PullToRefreshAttacher(getActivity(),
				new Options.Builder().headerTransformer(this.headerTransformer).headerLayout(R.layout.dialog_header).build(),
				(FrameLayout) view.findViewById(R.id.ptr_container));
		this.pullToRefreshAttacher.setOnRefreshListener(this);
		this.initPullToRefresh();
		this.slidingUpPanel = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_tabs);
		// Drag-view touches are enabled so the panel can be dragged from its handle.
		this.slidingUpPanel.setEnableDragViewTouchEvents(true);
		this.slidingUpPanel.setPanelSlideListener(this.panelSlideListener);
		//let's keep links
		this.imageBackground = (ImageView) view.findViewById(R.id.imageBackground);
		//a littlebit of initialization for NPE + state
		this.titles = new String[0];
		// Starts in "playing list" mode with an audio list and no pending request. titles is an
		// empty array so the adapters' getItemCount returns 0 before data arrives; artistes and
		// ids stay null.
		this.mCurrent = true;
		this.mWaitMenuItem = null;
		this.mLoading = false;
		this.mAudiosList = true;

		// The four panel buttons share panelClickListener, which tells them apart by view id.
		this.imageMusic = view.findViewById(R.id.imageMusic);
		this.imageWall = view.findViewById(R.id.imageWall);
		this.imagePlaylist = view.findViewById(R.id.imagePlaylist);
		this.imageSaved = view.findViewById(R.id.imageSaved);

		this.imageMusic.setOnClickListener(this.panelClickListener);
		this.imageWall.setOnClickListener(this.panelClickListener);
		this.imagePlaylist.setOnClickListener(this.panelClickListener);
		this.imageSaved.setOnClickListener(this.panelClickListener);

		this.viewPanel = view.findViewById(R.id.linearPanel);
		// The panel content starts invisible; panelSlideListener raises the alpha as the panel is
		// dragged open.
		this.viewPanel.setAlpha(0);
	}

	//region Methods

	/**
	 * @return id and title of the last selected friend or group in bytes, or null
	 */
	public byte[] getItemBytes() {
		// Returns null when mLastSelectedFG is not a valid index into titles. ids is read at the
		// same index, so it must hold at least as many entries as titles.
		byte[] sendMsg = null;
		if (this.titles != null && this.titles.length > this.mLastSelectedFG) {
			byte[] bt = this.titles[this.mLastSelectedFG].getBytes();
			// Layout: the 8-byte id at offset 0, written by WearUtils.longToByte, then the title
			// bytes in the platform default charset from offset 8. For example, a 3-byte title
			// gives an 11-byte array.
			byte[] last = new byte[8 + bt.length];
			System.arraycopy(bt, 0, last, 8, bt.length);
			WearUtils.longToByte(this.ids[this.mLastSelectedFG], last, 0);
			sendMsg = last;
		}
		return sendMsg;
	}

	/**
	 * Keeps the panel visible but collapsed when the list shows audios or the panel item is
	 * Playlist; otherwise the panel is hidden completely.
	 */
	public void collapseOrHide() {
		boolean isInner = this.mAudiosList || mCurPanelItem == PanelItems.Playlist;
		DebugLog.log("collapseOrHide CALLED isInner = " + isInner + " panelExpanded = " + this.slidingUpPanel
				.isPanelExpanded() + " panelHidden " + this.slidingUpPanel.isPanelHidden());
		if (!isInner)
			this.slidingUpPanel.hidePanel();
		else
			this.slidingUpPanel.collapsePanel();
	}

	/**
	 * There are three modes. In folder mode, rows below ids.length are folders and the rest are
	 * tracks. In mCurrent mode, rows are tracks of the playing list. Otherwise rows are either
	 * audios to start playing, or list entries that trigger a new request.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		//panel or change music if current fragment
		MainWearActivity ma = getMA();
		DebugLog.log("onItemClick isPanelHidden = " + this.slidingUpPanel.isPanelHidden());
		if (MenuItems.Folders.equals(this.mCurMenuItem)) {
			// A track in folder mode: its track number is position minus the folder count. For
			// example, with 3 folders, tapping row 5 means track 2.
			if (this.ids.length <= position) {
				if (this.mCurrent) {
					int real = position - this.ids.length;
					// Tapping the track already at index sends /wplay; any other track sends
					// /wload with its number.
					if (real == this.index) {
						ma.sendMessage("/wplay");
					} else {
						ma.sendMessage("/wload", WearUtils.toByteArray(real));
					}
				} else {
					// The folder's tracks become the playing list: count is titles.length minus
					// the folder rows, and /wNload starts that track.
					this.mCurrent = true;
					this.index = position - this.ids.length;
					ma.playbackFragment.setCount(this.titles.length - this.ids.length);
					ma.sendMessage("/wNload", WearUtils.toByteArray(this.index));
				}
			} else {
				// The folder title's bytes are kept in mLastSelectedBytes and sent as the folder
				// request; the UI then waits for an answer for the same menu item.
				this.mLastSelectedBytes = this.titles[position].getBytes();
				ma.sendMessage("/wrList_folders", this.mLastSelectedBytes);
				this.waitMusic(this.mCurMenuItem);
			}
		} else {
			if (this.mCurrent) {
				if (position == this.index) {
					ma.sendMessage("/wplay");
				} else {
					ma.sendMessage("/wload", WearUtils.toByteArray(position));
				}
			} else {
				//if not current track then take last selected menu item
				if (this.mAudiosList) {
					// Tapping a browsed audio list makes it the playing list: mCurrent becomes
					// true, index becomes the tapped row, and the count is the list's length.
					this.mCurrent = true;
					this.index = position;
					ma.playbackFragment.setCount(this.titles.length);
					ma.sendMessage("/wNload", WearUtils.toByteArray(position));
				} else {
					// In list mode, each menu item sends its own request path. For most items the
					// payload is the tapped title's bytes, kept in mLastSelectedBytes for a later
					// pull-to-refresh.
					switch (this.mCurMenuItem) {
						case Artists:
							this.mLastSelectedBytes = this.titles[position].getBytes();
							ma.sendMessage("/wrAudios_artistes", this.mLastSelectedBytes);
							this.waitMusic(this.mCurMenuItem);
							break;
						case Albums:
							this.mLastSelectedBytes = this.titles[position].getBytes();
							ma.sendMessage("/wrAudios_albums", this.mLastSelectedBytes);
							this.waitMusic(this.mCurMenuItem);
							break;
						case Genres:
							this.mLastSelectedBytes = this.titles[position].getBytes();
							ma.sendMessage("/wrAudios_genre", this.mLastSelectedBytes);
							this.waitMusic(this.mCurMenuItem);
							break;
						case Playlists:
							this.mLastSelectedBytes = this.titles[position].getBytes();
							ma.sendMessage("/wrAudios_playlistphone", this.mLastSelectedBytes);
							this.waitMusic(this.mCurMenuItem);
							break;
						case PopularVk:
							this.mLastSelectedBytes = this.titles[position].getBytes();
							ma.sendMessage("/wrAudios_vkpopular", this.mLastSelectedBytes);
							this.waitMusic(this.mCurMenuItem);
							// Records the tapped row, which getItemBytes reads.
							this.mLastSelectedFG = position;
							break;
						case GroupsVk:
							// With the Playlist panel item active, the row is a playlist: its id
							// is sent as 8 bytes and kept in mLastPlsBytes for refreshes.
							// Otherwise the row is an entry whose position is saved, and the panel
							// is expanded so a panel button can pick what to load for it.
							if (PanelItems.Playlist.equals(this.mCurPanelItem)) {
								this.mLastPlsBytes = WearUtils.longToByte(this.ids[position]);
								ma.sendMessage("/wrAudios_vkgroupsplaylist", this.mLastPlsBytes);
								this.waitMusic(this.mCurMenuItem);
							} else {
								this.mLastSelectedFG = position;
								this.refreshPanel(MenuItems.GroupsVk, true);
							}
							break;
						case FriendsVk:
							if (PanelItems.Playlist.equals(this.mCurPanelItem)) {
								this.mLastPlsBytes = WearUtils.longToByte(this.ids[position]);
								ma.sendMessage("/wrAudios_vkfriendplaylist", this.mLastPlsBytes);
								this.waitMusic(this.mCurMenuItem);
							} else {
								this.mLastSelectedFG = position;
								this.refreshPanel(MenuItems.FriendsVk, true);
							}
							break;
						case MyMusicVk:
							// Rows here are playlists, so the request carries the row's id as 8
							// bytes.
							this.mLastPlsBytes = WearUtils.longToByte(this.ids[position]);
							ma.sendMessage("/wrAudios_vkmyplaylist", this.mLastPlsBytes);
							this.waitMusic(this.mCurMenuItem);
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Panel buttons and the panel content view; assigned in onViewCreated and used by the
	 * listeners, setPanelFilter and unselectAll.
	 */
	private View imageMusic, imageWall, imagePlaylist, imageSaved;
	private View viewPanel;

	/**
	 * called when the playing track changes
	 */
	public void onTrackChange(int index, boolean isPlaying, Bitmap bitmap, ColorFilter colorFilter, int color) {
		// The cover, scroll thumb, refresh header, empty layout and panel are recolored whatever
		// the mode.
		if (bitmap == null) {
			this.imageBackground.setImageResource(R.drawable.fallback_cover);
		} else {
			this.imageBackground.setImageBitmap(bitmap);
		}
		this.setScrollBarColor(colorFilter);
		this.headerTransformer.setProgressBarColor(color);
		this.emptyLayout.setColorFilter(colorFilter);
		this.setPanelFilter(colorFilter);
		// index and isPlaying are taken only while the playing list is shown; in browse mode,
		// index keeps the value set by the onLoaded methods, and the adapter just gets the new
		// filter.
		if (this.mCurrent) {
			this.index = index;
			this.isPlaying = isPlaying;
			this.notifyAdapter(colorFilter, true);
		} else {
			if (this.adapter != null) {
				this.adapter.setColorFilter(colorFilter);
				this.adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Tints the four panel buttons only while the panel is not hidden; refreshPanel tints them
	 * with lightnessFilter when it brings a hidden panel back.
	 */
	private void setPanelFilter(ColorFilter colorFilter) {
		if (!this.slidingUpPanel.isPanelHidden()) {
			this.imageMusic.getBackground().setColorFilter(colorFilter);
			this.imageWall.getBackground().setColorFilter(colorFilter);
			this.imagePlaylist.getBackground().setColorFilter(colorFilter);
			this.imageSaved.getBackground().setColorFilter(colorFilter);
		}
	}

	/**
	 * called when the current playlist changes
	 */
	public void onPlsChange(String[] artistes, String[] titles, int index, boolean isPlaying,
	                        Bitmap bitmap, ColorFilter colorFilter, int color) {
		// Besides recoloring, this re-evaluates the panel for the activity's current menu item
		// without opening it.
		if (bitmap == null) {
			this.imageBackground.setImageResource(R.drawable.fallback_cover);
		} else {
			this.imageBackground.setImageBitmap(bitmap);
		}
		this.setScrollBarColor(colorFilter);
		this.headerTransformer.setProgressBarColor(color);
		this.setPanelFilter(colorFilter);
		this.refreshPanel(this.getMA().menuFragment.getCurrentItem(), false);
		if (this.mCurrent) {
			// The empty layout is removed only when the new list has entries; an empty list leaves
			// whatever is shown in place.
			if (titles.length > 0) {
				this.emptyLayout.removeViews();
			}
			this.artistes = artistes;
			this.titles = titles;
			this.index = index;
			this.isPlaying = isPlaying;
			// Stops any refresh progress, then redraws and scrolls to the new index.
			this.pullToRefreshAttacher.setRefreshing(false);
			this.notifyAdapter(colorFilter, true);
		} else {
			if (this.adapter != null) {
				this.adapter.setColorFilter(colorFilter);
				this.adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * if it's last playlist, we have info as there is no changes
	 */
	public void onPlsChange(String[] artistes, String[] titles) {
		// Takes the new arrays only while the playing list is shown. It neither notifies the
		// adapter nor moves index; the next notifyAdapter or notifyDataSetChanged call shows the
		// new data.
		if (this.mCurrent) {
			if (titles.length > 0) {
				this.emptyLayout.removeViews();
			}
			this.artistes = artistes;
			this.titles = titles;
		}
	}

	/**
	 * Notify adapter that have changed one position in current playlist
	 */
	private void notifyAdapter(ColorFilter colorFilter, boolean changeIndex) {
		// && binds tighter than ||, so the existing adapter is reused if it is an AudioAdapter, or
		// a FolderAdapter while in Folders; in any other case a new AudioAdapter replaces it.
		if (this.adapter != null && (this.adapter instanceof AudioAdapter ||
				this.adapter instanceof FolderAdapter && this.mCurMenuItem == MenuItems.Folders)) {
			this.adapter.setEmpty(false);
			this.adapter.setColorFilter(colorFilter);
			this.adapter.notifyDataSetChanged();
			if (changeIndex) {
				// In folder mode, index is a track number, but the list row comes after the folder
				// rows. For example, 4 folders and index 2 scroll to row 6.
				if (this.mCurMenuItem == MenuItems.Folders && this.ids != null) {
					// index stays a track number, as FolderAdapter and onItemClick read it; the
					// row is after the folder rows.
					this.listView.smoothScrollToPosition(this.index + this.ids.length);
				} else {
					this.listView.smoothScrollToPosition(this.index);
				}
			}
		} else {
			// With a fresh adapter, the selection is set in a runnable posted 30 ms later, and it
			// reads index at that time.
			this.adapter = new AudioAdapter(getActivity());
			this.adapter.setColorFilter(colorFilter);
			this.listView.setAdapter(this.adapter);
			if (changeIndex) {
				this.listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						ListWearFragment.this.listView.setSelection(ListWearFragment.this.index);
					}
				}, 30);
			}
		}
	}

	/**
	 * player continue playing, change status, invalidate views
	 */
	public void onPlayPlaying() {
		// Redraws only when the playing list is shown, since only then does a row match index and
		// show the play or pause icon.
		this.isPlaying = true;
		if (this.adapter != null && this.mCurrent) {
			this.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * player start pausing, invalidate views
	 */
	public void onPausePlaying() {
		// Same as onPlayPlaying, with the pause icon on the current row.
		this.isPlaying = false;
		if (this.adapter != null && this.mCurrent) {
			this.adapter.notifyDataSetChanged();
		}
	}
	//endregion

	//region OnRefreshListener
	@Override
	public void onRefreshStarted(View view) {
		// Precedence reads: no menu item, or PopularVk while showing lists, or Folders. These
		// cases send nothing and clear the indicator 10 ms later.
		if (this.mCurMenuItem == null || this.mCurMenuItem.equals(MenuItems.PopularVk)
				&& !this.mAudiosList || this.mCurMenuItem.equals(MenuItems.Folders)) {
			this.pullToRefreshLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					ListWearFragment.this.pullToRefreshAttacher.setRefreshing(false);
				}
			}, 10);
		} else {
			// Re-sends the request that produced the current view. The awaited items are not
			// changed, so the answer is matched against what was recorded when this view was
			// loaded.
			this.mLoading = true;
			MainWearActivity ma = this.getMA();
			if (this.mCurMenuItem.equals(MenuItems.Current)) {
				ma.sendMessage("/wrAudios_curphone");
			} else if (this.mCurMenuItem.equals(MenuItems.AllMusic)) {
				ma.sendMessage("/wr_alltracks");
			} else if (this.mCurMenuItem.equals(MenuItems.Albums)) {
				// Inside an item's audios, the saved title bytes select that item again; in the
				// top-level list, the list itself is requested.
				if (this.mAudiosList) {
					ma.sendMessage("/wrAudios_albums", this.mLastSelectedBytes);
				} else {
					ma.sendMessage("/wrList_albums");
				}
			} else if (this.mCurMenuItem.equals(MenuItems.Artists)) {
				if (this.mAudiosList) {
					ma.sendMessage("/wrAudios_artistes", this.mLastSelectedBytes);
				} else {
					ma.sendMessage("/wrList_artistes");
				}
			} else if (this.mCurMenuItem.equals(MenuItems.Genres)) {
				if (this.mAudiosList) {
					ma.sendMessage("/wrAudios_genre", this.mLastSelectedBytes);
				} else {
					ma.sendMessage("/wrList_genre");
				}
			} else if (this.mCurMenuItem.equals(MenuItems.Playlists)) {
				if (this.mAudiosList) {
					ma.sendMessage("/wrAudios_playlistphone", this.mLastSelectedBytes);
				} else {
					ma.sendMessage("/wrList_playlistphone");
				}
			} else if (this.mCurMenuItem.equals(MenuItems.Folders)) {
				ma.sendMessage("/wrList_folders", this.mLastSelectedBytes);
			} else if (this.mCurMenuItem.equals(MenuItems.CurrentVk)) {
				ma.sendMessage("/wrAudios_vkcurrent");
			} else if (this.mCurMenuItem.equals(MenuItems.MyMusicVk)) {
				// Without a panel item, the MyMusicVk refresh asks for the music request.
				if (this.mCurPanelItem == null) {
					DebugLog.log("something wrong !!! PANEL ITEM = NULL in MyMusicVk request");
					ma.sendMessage("/wrAudios_vkmymusic");
				} else {
					switch (this.mCurPanelItem) {
						case Music:
							ma.sendMessage("/wrAudios_vkmymusic");
							break;
						case Wall:
							ma.sendMessage("/wrAudios_vkmywall");
							break;
						case Playlist:
							// Inside a playlist, the saved playlist id is sent; otherwise the
							// playlist list is requested again.
							if (this.mAudiosList) {
								ma.sendMessage("/wrAudios_vkmyplaylist", this.mLastPlsBytes);
							} else {
								ma.sendMessage("/wrList_vkmyplaylist");
							}
							break;
						case Saved:
							ma.sendMessage("/wrAudios_vkmysaved");
							break;
						default:
							break;
					}
				}
			} else if (this.mCurMenuItem.equals(MenuItems.FriendsVk)) {
				DebugLog.log("onRefreshStarted friendItem mCurPanelItem = " + this.mCurPanelItem + " mAudiosList = " + this.mAudiosList);
				// Requests the entry's playlist list again with its saved bytes when the list of
				// playlists is showing. Otherwise the friends list is reloaded when there is no
				// panel item or a list is shown. Audios are reloaded per panel item, and Playlist
				// audios use mLastPlsBytes.
				if (PanelItems.Playlist.equals(this.mCurPanelItem) && !this.mAudiosList) {
					ma.sendMessage("/wrList_vkfriendplaylist", this.mLastSelectedBytes);
				} else {
					if (this.mCurPanelItem == null || !this.mAudiosList) {
						ma.sendMessage("/wrList_vkfriends");
					} else {
						switch (this.mCurPanelItem) {
							case Music:
								ma.sendMessage("/wrAudios_vkfriends", this.mLastSelectedBytes);
								break;
							case Wall:
								ma.sendMessage("/wrAudios_vkfriendswall", this.mLastSelectedBytes);
								break;
							case Playlist:
								ma.sendMessage("/wrAudios_vkfriendplaylist", this.mLastPlsBytes);
								break;
							case Saved:
								ma.sendMessage("/wrAudios_vkfriendssaved", this.mLastSelectedBytes);
								break;
							default:
								break;
						}
					}
				}
			} else if (this.mCurMenuItem.equals(MenuItems.GroupsVk)) {
				// Same rules as FriendsVk, with the group request paths.
				if (PanelItems.Playlist.equals(this.mCurPanelItem) && !this.mAudiosList) {
					ma.sendMessage("/wrList_vkgroupsplaylist", this.mLastSelectedBytes);
				} else {
					if (this.mCurPanelItem == null || !this.mAudiosList) {
						ma.sendMessage("/wrList_vkgroups");
					} else {
						switch (this.mCurPanelItem) {
							case Music:
								ma.sendMessage("/wrAudios_vkgroups", this.mLastSelectedBytes);
								break;
							case Wall:
								ma.sendMessage("/wrAudios_vkgroupswall", this.mLastSelectedBytes);
								break;
							case Playlist:
								ma.sendMessage("/wrAudios_vkgroupsplaylist", this.mLastPlsBytes);
								break;
							case Saved:
								ma.sendMessage("/wrAudios_vkgroupssaved", this.mLastSelectedBytes);
								break;
							default:
								break;
						}
					}
				}
			} else if (this.mCurMenuItem.equals(MenuItems.PopularVk)) {
				ma.sendMessage("/wrAudios_vkpopular", this.mLastSelectedBytes);
			} else if (this.mCurMenuItem.equals(MenuItems.SearchVk)) {
				ma.sendMessage("/wrAudios_vksearch", this.mLastSelectedBytes);
			} else if (this.mCurMenuItem.equals(MenuItems.SavedVk)) {
				ma.sendMessage("/wrAudios_vksaved");
			} else if (this.mCurMenuItem.equals(MenuItems.ReccomendedVk)) {
				ma.sendMessage("/wrAudios_vkrecomended");
			}
		}
	}

	//endregion

	//region UI logic

	/**
	 * marks which menu and panel items an answer is awaited for and shows the refresh progress
	 */
	public void waitMusic(MenuItems menuItem, PanelItems panelItem) {
		// Sets the loading flag, shows the refresh header, and records which answer to accept. The
		// onLoaded methods compare against mWaitMenuItem and mWaitPanelItem, so answers for any
		// other item are ignored.
		this.mLoading = true;
		this.pullToRefreshAttacher.setRefreshing(true);
		//save last pressed item, so the answer can be matched with it
		this.mWaitMenuItem = menuItem;
		//save panel item if needed
		this.mWaitPanelItem = panelItem;
	}

	/**
	 * Waits for the menu item with any panel item.
	 */
	public void waitMusic(MenuItems menuItem) {
		this.waitMusic(menuItem, null);
	}

	/**
	 * A null menuItem falls back to mCurMenuItem; if both are null, nothing changes.
	 */
	public void refreshPanel(MenuItems menuItem, boolean open) {
		if (menuItem == null) {
			if (this.mCurMenuItem == null) {
				return;
			}
			menuItem = this.mCurMenuItem;
		}
		// Only MyMusicVk, FriendsVk and GroupsVk use the panel. isInner here checks the awaited
		// panel item, while collapseOrHide checks the current one.
		boolean isRightItem = menuItem.equals(MenuItems.MyMusicVk) || menuItem.equals(MenuItems.FriendsVk) || menuItem
				.equals(MenuItems.GroupsVk);
		boolean isInner = this.mAudiosList || this.mWaitPanelItem == PanelItems.Playlist;
		DebugLog.log("refreshPanel called Menuitem = " + menuItem + ", toggle = " + open + ", isRightItem = " + isRightItem +
				", isInner = " + isInner + " panelIsHidded = " + this.slidingUpPanel.isPanelHidden());
		// Hidden for other items, and also when showing a list without being asked to open.
		// Otherwise the panel is expanded with all buttons unselected (open) or just shown.
		if (!isRightItem || (!isInner && !open)) {
			this.slidingUpPanel.hidePanel();
		} else {
			if (this.slidingUpPanel.isPanelHidden()) {
				this.setPanelFilter(MainWearActivity.lightnessFilter);
			}
			if (open) {
				this.slidingUpPanel.expandPanel();
				this.unselectAll();
			} else {
				this.slidingUpPanel.showPanel();
			}
		}
	}

	/**
	 * Accepted only if the menu item is the awaited one and the panel item matches, or no panel
	 * item was awaited.
	 */
	public void onLoadedAudios(String[] titles, String[] artistes, MenuItems menuItem, PanelItems panelItem) {
		if (menuItem.equals(this.mWaitMenuItem)
				&& (this.mWaitPanelItem == null || this.mWaitPanelItem.equals(panelItem))) {
			// Switches to browsing an audio list; the panel is re-evaluated without opening.
			this.mCurrent = false;
			this.mAudiosList = true;
			DebugLog.log("onLoadedAudios = " + panelItem + " menuItem " + menuItem);
			this.mCurPanelItem = panelItem;
			this.mCurMenuItem = menuItem;
			this.refreshPanel(menuItem, false);
			this.pullToRefreshAttacher.setRefreshing(false);
			if (titles.length > 0) {
				this.emptyLayout.removeViews();
			} else {
				this.showNothingFound();
			}
			this.titles = titles;
			this.artistes = artistes;
			this.ids = null;
			// Sentinel index far beyond any row, so no row is highlighted as playing in a browsed
			// list.
			this.index = Integer.MAX_VALUE - 666;
			this.listView.setSelection(0);
			// The adapter update is posted to run after the selection reset, with the neutral
			// lightnessFilter and no scrolling.
			this.listView.post(new Runnable() {
				@Override
				public void run() {
					ListWearFragment.this.notifyAdapter(MainWearActivity.lightnessFilter, false);
				}
			});
		}
	}

	/**
	 * Uses the same acceptance rule as onLoadedAudios. If titles is null, the mode and panel still
	 * change but the arrays and adapter are left as they were.
	 */
	public void onLoadedList(String[] titles, String[] artistes, long[] ids, MenuItems menuItem, PanelItems panelItem) {
		boolean isRightItem = menuItem.equals(this.mWaitMenuItem);
		boolean isRightPanel = this.mWaitPanelItem == null || this.mWaitPanelItem.equals(panelItem);
		DebugLog.log("onLoadedListCalled menuItem = " + menuItem + " panelItem " + panelItem);
		if (isRightItem && isRightPanel) {
			this.mCurrent = false;
			this.mAudiosList = false;
			DebugLog.log("onLoadedList = " + panelItem + " menuItem " + menuItem);
			this.mCurMenuItem = menuItem;
			this.mCurPanelItem = panelItem;
			this.pullToRefreshAttacher.setRefreshing(false);
			this.refreshPanel(this.mWaitMenuItem, false);
			if (titles != null) {
				this.titles = titles;
				this.artistes = artistes;
				this.ids = ids;
				if (titles.length > 0) {
					this.emptyLayout.removeViews();
				} else {
					this.showNothingFound();
				}
				// Each menu item picks an adapter class and icon. An existing adapter of the same
				// class is reused with the new icon instead of being replaced. Genres reuses
				// ArtistAdapter, so its subtitle shows the tracks label too.
				switch (menuItem) {
					case Artists:
						if (this.adapter != null && this.adapter instanceof ArtistAdapter) {
							((ArtistAdapter) this.adapter).setIconId(R.drawable.icon_artists);
							this.adapter.setEmpty(false);
							this.adapter.notifyDataSetChanged();
						} else {
							this.adapter = new ArtistAdapter(getActivity(), R.drawable.icon_artists);
							this.listView.setAdapter(this.adapter);
						}
						break;
					case Albums:
						if (this.adapter != null && this.adapter instanceof AlbumAdapter) {
							((AlbumAdapter) this.adapter).setIconId(R.drawable.icon_albums);
							this.adapter.setEmpty(false);
							this.adapter.notifyDataSetChanged();
						} else {
							this.adapter = new AlbumAdapter(getActivity(), R.drawable.icon_albums);
							this.listView.setAdapter(this.adapter);
						}
						break;
					case Genres:
						if (this.adapter != null && this.adapter instanceof ArtistAdapter) {
							((ArtistAdapter) this.adapter).setIconId(R.drawable.icon_genres);
							this.adapter.setEmpty(false);
							this.adapter.notifyDataSetChanged();
						} else {
							this.adapter = new ArtistAdapter(getActivity(), R.drawable.icon_genres);
							this.listView.setAdapter(this.adapter);
						}
						break;
					case Playlists:
					case MyMusicVk:
						this.notifyPlsAdapter();
						break;
					case PopularVk:
						if (this.adapter != null && this.adapter instanceof PlaylistAdapter) {
							((PlaylistAdapter) this.adapter).setIconId(R.drawable.icon_popular);
							this.adapter.setEmpty(false);
							this.adapter.notifyDataSetChanged();
						} else {
							this.adapter = new PlaylistAdapter(getActivity(), R.drawable.icon_popular);
							this.listView.setAdapter(this.adapter);
						}
						break;
					case GroupsVk:
						// The awaited panel item decides whether the rows are playlists or
						// entries.
						if (PanelItems.Playlist.equals(this.mWaitPanelItem)) {
							this.notifyPlsAdapter();
						} else {
							if (this.adapter != null && this.adapter instanceof AlbumAdapter) {
								((AlbumAdapter) this.adapter).setIconId(R.drawable.icon_vk_groups);
								this.adapter.setEmpty(false);
								this.adapter.notifyDataSetChanged();
							} else {
								this.adapter = new AlbumAdapter(getActivity(), R.drawable.icon_vk_groups);
								this.listView.setAdapter(this.adapter);
							}
						}
						break;
					case FriendsVk:
						if (PanelItems.Playlist.equals(this.mWaitPanelItem)) {
							this.notifyPlsAdapter();
						} else {
							if (this.adapter != null && this.adapter instanceof AlbumAdapter) {
								((AlbumAdapter) this.adapter).setIconId(R.drawable.icon_vk_friends);
								this.adapter.setEmpty(false);
								this.adapter.notifyDataSetChanged();
							} else {
								this.adapter = new AlbumAdapter(getActivity(), R.drawable.icon_vk_friends);
								this.listView.setAdapter(this.adapter);
							}
						}
						break;
					case Folders:
						DebugLog.log("onLoaded list folderFragment, length of titles " + titles.length + " length of ids " +
								ids.length);
						// No track is highlighted in a freshly loaded folder until a track from it
						// starts playing.
						this.index = Integer.MAX_VALUE - 666;
						if (this.adapter != null && this.adapter instanceof FolderAdapter) {
							this.adapter.setEmpty(false);
							this.adapter.setColorFilter(MainWearActivity.lightnessFilter);
							this.adapter.notifyDataSetChanged();
						} else {
							this.adapter = new FolderAdapter(getActivity());
							this.adapter.setColorFilter(MainWearActivity.lightnessFilter);
							this.listView.setAdapter(this.adapter);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * shows the playlist adapter with the playlist icon
	 */
	private void notifyPlsAdapter() {
		// Reuses an existing PlaylistAdapter with the playlist icon, or installs a new one.
		if (this.adapter != null && this.adapter instanceof PlaylistAdapter) {
			((PlaylistAdapter) this.adapter).setIconId(R.drawable.icon_playlists);
			this.adapter.setEmpty(false);
			this.adapter.notifyDataSetChanged();
		} else {
			this.adapter = new PlaylistAdapter(getActivity(), R.drawable.icon_playlists);
			this.listView.setAdapter(this.adapter);
		}
	}

	/** An empty list: the empty layout with the "Nothing found" message. */
	private void showNothingFound() {
		// Replaces the title message; onErrorLoad sets it back to the error title.
		this.emptyLayout.setTitleMessage(getString(R.string.nothing_found));
		this.emptyLayout.setWarningMessage(getString(R.string.nothing_found_pull));
		this.emptyLayout.showEmpty();
	}

	/**
	 * A null menuItem is always accepted (|| is evaluated after &&); otherwise the same matching
	 * as the onLoaded methods applies.
	 */
	public void onErrorLoad(String message, MenuItems menuItem, PanelItems panelItem) {
		if (menuItem == null || menuItem.equals(this.mWaitMenuItem)
				&& (this.mWaitPanelItem == null || this.mWaitPanelItem.equals(panelItem))) {
			// The awaited items become current even though no data came, so a pull refreshes the
			// request that failed.
			this.mCurMenuItem = this.mWaitMenuItem;
			this.mCurPanelItem = this.mWaitPanelItem;
			this.emptyLayout.setWarningMessage(message);
			this.emptyLayout.setTitleMessage(this.getString(R.string.error));
			this.emptyLayout.showEmpty();
			// The old arrays stay in place; the adapter is only flagged empty and redrawn.
			if (this.adapter != null) {
				this.adapter.setEmpty(true);
				this.adapter.notifyDataSetChanged();
			}
			this.pullToRefreshAttacher.setRefreshing(false);
			// Re-registers the layout's children as pullable so the user can retry by pulling.
			this.initPullToRefresh();
		}
	}

	/**
	 * Marks the tapped button as the only selected one and turns its id into the awaited panel
	 * item. The menu item comes from the activity's menu. The panel is then collapsed or hidden,
	 * loading is shown, and a request is sent.
	 */
	private final View.OnClickListener panelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ListWearFragment.this.unselectAll();
			v.setSelected(true);
			MainWearActivity ma = (MainWearActivity) getActivity();
			switch (v.getId()) {
				case R.id.imageMusic:
					ListWearFragment.this.mWaitPanelItem = PanelItems.Music;
					break;
				case R.id.imageWall:
					ListWearFragment.this.mWaitPanelItem = PanelItems.Wall;
					break;
				case R.id.imagePlaylist:
					ListWearFragment.this.mWaitPanelItem = PanelItems.Playlist;
					break;
				case R.id.imageSaved:
					ListWearFragment.this.mWaitPanelItem = PanelItems.Saved;
					break;
				default:
					break;
			}
			MenuItems currentItem = ma.menuFragment.getCurrentItem();
			ListWearFragment.this.mWaitMenuItem = currentItem;
			ListWearFragment.this.collapseOrHide();
			ListWearFragment.this.mLoading = true;
			ListWearFragment.this.pullToRefreshAttacher.setRefreshing(true);
			//send request
			switch (currentItem) {
				case GroupsVk:
					// While the list of entries is showing, the id and title bytes come from the
					// last selected row via getItemBytes. Inside an entry's audios or playlists,
					// the earlier bytes are kept so switching buttons stays on the same entry.
					boolean isInner = ListWearFragment.this.mAudiosList || ListWearFragment.this.mCurPanelItem == PanelItems
							.Playlist;
					if (!isInner) {
						ListWearFragment.this.mLastSelectedBytes = ma.listFragment.getItemBytes();
					}
					switch (ListWearFragment.this.mWaitPanelItem) {
						case Music:
							ma.sendMessage("/wrAudios_vkgroups", ListWearFragment.this.mLastSelectedBytes);
							break;
						case Wall:
							ma.sendMessage("/wrAudios_vkgroupswall", ListWearFragment.this.mLastSelectedBytes);
							break;
						case Playlist:
							ma.sendMessage("/wrList_vkgroupsplaylist", ListWearFragment.this.mLastSelectedBytes);
							break;
						case Saved:
							ma.sendMessage("/wrAudios_vkgroupssaved", ListWearFragment.this.mLastSelectedBytes);
							break;
						default:
							break;
					}
					break;
				case FriendsVk:
					isInner = ListWearFragment.this.mAudiosList || ListWearFragment.this.mCurPanelItem == PanelItems.Playlist;
					if (!isInner) {
						ListWearFragment.this.mLastSelectedBytes = ma.listFragment.getItemBytes();
					}
					switch (ListWearFragment.this.mWaitPanelItem) {
						case Music:
							ma.sendMessage("/wrAudios_vkfriends", ListWearFragment.this.mLastSelectedBytes);
							break;
						case Wall:
							ma.sendMessage("/wrAudios_vkfriendswall", ListWearFragment.this.mLastSelectedBytes);
							break;
						case Playlist:
							ma.sendMessage("/wrList_vkfriendplaylist", ListWearFragment.this.mLastSelectedBytes);
							break;
						case Saved:
							ma.sendMessage("/wrAudios_vkfriendssaved", ListWearFragment.this.mLastSelectedBytes);
							break;
						default:
							break;
					}
					break;
				case MyMusicVk:
					// The MyMusicVk requests need no selected entry, so the saved bytes are
					// cleared and null is sent.
					ListWearFragment.this.mLastSelectedBytes = null;
					switch (ListWearFragment.this.mWaitPanelItem) {
						case Music:
							ma.sendMessage("/wrAudios_vkmymusic", null);
							break;
						case Wall:
							ma.sendMessage("/wrAudios_vkmywall", null);
							break;
						case Playlist:
							ma.sendMessage("/wrList_vkmyplaylist", null);
							break;
						case Saved:
							ma.sendMessage("/wrAudios_vkmysaved", null);
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Clears all four button selections; the panel click listener then selects the tapped one, and
	 * refreshPanel calls this when opening.
	 */
	public void unselectAll() {
		this.imagePlaylist.setSelected(false);
		this.imageMusic.setSelected(false);
		this.imageWall.setSelected(false);
		this.imageSaved.setSelected(false);
	}
	//endregion

	//region Inner classes

	/**
	 * folder or files both
	 */
	private class FolderAdapter extends BAdapter {

		/**
		 * Rows are folders then tracks, read from the fragment's arrays; the count includes both.
		 */
		public FolderAdapter(Context context) {
			super(context);
		}

		@Override
		public int getItemCount() {
			return ListWearFragment.this.titles.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AudioHolder holder;
			if (convertView == null) {
				// Rows are inflated once with no parent; their views are kept in an AudioHolder
				// tag and reused for recycled rows.
				convertView = this.mInflater.inflate(R.layout.item_track, null);
				holder = new AudioHolder();
				holder.textTitle = (TextView) convertView.findViewById(R.id.textTitle);
				holder.textArtist = (TextView) convertView.findViewById(R.id.textArtist);
				holder.imageView = (ImageView) convertView.findViewById(R.id.circle);
				holder.linearItem = convertView.findViewById(R.id.linearItem);
				convertView.setTag(holder);
			} else {
				holder = (AudioHolder) convertView.getTag();
			}
			// Folder rows get the folder icon and no background. The playing track is found by
			// subtracting the folder count. For example, 3 folders and index 1 highlight row 4.
			int lengthFolders = ListWearFragment.this.ids.length;
			if (position < lengthFolders) {
				//folders
				holder.linearItem.setBackground(null);
				holder.imageView.setImageResource(R.drawable.icon_folder);
			} else {
				// The playing row gets tracks_selector tinted with the adapter's filter, plus the
				// play or pause icon from isPlaying.
				if (position - lengthFolders == ListWearFragment.this.index) {
					Drawable backgroud = ListWearFragment.this.getResources().getDrawable(R.drawable.tracks_selector);
					backgroud.setColorFilter(this.colorFilter);
					holder.linearItem.setBackground(backgroud);
					if (ListWearFragment.this.isPlaying) {
						holder.imageView.setImageResource(R.drawable.icon_play);
					} else {
						holder.imageView.setImageResource(R.drawable.icon_pause);
					}
				} else {
					holder.linearItem.setBackground(null);
					holder.imageView.setImageResource(R.drawable.icon_music);
				}
			}
			holder.textTitle.setText(ListWearFragment.this.titles[position]);
			holder.textArtist.setText(ListWearFragment.this.artistes[position]);
			return convertView;
		}
	}

	/**
	 * The row view is itself a TextView with the icon as its left drawable, reset on each bind, so
	 * setIconId followed by notifyDataSetChanged changes every row.
	 */
	private class PlaylistAdapter extends BLAdapter {

		public PlaylistAdapter(Context context, int iconId) {
			super(context, iconId);
		}

		@Override
		public int getItemCount() {
			return ListWearFragment.this.titles.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textPlaylist;
			if (convertView == null) {
				convertView = this.mInflater.inflate(R.layout.item_playlist, parent, false);
			}
			textPlaylist = (TextView) convertView;
			textPlaylist.setCompoundDrawablesWithIntrinsicBounds(ListWearFragment.this.getResources()
					.getDrawable(this.iconId), null, null, null);
			textPlaylist.setText(ListWearFragment.this.titles[position]);
			return convertView;
		}
	}

	/**
	 * Title from titles, subtitle from artistes, icon from iconId.
	 */
	private class AlbumAdapter extends BLAdapter {

		public AlbumAdapter(Context context, int iconId) {
			super(context, iconId);
		}

		@Override
		public int getItemCount() {
			return ListWearFragment.this.titles.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListHolder holder;
			if (convertView == null) {
				convertView = this.mInflater.inflate(R.layout.item_album, parent, false);
				holder = new ListHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ListHolder) convertView.getTag();
			}
			holder.textTitle.setText(ListWearFragment.this.titles[position]);
			holder.textSubTitle.setText(ListWearFragment.this.artistes[position]);
			holder.imageIcon.setImageResource(this.iconId);
			return convertView;
		}
	}

	/**
	 * The artistes entry is shown after the localized tracks label.
	 */
	private class ArtistAdapter extends BLAdapter {

		public ArtistAdapter(Context context, int iconId) {
			super(context, iconId);
		}

		@Override
		public int getItemCount() {
			return ListWearFragment.this.titles.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListHolder holder;
			if (convertView == null) {
				convertView = this.mInflater.inflate(R.layout.item_artist, parent, false);
				holder = new ListHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ListHolder) convertView.getTag();
			}
			holder.textTitle.setText(ListWearFragment.this.titles[position]);
			holder.textSubTitle.setText(ListWearFragment.this.getString(R.string.tracks) + ": " +
					ListWearFragment.this.artistes[position]);
			holder.imageIcon.setImageResource(this.iconId);
			return convertView;
		}
	}

	/**
	 * Highlights the row equal to index and shows play or pause there; every other row gets the
	 * music icon.
	 */
	private class AudioAdapter extends BAdapter {

		@Override
		public int getItemCount() {
			return ListWearFragment.this.titles.length;
		}

		public AudioAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AudioHolder holder;
			if (convertView == null) {
				convertView = this.mInflater.inflate(R.layout.item_track, null);
				holder = new AudioHolder();
				holder.textTitle = (TextView) convertView.findViewById(R.id.textTitle);
				holder.textArtist = (TextView) convertView.findViewById(R.id.textArtist);
				holder.imageView = (ImageView) convertView.findViewById(R.id.circle);
				holder.linearItem = convertView.findViewById(R.id.linearItem);
				convertView.setTag(holder);
			} else {
				holder = (AudioHolder) convertView.getTag();
			}
			// A browsed list carries the sentinel index, so this never matches there.
			if (position == ListWearFragment.this.index) {
				Drawable backgroud = ListWearFragment.this.getResources().getDrawable(R.drawable.tracks_selector);
				backgroud.setColorFilter(this.colorFilter);
				holder.linearItem.setBackground(backgroud);
				if (ListWearFragment.this.isPlaying) {
					holder.imageView.setImageResource(R.drawable.icon_play);
				} else {
					holder.imageView.setImageResource(R.drawable.icon_pause);
				}
			} else {
				holder.linearItem.setBackground(null);
				holder.imageView.setImageResource(R.drawable.icon_music);
			}
			holder.textTitle.setText(ListWearFragment.this.titles[position]);
			holder.textArtist.setText(ListWearFragment.this.artistes[position]);
			return convertView;
		}
	}

	/**
	 * Adds an icon resource id to BAdapter; setIconId only stores it, so rows show the new icon
	 * after the next notifyDataSetChanged.
	 */
	private abstract static class BLAdapter extends BAdapter {

		protected int iconId;

		public void setIconId(int iconId) {
			this.iconId = iconId;
		}

		public BLAdapter(Context context, int iconId) {
			super(context);
			this.iconId = iconId;
		}
	}

	/**
	 * Helper classes
	 */
	private static class ListHolder {

		/**
		 * Looked up once per inflated row and reused through the view's tag.
		 */
		final TextView textTitle;
		final TextView textSubTitle;
		final ImageView imageIcon;

		public ListHolder(View view) {
			this.textTitle = (TextView) view.findViewById(R.id.textTitle);
			this.textSubTitle = (TextView) view.findViewById(R.id.textSubTitle);
			this.imageIcon = (ImageView) view.findViewById(R.id.imageIcon);
		}
	}

	/**
	 * Filled by FolderAdapter and AudioAdapter when a track row is first inflated.
	 */
	private static class AudioHolder {

		ImageView imageView;
		View linearItem;
		TextView textTitle, textArtist;
	}
	//endregion
}
