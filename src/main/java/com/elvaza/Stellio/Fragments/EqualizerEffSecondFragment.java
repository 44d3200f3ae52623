/*
 * Drives the second effects page of the equalizer, which has three linear seek bars, three
 * circular level dials and five toggles. Each control is mirrored in a preferences store and
 * pushed to the shared player in PlayingService. onCreateView binds the views and obtains the
 * preferences, and onActivityCreated must run after it to restore stored values and the preset
 * title. A toggle click, a dial angle change or a bar release saves the value and switches the
 * preset title to the unsaved string. Presets live in MusicDatabase and are named or picked
 * through NewPlaylistDialog and PresetsDialog, which call back into the listener methods here.
 */
package com.elvaza.Stellio.Fragments;

import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.NamedData;
import com.elvaza.Stellio.Datas.PresetSettingsData;
import com.elvaza.Stellio.Dialogs.NewPlaylistDialog;
import com.elvaza.Stellio.Dialogs.PresetListener;
import com.elvaza.Stellio.Dialogs.PresetsDialog;
import com.elvaza.Stellio.Dialogs.StringActionListener;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Views.CircularSeekBar;
import com.elvaza.Stellio.Views.CircularSeekBarListener;

public class EqualizerEffSecondFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, StringActionListener, PresetListener, CircularSeekBarListener {
	/**
	 * Assigned in onCreateView from the host's preferences. Every read and write on this page goes
	 * through it, so nothing here may touch it before the view is created.
	 */
	private SharedPreferences prefs;
	/**
	 * Mirrors the "preset_name_effsecond" entry and the host title. It is compared against the
	 * unsaved string so that the unsaved state is written only once per run of edits.
	 */
	private String presetName;

    /**
     * Linear bars persisted as the ints "equal21" to "equal23"; their labels are label21 to
     * label23.
     */
    SeekBar equalizerBar21;
    SeekBar equalizerBar22;
    SeekBar equalizerBar23;

    TextView textValue24;
    TextView textValue25;
    TextView textValue26;

    View toggle24;
    View toggle25;
    View toggle26;
    View toggle27;
    View toggle28;

    /**
     * Dials persisted as the floats "equalF24" to "equalF26". Each is enabled only while toggle24
     * to toggle26 respectively is selected.
     */
    CircularSeekBar circularBar24;
    CircularSeekBar circularBar25;
    CircularSeekBar circularBar26;

    TextView label21;
    TextView label22;
    TextView label23;
	
	/**
	 * Returns the five stored toggle states in the order "btn24" to "btn28", so index 0 is
	 * toggle24 and index 4 is toggle28. A key that was never written reads as false.
	 */
	public static boolean[] readToggleStates(SharedPreferences prefs) {
		boolean[] states = new boolean[5];
		for (int i = 0; i < 5; i++) {
			states[i] = prefs.getBoolean("btn"+(i+24), false);
		}
		return states;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Builds and wires the page only; restoring stored values is left to onActivityCreated,
		// which relies on prefs being set here first.
		View rootView = inflater.inflate(R.layout.equalizer_effects2, container, false);

		prefs = EqualizerHostFragment.getBoundsPreferences(getActivity());
		
		equalizerBar21 = (SeekBar) rootView.findViewById(R.id.equal21);
		equalizerBar22 = (SeekBar) rootView.findViewById(R.id.equal22);
        equalizerBar23 = (SeekBar) rootView.findViewById(R.id.equal23);

        circularBar24 = (CircularSeekBar) rootView.findViewById(R.id.seekEqual24);
        circularBar25 = (CircularSeekBar) rootView.findViewById(R.id.seekEqual25);
        circularBar26 = (CircularSeekBar) rootView.findViewById(R.id.seekEqual26);

        label21 = (TextView) rootView.findViewById(R.id.text21);
        label22 = (TextView) rootView.findViewById(R.id.text22);
        label23 = (TextView) rootView.findViewById(R.id.text23);

        textValue24 = (TextView) rootView.findViewById(R.id.text24);
        textValue25 = (TextView) rootView.findViewById(R.id.text25);
        textValue26 = (TextView) rootView.findViewById(R.id.text26);

        toggle24 = rootView.findViewById(R.id.button24);
        toggle25 = rootView.findViewById(R.id.button25);
        toggle26 = rootView.findViewById(R.id.button26);
        toggle27 = rootView.findViewById(R.id.button27);
        toggle28 = rootView.findViewById(R.id.button28);

        toggle24.setOnClickListener(this);
        toggle25.setOnClickListener(this);
        toggle26.setOnClickListener(this);
        toggle27.setOnClickListener(this);
        toggle28.setOnClickListener(this);

        // The six arrow views share arrowListener, which tells them apart by view id.
        rootView.findViewById(R.id.text21Left).setOnClickListener(arrowListener);
        rootView.findViewById(R.id.text21Right).setOnClickListener(arrowListener);
        rootView.findViewById(R.id.text22Left).setOnClickListener(arrowListener);
        rootView.findViewById(R.id.text22Right).setOnClickListener(arrowListener);
        rootView.findViewById(R.id.text23Left).setOnClickListener(arrowListener);
        rootView.findViewById(R.id.text23Right).setOnClickListener(arrowListener);

        circularBar24.setSeekBarChangeListener(this);
        circularBar25.setSeekBarChangeListener(this);
        circularBar26.setSeekBarChangeListener(this);
		
		equalizerBar21.setOnSeekBarChangeListener(this);
		equalizerBar22.setOnSeekBarChangeListener(this);
        equalizerBar23.setOnSeekBarChangeListener(this);

		return rootView;
	}
	
	/**
	 * Tints the progress layer of each bar and dial with the given filter. The thumb drawable is
	 * loaded again for each bar and its background layer is tinted before it is set.
	 */
	public void applyColorFilter(ColorFilter filter){
        circularBar24.setProgressColor(filter);
        circularBar25.setProgressColor(filter);
        circularBar26.setProgressColor(filter);

        ((LayerDrawable) equalizerBar21.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress).setColorFilter(filter);
        ((LayerDrawable) equalizerBar22.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress).setColorFilter(filter);
        ((LayerDrawable) equalizerBar23.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress).setColorFilter(filter);

        LayerDrawable clone = (LayerDrawable) getResources().getDrawable(R.drawable.dr_thumb_sleep);
        clone.findDrawableByLayerId(R.id.background).setColorFilter(filter);
        equalizerBar21.setThumb(clone);

        clone = (LayerDrawable) getResources().getDrawable(R.drawable.dr_thumb_sleep);
        clone.findDrawableByLayerId(R.id.background).setColorFilter(filter);
        equalizerBar22.setThumb(clone);

        clone = (LayerDrawable) getResources().getDrawable(R.drawable.dr_thumb_sleep);
        clone.findDrawableByLayerId(R.id.background).setColorFilter(filter);
        equalizerBar23.setThumb(clone);
    }

    /**
     * Maps bar progress to a factor shown as "xN.NN", with 50 giving exactly 1. Above 50 it climbs
     * by 1 per 25 steps, so 75 gives 2.0 and 100 gives 3.0. Below 50 it rises from 0.3 at 0, so 25
     * gives 0.3 + 25/71.4285, which is 0.65.
     */
    public static float progressToMultiplier(int progress) {
        float factor;
        if (progress > 50) {
            factor = 1f + ((float)progress - 50f)/25f;
        } else if (progress < 50) {
            //From 0.3f to 1f
            factor = 0.3f + (float)progress/71.4285f;
        } else {
            factor = 1f;
        }
        return factor;
    }

    private void showMultiplierText(int progress) {
        label21.setText(String.format("x%.2f", progressToMultiplier(progress)));
    }

    private void showGainText(int progress) {
        // Linear map with 50 at zero, so 0 gives -12.0, 50 gives 0.0 and 100 gives 12.0.
        float level = progress * 6f / 25f - 12f;
        label22.setText(String.format("%.1f", level));
    }

    private void showOffsetText(int progress) {
        // Centred on 50 in steps of two, so 0 shows -100, 50 shows 0 and 75 shows 50.
        label23.setText(String.valueOf(progress * 2 - 100));
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        // PlaybackFragment.currentColorFilter is passed straight to applyColorFilter.
        applyColorFilter(PlaybackFragment.currentColorFilter);

        boolean[] toggleStates = readToggleStates(prefs);

        int value21 = prefs.getInt("equal21", 50);
        int value22 = prefs.getInt("equal22", 50);
        int value23 = prefs.getInt("equal23", 50);

        // SeekBar.setProgress reports fromUser as false, which onProgressChanged ignores. The
        // restore therefore sends nothing to the player, and the labels are set by hand on the
        // next lines.
        equalizerBar21.setProgress(value21);
        equalizerBar22.setProgress(value22);
        equalizerBar23.setProgress(value23);
        showMultiplierText(value21);
        showGainText(value22);
        showOffsetText(value23);

        // The dial is enabled from the stored toggle before its level is set. onProgressChanged2
        // ignores disabled dials.
        circularBar24.setEnabled(toggleStates[0]);
        toggle24.setSelected(toggleStates[0]);

        circularBar25.setEnabled(toggleStates[1]);
        toggle25.setSelected(toggleStates[1]);

        circularBar26.setEnabled(toggleStates[2]);
        toggle26.setSelected(toggleStates[2]);

        // A dial level that was never stored reads as 0.
        float value24 = prefs.getFloat("equalF24", 0);
        circularBar24.setProgress(value24, false);
        textValue24.setText(EqualizerEffFirstFragment.formatLevel(value24));

        float value25 = prefs.getFloat("equalF25", 0);
        circularBar25.setProgress(value25, false);
        textValue25.setText(EqualizerEffFirstFragment.formatLevel(value25));

        float value26 = prefs.getFloat("equalF26", 0);
        circularBar26.setProgress(value26, false);
        textValue26.setText(EqualizerEffFirstFragment.formatLevel(value26));

        // toggle27 and toggle28 have no dial, so only their selection is restored.
        toggle27.setSelected(toggleStates[3]);
        toggle28.setSelected(toggleStates[4]);

        //Preset title
        presetName = prefs.getString("preset_name_effsecond", "Default");
        // The title lives in the parent fragment, so getHostFragment must succeed here.
        getHostFragment().titleView.setText(presetName);

        // Dialogs that survive recreation keep no callback into this new instance. The lookups
        // must use the same managers the show methods use: getFragmentManager() for PresetsDialog, and
        // getActivity().getSupportFragmentManager() for NewPlaylistDialog.
        if (state != null) { //if recreated, rebind to listeners
            PresetsDialog presetsDialog = (PresetsDialog) getFragmentManager().findFragmentByTag("PresetsDialog");
            if (presetsDialog != null) {
                presetsDialog.setOnPresetSelectedListener(this);
            }
            NewPlaylistDialog newPlaylistDialog = (NewPlaylistDialog) getActivity().getSupportFragmentManager().findFragmentByTag("NewPlaylistDialog");
            if (newPlaylistDialog != null) {
                newPlaylistDialog.setCallback(this);
            }
        }
    }

    public EqualizerHostFragment getHostFragment() {
        // The cast fails unless getParentFragment() returns an EqualizerHostFragment.
        return (EqualizerHostFragment) getParentFragment();
    }

    @Override
    public void onProgressChanged2(CircularSeekBar seekBar, float progress) {
        // Disabled dials are ignored, so moving a dial whose toggle is off neither changes the
        // label nor reaches the player. Saving happens separately in onAngleChanged.
        if (seekBar.isEnabled()) {
            switch (seekBar.getId()) {
                case R.id.seekEqual24:
                    textValue24.setText(EqualizerEffFirstFragment.formatLevel(progress));
                    PlayingService.player.setEchoWetDry(progress);
                    break;
                case R.id.seekEqual25:
                    textValue25.setText(EqualizerEffFirstFragment.formatLevel(progress));
                    PlayingService.player.setAutowahFeedback(progress);
                    break;
                case R.id.seekEqual26:
                    textValue26.setText(EqualizerEffFirstFragment.formatLevel(progress));
                    PlayingService.player.setReverbMix(progress);
                    break;
            }
        }
    }

    @Override
	public void onAngleChanged(CircularSeekBar seekBar, float angle) {
		// Saves the dial's current progress under the key chosen by getTabIndex, then marks the
		// preset unsaved.
		EqualizerHostFragment.saveEqualFloat(seekBar.getProgress(), EqualizerHostFragment.getTabIndex(seekBar), prefs);

        // The string check means the position, name and title are written only on the first edit
        // after a preset was loaded or named.
        if (!presetName.equals(getString(R.string.unsaved))) {
			presetName = getString(R.string.unsaved);
			prefs.edit().putInt("preset_pos_effsecond", 519815)
                    .putString("preset_name_effsecond", presetName).commit();
			getHostFragment().titleView.setText(presetName);
		}
	}

    @Override
	public void onClick(View v) {
        // The click flips the view's own selection, and every following step uses this new state.
        boolean enabled = !v.isSelected();
        v.setSelected(enabled);

        switch (v.getId()) {
            case R.id.button24:
                circularBar24.setEnabled(enabled);
                prefs.edit().putBoolean("btn24", enabled).commit();
                if (enabled ){
                    // Turning an effect on starts it with the level last saved for its dial, which
                    // onAngleChanged keeps up to date, rather than reading the dial.
                    PlayingService.player.setEcho(PlayingService.player.channel, prefs.getFloat("equalF24", 0));
                } else {
                    PlayingService.player.removeEcho();
                }
                break;
            case R.id.button25:
                circularBar25.setEnabled(enabled);
                prefs.edit().putBoolean("btn25", enabled).commit();
                if (enabled ){
                    PlayingService.player.setAutowah(PlayingService.player.channel, prefs.getFloat("equalF25", 0));
                } else {
                    PlayingService.player.removeAutowah();
                }
                break;
            case R.id.button26:
                circularBar26.setEnabled(enabled);
                prefs.edit().putBoolean("btn26", enabled).commit();
                if (enabled ){
                    PlayingService.player.setReverb(PlayingService.player.channel, prefs.getFloat("equalF26", 0));
                } else {
                    PlayingService.player.removeReverb();
                }
                break;
            // toggle27 and toggle28 have no level, so only the stored flag and the player effect
            // change.
            case R.id.button27:
                prefs.edit().putBoolean("btn27", enabled).commit();
                if (enabled ){
                    PlayingService.player.setFlanger(PlayingService.player.channel);
                } else {
                    PlayingService.player.removeFlanger();
                }
                break;
            case R.id.button28:
                prefs.edit().putBoolean("btn28", enabled).commit();
                if (enabled ){
                    PlayingService.player.setDamp(PlayingService.player.channel);
                } else {
                    PlayingService.player.removeDamp();
                }
                break;
        }

        //Mark preset as unsaved
        if (!presetName.equals(getString(R.string.unsaved))) {
            presetName = getString(R.string.unsaved);
            prefs.edit().putInt("preset_pos_effsecond", 519815)
                    .putString("preset_name_effsecond", presetName).commit();
            getHostFragment().titleView.setText(presetName);
        }
	}
	
	@Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags and the callers that pass true (applyPreset and arrowListener) reach the
        // player. Programmatic setProgress calls are ignored here, and nothing is saved until
        // onStopTrackingTouch.
        if (fromUser) {
            switch (seekBar.getId()) {
                case R.id.equal21:
                    PlayingService.player.setTempo(PlayingService.player.channel, progress);
                    showMultiplierText(progress);
                    break;
                case R.id.equal22:
                    PlayingService.player.setTempoPitch(progress, PlayingService.player.channel);
                    showGainText(progress);
                    break;
                case R.id.equal23:
                    PlayingService.player.setPan(progress, PlayingService.player.channel);
                    showOffsetText(progress);
                    break;
            }
        }
    }
	
	@Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
		//save the value
    	EqualizerHostFragment.saveEqualInt(seekBar.getProgress(), EqualizerHostFragment.getTabIndex(seekBar), prefs);

        //Mark preset as unsaved if something's modified
        if (!presetName.equals(getString(R.string.unsaved))) {
			presetName = getString(R.string.unsaved);
			prefs.edit().putInt("preset_pos_effsecond", 519815)
                    .putString("preset_name_effsecond", presetName).commit();
			getHostFragment().titleView.setText(presetName);
		}
        // The remote helper is optional and only told about the change when present; it shows
        // the tempo, so it gets the tempo bar's value whichever bar moved.
        if (PlayingService.remoteHelper != null) {
            PlayingService.remoteHelper.sendVelocity(equalizerBar21.getProgress());
        }
    }
	
	@Override
	public boolean isNameTaken(String text) {
		// Lets the name dialog reject a name that already has an effects-second preset.
		return MusicDatabase.getInstance().hasEffectsSecondPreset(text);
	}
	
	@Override
	public void onNameEntered(String text) {
		MusicDatabase mdb = MusicDatabase.getInstance();
		// A dial whose toggle is off is stored as 519815.0F instead of its level. applyPreset
		// treats that value as a request to switch the effect off.
		mdb.saveEffectsSecondPreset(text,
                equalizerBar21.getProgress(), equalizerBar22.getProgress(), equalizerBar23.getProgress(),
                circularBar24.isEnabled() ? circularBar24.getProgress() : 519815.0F,
                circularBar25.isEnabled() ? circularBar25.getProgress() : 519815.0F,
                circularBar26.isEnabled() ? circularBar26.getProgress() : 519815.0F,
                toggle27.isSelected(),
                toggle28.isSelected());
		presetName = text;
		getHostFragment().titleView.setText(text);
		// The position is set to the preset count minus one, read after the save, so a count of 4
		// stores 3.
		prefs.edit().putString("preset_name_effsecond", presetName)
                .putInt("preset_pos_effsecond", mdb.getEffectsSecondPresetCount() - 1).commit();
	}

    @Override
	public void onPresetAdded(NamedData preset, int presetIndex) {
		presetName = preset.name;
		prefs.edit().putString("preset_name_effsecond", presetName)
                .putInt("preset_pos_effsecond", presetIndex).commit();
		
		getHostFragment().titleView.setText(presetName);
		
		// Throws ClassCastException if the dialog hands over a NamedData that is not a
		// PresetSettingsData.
		applyPreset((PresetSettingsData)preset);
	}
	
	private void applyPreset(PresetSettingsData p) {
        // setProgress reports fromUser as false and so is ignored by the listener. The explicit
        // onProgressChanged calls with true that follow push the values to the player and refresh
        // the labels.
        equalizerBar21.setProgress(p.bassLevel);
        equalizerBar22.setProgress(p.virtualizerLevel);
        equalizerBar23.setProgress(p.reverbLevel);

        //Pass the values to the player and update the labels
		onProgressChanged(equalizerBar21, p.bassLevel, true);
		onProgressChanged(equalizerBar22, p.virtualizerLevel, true);
		onProgressChanged(equalizerBar23, p.reverbLevel, true);

        //Save values
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("equal21", p.bassLevel);
        editor.putInt("equal22", p.virtualizerLevel);
        editor.putInt("equal23", p.reverbLevel);

        if (PlayingService.remoteHelper != null) {
            PlayingService.remoteHelper.sendVelocity(p.bassLevel);
        }

        // A stored level other than 519815 means the effect should be on. It is started only if it
        // is off; if it is already on, only the saved level and the dial move. A stored 519815
        // while the toggle is selected removes the effect and disables the dial.
        if (p.loudnessLevel != 519815) {
            if (!toggle24.isSelected()) {
                PlayingService.player.setEcho(PlayingService.player.channel, (float) p.loudnessLevel);
                editor.putBoolean("btn24", true);
                circularBar24.setEnabled(true);
                toggle24.setSelected(true);
            }
            editor.putFloat("equalF24", p.loudnessLevel);
            circularBar24.setProgress(p.loudnessLevel, true);
        } else if (toggle24.isSelected()) {
            PlayingService.player.removeEcho();
            editor.putBoolean("btn24", false);
            circularBar24.setEnabled(false);
            toggle24.setSelected(false);
        }

        if (p.balance != 519815) {
            if (!toggle25.isSelected()) {
                PlayingService.player.setAutowah(PlayingService.player.channel, (float) p.balance);
                editor.putBoolean("btn25", true);
                circularBar25.setEnabled(true);
                toggle25.setSelected(true);
            }
            editor.putFloat("equalF25", p.balance);
            circularBar25.setProgress(p.balance, true);
        } else if (toggle25.isSelected()) {
            PlayingService.player.removeAutowah();
            editor.putBoolean("btn25", false);
            circularBar25.setEnabled(false);
            toggle25.setSelected(false);
        }

        if (p.stereoWidth != 519815) {
            if (!toggle26.isSelected()) {
                PlayingService.player.setReverb(PlayingService.player.channel, (float) p.stereoWidth);
                editor.putBoolean("btn26", true);
                circularBar26.setEnabled(true);
                toggle26.setSelected(true);
            }
            editor.putFloat("equalF26", p.stereoWidth);
            circularBar26.setProgress(p.stereoWidth, true);
        } else if (toggle26.isSelected()) {
            PlayingService.player.removeReverb();
            editor.putBoolean("btn26", false);
            circularBar26.setEnabled(false);
            toggle26.setSelected(false);
        }

        // Both comparisons read the selection from before the preset, so the player is called only
        // when the state actually changes. The selection is updated afterwards.
        if (p.bassEnabled && !toggle27.isSelected()) {
            PlayingService.player.setFlanger(PlayingService.player.channel);
        } else if (!p.bassEnabled && toggle27.isSelected()) {
            PlayingService.player.removeFlanger();
        }

        if (p.loudnessEnabled && !toggle28.isSelected()) {
            PlayingService.player.setDamp(PlayingService.player.channel);
        } else if (!p.loudnessEnabled && toggle28.isSelected()) {
            PlayingService.player.removeDamp();
        }

        toggle27.setSelected(p.bassEnabled);
        toggle28.setSelected(p.loudnessEnabled);
        editor.putBoolean("btn27", p.bassEnabled);
        editor.putBoolean("btn28", p.loudnessEnabled);

        editor.commit();
	}
	
	@Override
	public void onSelectionCleared() {
		// Writes 519815 as the stored position alongside the unsaved name, the same pair the edit
		// handlers write.
		presetName = getString(R.string.unsaved);
		getHostFragment().titleView.setText(presetName);
		prefs.edit().putString("preset_name_effsecond", presetName)
                .putInt("preset_pos_effsecond", 519815).commit();
	}
	
	@Override
	public void onSelectionShifted(int to) {
		// Only the stored position moves; the name and title are left as they are.
		prefs.edit().putInt("preset_pos_effsecond", to).commit();
	}
	
	@Override
	public void onPresetDeleted(String name) {
        MusicDatabase.getInstance().deleteEffectsSecondPreset(name);
    }
	
	public void showNewPlaylistDialog() {
		// Registers this fragment as the callback before showing, and uses the tag and manager
		// that onActivityCreated looks up after recreation.
		NewPlaylistDialog dialog = NewPlaylistDialog.newInstanceWithCount(3, MusicDatabase.getInstance().getEffectsSecondPresetCount());
		dialog.setCallback(this);
		dialog.show(getActivity().getSupportFragmentManager(), "NewPlaylistDialog");
	}
	
	public void showPresetsDialog() {
		// Opens on the stored preset position, or 0 when none was stored. The tag and manager
		// match the lookup in onActivityCreated.
		PresetsDialog dialog = PresetsDialog.newInstance(prefs.getInt("preset_pos_effsecond", 0), 2);
		dialog.show(getFragmentManager(), "PresetsDialog");
		dialog.setOnPresetSelectedListener(this);
	}

    //Steps a seek bar by one with the arrow buttons beside it
    private final View.OnClickListener arrowListener = new View.OnClickListener() {
        // Steps the matching bar by one, staying between 0 and the bar's max. At either end valid
        // turns false and the click does nothing.
        public void onClick(View v) {
            boolean valid = true;
            SeekBar seekBar = null;
            int progress = 0;

            switch (v.getId()) {
                case R.id.text21Left:
                    seekBar = equalizerBar21;
                    progress = seekBar.getProgress();
                    if (progress > 0) {
                        progress--;
                    } else {
                        valid = false;
                    }
                    break;
                case R.id.text21Right:
                    seekBar = equalizerBar21;
                    progress = seekBar.getProgress();
                    int max = seekBar.getMax();
                    if (progress < max) {
                        progress++;
                    } else {
                        valid = false;
                    }
                    break;
                case R.id.text22Left:
                    seekBar = equalizerBar22;
                    progress = seekBar.getProgress();
                    if (progress > 0) {
                        progress--;
                    } else {
                        valid = false;
                    }
                    break;
                case R.id.text22Right:
                    seekBar = equalizerBar22;
                    progress = seekBar.getProgress();
                    int max2 = seekBar.getMax();
                    if (progress < max2) {
                        progress++;
                    } else {
                        valid = false;
                    }
                    break;
                case R.id.text23Left:
                    seekBar = equalizerBar23;
                    progress = seekBar.getProgress();
                    if (progress > 0) {
                        progress--;
                    } else {
                        valid = false;
                    }
                    break;
                case R.id.text23Right:
                    seekBar = equalizerBar23;
                    progress = seekBar.getProgress();
                    int max3 = seekBar.getMax();
                    if (progress < max3) {
                        progress++;
                    } else {
                        valid = false;
                    }
                    break;
                default:
                    // Reached only if this listener is attached to a view other than the six
                    // arrows wired in onCreateView.
                    throw new IllegalArgumentException("Unknown button touched");
            }

            if (valid) {
                // setProgress alone is ignored by onProgressChanged. The two direct calls that
                // follow apply the value to the player, update the label, save it and mark the
                // preset unsaved, just as a drag and release would.
                seekBar.setProgress(progress);
                onProgressChanged(seekBar, progress, true);
                onStopTrackingTouch(seekBar);
            }
        }
    };
}
