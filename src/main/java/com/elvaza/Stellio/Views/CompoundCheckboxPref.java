package com.elvaza.Stellio.Views;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;

/**
 * Settings row with a checkbox bound to a boolean in the settings preferences. The key comes from
 * prefKey and the value used while nothing is stored from prefDefault (false if absent). Each
 * click on the row, or a call of onClick from code, flips the box, stores the new value and hands
 * it to PlayingService, which applies the keys that it handles at once.
 */
public class CompoundCheckboxPref extends LinearLayout implements View.OnClickListener {

    private final CheckBox checkBox;
    private final String key;

    public CompoundCheckboxPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        CompoundItemPref.setupRow(this);
        LayoutInflater.from(context).inflate(R.layout.compound_pref_checkbox, this, true);
        checkBox = (CheckBox) findViewById(R.id.checkPrefBox);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundCheckboxPref, 0, 0);
        ((TextView) findViewById(R.id.textPrefTitle)).setText(a.getString(R.styleable.CompoundCheckboxPref_prefTitle));
        CompoundItemPref.setOptionalText((TextView) findViewById(R.id.textPrefSubTitle),
                a.getString(R.styleable.CompoundCheckboxPref_prefSubTitle));
        key = a.getString(R.styleable.CompoundCheckboxPref_prefKey);
        boolean defaultValue = a.getBoolean(R.styleable.CompoundCheckboxPref_prefDefault, false);
        a.recycle();

        checkBox.setChecked(key == null ? defaultValue : SettingsFragment.getPreferences(context).getBoolean(key, defaultValue));
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        boolean checked = !checkBox.isChecked();
        checkBox.setChecked(checked);
        if (key != null) {
            SettingsFragment.getPreferences(getContext()).edit().putBoolean(key, checked).commit();
            getContext().startService(new Intent(getContext(), PlayingService.class).setAction("Stellio.SettingsChanged")
                    .putExtra("Stellio.Key", key).putExtra("Stellio.SettingsValue", checked));
        }
    }
}
