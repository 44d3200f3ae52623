/*
 * Adapter for PrefDialog that lists fixed strings as radio rows and marks one selected row with a
 * tinted background and a checked radio. Ticking a radio forwards that row's position to the
 * dialog's onItemClick. setSelectedIndex redraws the list with a new selection.
 */
package com.elvaza.Stellio.Dialogs;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.R;

class PrefAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

	final public PrefDialog dialog;

	@Override
	public int getCount() {
		return items.length;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		this.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private int selectedIndex;

	/**
	 * selectedIndex need not be in range; if it matches no position, no row is marked.
	 */
	public PrefAdapter(PrefDialog dialog, int selectedIndex, String[] items) {
		super();
		this.dialog = dialog;
		this.selectedIndex = selectedIndex;
		this.items = items;
		inflater = LayoutInflater.from(dialog.getActivity());
	}

	public final String[] items;

	private final LayoutInflater inflater;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PrefViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_pref_dialog, parent, false);
			holder = new PrefViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (PrefViewHolder)convertView.getTag();
		}

		holder.title.setText(items[position]);
		// Detached before setChecked, so binding a recycled row does not fire onCheckedChanged and
		// report a click the user never made.
		holder.radio.setOnCheckedChangeListener(null);
		if (position == selectedIndex) {
			// The selector is tinted with PlaybackFragment's current colour filter on each bind.
			Drawable d = dialog.getResources().getDrawable(R.drawable.tracks_selector);
			d.setColorFilter(PlaybackFragment.currentColorFilter);
			holder.container.setBackgroundDrawable(d);
			holder.radio.setChecked(true);
		} else {
			holder.container.setBackgroundDrawable(null);
			holder.radio.setChecked(false);
		}
		// The position tag is refreshed on every bind because holders are reused across rows.
		holder.radio.setTag(position);
		holder.radio.setOnCheckedChangeListener(this);
		return convertView;
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// isChecked is not read, so any change of the radio reports its row as clicked.
		int position = (Integer) buttonView.getTag();
		dialog.onItemClick(null, null, position, 0);
	}

}
