/*
 * Caches the radio button, title text and container layout of a PrefDialog row, so PrefAdapter
 * looks them up only once for each inflated view.
 */
package com.elvaza.Stellio.Dialogs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvaza.Stellio.R;

class PrefViewHolder {

	public final RadioButton radio;
	public final TextView title;
	public final LinearLayout container;


	public PrefViewHolder(View convertView) {
		radio = (RadioButton) convertView.findViewById(R.id.radioPreset);
		title = (TextView) convertView.findViewById(R.id.textItem);
		container = (LinearLayout) convertView.findViewById(R.id.linearitem);
	}

}
