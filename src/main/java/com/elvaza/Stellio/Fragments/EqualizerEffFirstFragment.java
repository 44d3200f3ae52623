/*
 * Shows six circular knobs, each with a text label and an on/off button, keeps them in step with
 * SharedPreferences keys "equalF15".."equalF20" and "btn15".."btn20", and pushes every change to
 * PlayingService.player. onCreateView binds the views and registers this fragment as click and
 * knob listener, then onActivityCreated restores labels, knob positions and button states from the
 * stored values, so it must run after onCreateView has set the preferences field. Knob moves drive
 * the player live and save the level, while button clicks add or remove an effect. Presets are
 * saved to MusicDatabase through NewPlaylistDialog and applied through PresetsDialog. Any manual
 * change resets the title shown by the host fragment to the unsaved text.
 */
package com.elvaza.Stellio.Fragments;

import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.NamedData;
import com.elvaza.Stellio.Datas.PresetGainData;
import com.elvaza.Stellio.Dialogs.NewPlaylistDialog;
import com.elvaza.Stellio.Dialogs.PresetListener;
import com.elvaza.Stellio.Dialogs.PresetsDialog;
import com.elvaza.Stellio.Dialogs.StringActionListener;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Views.CircularSeekBar;
import com.elvaza.Stellio.Views.CircularSeekBarListener;

public class EqualizerEffFirstFragment extends BaseFragment implements View.OnClickListener, StringActionListener, PresetListener, CircularSeekBarListener {

    /**
     * Reads the six equalizer knob values stored under keys "equalF15"..."equalF20".
     */
    public static float[] readEqualizerLevels(SharedPreferences preferences) {
        float[] levels = new float[6];
        for (int i = 0; i < 6; i++) {
            // The key suffix runs from 15 to 20, so index 2 reads "equalF17"; a missing key yields
            // 0.
            levels[i] = preferences.getFloat("equalF" + (i + 15), 0f);
        }
        return levels;
    }

    /**
     * Reads the six equalizer toggle states stored under keys "btn15".."btn20".
     */
    public static boolean[] readButtonStates(SharedPreferences preferences) {
        boolean[] states = new boolean[6];
        for (int i = 0; i < 6; i++) {
            // Index 5 reads "btn20"; a band with no stored state counts as switched off.
            states[i] = preferences.getBoolean("btn" + (i + 15), false);
        }
        return states;
    }

    /**
     * Mirrors the "preset_name_efffirst" preference; comparing it with the unsaved text decides
     * whether a manual edit must detach the screen from its preset.
     */
    private String presetName;
    /**
     * Assigned in onCreateView, so it is null until the view exists.
     */
    private SharedPreferences preferences;
    /**
     * These six fields, with text15..text20 and button15..button20, are also looked up by
     * reflection as "seek"+n, "text"+n and "button"+n; a renamed field is silently skipped there
     * rather than failing.
     */
    CircularSeekBar seek15;
    CircularSeekBar seek16;
    CircularSeekBar seek17;
    CircularSeekBar seek18;
    CircularSeekBar seek19;
    CircularSeekBar seek20;


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Needs the views bound by onCreateView, because only reflection errors are caught and a
     * still-null knob field would throw.
     */
    public void applySeekColor(ColorFilter cf) {
        for (int i = 15; i < 15 + 6; i++) {
            try {
                CircularSeekBar seek = (CircularSeekBar) EqualizerEffFirstFragment.class.getDeclaredField("seek" + i).get(this);
                seek.setProgressColor(cf);
                seek.invalidate();
            } catch (NoSuchFieldException | IllegalAccessException e) {
                continue;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.equalizer_effects1, container, false);

        // The host supplies the SharedPreferences file that every key in this fragment is read
        // from and written to.
        preferences = EqualizerHostFragment.getBoundsPreferences(getActivity());

        seek15 = (CircularSeekBar) view.findViewById(R.id.seekEqual15);
        seek16 = (CircularSeekBar) view.findViewById(R.id.seekEqual16);
        seek17 = (CircularSeekBar) view.findViewById(R.id.seekEqual17);
        seek18 = (CircularSeekBar) view.findViewById(R.id.seekEqual18);
        seek19 = (CircularSeekBar) view.findViewById(R.id.seekEqual19);
        seek20 = (CircularSeekBar) view.findViewById(R.id.seekEqual20);

        text15 = (TextView) view.findViewById(R.id.text15);
        text16 = (TextView) view.findViewById(R.id.text16);
        text17 = (TextView) view.findViewById(R.id.text17);
        text18 = (TextView) view.findViewById(R.id.text18);
        text19 = (TextView) view.findViewById(R.id.text19);
        text20 = (TextView) view.findViewById(R.id.text20);

        button15 = view.findViewById(R.id.button15);
        button16 = view.findViewById(R.id.button16);
        button17 = view.findViewById(R.id.button17);
        button18 = view.findViewById(R.id.button18);
        button19 = view.findViewById(R.id.button19);
        button20 = view.findViewById(R.id.button20);

        button15.setOnClickListener(this);
        button16.setOnClickListener(this);
        button17.setOnClickListener(this);
        button18.setOnClickListener(this);
        button19.setOnClickListener(this);
        button20.setOnClickListener(this);

        // Every knob reports to this one fragment, so onProgressChanged2 and onAngleChanged tell
        // the knobs apart by view id.
        seek15.setSeekBarChangeListener(this);
        seek16.setSeekBarChangeListener(this);
        seek17.setSeekBarChangeListener(this);
        seek18.setSeekBarChangeListener(this);
        seek19.setSeekBarChangeListener(this);
        seek20.setSeekBarChangeListener(this);

        return view;
    }


    /**
     * Exactly 100 prints as "100" so the label stays short; any other value keeps one decimal,
     * e.g. 12.34 gives "12.3". String.format uses the default locale, so the separator may be a
     * comma.
     */
    final static public String formatLevel(float level) {
        if (level == 100)
            return "100";
        else
            return String.format("%.1f", level);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The knob colour follows the colour filter held by PlaybackFragment.
        applySeekColor(PlaybackFragment.currentColorFilter);

        float[] levels = readEqualizerLevels(preferences);
        boolean[] states = readButtonStates(preferences);
        // Each index i maps to field suffix i+15, so the stored levels and states line up with
        // seek15..seek20 in order.
        for (int i = 0; i < levels.length; i++) {
            int ii = i + 15;
            try {
                CircularSeekBar seek = (CircularSeekBar) EqualizerEffFirstFragment.class.getDeclaredField("seek" + ii).get(this);
                TextView text = (TextView) EqualizerEffFirstFragment.class.getDeclaredField("text" + ii).get(this);
                text.setText(formatLevel(levels[i]));
                // The enabled state is set before the progress, so a knob belonging to a
                // switched-off band stays disabled, and onProgressChanged2 ignores disabled knobs.
                seek.setEnabled(states[i]);
                seek.setProgress(levels[i], false);
                View button = (View) EqualizerEffFirstFragment.class.getDeclaredField("button" + ii).get(this);
                button.setSelected(states[i]);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                continue;
            }
        }

        // Without a stored name the title falls back to the unsaved text, which keeps the
        // presetName comparisons in onAngleChanged and onClick meaningful.
        presetName = preferences.getString("preset_name_efffirst", getString(R.string.unsaved));
        getHostFragment().titleView.setText(presetName);

        // Dialogs can only still exist when the fragment is being recreated, so a first creation
        // stops here.
        if (savedInstanceState == null)
            return;

        // Reattaches this fragment as listener to dialogs the fragment manager may have restored;
        // each lookup uses the same manager that showPresetsDialog and showNewPlaylistDialog show
        // them with.
        PresetsDialog dialog = (PresetsDialog) getFragmentManager().findFragmentByTag("PresetsDialog");
        if (dialog != null)
            dialog.setOnPresetSelectedListener(this);

        NewPlaylistDialog dialog2 = (NewPlaylistDialog) getActivity().getSupportFragmentManager().findFragmentByTag("NewPlaylistDialog");
        if (dialog2 != null)
            dialog2.setCallback(this);
    }


    /**
     * The parent fragment must be an EqualizerHostFragment, otherwise this cast throws; callers
     * use it for the shared title view.
     */
    public EqualizerHostFragment getHostFragment() {
        return (EqualizerHostFragment) getParentFragment();
    }


    TextView text15;
    TextView text16;
    TextView text17;
    TextView text18;
    TextView text19;
    TextView text20;

    @Override
    public void onProgressChanged2(CircularSeekBar seekBar, float progress) {
        if (!seekBar.isEnabled())
            return;

        // Each knob id maps to one player setter: 15 and 16 set band widths, 17 and 18 set shelf
        // gains, 19 sets the compressor gain and 20 sets the volume level.
        switch (seekBar.getId()) {
            case R.id.seekEqual15:
                text15.setText(formatLevel(progress));
                PlayingService.player.setLowBandsWidth(progress);
                break;
            case R.id.seekEqual16:
                text16.setText(formatLevel(progress));
                PlayingService.player.setHighBandsWidth(progress);
                break;
            case R.id.seekEqual17:
                text17.setText(formatLevel(progress));
                PlayingService.player.setLowShelfGain(progress);
                break;
            case R.id.seekEqual18:
                text18.setText(formatLevel(progress));
                PlayingService.player.setHighShelfGain(progress);
                break;
            case R.id.seekEqual19:
                text19.setText(formatLevel(progress));
                PlayingService.player.setCompressorGain(progress);
                break;
            case R.id.seekEqual20:
                text20.setText(formatLevel(progress));
                PlayingService.player.setVolumeLevel(progress);
                break;
        }
    }


    @Override
    public void onAngleChanged(CircularSeekBar seekBar, float angle) {
        // Every knob move stores the knob's level (not the angle), and any manual change detaches
        // the screen from its preset. The name reverts to the unsaved text and the stored position
        // to 519815, the same value used for a switched-off band.
        EqualizerHostFragment.saveEqualFloat(seekBar.getProgress(), EqualizerHostFragment.getTabIndex(seekBar), preferences);

        // Checking the name first means only the first manual change after applying a preset
        // rewrites the preferences and the title.
        if (!presetName.equals(getString(R.string.unsaved))) {
            presetName = getString(R.string.unsaved);
            preferences.edit().putInt("preset_pos_efffirst", 519815).putString("preset_name_efffirst", presetName).commit();
            getHostFragment().titleView.setText(presetName);
        }
    }

    View button15;
    View button16;
    View button17;
    View button18;
    View button19;
    View button20;

    @Override
    public void onClick(View v) {
        // The button's selected flag is the band's on/off state, so a click flips it; a selected
        // button gives enabled false, disabling its knob and storing false.
        boolean enabled = !v.isSelected();
        v.setSelected(enabled);

        switch (v.getId()) {
            case R.id.button15:
                seek15.setEnabled(enabled);
                preferences.edit().putBoolean("btn15", enabled).commit();
                // Switching a band back on uses the level saved under its "equalF" key, not the
                // knob's current position.
                if (enabled)
                    PlayingService.player.setLowBandsWidth(preferences.getFloat("equalF15", 0));
                else
                    PlayingService.player.setLowBandsWidth(0);
                break;
            case R.id.button16:
                seek16.setEnabled(enabled);
                preferences.edit().putBoolean("btn16", enabled).commit();
                if (enabled)
                    PlayingService.player.setHighBandsWidth(preferences.getFloat("equalF16", 0));
                else
                    PlayingService.player.setHighBandsWidth(0);
                break;
            case R.id.button17:
                seek17.setEnabled(enabled);
                preferences.edit().putBoolean("btn17", enabled).commit();
                // Buttons 17 to 20 add their effect to the player's channel when switched on and
                // remove it when switched off, whereas 15 and 16 only set a width of 0.
                if (enabled)
                    PlayingService.player.setLowShelf(PlayingService.player.channel, preferences.getFloat("equalF17", 0));
                else
                    PlayingService.player.removeLowShelf();
                break;
            case R.id.button18:
                seek18.setEnabled(enabled);
                preferences.edit().putBoolean("btn18", enabled).commit();
                if (enabled)
                    PlayingService.player.setHighShelf(PlayingService.player.channel, preferences.getFloat("equalF18", 0));
                else
                    PlayingService.player.removeHighShelf();
                break;
            case R.id.button19:
                seek19.setEnabled(enabled);
                preferences.edit().putBoolean("btn19", enabled).commit();
                if (enabled)
                    PlayingService.player.setCompressor(PlayingService.player.channel, preferences.getFloat("equalF19", 0));
                else
                    PlayingService.player.removeCompressor();
                break;
            case R.id.button20:
                seek20.setEnabled(enabled);
                preferences.edit().putBoolean("btn20", enabled).commit();
                if (enabled)
                    PlayingService.player.setVolume(PlayingService.player.channel, preferences.getFloat("equalF20", 0));
                else
                    PlayingService.player.removeVolume();
                break;
        }

        // A toggle counts as a manual change too, so it detaches the screen from its preset just
        // as a knob move does.
        if (!presetName.equals(getString(R.string.unsaved))) {
            presetName = getString(R.string.unsaved);
            preferences.edit().putInt("preset_pos_efffirst", 519815).putString("preset_name_efffirst", presetName).commit();
            getHostFragment().titleView.setText(presetName);
        }
    }


    @Override
    public boolean isNameTaken(String name) {
        // Lets the name dialog reject a preset name that MusicDatabase already holds.
        return MusicDatabase.getInstance().hasEffectsFirstPreset(name);
    }


    @Override
    public void onNameEntered(String name) {
        MusicDatabase database = MusicDatabase.getInstance();
        // 519815 marks a band that is switched off
        database.saveEffectsFirstPreset(name,
                seek15.isEnabled() ? seek15.getProgress() : 519815.0F,
                seek16.isEnabled() ? seek16.getProgress() : 519815.0F,
                seek17.isEnabled() ? seek17.getProgress() : 519815.0F,
                seek18.isEnabled() ? seek18.getProgress() : 519815.0F,
                seek19.isEnabled() ? seek19.getProgress() : 519815.0F,
                seek20.isEnabled() ? seek20.getProgress() : 519815.0F
        );
        // After saving, the new name becomes the current preset without any reset to the unsaved
        // text.
        presetName = name;
        getHostFragment().titleView.setText(name);
        // The stored position is the last index, e.g. 4 saved presets give position 3.
        preferences.edit().putString("preset_name_efffirst", name).putInt("preset_pos_efffirst", database.getEffectsFirstPresetCount() - 1).commit();
    }


    @Override
    public void onPresetAdded(NamedData data, int position) {
        // Name and position are persisted before the levels, so the title shows the chosen preset
        // while the knobs move.
        presetName = data.name;
        preferences.edit().putString("preset_name_efffirst", presetName).putInt("preset_pos_efffirst", position).commit();
        getHostFragment().titleView.setText(data.name);
        applyPresetLevels((PresetGainData) data);
    }

    /**
     * Applies a preset band by band in the order 15 to 20, taking gainLow, gainMid, gainHigh,
     * gainTreble, gainBass and gainVolume in the same order onNameEntered saves them. A value
     * equal to 519815 switches the band off; any other value switches it on if needed and moves
     * the knob.
     */
    private void applyPresetLevels(PresetGainData data) {
        SharedPreferences.Editor edit = preferences.edit();

        // The player effect is only added, or the band only set, when the button is not already
        // on; a band that is already on just gets its new level stored and its knob moved.
        if (data.gainLow != 519815.0F) {
            if (!button15.isSelected()) {
                PlayingService.player.setLowBandsWidth(data.gainLow);
                edit.putBoolean("btn15", true);
                seek15.setEnabled(true);
                button15.setSelected(true);
            }
            edit.putFloat("equalF15", data.gainLow);
            seek15.setProgress(data.gainLow, true);
        } else {
            // A band that is already off stays untouched, and its stored level is kept for when it
            // is switched on again.
            if (button15.isSelected()) {
                PlayingService.player.setLowBandsWidth(0);
                edit.putBoolean("btn15", false);
                seek15.setEnabled(false);
                button15.setSelected(false);
            }
        }
        // The one editor is committed after every band, so the changes build up and each commit
        // also writes the earlier bands again.
        edit.commit();

        if (data.gainMid != 519815.0F) {
            if (!button16.isSelected()) {
                PlayingService.player.setHighBandsWidth(data.gainMid);
                edit.putBoolean("btn16", true);
                seek16.setEnabled(true);
                button16.setSelected(true);
            }
            edit.putFloat("equalF16", data.gainMid);
            seek16.setProgress(data.gainMid, true);
        } else {
            if (button16.isSelected()) {
                PlayingService.player.setHighBandsWidth(0);
                edit.putBoolean("btn16", false);
                seek16.setEnabled(false);
                button16.setSelected(false);
            }
        }
        edit.commit();

        if (data.gainHigh != 519815.0F) {
            if (!button17.isSelected()) {
                PlayingService.player.setLowShelf(PlayingService.player.channel, data.gainHigh);
                edit.putBoolean("btn17", true);
                seek17.setEnabled(true);
                button17.setSelected(true);
            }
            edit.putFloat("equalF17", data.gainHigh);
            seek17.setProgress(data.gainHigh, true);
        } else {
            if (button17.isSelected()) {
                PlayingService.player.removeLowShelf();
                edit.putBoolean("btn17", false);
                seek17.setEnabled(false);
                button17.setSelected(false);
            }
        }
        edit.commit();

        if (data.gainTreble != 519815.0F) {
            if (!button18.isSelected()) {
                PlayingService.player.setHighShelf(PlayingService.player.channel, data.gainTreble);
                edit.putBoolean("btn18", true);
                seek18.setEnabled(true);
                button18.setSelected(true);
            }
            edit.putFloat("equalF18", data.gainTreble);
            seek18.setProgress(data.gainTreble, true);
        } else {
            if (button18.isSelected()) {
                PlayingService.player.removeHighShelf();
                edit.putBoolean("btn18", false);
                seek18.setEnabled(false);
                button18.setSelected(false);
            }
        }
        edit.commit();

        if (data.gainBass != 519815.0F) {
            if (!button19.isSelected()) {
                PlayingService.player.setCompressor(PlayingService.player.channel, data.gainBass);
                edit.putBoolean("btn19", true);
                seek19.setEnabled(true);
                button19.setSelected(true);
            }
            edit.putFloat("equalF19", data.gainBass);
            seek19.setProgress(data.gainBass, true);
        } else {
            if (button19.isSelected()) {
                PlayingService.player.removeCompressor();
                edit.putBoolean("btn19", false);
                seek19.setEnabled(false);
                button19.setSelected(false);
            }
        }
        edit.commit();

        if (data.gainVolume != 519815.0F) {
            if (!button20.isSelected()) {
                PlayingService.player.setVolume(PlayingService.player.channel, data.gainVolume);
                edit.putBoolean("btn20", true);
                seek20.setEnabled(true);
                button20.setSelected(true);
            }
            edit.putFloat("equalF20", data.gainVolume);
            seek20.setProgress(data.gainVolume, true);
        } else {
            if (button20.isSelected()) {
                PlayingService.player.removeVolume();
                edit.putBoolean("btn20", false);
                seek20.setEnabled(false);
                button20.setSelected(false);
            }
        }
        edit.commit();
    }


    @Override
    public void onSelectionCleared() {
        // Clearing the selection only resets the title and stored name and position; the knobs and
        // player keep their current levels.
        presetName = getString(R.string.unsaved);
        getHostFragment().titleView.setText(presetName);
        preferences.edit().putString("preset_name_efffirst", getString(R.string.unsaved)).putInt("preset_pos_efffirst", 519815).commit();
    }


    @Override
    public void onSelectionShifted(int index) {
        // Keeps the stored position pointing at the same preset when entries before it are added
        // or removed.
        preferences.edit().putInt("preset_pos_efffirst", index).commit();
    }


    @Override
    public void onPresetDeleted(String name) {
        // Only the database row is removed; the stored preset name and position are left as they
        // are.
        MusicDatabase.getInstance().deleteEffectsFirstPreset(name);
    }


    public void showNewPlaylistDialog() {
        // Passes the current preset count to the dialog before it is shown; the callback then
        // comes back to isNameTaken and onNameEntered.
        NewPlaylistDialog dialog = NewPlaylistDialog.newInstanceWithCount(3,
                MusicDatabase.getInstance().getEffectsFirstPresetCount());
        dialog.setCallback(this);
        dialog.show(getActivity().getSupportFragmentManager(), "NewPlaylistDialog");
    }

    public void showPresetsDialog() {
        // Falls back to 0 when no position is stored; after a manual change the stored value is
        // 519815 and is passed to the dialog unchanged.
        int selected = preferences.getInt("preset_pos_efffirst", 0);
        PresetsDialog dialog = PresetsDialog.newInstance(selected, 1);
        dialog.show(getFragmentManager(), "PresetsDialog");
        // The listener is set right after show, and onActivityCreated sets it again after
        // recreation.
        dialog.setOnPresetSelectedListener(this);
    }
}
