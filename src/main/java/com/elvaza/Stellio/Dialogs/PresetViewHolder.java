/*
 * Caches the radio button, title, container and close image of a preset row. PresetAdapter finds
 * them once for each inflated view and reuses them when the row is recycled.
 */
package com.elvaza.Stellio.Dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvaza.Stellio.R;

class PresetViewHolder {
	public final RadioButton radio;
	public final TextView title;
	public final View container;
	public final ImageView closeButton;

	public PresetViewHolder(View convertView) {
		radio = (RadioButton) convertView.findViewById(R.id.radioPreset);
		title = (TextView) convertView.findViewById(R.id.textItem);
		container = convertView.findViewById(R.id.linearitem);
		closeButton = (ImageView) convertView.findViewById(R.id.imageClose);
	}

}
