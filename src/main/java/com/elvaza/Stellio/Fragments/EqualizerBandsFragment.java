/*
 * Shows fifteen equalizer band sliders with dB labels and keeps them in step with the shared
 * equalizer preferences, the playing service's player and the band presets in the music database.
 * The preferences come from the host fragment, and the view is filled from the saved levels once
 * the activity exists. Dragging a bar changes the player's band at once but saves the level only
 * when the touch ends, and that first edit renames the current preset to the unsaved name. Preset
 * dialogs call back into this fragment to apply, save, select, clear or delete presets. Bars and
 * labels are reached by reflection on their field names, so the numbered fields must match the
 * band indexes.
 */
package com.elvaza.Stellio.Fragments;

import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Datas.NamedData;
import com.elvaza.Stellio.Datas.PresetBandsData;
import com.elvaza.Stellio.Dialogs.NewPlaylistDialog;
import com.elvaza.Stellio.Dialogs.PresetListener;
import com.elvaza.Stellio.Dialogs.PresetsDialog;
import com.elvaza.Stellio.Dialogs.StringActionListener;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Services.PlayingService;

import java.lang.reflect.Field;

public class EqualizerBandsFragment
    extends BaseFragment
    implements SeekBar.OnSeekBarChangeListener, StringActionListener, PresetListener
{
	/**
	 * Bars seek0 to seek14 are also found by name ("seek" plus a band index) through reflection; a
	 * renamed field is skipped silently, because those lookups catch and ignore
	 * NoSuchFieldException.
	 */
	SeekBar seek0;
	SeekBar seek1;
	SeekBar seek2;
	SeekBar seek3;
	SeekBar seek4;
	SeekBar seek5;
	SeekBar seek6;
	SeekBar seek7;
	SeekBar seek8;
	SeekBar seek9;
    SeekBar seek10;
    SeekBar seek11;
    SeekBar seek12;
    SeekBar seek13;
    SeekBar seek14;
	/**
	 * Labels text0 to text14 are found the same way ("text" plus the band index), so each must
	 * keep the same number as its bar.
	 */
	TextView text0;
	TextView text1;
	TextView text2;
	TextView text3;
	TextView text4;
	TextView text5;
	TextView text6;
	TextView text7;
	TextView text8;
	TextView text9;
    TextView text10;
    TextView text11;
    TextView text12;
    TextView text13;
    TextView text14;
    /**
     * Title of the current preset, or the unsaved string after a manual edit or a cleared
     * selection; it is compared in onStopTrackingTouch.
     */
    private String presetName;
    /**
     * Set in onCreateView, or earlier in onCreateOptionsMenu if the menu is built first; every
     * later read and write of band, preset and enabled state goes through it.
     */
    private SharedPreferences preferences;

    /**
     * Band i reads key "equal" plus i; an unsaved band falls back to its default, e.g. band 6
     * gives 31, which progressToGain turns into -4.56 and formatDb shows as "-4.6 db".
     */
    public static int[] loadBandLevels(SharedPreferences prefs) {
        int equalCount = 15;
        int[] result = new int[equalCount];
        result[0] = prefs.getInt("equal0", 62);
        result[1] = prefs.getInt("equal1", 61);
        result[2] = prefs.getInt("equal2", 60);
        result[3] = prefs.getInt("equal3", 58);
        result[4] = prefs.getInt("equal4", 44);
        result[5] = prefs.getInt("equal5", 36);
        result[6] = prefs.getInt("equal6", 31);
        result[7] = prefs.getInt("equal7", 33);
        result[8] = prefs.getInt("equal8", 38);
        result[9] = prefs.getInt("equal9", 49);
        result[10] = prefs.getInt("equal10", 60);
        result[11] = prefs.getInt("equal11", 60);
        result[12] = prefs.getInt("equal12", 62);
        result[13] = prefs.getInt("equal13", 64);
        result[14] = prefs.getInt("equal14", 65);
        return result;
    }

    //seekbar progress value in db
    public static float progressToGain(float progress) {
        // The gain the player applies and the label shows: 0 gives -12, 50 gives 0, 100 gives 12.
        return 0.24F * progress - 12.0F;
    }

    //seekbar progress value in db
    public static float levelToDb(float level) {
        // Linear on a wider range than progressToGain: level 0 gives -15, 50 gives 0, 100 gives
        // 15.
        return 3.0F * level / 10.0F - 15.0F;
    }

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Only views and listeners are set up here; levels, labels and the title are filled in
		// onActivityCreated, which relies on preferences loaded below.
		View view = inflater.inflate(R.layout.equalizer_bands, container, false);
        setHasOptionsMenu(true);
        preferences = EqualizerHostFragment.getBoundsPreferences(getActivity());
		seek0 = (SeekBar) view.findViewById(R.id.seekEqual0);
		seek1 = (SeekBar) view.findViewById(R.id.seekEqual1);
		seek2 = (SeekBar) view.findViewById(R.id.seekEqual2);
		seek3 = (SeekBar) view.findViewById(R.id.seekEqual3);
		seek4 = (SeekBar) view.findViewById(R.id.seekEqual4);
		seek5 = (SeekBar) view.findViewById(R.id.seekEqual5);
		seek6 = (SeekBar) view.findViewById(R.id.seekEqual6);
		seek7 = (SeekBar) view.findViewById(R.id.seekEqual7);
		seek8 = (SeekBar) view.findViewById(R.id.seekEqual8);
		seek9 = (SeekBar) view.findViewById(R.id.seekEqual9);
        seek10 = (SeekBar) view.findViewById(R.id.seekEqual10);
        seek11 = (SeekBar) view.findViewById(R.id.seekEqual11);
        seek12 = (SeekBar) view.findViewById(R.id.seekEqual12);
        seek13 = (SeekBar) view.findViewById(R.id.seekEqual13);
        seek14 = (SeekBar) view.findViewById(R.id.seekEqual14);
		text0 = (TextView) view.findViewById(R.id.textDb0);
		text1 = (TextView) view.findViewById(R.id.textDb1);
		text2 = (TextView) view.findViewById(R.id.textDb2);
		text3 = (TextView) view.findViewById(R.id.textDb3);
		text4 = (TextView) view.findViewById(R.id.textDb4);
		text5 = (TextView) view.findViewById(R.id.textDb5);
		text6 = (TextView) view.findViewById(R.id.textDb6);
		text7 = (TextView) view.findViewById(R.id.textDb7);
		text8 = (TextView) view.findViewById(R.id.textDb8);
		text9 = (TextView) view.findViewById(R.id.textDb9);
        text10 = (TextView) view.findViewById(R.id.textDb10);
        text11 = (TextView) view.findViewById(R.id.textDb11);
        text12 = (TextView) view.findViewById(R.id.textDb12);
        text13 = (TextView) view.findViewById(R.id.textDb13);
        text14 = (TextView) view.findViewById(R.id.textDb14);
		seek0.setOnSeekBarChangeListener(this);
		seek1.setOnSeekBarChangeListener(this);
		seek2.setOnSeekBarChangeListener(this);
		seek3.setOnSeekBarChangeListener(this);
		seek4.setOnSeekBarChangeListener(this);
		seek5.setOnSeekBarChangeListener(this);
		seek6.setOnSeekBarChangeListener(this);
		seek7.setOnSeekBarChangeListener(this);
		seek8.setOnSeekBarChangeListener(this);
		seek9.setOnSeekBarChangeListener(this);
        seek10.setOnSeekBarChangeListener(this);
        seek11.setOnSeekBarChangeListener(this);
        seek12.setOnSeekBarChangeListener(this);
        seek13.setOnSeekBarChangeListener(this);
        seek14.setOnSeekBarChangeListener(this);
		return view;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (preferences == null)
            preferences = EqualizerHostFragment.getBoundsPreferences(getActivity());
        // The enabled flag defaults to true, and the menu offers only the opposite action; the two
        // ids are matched again in onOptionsItemSelected.
        if (preferences.getBoolean("equalizer", true))
            menu.add(0, 948753, 0, getString(R.string.disable));
        else
            menu.add(0, 294034, 0, getString(R.string.enable));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            case 948753:
                // The flag is committed before the player changes, and invalidateOptionsMenu then
                // rebuilds the menu so the other item appears.
                preferences.edit().putBoolean("equalizer", false).commit();
                setBandsEnabled(false);
                PlayingService.player.removeEqualizer();
                getActivity().invalidateOptionsMenu();
                break;
            case 294034:
                preferences.edit().putBoolean("equalizer", true).commit();
                // The player is given the preferences just committed, so it sees the flag as
                // enabled.
                PlayingService.player.applyEqualizer(null, preferences, PlayingService.player.channel);
                setBandsEnabled(true);
                getActivity().invalidateOptionsMenu();
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;

    }

    private void setBandsEnabled(boolean val) {
        // Enables or disables all fifteen bars by their reflected field names.
        for (int i = 0; i < 15; i++)
            try {
                SeekBar seek = (SeekBar) EqualizerBandsFragment.class.getDeclaredField("seek" + String.valueOf(i)).get(EqualizerBandsFragment.this);
                seek.setEnabled(val);
            }
            catch (NoSuchFieldException | IllegalAccessException e) {
            }
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
        // The filter comes from PlaybackFragment's current value, so the bars match its colour on
        // creation.
        setBandColorFilter(PlaybackFragment.currentColorFilter);
        presetName = preferences.getString("preset_name_bands", "Bass&Treble");
        getHostFragment().titleView.setText(presetName);
        int[] levels = loadBandLevels(preferences);
        boolean equalizerEnabled = preferences.getBoolean("equalizer", true);
        // Setting progress from code reaches onProgressChanged with fromUser false, so filling the
        // bars here does not send levels to the player again.
        for (int i = 0; i < levels.length; i++)
            try {
                SeekBar seek = (SeekBar) EqualizerBandsFragment.class.getDeclaredField("seek" + String.valueOf(i)).get(this);
                seek.setProgress(levels[i]);
                // Bars are only disabled here, never enabled, since a freshly inflated bar is
                // already enabled.
                if (!equalizerEnabled)
                    seek.setEnabled(false);
                TextView text = (TextView) EqualizerBandsFragment.class.getDeclaredField("text" + String.valueOf(i)).get(this);
                text.setText(formatDb(levels[i]));
            }
            catch (NoSuchFieldException | IllegalAccessException e) {
            }
        // Restored dialogs keep no listener reference, so each is found by the tag and fragment
        // manager it was shown with and hooked back to this fragment.
        if (savedInstanceState != null) {
            PresetsDialog dialog = (PresetsDialog) getFragmentManager().findFragmentByTag("PresetsDialog");
            if (dialog != null)
                dialog.setOnPresetSelectedListener(this);
            NewPlaylistDialog dialog2 = (NewPlaylistDialog) getActivity().getSupportFragmentManager().findFragmentByTag("NewPlaylistDialog");
            if (dialog2 != null)
                dialog2.setCallback(this);
        }
	}

    public void setBandColorFilter(ColorFilter colorFilter)
    {
        for (int i = 0; i < 15; i++)
            try {
                SeekBar seek = (SeekBar) EqualizerBandsFragment.class.getDeclaredField("seek" + i).get(this);
                // The cast expects the progress drawable to be a LayerDrawable with an
                // android.R.id.progress layer; only that layer is tinted, and invalidate redraws
                // the bar.
                Drawable progress = ( (LayerDrawable) seek.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress);
                progress.setColorFilter(colorFilter);
                seek.invalidate();
            }
            catch (NoSuchFieldException | IllegalAccessException e) {
            }
    }


    private static String formatDb(int val) {
        // The gain the player gives the band (progressToGain), not levelToDb's wider scale.
        float db = progressToGain((float) val);
        String gain;
        // Only levels 0 and 100 give exactly -12 and 12, so the bounds print without a decimal.
        // Others use one decimal in the default locale, e.g. 75 gives "6.0 db".
        if (db == 12.0F)
            gain = "12 db";
        else if (db == -12.0F)
            gain = "-12 db";
        else
            gain = String.format("%.1f db", db);
        return gain;
    }


    public void applyPresetBands(PresetBandsData preset) {
        for (int i = 0; i < 15; i++)
            try {
                // The preset holds fields band0 to band14, read by the same index as the bars; the
                // unboxing cast works for an int or Integer field.
                Field bandField = preset.getClass().getDeclaredField("band" + String.valueOf(i));
                int val = (Integer) bandField.get(preset);
                SeekBar seek = (SeekBar) EqualizerBandsFragment.class.getDeclaredField("seek" + String.valueOf(i)).get(this);
                seek.setProgress(val);
                TextView text = (TextView) EqualizerBandsFragment.class.getDeclaredField("text" + String.valueOf(i)).get(this);
                text.setText(formatDb(val));
                // Each band is saved and sent to the player as it is set, so a field missing
                // partway leaves earlier bands applied.
                EqualizerHostFragment.saveEqualInt(val, i, preferences);
                PlayingService.player.setEqualizerBand(val, i);
            }
            catch (IllegalAccessException | NoSuchFieldException e) {
            }
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (fromUser)
		{
			// The band index comes from the host's getTabIndex and picks the matching label field.
			int band = EqualizerHostFragment.getTabIndex(seekBar);
            try {
                TextView text = (TextView) EqualizerBandsFragment.class.getDeclaredField("text" + String.valueOf(band)).get(this);
                text.setText(formatDb(progress));
            }
            catch (IllegalAccessException | NoSuchFieldException e) {
            }
			// The player follows the drag live; saving waits for onStopTrackingTouch so
			// preferences are written once per drag.
			PlayingService.player.setEqualizerBand(progress, band);
		}
	}

    public void savePresetPosition(int position) {
        preferences.edit().putInt("preset_pos_bands", position).commit();
    }

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Saves the final level of the bar just released.
		EqualizerHostFragment.saveEqualInt(seekBar.getProgress(), EqualizerHostFragment.getTabIndex(seekBar), preferences);
        // Only the first edit after a named preset rewrites the name and position; later drags
        // skip it.
        if (!presetName.equals(getString(R.string.unsaved))) {
            presetName = getString(R.string.unsaved);
            // 519815 is stored as the position of the unsaved preset
            preferences.edit().putInt("preset_pos_bands", 519815).putString("preset_name_bands", presetName).commit();
            getHostFragment().titleView.setText(presetName);
        }
	}

    @Override
    public boolean isNameTaken(String name)
    {
        // Checked against band presets in the music database.
        return MusicDatabase.getInstance().hasBandPreset(name);
    }

    public EqualizerHostFragment getHostFragment() {
        // Assumes this fragment is a child of an EqualizerHostFragment, whose title view shows the
        // preset name.
        return (EqualizerHostFragment) getParentFragment();
    }

    @Override
    public void onNameEntered(String name)
    {
        MusicDatabase db = MusicDatabase.getInstance();
        // The new preset stores the fifteen bar positions as they stand, in band order.
        db.saveBandPreset(name, seek0.getProgress(), seek1.getProgress(), seek2.getProgress(), seek3.getProgress(), seek4.getProgress(), seek5.getProgress(), seek6.getProgress(), seek7.getProgress(), seek8.getProgress(), seek9.getProgress(), seek10.getProgress(), seek11.getProgress(), seek12.getProgress(), seek13.getProgress(), seek14.getProgress());
        presetName = name;
        getHostFragment().titleView.setText(name);
        // The new preset's position is taken as the last index after saving, e.g. 4 when the
        // database then holds 5 band presets.
        int newPosition = db.getBandPresetCount() - 1;
        preferences.edit().putString("preset_name_bands", name).putInt("preset_pos_bands", newPosition).commit();
    }

    @Override
    public void onPresetAdded(NamedData data, int position)
    {
        // The chosen preset becomes current: name and position are committed, the title is
        // updated, then its bands are applied, which needs the data to be a PresetBandsData.
        presetName = data.name;
        preferences.edit().putString("preset_name_bands", presetName).putInt("preset_pos_bands", position).commit();
        getHostFragment().titleView.setText(presetName);
        applyPresetBands((PresetBandsData) data);
    }

    @Override
    public void onSelectionCleared()
    {
        // Same unsaved state as a manual edit: unsaved name and position 519815.
        presetName = getString(R.string.unsaved);
        getHostFragment().titleView.setText(presetName);
        preferences.edit().putString("preset_name_bands", getString(R.string.unsaved)).putInt("preset_pos_bands", 519815).commit();
    }

    @Override
    public void onSelectionShifted(int position)
    {
        // Only the position changes; the stored name stays as it was.
        savePresetPosition(position);
    }

    @Override
    public void onPresetDeleted(String name) {
        // Only the database row goes; the stored name and position are left as they are.
        MusicDatabase.getInstance().deleteBandPreset(name);
    }

    public void showNewPlaylistDialog() {
        // Shown on the activity's support fragment manager under the tag that onActivityCreated
        // looks up after recreation.
        NewPlaylistDialog dialog = NewPlaylistDialog.newInstanceWithCount(3, MusicDatabase.getInstance().getBandPresetCount());
        dialog.setCallback(this);
        dialog.show(getActivity().getSupportFragmentManager(), "NewPlaylistDialog");
    }

    public void showPresetsDialog() {
        // The stored position defaults to 1 when none is saved; the dialog goes on
        // getFragmentManager, where onActivityCreated looks for it after recreation.
        PresetsDialog dialog = PresetsDialog.newInstance(preferences.getInt("preset_pos_bands", 1), 0);
        dialog.show(getFragmentManager(), "PresetsDialog");
        dialog.setOnPresetSelectedListener(this);
    }
}
