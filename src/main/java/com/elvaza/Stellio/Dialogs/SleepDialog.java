/*
 * Lets the user set a sleep timer by minutes, by track count, or both, and shows or cancels an
 * active one. The minute countdown lives in the static sleepTimer, so it outlives any one dialog
 * instance; the track count lives in PlayingService.sleepTarget, where 519815 means unset. A
 * single button toggles: if either timer is active it clears both, otherwise it starts whichever
 * seek bars are nonzero. Each countdown tick calls onTick, which rewrites the status text and
 * moves the bars; onViewCreated reattaches this dialog as tick listener and onDestroyView detaches
 * it.
 */
package com.elvaza.Stellio.Dialogs;

import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.Services.PlayingService;

public class SleepDialog extends DialogFragment implements View.OnClickListener, TickListener {
	private Button sleepButton;
    private SeekBar trackSeekBar;
    private SeekBar minSeekBar;
    TextView seekTrackText;
    TextView seekMinText;
    TextView titleMinText;
    TextView titleTrackText;
    private TextView minMaxText;
    private TextView trackMaxText;
    private TextView timerStateText;
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SleepSeekBarListener(this);
    /**
     * Static so a running countdown survives the dialog being closed and reopened; null means no
     * minute timer is running.
     */
    public static SleepTimer sleepTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	View view = inflater.inflate(R.layout.dialog_sleep, container, false);
    	sleepButton = (Button)view.findViewById(R.id.buttonSleep);
    	sleepButton.setOnClickListener(this);
    	
    	// Window features must be requested before the dialog's content is set, which is why this
    	// happens while the view is being created.
    	getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        seekTrackText = (TextView) view.findViewById(R.id.textSeekTrack);
        seekMinText = (TextView) view.findViewById(R.id.textSeekMin);
        titleMinText = (TextView) view.findViewById(R.id.textTitleMin);
        titleTrackText = (TextView) view.findViewById(R.id.textTitleTrack);
        timerStateText = (TextView) view.findViewById(R.id.textTimerState);
        minMaxText = (TextView) view.findViewById(R.id.textMinMax);
        trackMaxText = (TextView) view.findViewById(R.id.textTrackMax);

        trackSeekBar = (SeekBar) view.findViewById(R.id.seekTrack);
        trackSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // Range 0 to 20 tracks; if both bars are at 0, onClick starts nothing.
        trackSeekBar.setMax(20);

        minSeekBar = (SeekBar) view.findViewById(R.id.seekMin);
        minSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // Range 0 to 60 minutes, the cap that showTimerText keeps to when it rounds minutes up.
        minSeekBar.setMax(60);

        return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Uses the fixed dimension width unless the screen is not wider than it, in which case the
        // dialog fills the screen width.
        int scaledWidth = Math.round(getResources().getDimension(R.dimen.new_playlist_width));
        if (scaledWidth>=NewPlaylistDialog.getScreenWidth(getActivity()))
        	params.width = WindowManager.LayoutParams.MATCH_PARENT;
        else
        	params.width = scaledWidth;
        window.setAttributes(params);
    }
    
    @Override
    public void onClick(View view) {
    	int target = PlayingService.sleepTarget;
    	// 519815 means no track-count timer is set
    	if (sleepTimer != null || target != 519815){
            // Clears both kinds of timer: the track count is reset to the unset value here and the
            // minute countdown is cancelled just below.
            PlayingService.setSleepTimer(519815);
            setControlsEnabled(true);
            timerStateText.setText(getString(R.string.timer_unset));

            if (sleepTimer != null) {
                sleepTimer.cancel();
                sleepTimer = null;
            }
    	}
    	else {
	    	// When both bars read 0, nothing is started and the controls stay enabled.
	    	int minutes = minSeekBar.getProgress();
	    	int trackCount = trackSeekBar.getProgress();
	        if (minutes != 0 || trackCount != 0) {
	            startSleepTimer(minutes, trackCount);
	            setControlsEnabled(false);
	        }
    	}
    }

    /**
     * Switches the controls between editable and locked: enabled uses the normal text colour and
     * full opacity, disabled greys the labels and drops the bars to 0.55 alpha; the button label
     * flips between R.string.enable and R.string.disable.
     */
    private void setControlsEnabled(boolean enable) {
        Resources resources = getResources();
        if (enable) {
            sleepButton.setText(R.string.enable);
            titleTrackText.setTextColor(resources.getColor(R.color.equalizer_text));
            titleMinText.setTextColor(resources.getColor(R.color.equalizer_text));
            seekMinText.setTextColor(resources.getColor(R.color.equalizer_text));
            trackMaxText.setTextColor(resources.getColor(R.color.equalizer_text));
            seekTrackText.setTextColor(resources.getColor(R.color.equalizer_text));
            minMaxText.setTextColor(resources.getColor(R.color.equalizer_text));
            titleMinText.setTextColor(resources.getColor(R.color.equalizer_text));
            minSeekBar.setAlpha(1.0f);
            trackSeekBar.setAlpha(1.0f);
        }
        else {
            sleepButton.setText(R.string.disable);
            titleTrackText.setTextColor(resources.getColor(R.color.timer_diactivated));
            titleMinText.setTextColor(resources.getColor(R.color.timer_diactivated));
            seekMinText.setTextColor(resources.getColor(R.color.timer_diactivated));
            trackMaxText.setTextColor(resources.getColor(R.color.timer_diactivated));
            minMaxText.setTextColor(resources.getColor(R.color.timer_diactivated));
            seekTrackText.setTextColor(resources.getColor(R.color.timer_diactivated));
            titleMinText.setTextColor(resources.getColor(R.color.timer_diactivated));
            minSeekBar.setAlpha(0.55f);
            trackSeekBar.setAlpha(0.55f);
        }
        trackSeekBar.setEnabled(enable);
        minSeekBar.setEnabled(enable);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyThumbTint(PlaybackFragment.currentColorFilter);
        // Runs on every creation, including when the view is rebuilt from saved state.
        refreshTimerState();
    }

    /**
     * Rebuilds the display from whichever timer is active and registers this instance for ticks,
     * since a new dialog may be showing a countdown started by an earlier one.
     */
    public void refreshTimerState() {
        if (sleepTimer != null || PlayingService.sleepTarget != 519815) {
            if (sleepTimer != null)
                sleepTimer.setTickListener(this);

            showRemaining();
            setControlsEnabled(false);
        } else {
            timerStateText.setText(getString(R.string.timer_unset));
            setControlsEnabled(true);
        }
    }

    /**
     * With no minute timer, 0 is passed so showTimerText falls through to the track-only or unset
     * branch.
     */
    public void showRemaining(){
    	long millis = 0;
        if (sleepTimer != null) {
            millis = sleepTimer.getMillisLeft();
        }
        showTimerText(millis);
    }
    
    /**
     * Chooses one of four texts by which timers are active: both, minutes only, tracks only, or
     * none. Tracks left is target minus sleepCount, e.g. target 10 with count 3 shows 7.
     */
    public void showTimerText(long leftMillis){
    	int trackTarget = PlayingService.sleepTarget;
        int trackCurrent = PlayingService.sleepCount;
    	if (leftMillis!=0 && trackTarget!=519815){
    		int trackLeft = trackTarget-trackCurrent;
            // Division truncates, so one is added to round up: 150000 ms gives 2 and shows 3.
            // Exactly 60 whole minutes is not incremented, keeping the value within the bar's
            // maximum of 60.
            int minutes = (int)leftMillis/60000;
            if (minutes!=60) minutes += 1;
            timerStateText.setText(getString(R.string.before_sleep)+" "+trackLeft+" "+getString(R.string.tracksof)+" "+getString(R.string.or)+" "+minutes+" "+getString(R.string.minof));
            // Setting progress also fires SleepSeekBarListener, so the bar labels follow the
            // remaining amounts.
            minSeekBar.setProgress(minutes);
            trackSeekBar.setProgress(trackLeft);
    	}
    	else if (leftMillis!=0){
    		int minutes = (int)leftMillis/60000;
    		if (minutes!=60) minutes += 1;
    		timerStateText.setText(getString(R.string.before_sleep)+" "+minutes+" "+getString(R.string.minof));
    		minSeekBar.setProgress(minutes);
    	}
    	else if (trackTarget!=519815){
    		int trackLeft = trackTarget-trackCurrent;
    		timerStateText.setText(getString(R.string.before_sleep)+" "+trackLeft+" "+getString(R.string.tracksof));
    		trackSeekBar.setProgress(trackLeft);
    	}
    	else 
    		timerStateText.setText(getString(R.string.timer_unset));
    }

    /**
     * Tints the progress layer of both bars and the background layer of each bar's thumb with the
     * given filter; the thumb drawable is loaded once per bar and then assigned to it.
     */
    public void applyThumbTint(ColorFilter filter) {
        LayerDrawable progressDrawable = (LayerDrawable) trackSeekBar.getProgressDrawable();
            progressDrawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(filter);

        progressDrawable = (LayerDrawable) minSeekBar.getProgressDrawable();
            progressDrawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(filter);

        LayerDrawable trackThumbDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.dr_thumb_sleep);
        trackThumbDrawable.findDrawableByLayerId(R.id.background).setColorFilter(filter);

        LayerDrawable minThumbDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.dr_thumb_sleep);
        minThumbDrawable.findDrawableByLayerId(R.id.background).setColorFilter(filter);

        minSeekBar.setThumb(minThumbDrawable);
        trackSeekBar.setThumb(trackThumbDrawable);
    }

    /**
     * Starts a one-second-tick countdown only if minutes is nonzero and hands the track count to
     * PlayingService only if it is nonzero; e.g. 5 and 0 gives a 300000 ms countdown and leaves
     * the track target as it was. The status is drawn once right away instead of waiting for the
     * first tick.
     */
    private void startSleepTimer(int minutes, int trackCount) {
        if (minutes != 0) {
            sleepTimer = new SleepTimer(minutes * 60000L, 1000L);
            sleepTimer.setTickListener(this);
            sleepTimer.start();
        }
        if (trackCount != 0) {
            PlayingService.setSleepTimer(trackCount);
        }
        showTimerText(minutes * 60000L);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the listener is detached so ticks no longer reach this view's TextViews; the
        // countdown itself keeps running.
        if (sleepTimer != null) {
            sleepTimer.setTickListener(null);
        }
    }

    /**
     * Receives the remaining milliseconds once per second from the countdown.
     */
    @Override
    public void onTick(long millis) {
        showTimerText(millis);
    }

}
