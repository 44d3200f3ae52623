/*
 * Runs the now-playing screen: a pager with one page per queue position, a seek bar, next,
 * previous, play, loop and shuffle controls, a compact bar for the collapsed state, and tinting
 * taken from cover colours. The track list comes from the arguments or the saved state, and a page
 * maps to a track directly, or through PlayingService.shuffleOrder when shuffle is on. When a page
 * gains focus, its texts update at once and MainActivity.loadTrack runs 180 ms later; pages report
 * their cover colours into colorCache, which drives both the accent tint and the background blend
 * while swiping. Worker threads never touch views: the progress ticker and the press-and-hold seek
 * threads only post messages to the handler, which updates views and the player on its own looper.
 * Default colours, filters and the current accent are static, so every instance shares them, and
 * applyColorSettings rebuilds them from the preferences.
 */
package com.elvaza.Stellio.Fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Datas.DownloadData;
import com.elvaza.Stellio.Dialogs.AudioListener;
import com.elvaza.Stellio.Dialogs.CoversDialog;
import com.elvaza.Stellio.Dialogs.DeleteCashDialog;
import com.elvaza.Stellio.Dialogs.InfoDialog;
import com.elvaza.Stellio.Dialogs.LyricsDialog;
import com.elvaza.Stellio.Dialogs.PreDownloadDialog;
import com.elvaza.Stellio.Dialogs.ShareDialog;
import com.elvaza.Stellio.Dialogs.ToPlaylistDialog;
import com.elvaza.Stellio.Dialogs.ToVkPlaylistDialog;
import com.elvaza.Stellio.Fragments.Vk.AbstractVkListFragment;
import com.elvaza.Stellio.Fragments.Vk.AddFriendTask;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.DownloadingService;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Tasks.TaskListener;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.BitmapColorUtils;
import com.elvaza.Stellio.Utils.ItemsList;
import com.elvaza.Stellio.Utils.ToastUtils;
import com.elvaza.Stellio.Views.ViewPager;
import com.elvaza.Stellio.Views.PageChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class PlaybackFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener,
		PopupMenu.OnMenuItemClickListener, AudioListener {

	/**
	 * In average-colour mode the first three values are the R, G and B entries of defaultColors
	 * and FALLBACK_COLOR is the fourth entry, the accent.
	 */
	private final static Integer FALLBACK_R=40,FALLBACK_G=40,FALLBACK_B=40,FALLBACK_COLOR=-4144960;

	/**
	 * Raw list of Audio items, read by page index, or by shuffleOrder.get(page) when shuffle is on
	 * and shuffleOrder has the same size as this list.
	 */
	public ArrayList tracks;
	ViewPager viewPager;
    SeekBar seekBar;
	public PlaybackPagerAdapter pagerAdapter;
	TextView elapsedText;
	private TextView durationText;

	private TextView artistText;
	private TextView titleText;
	public TextView bitrateText;
	private TextView sampleRateText;
	private TextView countText;
	public ImageView shuffleImage;
	public ImageView loopImage;
	private View arrowView;
    private ImageView playImage;
    private ImageView compactAlbumImage;
	private ImageView compactPlayImage;
    private TextView compactArtistText;
    private TextView compactTitleText;
    private ImageView lightlessImage;
	private View compactControls;
	private View nextView;
	private View playView;
	private View prevView;
	private View downloadedButton;
	ImageView backgroundImage;

    private int menuId;
	private Thread progressThread;
	/**
	 * True from the moment a page gains focus until its delayed loadTrack runs or is cancelled;
	 * scrollToTrack ignores requests while it is set.
	 */
	boolean pageChangePending;
	/**
	 * False until the first applyColors call gets past its early return, so the first call
	 * recolours the views even when the accent already equals currentColor.
	 */
	private boolean colorsApplied;
	/**
	 * True when applySlideOffset reaches 0 (full player shown) and false at 1; it gates both the
	 * background blend and animated scrolling in scrollToTrack.
	 */
	public boolean atDefaultPage;

    /**
     * Set just before a page jump made without animation, so onPageFocusChanged sets the
     * background tint itself; the next onPageScrolled clears it, and so does onPageFocusChanged
     * when it applies that tint.
     */
    boolean skipNextScroll = false;

	private ColorFilterListener colorFilterListener;

    // handler messages: seeking while a next/previous icon is held, page refresh
    private final static int NEXT=123;
    private final static int PREV=321;
    private final static int UPDATE=666;

    Bitmap currentBitmap;//текущая картинка
    /**
     * Cover colours per pager position. ids holds R, G, B and accent, or is null for a fallback
     * entry; reloadColors, invalidatePage and onDetach clear the whole map.
     */
    public final HashMap<Integer, CoverEntry> colorCache = new HashMap<Integer, CoverEntry>();
    /**
     * Four entries: R, G, B and the packed accent colour. The field is static, so all instances
     * see whatever applyColorSettings last built.
     */
    public volatile static Integer[] defaultColors;
    /**
     * Filter for the accent that was last applied, kept with currentColor so onResume can recolour
     * the controls when no page exists to do it.
     */
    public volatile static ColorFilter currentColorFilter;
	/**
	 * Built from the RGB of defaultColors and used as the background tint for pages without cover
	 * colours; accentColorFilter, on the next line, tints the controls for those pages.
	 */
	static volatile ColorFilter averageColorFilter;
	static volatile ColorFilter accentColorFilter;
	/**
	 * Read from the "averagecolor" preference, which defaults to true; when it is false, the
	 * background is never blended during swipes.
	 */
	public volatile static boolean useAverageColor;
	public static int currentColor;

	/**
	 * Tells a tap from a hold on the next and previous buttons. A press schedules holdRunnable for
	 * 500 ms later; if it fires, a worker thread posts NEXT or PREV every 200 ms until release. A
	 * release before that point counts as a tap and changes the page.
	 */
	private final View.OnTouchListener navTouchListener=new View.OnTouchListener() {
		// Volatile because the hold thread reads it on each loop while touch events write it on
		// the UI thread.
		volatile int seekDirection;

		Thread holdThread;
		// Set by holdRunnable and cleared on release or cancel; its value at ACTION_UP decides
		// whether the gesture counts as a tap.
		volatile boolean holdFired=false;
		private final Runnable holdRunnable=new Runnable() {
			@Override
			public void run() {
				holdFired=true;
				holdThread=new Thread(new Runnable() {
					@Override
					public void run() {
						// The loop runs until the touch ends and clears holdFired; sleeping here
						// keeps the 200 ms pacing off the UI thread.
						while (holdFired) {
							handler.sendEmptyMessage(seekDirection);
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				});
				holdThread.start();
			}
		};

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int id=v.getId();
			// The full-size and compact buttons share this listener, so the view id picks both the
			// direction and the tap action.
			boolean isNext = id == R.id.imageNext || id == R.id.imageCNext;
			seekDirection=isNext ?NEXT :PREV;
			int action=event.getAction();
			if (action==MotionEvent.ACTION_DOWN) {
				// Holding for 500 ms turns the press into continuous seeking; the delayed post can
				// be cancelled if the finger lifts earlier.
				handler.postDelayed(holdRunnable, 500);
				v.setPressed(true);
			} else if (action==MotionEvent.ACTION_MOVE) {

			} else {
				// Every action other than DOWN and MOVE (UP or CANCEL) ends the press, but only an
				// UP that comes before the hold fired changes the track.
				if (event.getAction()==MotionEvent.ACTION_UP) {
					// isPressed is still true here because MOVE never clears it; a cancelled
					// gesture clears it through the branch below.
					if (!holdFired && v.isPressed()) {
						if (isNext) {
							playNext();
						} else {
							playPrevious();
						}
					}
				}
				holdFired=false;
				v.setPressed(false);
				// Removing the pending hold means a short tap never starts the seek thread.
				handler.removeCallbacks(holdRunnable);
			}
			// Consuming every event keeps MOVE and UP coming to this listener after DOWN.
			return true;
		}
	};

    /**
     * Blends the background tint while pages move and, on focus, schedules the track load and
     * applies the page's accent.
     */
    private final PageChangeListener pageChangeListener=new PageChangeListener() {
		//просто красивые цвета
		private float[] lastColors=new float[3];

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Any real scroll movement cancels a pending skip, so the blend below takes over
			// again.
			skipNextScroll=false;

			// Blending only happens with the full player visible and average-colour mode on; in
			// other cases onPageFocusChanged sets the tint directly.
			if (!atDefaultPage || !useAverageColor) {
				return;
			}

			int currentPage = viewPager.getCurrentItem();
			boolean isLastPage = position == pagerAdapter.getCount() - 1;
			// position is the left page of the pair on screen, so a forward swipe's target is
			// position + 1. For example, with currentPage 4, a forward swipe reports position 4,
			// and the target becomes 5.
			if (position >= currentPage && !isLastPage) {
				position++;
			}

			Integer[] fromColors;
			Integer[] toColors;

			// The last page has no page after it, so the blend runs from its own colours toward
			// zero in each channel.
			if (isLastPage) {
				CoverEntry curColors = (CoverEntry) colorCache.get(position);
				if (curColors == null) return;
				fromColors = curColors.ids;
				toColors = new Integer[]{0, 0, 0};
			} else {
				CoverEntry prevColors = (CoverEntry) colorCache.get(currentPage);
				CoverEntry curColors = (CoverEntry) colorCache.get(position);
				// Nothing is blended until both pages have reported colours; setPageColors fills
				// them in as they arrive.
				if (curColors == null || prevColors == null) return;
				fromColors = prevColors.ids;
				toColors = curColors.ids;
			}

			// Swiping backward reports the previous page with an offset that falls from 1 to 0.
			// Flipping it makes the offset grow from 0 as the swipe moves away from the current
			// page, as it does forward.
			if (position < currentPage) {
				positionOffset=1-positionOffset;
			}
			// Linear blend per channel. For example, going from (40, 40, 40) to (200, 100, 0) at
			// offset 0.25 gives (80, 55, 30).
			float[] colors = new float[]{
					fromColors[0] * (1 - positionOffset) + toColors[0] * positionOffset,
					fromColors[1] * (1 - positionOffset) + toColors[1] * positionOffset,
					fromColors[2] * (1 - positionOffset) + toColors[2] * positionOffset};
			// Scroll callbacks come often; an unchanged blend skips building a new ColorFilter.
			if (colorsEqual(lastColors, colors)) return;
			backgroundImage.setColorFilter(BitmapColorUtils.createColorFilterFromRgb(colors[0], colors[1], colors[2]));
			lastColors = colors;
		}

		// The delayed loadTrack for the page that last gained focus; at most one is pending at a
		// time.
		private Runnable pendingRunnable;
        @Override
        public void onPageSelected(int position) { }

		@Override
		public void onPageFocusChanged(int page, boolean gotFocus) {
			// During quick swipes, each new focus change cancels the previous load, so only the
			// page the user stops on is loaded.
			if (pendingRunnable != null) {
				handler.removeCallbacks(pendingRunnable);
				pendingRunnable = null;
				pageChangePending = false;
			}

			// Titles and the counter change at once, even though the track itself loads after the
			// delay.
			updateCurrentTrack();

			if (gotFocus) {
				pendingRunnable = new Runnable() {
					@Override
					public void run() {
						pageChangePending = false;
						pendingRunnable = null;
						// The fragment may have left the screen during the 180 ms wait, and
						// getMainActivity would then not be usable.
						if (isUnavailable()) {
							return;
						}
						MainActivity activity = getMainActivity();
						activity.loadTrack(page);
					}
				};
				// The 180 ms delay is the window in which a further swipe cancels this load;
				// pageChangePending stays true for that window.
				handler.postDelayed(pendingRunnable, 180);
				pageChangePending = true;
			}

			// If this page has not reported colours yet, setPageColors applies them when they
			// arrive, because the page is then the current item.
			CoverEntry entry = (CoverEntry) colorCache.get(page);
			if (entry == null) return;

			// A null ids array marks a fallback entry, which takes the default accent and the
			// default background filter.
			boolean usingFallback = entry.ids == null;
			if (usingFallback) {
				applyColors(entry, accentColorFilter, defaultColors[3]);
			} else {
				applyColors(entry, BitmapColorUtils.createColorFilter(entry.ids[3]), entry.ids[3]);
			}

			// The background tint is applied here only when a jump skipped the scroll animation,
			// when the full player is hidden, or when average-colour mode is off. In the normal
			// case onPageScrolled has already blended it.
			if ((!skipNextScroll && atDefaultPage && useAverageColor)) return;
			skipNextScroll = false;
			backgroundImage.setColorFilter(usingFallback ? averageColorFilter :
					BitmapColorUtils.createColorFilterFromArray(entry.ids));
		}
	};

    /**
     * Compares only the three RGB channels, with exact float equality.
     */
    private boolean colorsEqual(float[] color1,float[] color2) {
		for (int i = 0; i < 3; i++) if (color1[i] != color2[i]) return false;
		return true;
	}

    /**
     * Only changes made by the user (fromUser true) seek the player; the handler's own setProgress
     * calls pass false, so they never feed back into seekTo.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener=new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            if(b){
				PlayingService.seekTo(i);
                elapsedText.setText(AppUtils.formatDuration(PlayingService.getElapsedSeconds()));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
			// The remote side gets one progress update when the drag ends, not one for each step
			// of the drag.
			if (PlayingService.remoteHelper != null) {
				PlayingService.remoteHelper.sendProgress();
			}
        }
    };

	/**
	 * Posts a progress tick about every 850 ms until the thread is interrupted or the fragment is
	 * unavailable.
	 */
	private final Runnable progressRunnable=new Runnable() {
		@Override
		public void run() {
            while (!Thread.interrupted()&&!isUnavailable()) {
                // progress update
                handler.sendEmptyMessage(2957);
                try {
                    Thread.sleep(850);
                } catch (InterruptedException e) {
                    // Thread.sleep clears the interrupt flag when it throws, so the loop has to
                    // break here; the while condition alone would not see the interrupt.
                    break;
                }
            }
		}
	};

    /**
     * Returns the page index; with shuffle on, this differs from the index into tracks.
     */
    public int getCurrentPosition() {
        return viewPager.getCurrentItem();
    }

    @Override
	public void onAudioChanged(int position, Audio track) {
		tracks.set(position, track);
		MainActivity activity = getMainActivity();
		if (position == PlayingService.currentIndex) {
            artistText.setText(track.getArtist());
            titleText.setText(track.getTitle());
            compactArtistText.setText(track.getArtist());
            compactTitleText.setText(track.getTitle());
        }

		if (activity.refreshListener != null) {
			activity.refreshListener.onRepeatChanged(true);
		}
	}

	// changed from the non-static reloadColors() through applyColorSettings(false)
    private static volatile CoverEntry defaultColorInfo;

	static {
		// Runs once at class load, so the static colours and filters exist before any instance
		// needs them, and the current accent starts from the default.
		applyColorSettings(true);
	}

	/**
	 * Rebuilds the default colours from the preferences. Average mode uses the FALLBACK constants;
	 * otherwise the "intColor" preference is split into channels and passed to darkenColors with
	 * 0.7f. Only the class-load call resets currentColor, so later reloads keep the accent already
	 * applied.
	 */
	private static void applyColorSettings(boolean resetCurrentColor) {
		SharedPreferences prefs = SettingsFragment.getAppPreferences();
		useAverageColor = prefs.getBoolean("averagecolor", true);

		if (useAverageColor) {
			defaultColors = new Integer[]{FALLBACK_R, FALLBACK_G,FALLBACK_B, FALLBACK_COLOR};
		} else {
			int color = prefs.getInt("intColor", -8618884);
			defaultColors = new Integer[]{Color.red(color), Color.green(color), Color.blue(color), color};
			BitmapColorUtils.darkenColors(defaultColors, 0.7f);
		}

		if (resetCurrentColor) {
			currentColor = defaultColors[3];
			currentColorFilter = BitmapColorUtils.createColorFilter(defaultColors[3]);
		}

		// The shared default entry that setDefaultPageColors caches and that reloadColors applies
		// when no tracks exist; both default filters are rebuilt from the same array.
		defaultColorInfo = new CoverEntry(null, defaultColors, null);
		averageColorFilter = BitmapColorUtils.createColorFilterFromArray(defaultColors);
		accentColorFilter = BitmapColorUtils.createColorFilter(defaultColors[3]);
	}

	/**
	 * Clears the cached page colours so that stale colours from the old mode are not reused. With
	 * tracks present, the pages are refreshed through the adapter; with none, the defaults are
	 * applied to the controls directly.
	 */
	public void reloadColors() {
		colorCache.clear();
		applyColorSettings(false);

        if (tracks != null && tracks.size() > 0) {
			pagerAdapter.notifyDataSetChanged();
        }
        else {
        	applyColors(defaultColorInfo, accentColorFilter, defaultColors[3]);
        }
	}

	/**
	 * Called with remote true after a local toggle, so the remote side hears about the new shuffle
	 * state; the alpha shows on (1) or off (0.4).
	 */
	public void updateShuffle(boolean remote) {
		shuffleImage.setAlpha(PlayingService.shuffle ? 1 : 0.4f);
		if (remote) {
			if(PlayingService.remoteHelper!=null) {
				PlayingService.remoteHelper.sendShuffle(PlayingService.shuffle);
			}
		}
		pagerAdapter.notifyDataSetChanged();
		// The page is the current track's queue position, which switching shuffle changes.
		if (PlayingService.playlist != null && PlayingService.currentIndex != viewPager.getCurrentItem()) {
			// The jump has no animation, so skipNextScroll tells onPageFocusChanged to set the
			// background tint itself.
			skipNextScroll = true;
			viewPager.setCurrentItemInternal(PlayingService.currentIndex, false, false);
		}
	}

	public void setColorFilterListener(ColorFilterListener l) {
		colorFilterListener = l;
	}

	/**
	 * The three arguments are read back in onCreate, and "index_track" in onActivityCreated when
	 * there is no saved state.
	 */
	public static PlaybackFragment newInstance(ArrayList tracks, int menuId, int currentTrack) {
		PlaybackFragment f = new PlaybackFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("tracks", tracks);
		args.putInt("menu_id", menuId);
		args.putInt("index_track", currentTrack);
		f.setArguments(args);
		return f;
	}

	/**
	 * Posts instead of refreshing directly, so callers on any thread reach the adapter through the
	 * handler's looper.
	 */
	public void requestUpdate() {
		handler.sendEmptyMessage(UPDATE);
	}

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment. It serves refresh requests, progress ticks and hold-to-seek steps.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			if (msg.what==UPDATE ) {
				// Requests that arrive while paused are dropped; onResume posts its own UPDATE.
				if (pagerAdapter == null || !isResumed()) return;
				pagerAdapter.notifyDataSetChanged();
			} else if (msg.what == 2957) {
                elapsedText.setText(AppUtils.formatDuration(PlayingService.getElapsedSeconds()));
				seekBar.setProgress(PlayingService.getSeekBarProgress());
				seekBar.setSecondaryProgress(PlayingService.player.getLoadPercent());
            } else if (msg.what == NEXT) {
				// Steps count from the track's start; the player's position from the file's.
				int seconds=PlayingService.getElapsedSeconds();
				int duration=PlayingService.player.duration;
				// There is nothing to seek while the duration is unknown, at the end of the track,
				// or when the elapsed time is negative.
				if (duration <= 0 || seconds == duration || seconds < 0) return;
				// Each message moves 3 seconds, and the hold thread sends one every 200 ms, so
				// holding seeks about 15 seconds per second.
				seconds += 3;

				if (seconds > duration) {
					// reachedBoundary lets a crossing past the end act only once per hold; a step
					// that lands inside the track resets it.
					if (!reachedBoundary) {
						if (PlayingService.isPlaying) {
							// When playing, the position is set past the end; when paused, the
							// pager moves to the next page instead.
							PlayingService.player.setPosition(seconds + PlayingService.getCurrentAudio().getTime1());
						} else playNext();
						reachedBoundary = true;
					}
				} else {
					reachedBoundary = false;

					// For example, for a track starting 120 s into its file, with 30 s elapsed,
					// the step moves to 33 s and the player receives 153.
					PlayingService.player.setPosition(seconds + PlayingService.getCurrentAudio().getTime1());
					elapsedText.setText(AppUtils.formatDuration(seconds));
					// Integer arithmetic on the seek bar's 0 to 1070 scale. For example, 60 s of a
					// 240 s track gives 60 * 1000 / 240 = 250, plus 70, so 320.
					int progress = seconds * 1000 / duration + 70;
					seekBar.setProgress(progress);
				}
            } else if (msg.what == PREV) {
				int seconds = PlayingService.getElapsedSeconds();
				int duration = PlayingService.player.duration;
				if (duration <= 0 || seconds == duration || seconds < 0) return;
				seconds -= 3;
				// Stepping back to zero or below goes to the previous track once per hold instead
				// of seeking to a negative time.
				if (seconds <= 0) {
					if (!reachedBoundary) {
						playPrevious();
						reachedBoundary = true;
					}
				} else {
					reachedBoundary = false;

					PlayingService.player.setPosition(seconds + PlayingService.getCurrentAudio().getTime1());
					elapsedText.setText(AppUtils.formatDuration(seconds));
					int progress = seconds * 1000 / duration + 70;
					seekBar.setProgress(progress);
				}
            }
        }
    };

	boolean reachedBoundary = false;//на границах global flip флажок - дабы на самом конце треков при постоянном нажатии иконки
                  //не переключать треки (заглушка)
    public void invalidatePage(int index) {
        //visible pages
        int currentPage = viewPager.getCurrentItem();
        if (pagerAdapter == null || !isResumed()
            || !(index >= currentPage - 1 && index <= currentPage + 1)) return;

        colorCache.clear();
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Moves the pager to the service's track unless a swipe's delayed load is pending, so that the
     * user's own page choice is not overridden.
     */
    public void scrollToTrack(int index) {
        if (pageChangePending) return;
		boolean changePage = index != viewPager.getCurrentItem();
		if (changePage) {
			// Nearby pages (two or fewer away) scroll with animation when the full player shows,
			// using a duration factor of 5.4 that is reset to 1 afterwards. Farther jumps or a
			// hidden player switch pages at once.
			if (Math.abs(viewPager.getCurrentItem() - index) <= 2 && atDefaultPage) {
				viewPager.setScrollDurationFactor(5.4);
				viewPager.setCurrentItemInternal(index, true, false);
				viewPager.setScrollDurationFactor(1);
			} else {
				viewPager.setCurrentItemInternal(index, false, false);
				skipNextScroll = true;
			}
		}

        setControlsSelected(PlayingService.isPlaying);
    }

    /**
     * slideOffset runs from 0 (full player) to 1 (compact bar). For example, 0.25 rotates the
     * arrow to 45°, sets its alpha to 0.2 + 0.75 = 0.95, compact controls to 0.25, and the pager
     * to 0.75.
     */
    public void applySlideOffset(float slideOffset) {
        if (arrowView == null) return;
		float rev=Math.abs(1f-slideOffset);
        arrowView.setRotation(180f*slideOffset);
		arrowView.setAlpha(0.2f + rev);

		compactControls.setAlpha(slideOffset);
		viewPager.setAlpha(rev);

        // Fully collapsed: the pager and background are hidden, and atDefaultPage turns off the
        // swipe blending.
        if(slideOffset==1) {
			atDefaultPage = false;
            viewPager.setVisibility(View.INVISIBLE);
            backgroundImage.setVisibility(View.INVISIBLE);
        }
		else {
            viewPager.setVisibility(View.VISIBLE);
            backgroundImage.setVisibility(View.VISIBLE);
        }

        if(slideOffset==0) {
			atDefaultPage = true;
			compactControls.setVisibility(View.INVISIBLE);
			// With more than one track, the pager is fake-dragged by zero pixels, so the page
			// stays where it is; any exception the drag throws is ignored.
			if (tracks != null && tracks.size() > 1) {
				try {
					viewPager.beginFakeDrag();
					viewPager.fakeDragBy(0f);
					viewPager.endFakeDrag();
				} catch (Exception ex) {
				}
			}
        } else {
			compactControls.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Stores the colours for any page, but applies them only if the page is the one shown; other
	 * pages use the cache when they gain focus.
	 */
	public void setPageColors(int position, CoverEntry entry) {
		colorCache.put(position, entry);

		if (position != viewPager.getCurrentItem()) return;

		if (entry.ids == null) {
			applyColors(entry, accentColorFilter, defaultColors[3]);
			backgroundImage.setColorFilter(averageColorFilter);
		} else {
			applyColors(entry, BitmapColorUtils.createColorFilter(entry.ids[3]), entry.ids[3]);
			backgroundImage.setColorFilter(BitmapColorUtils.createColorFilterFromArray(entry.ids));
		}
	}

	/**
	 * Same as setPageColors for a page whose cover gave no colours, using the shared default entry
	 * and filters.
	 */
	public void setDefaultPageColors(int position) {
		colorCache.put(position, defaultColorInfo);

		if (position != viewPager.getCurrentItem()) return;

		applyColors(defaultColorInfo, accentColorFilter, defaultColors[3]);
		backgroundImage.setColorFilter(averageColorFilter);
	}

	/**
	 * The cover images change on every call, but the tinting of views, dialogs and listeners runs
	 * only when the accent differs from currentColor, or on the first call. For example, two
	 * neighbouring covers with the same accent skip the recolour.
	 */
	private void applyColors(CoverEntry colors, ColorFilter tint, int accent) {
		MainActivity activity = getMainActivity();

		if (colors.bitmap == null) {
			compactAlbumImage.setImageResource(R.drawable.fallback_cover);
			activity.backgroundView.setImageResource(R.drawable.fallback_cover);
		} else {
			compactAlbumImage.setImageBitmap(colors.bitmap);
			activity.backgroundView.setImageBitmap(colors.bitmap);
		}
		// Kept so that onDetach does not recycle the bitmap still on screen.
		currentBitmap = colors.bitmap;

		boolean sameColor = currentColor == accent;
		if (colorsApplied && sameColor) {
			return;
		}

		colorsApplied = true;
		currentColor = accent;
		currentColorFilter = tint;

		if (colorFilterListener != null) {
			colorFilterListener.onColorFilterChanged(tint);
		}

		if (activity.menuFragment != null && activity.menuFragment.isAdded()) {
			activity.menuFragment.setColorFilter3(tint);
		}
		if (activity.sleepDialog != null && activity.sleepDialog.isAdded()) {
			activity.sleepDialog.applyThumbTint(tint);
		}

		nextView.getBackground().setColorFilter(tint);
		playView.getBackground().setColorFilter(tint);
		prevView.getBackground().setColorFilter(tint);

		lightlessImage.setColorFilter(tint);

		activity.headerOptions.setProgressBarColor(accent);
		artistText.setTextColor(accent);
		compactArtistText.setTextColor(accent);

		applySeekBarColor(tint);
	}


	/**
	 * Expects the seek bar's progress drawable to be a LayerDrawable with progress and
	 * secondaryProgress layers; both get the tint, and postInvalidate redraws from any thread.
	 */
	private void applySeekBarColor(ColorFilter tint) {
        LayerDrawable seekBarDrawable = (LayerDrawable) seekBar.getProgressDrawable();
        Drawable d =  seekBarDrawable.findDrawableByLayerId(android.R.id.progress);
        d.setColorFilter(tint);
		d = seekBarDrawable.findDrawableByLayerId(android.R.id.secondaryProgress);
        d.setColorFilter(tint);
		seekBar.postInvalidate();
	}

    /**
     * Saved state, when present, wins over the arguments. The view is not built yet, so only the
     * list and the menu id are read here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        colorsApplied = false;
		atDefaultPage = false;

        if (savedInstanceState == null) {
            tracks = getArguments().getParcelableArrayList("tracks");
			menuId = getArguments().getInt("menu_id");
		} else {
            tracks = savedInstanceState.getParcelableArrayList("tracks");
			menuId = savedInstanceState.getInt("menu_id");
		}
    }

    /**
     * Replaces the list and notifies the remote side.
     */
    public void playTracks(ArrayList newTracks, int currentTrack, int menuId) {
		setTracks(newTracks, currentTrack, menuId, true);
    }

	/**
	 * The playlist menu is swapped for the playback menu. The menu id is kept even before the view
	 * exists, but the list is not. An identical list changes nothing, so the current page and
	 * track stay as they are.
	 */
	public void setTracks(ArrayList newTracks, int currentTrack, int menuId, boolean notify) {
		if (menuId == R.menu.action_playlist) {
			this.menuId = R.menu.action_option_playback;
		} else {
			this.menuId = menuId;
		}
		if (viewPager == null) return;
		if (AppUtils.areAudioListsEqual(tracks, newTracks)) return;

		tracks = newTracks;
		pagerAdapter.notifyDataSetChanged();

		// Staying on the same page fires no focus change, so the texts are refreshed directly; a
		// different page is reached by a jump with skipNextScroll set.
		if (viewPager.getCurrentItem() == currentTrack) {
			updateCurrentTrack();
		} else {
			skipNextScroll = true;
			viewPager.setCurrentItemInternal(currentTrack , false, false);
		}

		if (notify) {
			if (PlayingService.remoteHelper != null) {
				PlayingService.remoteHelper.sendListChange(newTracks, getMainActivity().menuFragment.getSelectedItem());
			}
		}
	}

    /**
     * Always forces a refresh and a jump without animation, even when the page does not change; on
     * an empty list only the texts are cleared.
     */
    public void selectTrack(int currentTrack) {
        skipNextScroll = true;
        pagerAdapter.notifyDataSetChanged();
        if (tracks.size()!=0) {
            viewPager.setCurrentItemInternal(currentTrack, false, false);
        }
        updateCurrentTrack();
    }

	/**
	 * Can arrive before the views are bound, in which case it is dropped.
	 */
	public void setTrackInfo(String bitrate, String sampleRate, int duration) {
		if (bitrateText == null) return;
		bitrateText.setText(bitrate);
		sampleRateText.setText(sampleRate);
		durationText.setText(AppUtils.formatDuration(duration));
	}

    /**
     * Restarts the progress ticker, refreshes the pages and brings the pager to the service's
     * current index.
     */
    @Override
    public void onResume() {
        super.onResume();
		updateTrackViews();
		startProgressThread();

		handler.sendEmptyMessage(UPDATE);

        // Before the service has a queue (a cold start) the pager keeps the saved track.
        int idx = PlayingService.playlist == null ? viewPager.getCurrentItem() : PlayingService.currentIndex;
        if (idx != viewPager.getCurrentItem()) {
            skipNextScroll = true;
            viewPager.setCurrentItemInternal(idx, false, false);
        } else if (tracks.size() > idx) {
            Audio track = (Audio) tracks.get(idx);
            if (track.isVk()) {
				downloadedButton.setVisibility(View.VISIBLE);
				downloadedButton.setSelected(MusicDatabase.getInstance().
						hasCachedTrack(track.getArtist(),track.getTitle()));
            } else {
				downloadedButton.setVisibility(View.GONE);
                downloadedButton.setSelected(false);
            }
        }

		bitrateText.setText(PlayingService.player.progress+" kbps");
		sampleRateText.setText(PlayingService.player.sampleRate+"Hz");
		durationText.setText(AppUtils.formatDuration(PlayingService.player.duration));

		// With no tracks, no page will call applyColors, so the stored accent is pushed again to
		// the seek bar, the light image, the menu, the sleep dialog and the listener.
		if (tracks.size() < 1) {
			applySeekBarColor(currentColorFilter);
			lightlessImage.setColorFilter(currentColor);
			MainActivity activity = getMainActivity();
			if (activity.menuFragment != null && activity.menuFragment.isAdded()) {
				activity.menuFragment.setColorFilter3(currentColorFilter);
			}
			if (activity.sleepDialog != null && activity.sleepDialog.isAdded()) {
				activity.sleepDialog.applyThumbTint(currentColorFilter);
			}
			if (colorFilterListener != null) {
				colorFilterListener.onColorFilterChanged(currentColorFilter);
			}
		}
		
    }

	/**
	 * The ticker must not outlive the visible state; the handler would otherwise keep receiving
	 * ticks.
	 */
	@Override
	public void onPause() {
		super.onPause();
		stopProgressThread();
	}


	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Saves the page index, which onActivityCreated compares with the pager's current page.
		bundle.putInt("index_track", viewPager.getCurrentItem());
		bundle.putParcelableArrayList("tracks", tracks);
		bundle.putInt("menu_id", menuId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.playing, container, false);
		bindViews(v);
		return v;
	}

	/**
	 * After recreation, a shown InfoDialog is reconnected so its edits reach onAudioChanged.
	 * 519815 is only the default for a missing key, which is treated the same as an unchanged
	 * page.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
			InfoDialog infoDialog = (InfoDialog) getFragmentManager().findFragmentByTag("InfoDialog");
			if (infoDialog != null) {
				infoDialog.setUpdateListener(this);
			}
			int index = savedInstanceState.getInt("index_track", 519815);
			if (index == 519815 || viewPager.getCurrentItem() == index) {
				if (tracks.size() > 0) {
					updateCurrentTrack();
				}
			}
        } else  {
            // On first creation, the texts are filled in, and the pager jumps to the track given
            // in the arguments without animation.
            if (tracks.size() > 0) {
                updateCurrentTrack();
                skipNextScroll = true;
                viewPager.setCurrentItemInternal(getArguments().getInt("index_track", 0), false, false);
            }
        }
		artistText.setSelected(true);
		titleText.setSelected(true);
    }

	public void setControlsSelected(boolean selected) {
		playImage.setSelected(selected);
		compactPlayImage.setSelected(selected);
	}

	/**
	 * Refreshes the play, loop and shuffle states, and the texts for the current page, which is
	 * mapped through the shuffle order when it matches the list size. It returns early when the
	 * pager has no children yet.
	 */
	private void updateTrackViews() {
		setControlsSelected(PlayingService.isPlaying);
		loopImage.setAlpha(PlayingService.loop ? 1 : 0.4f);
		shuffleImage.setAlpha(PlayingService.shuffle ? 1 : 0.4f);

        int currentTrack = viewPager.getCurrentItem();

        if (viewPager.getChildCount() <= 0 || tracks.size() <= currentTrack) {
            return;
        }
		int index = currentTrack;
		// in shuffle mode the page index is mapped through the shuffle order
		if (PlayingService.shuffle && PlayingService.shuffleOrder.size() == tracks.size()) {
			index = (Integer) PlayingService.shuffleOrder.get(index);
		}
        Audio track = (Audio) tracks.get(index);

        artistText.setText(track.getArtist());
        titleText.setText(track.getTitle());
        compactArtistText.setText(track.getArtist());
        compactTitleText.setText(track.getTitle());
        // The counter is one-based. For example, index 0 in a list of 12 shows "1", the "of"
        // string, then "12".
        countText.setText((index + 1) + " " + getString(R.string.of) + " " + tracks.size());
    }

    /**
     * The local nextView and prevView are the image buttons that take touch events; the fields of
     * the same names, set at the end, are the backgrounds that applyColors tints.
     */
    private void bindViews(View fragmentLayout) {
		downloadedButton = fragmentLayout.findViewById(R.id.imageDownloaded);
		downloadedButton.setOnClickListener(this);
		backgroundImage = (ImageView) fragmentLayout.findViewById(R.id.imageBackground);
		artistText = (TextView) fragmentLayout.findViewById(R.id.textArtist);
		titleText = (TextView) fragmentLayout.findViewById(R.id.textTitle);
		countText = (TextView) fragmentLayout.findViewById(R.id.textCount);
		shuffleImage = (ImageView) fragmentLayout.findViewById(R.id.imageShuffle);
		loopImage = (ImageView) fragmentLayout.findViewById(R.id.imageLoop);
		compactAlbumImage = (ImageView) fragmentLayout.findViewById(R.id.imageCAlbum);
		compactArtistText = (TextView) fragmentLayout.findViewById(R.id.textCArtist);
		compactTitleText = (TextView) fragmentLayout.findViewById(R.id.textCTitle);
		compactControls = fragmentLayout.findViewById(R.id.relativeCControls);
		lightlessImage = (ImageView) fragmentLayout.findViewById(R.id.imageLightless);
        View compactNextView = fragmentLayout.findViewById(R.id.imageCNext);
        View compactPrevView = fragmentLayout.findViewById(R.id.imageCPrevious);
        compactPlayImage = (ImageView)fragmentLayout.findViewById(R.id.imageCPlay);
        View nextView = fragmentLayout.findViewById(R.id.imageNext);
        View prevView = fragmentLayout.findViewById(R.id.imagePrevious);


        playImage = (ImageView)fragmentLayout.findViewById(R.id.imagePlay);
		arrowView = fragmentLayout.findViewById(R.id.imageArrow);
		seekBar = (SeekBar) fragmentLayout.findViewById(R.id.seek_bar);
        // The seek bar scale is 0 to 1070, the range the NEXT and PREV steps in the handler write
        // into.
        seekBar.setMax(1070);
		viewPager = (ViewPager) fragmentLayout.findViewById(R.id.viewPager);
		elapsedText = (TextView) fragmentLayout.findViewById(R.id.textElapsed);
		durationText = (TextView) fragmentLayout.findViewById(R.id.textDuration);
		bitrateText = (TextView) fragmentLayout.findViewById(R.id.textBitrate);
		sampleRateText = (TextView) fragmentLayout.findViewById(R.id.textSampleRate);

		View options = fragmentLayout.findViewById(R.id.imageContext);
		options.setOnTouchListener(this);

		loopImage.setOnTouchListener(this);
		nextView.setOnTouchListener(navTouchListener);
        playImage.setOnClickListener(this);
        prevView.setOnTouchListener(navTouchListener);
        compactPlayImage.setOnClickListener(this);
        compactNextView.setOnTouchListener(navTouchListener);
        compactPrevView.setOnTouchListener(navTouchListener);
		loopImage.setOnTouchListener(this);
		shuffleImage.setOnTouchListener(this);

        seekBar.setOnSeekBarChangeListener(seekBarListener);

		viewPager.setOnPageChangeListener(pageChangeListener);
		viewPager.setPageTransformer(false, new DepthPageTransformer());
        // One offscreen page on each side; invalidatePage's window of one page around the current
        // one follows this limit.
        viewPager.setOffscreenPageLimit(1);
		pagerAdapter = new PlaybackPagerAdapter(this, getFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		this.nextView = fragmentLayout.findViewById(R.id.viewNext);
        this.playView = fragmentLayout.findViewById(R.id.viewPlay);
        this.prevView = fragmentLayout.findViewById(R.id.viewPrev);

		// The compact cover's view state is not saved or restored with the view hierarchy.
		compactAlbumImage.setSaveEnabled(false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the bar at zero until the first progress tick.
        seekBar.setProgress(0);
    }

    /**
     * Shows the downloaded button only for VK tracks, selected when the music database holds a
     * cached copy.
     */
    public void updateDownloadedState() {
        if (tracks!=null && tracks.size()>0) {
            Audio track = (Audio) tracks.get(viewPager.getCurrentItem());
            if (track.isVk()) {
				downloadedButton.setVisibility(View.VISIBLE);
                downloadedButton.setSelected(MusicDatabase.getInstance().
                        hasCachedTrack(track.getArtist(), track.getTitle()));
            } else {
				downloadedButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills in the texts and the downloaded state for the current page, mapped through the shuffle
     * order. An empty list clears every text and shows "0 of 0". Nothing is updated while the
     * fragment is unavailable.
     */
    public void updateCurrentTrack() {
        if (tracks.size() == 0) {
			artistText.setText("");
			titleText.setText("");
			compactArtistText.setText("");
			compactTitleText.setText("");
			countText.setText("0 " + getString(R.string.of) + " 0");
			downloadedButton.setVisibility(View.GONE);
        }  else if (!isUnavailable()){
            int index = viewPager.getCurrentItem();
            if (PlayingService.shuffle && PlayingService.shuffleOrder.size() == tracks.size()) {
                index = (Integer) PlayingService.shuffleOrder.get(index);
            }
            Audio track = (Audio) tracks.get(index);
			artistText.setText(track.getArtist());
			titleText.setText(track.getTitle());
			compactArtistText.setText(track.getArtist());
			compactTitleText.setText(track.getTitle());
			countText.setText((index + 1) + " " + getString(R.string.of) + " " + tracks.size());
            if (track.isVk()) {
				downloadedButton.setVisibility(View.VISIBLE);
                downloadedButton.setSelected(MusicDatabase.getInstance().
                        hasCachedTrack(track.getArtist(), track.getTitle()));
            } else {
				downloadedButton.setVisibility(View.GONE);
                downloadedButton.setSelected(false);
            }
        }
    }

    /**
     * Stops any earlier thread first, so only one ticker runs; minimum priority keeps it behind
     * playback and UI work.
     */
    private void startProgressThread() {
		stopProgressThread();
        progressThread = new Thread(progressRunnable);
        progressThread.setPriority(Thread.MIN_PRIORITY);
		progressThread.start();
	}

	/**
	 * The interrupt wakes the sleep, and the runnable then exits its loop.
	 */
	private void stopProgressThread() {
		if (progressThread != null) {
			progressThread.interrupt();
			progressThread = null;
		}
	}

    /**
     * Without shuffle and with more than one track, the pager moves, and the focus change then
     * loads the track. The last page wraps to page 0 without animation. For example, on page 4 of
     * 5 tracks, the pager goes to page 0. Otherwise the service is asked for the next track.
     */
    final void playNext() {
        MainActivity activity = getMainActivity();
        if (!PlayingService.shuffle && tracks.size() != 1) {
            if (viewPager.getCurrentItem() == tracks.size()-1) {
                viewPager.setCurrentItemInternal(0, false, true);
                skipNextScroll = true;
            } else {
				viewPager.setScrollDurationFactor(5.4);
				viewPager.setCurrentItemInternal(viewPager.getCurrentItem() + 1, true, true);
				viewPager.setScrollDurationFactor(1);
            }
        } else  {
            activity.sendAction("Stellio.Next");
        }
    }

    /**
     * From page 0 it jumps to the page one below pagerAdapter.getCount(), with no animation.
     */
    final void playPrevious() {
		MainActivity activity = getMainActivity();
		// The same rule as playNext in the other direction; shuffle or a single track hands the
		// choice to the service.
		if (!PlayingService.shuffle && tracks.size() != 1) {
			if (viewPager.getCurrentItem() == 0) {
				viewPager.setCurrentItemInternal(pagerAdapter.getCount() - 1, false, true);
				skipNextScroll = true;
			} else {
				viewPager.setScrollDurationFactor(5.4);
				viewPager.setCurrentItemInternal(viewPager.getCurrentItem() - 1, true, true);
				viewPager.setScrollDurationFactor(1);
			}
		} else  {
            activity.sendAction("Stellio.Previous");
        }
    }

    /**
     * The service flips its state first, so updateShuffle reads the new value.
     */
    private void toggleShuffle() {
        PlayingService.setShuffle(!PlayingService.shuffle);
        updateShuffle(true);
    }

    /**
     * The new state is written to "loop_save" with commit, which writes at once, and is then sent
     * to the remote side.
     */
    private void toggleLoop() {
        boolean loop = PlayingService.loop;
        loopImage.setAlpha(loop ? .4f : 1);
        PlayingService.loop = !loop;
        SettingsFragment.getPreferences((Context) getActivity()).edit()
                .putBoolean("loop_save",!loop).commit();
        if (PlayingService.remoteHelper != null) {
            PlayingService.remoteHelper.sendLoop(PlayingService.loop);
        }
    }

	/**
	 * Gives the loop, shuffle and context buttons a pressed look: full alpha on DOWN. For loop and
	 * shuffle, UP toggles the state, and any other action restores the alpha that matches the
	 * current state.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch (v.getId()) {
		case R.id.imageLoop:
			if (action == MotionEvent.ACTION_DOWN) {
				v.setAlpha(1);
			} else if (action == MotionEvent.ACTION_UP){
                toggleLoop();
			} else {
				v.setAlpha(PlayingService.loop ? 1 : .4f);
			}
			break;
		case R.id.imageShuffle:
			if (action == MotionEvent.ACTION_DOWN) {
				v.setAlpha(1);
			} else if (action == MotionEvent.ACTION_UP) {
                toggleShuffle();
			} else {
				v.setAlpha(PlayingService.shuffle ? 1 : .4f);
			}
			break;
		case R.id.imageContext:
			if (action == MotionEvent.ACTION_DOWN){
				v.setAlpha(1);
			} else {
				// The context menu opens only on UP with a menu set and at least one track; any
				// non-DOWN event then dims the button back to 0.4.
				if (action == MotionEvent.ACTION_UP && menuId != 0 && tracks != null && tracks.size() > 0) {
					PopupMenu popup = new PopupMenu(getActivity(), v);
					popup.inflate(menuId);
					// The sleep timer is offered with every list's menu.
					if (popup.getMenu().findItem(R.id.itemSleep) == null)
						popup.getMenu().add(0, R.id.itemSleep, 100, R.string.sleep_timer);
					popup.setOnMenuItemClickListener(this);
					popup.show();
				}
				v.setAlpha(.4f);
			}
			break;
		}
		return true;
	}

	/**
	 * Acts on the track shown on the current page and returns true whenever that page has a track,
	 * even if no case matches the item.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (tracks != null && viewPager.getChildCount() >= 0
                && tracks.size() > viewPager.getCurrentItem()) {
            final int index = viewPager.getCurrentItem();
            // The acted-on track is the one shown on the pager page, mapped through the shuffle order.
            int trackIndex = index;
            if (PlayingService.shuffle && PlayingService.shuffleOrder.size() == tracks.size()) {
                trackIndex = (Integer) PlayingService.shuffleOrder.get(index);
            }
            final Audio audio = (Audio) tracks.get(trackIndex);
			switch (item.getItemId()) {
			case R.id.itemToPlaylist:
				if (BackgroundTask.running) {
					ToastUtils.showPleaseWait(getActivity());
					break;
				}
				ArrayList<Audio> list = new ArrayList<Audio>();
				list.add(audio);
				ToPlaylistDialog.newInstance(list).show(getFragmentManager(),
						"ToPlaylistDialog");
				break;
			case R.id.itemDeleteFile:
				if (BackgroundTask.running) {
					ToastUtils.showPleaseWait(getActivity());
					break;
				}
				// A failed delete still counts as success if the file no longer exists.
				if (!new File(audio.getPath()).delete() && new File(audio.getPath()).exists()) {
					ToastUtils.showToast(R.string.error, getActivity());
					break;
				}
				int shuffledIndex = index;
				// With shuffle on, the track at the mapped index is removed, along with the page's
				// entry in shuffleOrder. For example, with order [2, 0, 1] on page 0, tracks[2] is
				// removed, and the order becomes [0, 1].
				if (PlayingService.shuffle) {
					shuffledIndex = (Integer) PlayingService.shuffleOrder.get(index);
					tracks.remove(shuffledIndex);
					PlayingService.shuffleOrder.remove(index);
				} else {
					tracks.remove(index);
				}
				pagerAdapter.notifyDataSetChanged();
                MainActivity act = getMainActivity();

				PlaylistDatabase db = PlaylistDatabase.getInstance();
				// The path is removed from the "alltracks" table and from MediaStore, so library
				// lists stop showing the deleted file.
				db.database.delete("alltracks", "_data = ?", new String[]{audio.getPath()});
				ContentResolver resolver = act.getContentResolver();
				resolver.delete(MediaStore.Audio.Media
								.EXTERNAL_CONTENT_URI, "_data = ?", new String[]{audio.getPath()});
				if (act.refreshListener!=null)
					act.refreshListener.onRepeatChanged(true);
				// The track that moved into the removed slot is loaded when one exists.
				if (tracks.size() > index) {
                    act.loadTrack(index);
					updateCurrentTrack();
                }

				break;
			// Removes the track from the list in the playlist database under the phone title, then
			// from the shown list; the page-change branch below decides between loading and just
			// updating the queue.
			case R.id.itemDeleteTrack:
                act = getMainActivity();
				if (BackgroundTask.running) {
					ToastUtils.showPleaseWait(act);
					break;
				}
                PlaylistDatabase.getInstance().removeTrack(audio,
						AppUtils.getPhoneTitle(act));
				if (PlayingService.shuffle) {
					shuffledIndex = (Integer) PlayingService.shuffleOrder.get(index);
					tracks.remove(shuffledIndex);
					PlayingService.shuffleOrder.remove(index);
				} else {
					tracks.remove(index);
				}
				if (act.refreshListener!=null)
					act.refreshListener.onRepeatChanged(true);
				// If the pager still shows the removed index, the track now at that index is
				// loaded; otherwise the service queue is replaced and the current page kept.
				if (tracks.size() > viewPager.getCurrentItem()) {
					if (viewPager.getCurrentItem() == index) {
						act.loadTrack(index);
					} else {
						PlayingService.setPlaylist(tracks, viewPager.getCurrentItem());
					}
					updateCurrentTrack();
				}
				pagerAdapter.notifyDataSetChanged();
				break;
			case R.id.itemLike:
				AbstractVkListFragment.addAudioToVk(audio, getActivity(),this);
				break;
			case R.id.itemToPlaylistFast:
				list = new ArrayList<Audio>();
				list.add(audio);
				ToVkPlaylistDialog.newInstance(list, false).show(getFragmentManager(),
						"ToVkPlaylistDialog");
				break;
			case R.id.itemDownload:
            	downloadTrack(audio);
				break;
			// The task gets the audio id; its result arrives later, so the callback checks
			// availability and the list size again before removing the captured index.
			case R.id.itemDislike:
					AddFriendTask task = new AddFriendTask(getActivity());
					task.setListener(new TaskListener() {
							@Override
							public void onResult(Object result) {
								onDislikeResult((Boolean)result);
							}
							
							public void onDislikeResult(Boolean result) {
                        if (isUnavailable()) return;
								if (result) {
                            MainActivity act = getMainActivity();
                            ToastUtils.showToast(R.string.successfully, act);
                            if (tracks == null ||
                                    tracks.size() <= index) return;
                            if (PlayingService.shuffle) {
                                int shuffledIndex = (Integer) PlayingService.shuffleOrder.get(index);
                                tracks.remove(shuffledIndex);
                                PlayingService.shuffleOrder.remove(index);
                            } else {
                                tracks.remove(index);
                            }
                            if (act.refreshListener!=null)
                                act.refreshListener.onRepeatChanged(true);
                            if (tracks.size() > viewPager.getCurrentItem()) {
                                if (viewPager.getCurrentItem() == index) {
                                    act.loadTrack(index);
                                } else {
                                    PlayingService.setPlaylist(tracks, viewPager.getCurrentItem());
                                }
                                updateCurrentTrack();
                            }
                            pagerAdapter.notifyDataSetChanged();
                        }
                        else
                            ToastUtils.showToast(R.string.error, getActivity());
							}

							@Override
							public void onError(String message) {
								if (!isUnavailable()) {
									ToastUtils.showToast(getString(R.string.error) + ": " +
											message, getActivity());
								}
							}
						});
					// Runs on the thread-pool executor, so it does not wait behind other
					// AsyncTasks on the serial executor.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Long)audio.getId());
				break;
			case R.id.itemMoveToAlbum:
				ArrayList<Audio> singleTrack = new ArrayList<>();
				singleTrack.add(audio);
				ToVkPlaylistDialog.newInstance(singleTrack, false).show(getFragmentManager(),
                        "ToVkPlaylistDialog");
				break;
			// Tags are edited only for files that pass MainActivity.isValidTags; the dialog
			// reports changes through onAudioChanged.
			case R.id.itemInfo:
				if (MainActivity.isValidTags(audio.getPath())) {
					InfoDialog info = InfoDialog.newInstance(audio, index);
					info.setUpdateListener(this);
					info.show(getFragmentManager(), "InfoDialog");
				} else {
					ToastUtils.showToast(getString(R.string.error) + " Invalid file", getActivity());
				}
				break;
			case R.id.itemShare:
				ShareDialog.newInstance(audio, false).show(getFragmentManager(), "ShareDialog");
				break;
			case R.id.itemGetLiricks:
				LyricsDialog.newInstance(audio).show(getFragmentManager(), "LyricsDialog");
				break;
            case R.id.itemCover:
                CoversDialog.newInstance(audio, index).show(getFragmentManager(), "CoversDialog");
                break;
            case R.id.itemSetAsRingtone:
                AppUtils.setAsRingtone(audio);
                break;
            // This item is added to every popup in onTouch, even when the inflated menu lacks it.
            case R.id.itemSleep:
                getMainActivity().sleepDialog.show(getFragmentManager(), "SleepDialog");
                break;
			}
			return true;
		}
		return false;
	}

	/**
	 * Stops with an error toast if a cached copy exists. Otherwise, the VK item chosen in the
	 * settings decides which preference gives the user title. With "no_ask_pre_download" set,
	 * DownloadingService starts at once; otherwise PreDownloadDialog asks first.
	 */
	public void downloadTrack(Audio track) {
		Activity activity = getActivity();
		if (MusicDatabase.getInstance().hasCachedTrack(track.getArtist(), track.getTitle())) {
			// Action with cached track
			ToastUtils.showToast(getString(R.string.error) + ": Track is already " +
					"downloaded", activity);
		} else {
			SharedPreferences pref = AppUtils.getSettingsPrefs(activity);
            ItemsList vkItem = AppUtils.getVkItem(pref);
            String userTitle;
            if (vkItem.equals(ItemsList.SearchVk)){
				// Search vk
				userTitle = pref.getString("title_vk",null);
			} else {
				userTitle = pref.getString("search_vk",null);
			}
			SharedPreferences prefs = SettingsFragment.getPreferences((Context) activity);
			if (prefs.getBoolean("no_ask_pre_download", false)) {
				boolean noExt = prefs.getBoolean("download_no_ext", false);
				Intent i = new Intent(activity, DownloadingService.class);
				i.setAction("act_download_one");
				i.putExtra("download", new DownloadData(track, noExt,
						vkItem.ordinal(), userTitle));
				activity.startService(i);
			} else {
				PreDownloadDialog preDownloadDialog = PreDownloadDialog.createForTrack(track, vkItem,
						userTitle);
				preDownloadDialog.show(getFragmentManager(), "PreDownloadDialog");
			}
		}
	}

	/**
	 * A click with no track on the current page does nothing.
	 */
	@Override
	public void onClick(View v) {
		if (tracks.size() <= viewPager.getCurrentItem()) {
            return;
        }
		switch (v.getId()) {
		case R.id.imageCPlay:
        case R.id.imagePlay:
			MainActivity activity = getMainActivity();
            // With an empty service queue, this list becomes the queue and isPlaying is set before
            // loading. The restored track resumes at its saved position, as a headset click does.
            if (PlayingService.playlist == null || PlayingService.playlist.size() == 0) {
                SharedPreferences prefs = SettingsFragment.getAppPreferences();
                int page = viewPager.getCurrentItem();
                // For example, when page 3 matches the saved "index_track" of 3, playback starts
                // at the saved "Stellio.CurTime"; any other page starts at 0.
                activity.playQueue(tracks, page, page == prefs.getInt("index_track", 0) ? prefs.getInt("Stellio.CurTime", 0) : 0);
            } else {
                activity.playTrack();
            }

			break;
        case R.id.imageCPrevious:
        case R.id.imagePrevious:
			playPrevious();
			break;
        case R.id.imageCNext:
        case R.id.imageNext:
			playNext();
			break;
        case R.id.imageDownloaded:
            activity = getMainActivity();
			// The button only acts when selected, which means a cached copy was found; the track
			// is taken from the service's current index.
			boolean cached = downloadedButton.isSelected();
            if (cached) {
                MusicDatabase db = MusicDatabase.getInstance();
                Audio audio = (Audio) tracks.get(PlayingService.getCurrentIndex());
                String path = db.getCachedTrackPath(audio.getArtist(),
                        audio.getTitle());
                // A missing path means the selected state no longer matches the database, so the
                // selection is cleared.
                if (path == null) {
					ToastUtils.showToast(R.string.error, activity);
					downloadedButton.setSelected(false);
                    break;
                }

                // With "cache_no_ask" set, the file is deleted at once; the "alltracks" row is
                // removed only when no background task is running, and playback is then refreshed.
                // Otherwise DeleteCashDialog asks first.
                if (SettingsFragment.getPreferences((Context) activity).
                        getBoolean("cache_no_ask", false)) {
                    if (new File(path).delete()) {
                        db.removeCachedTrackByPath(path);
                        if (!BackgroundTask.running) {
                            PlaylistDatabase.getInstance().database.delete("alltracks", "_data" +
                                    " = ?", new String[]{path});
                        }
                        activity.refreshPlayback();
                    } else {
						ToastUtils.showToast(R.string.error, activity);
                    }
                } else {
                    DeleteCashDialog deleteCashDialog = DeleteCashDialog
                            .newInstance(path);
                    deleteCashDialog.show(getFragmentManager(), "DeleteCacheDialog");
                }
            }
            break;
		}
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passing null removes all pending messages and runnables, including a scheduled loadTrack
        // and holdRunnable, so none of them touch views after this point.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Recycles every cached bitmap except the one still on screen, skipping those already
     * recycled, then drops the references and clears the cache.
     */
    @Override
    public void onDetach() {
        super.onDetach();
		int count = 0;
		for (CoverEntry entry : (Collection<CoverEntry>) colorCache.values()) {
			if (entry != null && entry.bitmap != null && !entry.bitmap.isRecycled() &&
					(currentBitmap == null || entry.bitmap != currentBitmap)) {
				entry.bitmap.recycle();
				count++;
			}
		}
		currentBitmap = null;
		colorCache.clear();
	}
}
