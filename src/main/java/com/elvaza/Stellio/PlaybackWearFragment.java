/*
 * Drives the playback screen: track text, a play button, loop and shuffle toggles, and a seek bar
 * whose position also splits the width of two background views. The host MainWearActivity feeds it
 * phone state through the on... methods and receives commands through its sendMessage; touches are
 * offered to the activity's onTouch first. While a track is playing and its total time is known, a
 * background thread wakes about once a second and posts to handler, which advances mCurTime by
 * timeVelocity and redraws the time text and seek bar. setProgress starts that thread, and
 * pausing, onStop or a zero total time stop it.
 */
package com.elvaza.Stellio;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.elvaza.Stellio.Helpers.DebugLog;

public class PlaybackWearFragment extends Fragment implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, View.OnTouchListener {

	private SeekBar seekProgress;
	private TextView textProgress;
	private ImageView imagePlay, imageCircle, imageBackground;
	private View imageLoop, imageShuffle;
	/**
	 * Playback position in seconds as passed to secondsToTimer; it is a float so fractional
	 * timeVelocity steps add up.
	 */
	private float mCurTime;
	private boolean mPlaying;
	private View viewLeftBg;
	private View viewRightBg;
	private boolean isShuffle;
	private boolean isLoop;
	private int mTotalTime;
	private int screenWidth;
	/**
	 * Seconds added to mCurTime on each handler tick; setVelocity sets it.
	 */
	public volatile float timeVelocity = 1.0f;
	private TextView textTitle;
	private TextView textArtist;
	private TextView textCount;
	/**
	 * Stays -1 until onTrackChanged or setCount supplies a real count.
	 */
	private int count = -1;
	/**
	 * Volatile because the update thread reads and clears it while the UI side starts and stops
	 * it.
	 */
	private volatile Thread updateThread = null;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// msg.what is never read, so every message counts as one tick; a zero total time stops
			// the thread instead of advancing.
			if (mTotalTime == 0) {
				stopUpdateThread();
			} else {
				// Example: mCurTime 90, mTotalTime 180 and timeVelocity 1.0 give 91 and a seek
				// position of 9100/180, truncated to 50. Once mCurTime passes mTotalTime the tick
				// returns before touching the views.
				mCurTime += timeVelocity;
				if (mTotalTime < mCurTime) {
					return;
				}
				textProgress.setText(WearUtils.secondsToTimer(mCurTime) + " | " + WearUtils.secondsToTimer(mTotalTime));
				int progress = mTotalTime == 0 ? 0 : (int)(mCurTime * 100 / mTotalTime);
				seekProgress.setProgress(progress);
			}
		}
	};

	public MainWearActivity getMA() {
		return ((MainWearActivity) getActivity());
	}

	/**
	 * Maps a 0 to 100 slider value to a speed, and both branches give 1.0 at 50. Above 50: 75
	 * gives 1 + 25/25 = 2.0 and 100 gives 3.0. Below 50: 0 gives 0.3 and 25 gives about 0.65.
	 */
	public void setVelocity(int progress) {
		if (progress > 50) {
			timeVelocity = 1 + (float)(progress - 50) / 25;
		}
		else if (progress < 50) {
			timeVelocity = 0.3f + (float)progress / 71.4285f;
		}
		else {
			timeVelocity = 1.0f;
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.rect_playback, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView(view);
		Point point = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(point);
		// Full display width, which onProgressChanged splits between the two background views.
		screenWidth = point.x;
	}

	private void initView(View view) {
		// The root view, seek bar, loop and shuffle get the activity's listener directly; next,
		// previous and the play frame use this fragment's onTouch, which asks the activity first.
		// The host must implement View.OnTouchListener or this cast throws.
		View.OnTouchListener onTouchListener = ((View.OnTouchListener) getMA());
		view.setOnTouchListener(onTouchListener);
		textProgress = (TextView) view.findViewById(R.id.textProgress);
		seekProgress = (SeekBar) view.findViewById(R.id.seekProgress);
		seekProgress.setOnSeekBarChangeListener(this);
		seekProgress.setOnTouchListener(onTouchListener);
		imagePlay = (ImageView) view.findViewById(R.id.imagePlay);
		imageShuffle = view.findViewById(R.id.imageShuffle);
		imageShuffle.setOnClickListener(this);
		imageShuffle.setOnTouchListener(onTouchListener);
		imageCircle = (ImageView) view.findViewById(R.id.imagePlayCircle);
		imageBackground = (ImageView) view.findViewById(R.id.imageBackground);
		imageLoop = view.findViewById(R.id.imageLoop);
		imageLoop.setOnClickListener(this);
		imageLoop.setOnTouchListener(onTouchListener);

		View imageNext = view.findViewById(R.id.imageNext);
		imageNext.setOnTouchListener(this);
		View imagePrevious = view.findViewById(R.id.imagePrevious);
		imagePrevious.setOnTouchListener(this);
		view.findViewById(R.id.framePlay).setOnTouchListener(this);

		viewLeftBg = view.findViewById(R.id.viewLeftBg);
		viewRightBg = view.findViewById(R.id.viewRightBg);

		textTitle = (TextView) view.findViewById(R.id.textTitle);
		textCount = (TextView) view.findViewById(R.id.textCount);
		textArtist = (TextView) view.findViewById(R.id.textArtist);
	}

	public void onTrackChanged(String title, String artist, int count, int currentnum, boolean playing) {
		// A count of -1 keeps the stored total. The playing flag is stored even before the views
		// exist, and then the view updates are skipped. currentnum is zero-based: 0 with a count
		// of 12 shows "1/12".
		if (count != -1) {
			this.count = count;
		}
		mPlaying = playing;
		if (imagePlay == null) {
			return;
		}
		imagePlay.setSelected(playing);
		textCount.setText((currentnum + 1) + "/" + this.count);
		textArtist.setText(artist);
		textTitle.setText(title);
	}



	@Override
	public void onClick(View v) {
		// The byte is computed from the old flag before the toggle, so it carries the new state:
		// turning loop on sends 1 and turning it off sends 0. Alpha 1.0 marks on and 0.3 marks
		// off.
		byte[] byteL;
		byte[] byteS;
		switch (v.getId()) {
			case R.id.imageLoop:
				byteL = new byte[1];
				byteL[0] = (byte)(isLoop ? 0 : 1);
				isLoop = !isLoop;
				imageLoop.setAlpha(isLoop ? 1.0f : 0.3f);
				getMA().sendMessage("/wloop", byteL);
				break;
			case R.id.imageShuffle:
				byteS = new byte[1];
				byteS[0] = (byte)(isShuffle ? 0 : 1);
				isShuffle = !isShuffle;
				imageShuffle.setAlpha(isShuffle ? 1.0f : 0.3f);
				getMA().sendMessage("/wshuffle", byteS);
				break;
		}
	}

	/**
	 * mPlaying is set before setProgress so that call starts the update thread, provided
	 * mTotalTime is not zero.
	 */
	public void onPlayPlaying(int curTime) {
		mCurTime = curTime;
		mPlaying = true;
		imagePlay.setSelected(true);
		DebugLog.log("onPlayPlaying mTotalTime = "+ mTotalTime);
		setProgress(mCurTime, mTotalTime, true);
	}

	public void onPausePlaying() {
		mPlaying = false;
		imagePlay.setSelected(false);
		stopUpdateThread();
	}

	/**
	 * Reverse of onClick's encoding: byte 1 means on and any other value means off; only data[0]
	 * is read.
	 */
	public void onLoopChange(byte[] data) {
		isLoop = data[0] == 1;
		imageLoop.setAlpha(isLoop ? 1.0f : 0.3f);
	}

	public void onShuffleChange(byte[] data) {
		isShuffle = data[0] == 1;
		imageShuffle.setAlpha(isShuffle ? 1.0f : 0.3f);
	}

	public void onSHLPChange(boolean loop, boolean shuffle) {
		isLoop = loop;
		imageLoop.setAlpha(isLoop ? 1.0f : 0.3f);
		isShuffle = shuffle;
		imageShuffle.setAlpha(isShuffle ? 1.0f : 0.3f);
	}

	public void onProgressChange(byte[] data) {
		// Needs eight bytes: the first four give the position and the next four the total, each
		// assembled by WearUtils.fromByteArray, and both end up in secondsToTimer through
		// setProgress.
		int progress = WearUtils.fromByteArray(data[0], data[1], data[2], data[3]);
		int totalTime = WearUtils.fromByteArray(data[4], data[5], data[6], data[7]);
		setProgress(progress, totalTime, true);
	}

	/**
	 * Runs for user drags and for setProgress calls, and the background split follows both: width
	 * 320 at progress 25 gives 80 and 240. Only a drag recomputes mCurTime, in whole seconds
	 * (total 200 at 37 gives 74), and sends "/wprogress" with the percentage rather than seconds.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int w1 = screenWidth * progress / 100;
		int w2 = screenWidth - w1;
		setWidth(w1, viewLeftBg);
		setWidth(w2, viewRightBg);
		if(fromUser) {
			mCurTime = mTotalTime * progress / 100;
			textProgress.setText(WearUtils.secondsToTimer(mCurTime) + " | " + WearUtils.secondsToTimer(mTotalTime));
		}
		if(fromUser) {
			getMA().sendMessage("/wprogress", WearUtils.toByteArray(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Stopping here keeps the thread from ticking while the fragment is stopped; onActivityCreated
	 * or the next setProgress with startUpdate starts it again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		stopUpdateThread();
	}

	private void startUpdateThread() {
		// At most one thread is started, because a new one is created only while the field is
		// null.
		DebugLog.log("startUpdateThread, updateThrread == null ? " + (updateThread == null));
		if (updateThread == null) {
			updateThread = new Thread(new Runnable() {
				@Override
				public void run() {
					DebugLog.log("update Thread Started");
					// Loops until interrupted or until the fragment has no activity; each pass
					// sleeps 999 ms and then posts one tick to handler, which does the UI work. An
					// interrupt during the sleep returns at once, leaving the field to
					// stopUpdateThread.
					while (!Thread.interrupted() && (getActivity() != null)) {
						try {
							int d = 999;
							Thread.sleep(d);
						} catch (InterruptedException e) {
							DebugLog.log("InterruptedException " + e.getMessage());
							return;
						}
						handler.sendEmptyMessage(123);
					}
					// Clears the field only if it still refers to this thread, so a newer thread
					// started after a stop keeps its reference.
					if (updateThread == Thread.currentThread()) {
						updateThread = null;
					}
					DebugLog.log("updateThread stopped");
				}
			});
			updateThread.start();
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Resumes ticking when state set before the activity existed says a track is playing with
		// a known length.
		if (mTotalTime !=0 && mPlaying) {
			startUpdateThread();
		}
	}

	/**
	 * The field is nulled right after the interrupt, so startUpdateThread can start a fresh thread
	 * at once while the old one winds down.
	 */
	private void stopUpdateThread() {
		DebugLog.log("stopUpdateThread called updateThread == null " + (updateThread == null));
		if (updateThread != null) {
			updateThread.interrupt();
			updateThread = null;
		}
	}

	/**
	 * Percent example: 45 of 180 gives 25. A zero total shows 0 and never starts the thread, and
	 * startUpdate has effect only while mPlaying is true.
	 */
	public void setProgress(float progress, int totalTime, boolean startUpdate) {
		mCurTime = progress;
		mTotalTime = totalTime;
		DebugLog.log("setProgress called totalTime = " + totalTime + " mPlaying = " + mPlaying + " startUpdate = " + startUpdate);
		int prog = (totalTime == 0) ? 0 : (int)(100 * progress / totalTime);
		textProgress.setText(WearUtils.secondsToTimer(mCurTime) + " | " + WearUtils.secondsToTimer(mTotalTime));
		seekProgress.setProgress(prog);
		if (mPlaying && startUpdate && totalTime != 0) {
			startUpdateThread();
		}
	}

	/**
	 * The new width takes effect through setLayoutParams, which also requests a new layout.
	 */
	private static void setWidth(int w, View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.width = w;
		view.setLayoutParams(lp);
	}

	public void onGetImage(Bitmap bitmap, ColorFilter filter, int color) {
		if (bitmap == null) {
			imageBackground.setImageResource(R.drawable.fallback_cover);
		} else {
			imageBackground.setImageBitmap(bitmap);
		}
		imageCircle.getBackground().setColorFilter(filter);
		seekProgress.getProgressDrawable().setColorFilter(filter);
		// Keeps the color's RGB and forces the alpha to 0x1a: 0xFF336699 becomes 0x1A336699.
		viewLeftBg.setBackgroundColor(0x1a000000 | (0x00ffffff & color));
	}

	/**
	 * Acts only when the activity's onTouch returns false, and returns true either way so the view
	 * receives the rest of the gesture. The play frame scales to 1.15x and rests at alpha 0.6; the
	 * other buttons scale to 1.3x and rest at 0.5. A release sends the matching command.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!getMA().onTouch(v, event)) {
			int action = event.getActionMasked();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					if (v.getId() == R.id.framePlay){
						v.setScaleX(1.15f);
						v.setScaleY(1.15f);
					} else {
						v.setScaleX(1.3f);
						v.setScaleY(1.3f);
					}
					v.setAlpha(0.85f);
					break;
				case MotionEvent.ACTION_UP:
					switch (v.getId()){
						case R.id.imagePrevious:
							v.setAlpha(0.5f);
							getMA().sendMessage("/wprevious");
							break;
						case R.id.imageNext:
							v.setAlpha(0.5f);
							getMA().sendMessage("/wnext");
							break;
						case R.id.framePlay:
							v.setAlpha(0.6f);
							getMA().sendMessage("/wplay");
							break;
					}
					v.setScaleX(1.0f);
					v.setScaleY(1.0f);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					if (v.getId() == R.id.framePlay) {
						v.setAlpha(0.6f);
					} else {
						v.setAlpha(0.5f);
					}
					v.setScaleX(1.0f);
					v.setScaleY(1.0f);
			}
		}
		return true;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
