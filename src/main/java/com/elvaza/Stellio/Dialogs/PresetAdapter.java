/*
 * Adapter for PresetsDialog that lists NamedData presets as radio rows and marks the row at
 * selectedIndex with a tinted background. Ticking a radio forwards its position to the dialog's
 * onItemClick. Rows whose item is not enabled show a close button. That button removes the preset
 * and reports the change through the dialog's selectionListener.
 */
package com.elvaza.Stellio.Dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.elvaza.Stellio.Adapters.ItemListAdapter;
import com.elvaza.Stellio.Datas.NamedData;
import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.R;

import java.util.ArrayList;

class PresetAdapter extends ItemListAdapter implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		this.notifyDataSetChanged();
	}

	final public PresetsDialog dialog;

	private int selectedIndex;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PresetViewHolder holder;
		NamedData item = (NamedData) getItemAt(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_preset, null);
			holder = new PresetViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (PresetViewHolder)convertView.getTag();
		}
		holder.title.setText(item.name);
		// Detached during binding so setChecked does not call back into the dialog.
		holder.radio.setOnCheckedChangeListener(null);
		if (position == selectedIndex) {
			Drawable d = context.getResources().getDrawable(R.drawable.tracks_selector);
			d.setColorFilter(PlaybackFragment.currentColorFilter);
			holder.container.setBackgroundDrawable(d);
			holder.radio.setChecked(true);
		} else {
			holder.container.setBackgroundDrawable(null);
			holder.radio.setChecked(false);
		}
		holder.radio.setTag(position);
		holder.radio.setOnCheckedChangeListener(this);
		// Only items with enabled false get a visible close button, drawn at half opacity and
		// tagged with their position.
		if (item.enabled)
			holder.closeButton.setVisibility(View.GONE);
		else {
			holder.closeButton.setVisibility(View.VISIBLE);
			holder.closeButton.setAlpha((float) 0.5);
			holder.closeButton.setTag(position);
			holder.closeButton.setOnClickListener(this);
		}
		return convertView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Any check change, on or off, forwards the row position.
		int position = (Integer) buttonView.getTag();
		dialog.onItemClick(null, null, position, 0);
	}

	public PresetAdapter(PresetsDialog dialog, Context context, ArrayList items, int selectedIndex) {
		super(context, items);
		this.dialog = dialog;
		this.selectedIndex = selectedIndex;
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		// Keeps selectedIndex on the same preset after the removal. With selection 3, deleting row
		// 1 moves it to 2 and reports onSelectionShifted(2), and deleting row 3 clears it and
		// reports onSelectionCleared. Deleting row 5 leaves it at 3.
		if (position < selectedIndex) {
			selectedIndex--;
			if (dialog.selectionListener != null)
				dialog.selectionListener.onSelectionShifted(selectedIndex);
		} else if (position == selectedIndex) {
			selectedIndex = 519815;
			if (dialog.selectionListener != null)
				dialog.selectionListener.onSelectionCleared();
		}
		// The deleted name is read before items.remove, because after the removal that position
		// holds another preset or none.
		if (dialog.selectionListener != null)
			dialog.selectionListener.onPresetDeleted(((NamedData)items.get(position)).name);
		items.remove(position);
		dialog.adapter.notifyDataSetChanged();
	}


}
