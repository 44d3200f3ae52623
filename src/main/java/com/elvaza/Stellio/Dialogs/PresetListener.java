/*
 * Callbacks reporting changes to a preset list: selection cleared or moved, presets added or
 * deleted.
 */
package com.elvaza.Stellio.Dialogs;

import com.elvaza.Stellio.Datas.NamedData;

public interface PresetListener {

	public void onSelectionCleared();

	public void onSelectionShifted(int index);


	public void onPresetAdded(NamedData newPreset, int index);

	public void onPresetDeleted(String name);

}
