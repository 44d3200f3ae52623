package com.elvaza.Stellio.Views;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.Stellio.Dialogs.IndexListener;
import com.elvaza.Stellio.Dialogs.PrefDialog;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.R;

/**
 * Settings row that offers a list of choices. A click opens a PrefDialog with the entries of the
 * string-array prefEntries and the row's title; the chosen entry text is stored under prefKey,
 * and its position under prefKey + "_pos", as PrefDialog itself would store them. The subtitle
 * shows the stored entry. The row finds a dialog restored after recreation by its tag and
 * listens to it again.
 */
public class CompoundListPref extends LinearLayout implements View.OnClickListener, IndexListener {

    private final TextView titleView;
    private final TextView subTitleView;
    private final ImageView arrowView;
    private final String key;
    private final String[] entries;

    public CompoundListPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        CompoundItemPref.setupRow(this);
        LayoutInflater.from(context).inflate(R.layout.compound_pref_list, this, true);
        titleView = (TextView) findViewById(R.id.textPrefTitle);
        subTitleView = (TextView) findViewById(R.id.textPrefSubTitle);
        arrowView = (ImageView) findViewById(R.id.imagePrefArrow);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundListPref, 0, 0);
        titleView.setText(a.getString(R.styleable.CompoundListPref_prefTitle));
        key = a.getString(R.styleable.CompoundListPref_prefKey);
        int entriesId = a.getResourceId(R.styleable.CompoundListPref_prefEntries, 0);
        a.recycle();
        entries = entriesId != 0 ? getResources().getStringArray(entriesId) : new String[0];

        setSubTitle(key == null ? null : SettingsFragment.getPreferences(context).getString(key, null));
        setOnClickListener(this);
    }

    public void setSubTitle(CharSequence subTitle) {
        CompoundItemPref.setOptionalText(subTitleView, subTitle);
    }

    public void setColorFilter(ColorFilter filter) {
        arrowView.setColorFilter(filter);
    }

    private String getDialogTag() {
        return "PrefDialog_" + key;
    }

    private FragmentActivity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity)
                return (FragmentActivity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Position of the stored value: the entry equal to it, or else the entry whose part after
     * " - " equals it (a bare code such as "ru"). -1 when nothing matches.
     */
    private int findStoredPosition() {
        String stored = SettingsFragment.getPreferences(getContext()).getString(key, null);
        if (stored == null)
            return -1;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].equals(stored))
                return i;
        }
        for (int i = 0; i < entries.length; i++) {
            String[] parts = entries[i].split(" - ");
            if (parts.length > 1 && parts[1].equals(stored))
                return i;
        }
        return -1;
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();
        if (activity == null || key == null)
            return;
        PrefDialog dialog = PrefDialog.newInstance(findStoredPosition(), entries, titleView.getText().toString());
        dialog.setOnPrefSelectedListener(this);
        dialog.show(activity.getSupportFragmentManager(), getDialogTag());
    }

    @Override
    public void onIndexSelected(int index) {
        SharedPreferences.Editor editor = SettingsFragment.getPreferences(getContext()).edit();
        editor.putString(key, entries[index]).putInt(key + "_pos", index).commit();
        setSubTitle(entries[index]);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FragmentActivity activity = getActivity();
        if (activity == null || key == null)
            return;
        Fragment restored = activity.getSupportFragmentManager().findFragmentByTag(getDialogTag());
        if (restored instanceof PrefDialog)
            ((PrefDialog) restored).setOnPrefSelectedListener(this);
    }
}
