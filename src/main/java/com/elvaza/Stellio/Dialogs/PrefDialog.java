/*
 * Presents a single-choice list of strings, optionally with a checkbox, and either reports the
 * chosen index to a listener or stores the choice in preferences under a key given by the caller.
 * The factories put the items, the default position, the title and an optional key and checkbox
 * label into the arguments. onCreateView builds a PrefAdapter from these and shows the checkbox
 * only when a label was given. Picking an item that has a key but no listener writes key+"_pos",
 * key and, when there is a checkbox, key+"_check", then asks MainActivity's refreshListener to
 * reload. Cancelling keeps a changed checkbox value by writing key+"_check" on its own.
 */
package com.elvaza.Stellio.Dialogs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.DebugLog;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;

public class PrefDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    private PrefAdapter adapter;
    private boolean hasCheckBox;
    private IndexListener selectionListener;
    private String prefKey;
    private CheckBox checkBox;
    /**
     * The checkbox value stored when the dialog opened; onCancel writes only when the box now
     * differs from it.
     */
    private boolean initialCheckValue;
    /**
     * Set once an item click has written the checkbox value, so that onCancel does not write it a
     * second time.
     */
    private boolean checkValueCommitted = false;

	public void refreshList(ColorFilter filter){
		this.adapter.notifyDataSetChanged();
	}

    public static PrefDialog newInstance(int def_pos, String[] datas, String title) {
        PrefDialog dialog = new PrefDialog();
        Bundle arg = new Bundle();
        arg.putStringArray("datas", datas);
        arg.putInt("def_pos", def_pos);
        arg.putString("title", title);
        dialog.setArguments(arg);
        return dialog;
    }

    /**
     * The extra key and checkbox label enable the preference write paths; the checkbox state lives
     * under key + "_check".
     */
    public static PrefDialog newInstanceWithCheckBox(int def_pos, String[] datas, String title, String key, String checkBox) {
        PrefDialog dialog = new PrefDialog();
        Bundle arg = new Bundle();
        arg.putStringArray("datas", datas);
        arg.putInt("def_pos", def_pos);
        arg.putString("title", title);
        arg.putString("key", key);
        arg.putString("checkbox", checkBox);
        dialog.setArguments(arg);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        resize(NewPlaylistDialog.getScreenWidth(getActivity()), windowParams);
        window.setAttributes(windowParams);
    }

    /**
     * Uses the new_playlist_width dimension unless the screen is no wider than it. For example, a
     * width of 400 pixels on a 360-pixel screen falls back to MATCH_PARENT.
     */
    private void resize(int screenWidth, android.view.WindowManager.LayoutParams windowParams) {
        int width = Math.round(getResources().getDimension(R.dimen.new_playlist_width));
        if (width >= screenWidth) {
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            windowParams.width = width;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.dialog_pref_list, container, false);

        Bundle args = getArguments();
        TextView text = (TextView) v.findViewById(R.id.textTitle);
        text.setText(args.getString("title"));
        checkBox = (CheckBox) v.findViewById(R.id.checkBox);
        String checkBoxText = args.getString("checkbox");
        // A null label means the dialog came from newInstance; in that case the checkbox stays
        // hidden and is never saved.
        hasCheckBox = checkBoxText != null;
        prefKey = args.getString("key", null);
        if (hasCheckBox) {
            checkBox.setText(checkBoxText);
            checkBox.setVisibility(View.VISIBLE);
            // The initial state is read from key + "_check" and defaults to unchecked.
            initialCheckValue = SettingsFragment.getAppPreferences().getBoolean(prefKey + "_check", false);
            DebugLog.log("initValue = " + initialCheckValue);
            checkBox.setChecked(initialCheckValue);
        } else {
            checkBox.setVisibility(View.GONE);
        }
        listView = (ListView) v.findViewById(R.id.listView);
        adapter = new PrefAdapter(this,args.getInt("def_pos"), args.getStringArray("datas"));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        
        return v;
    }

    public void setOnPrefSelectedListener(IndexListener listener) {
        selectionListener = listener;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        DebugLog.log("onDestroyView called" +
                " withCheckBox = " + hasCheckBox +
                " checkBox " + checkBox.isChecked() +
                " commited " + checkValueCommitted +
                " initValue " + initialCheckValue);
        // Only a changed value that has not yet been saved is written; cancelling with the box
        // untouched leaves both the preferences and the list alone.
        if (hasCheckBox && initialCheckValue != checkBox.isChecked() && !checkValueCommitted) {
            SettingsFragment.getPreferences(getActivity()).edit().putBoolean(prefKey + "_check", checkBox.isChecked()).commit();
            DebugLog.log("put To key = " + prefKey + "_check" + ", value =" + checkBox.isChecked());
            reloadList();
        }
    }

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.setSelectedIndex(position);
        // A listener takes precedence: when one is set, nothing is written to preferences even if
        // a key was given.
        if (selectionListener != null) {
            selectionListener.onIndexSelected(position);
        } else if (prefKey != null) {
            SharedPreferences.Editor edit = SettingsFragment.getPreferences(getActivity()).edit()
                    .putInt(prefKey + "_pos", position)
                    .putString(prefKey, adapter.items[position]); // new string value
            if (hasCheckBox){
                DebugLog.log("put To key = " + prefKey + "_check" + ", value =" + checkBox.isChecked());
                edit.putBoolean(prefKey + "_check", checkBox.isChecked()).commit();
                checkValueCommitted = true;
            }else{
                edit.commit();
            }
            reloadList();
        }
        // Every click closes the dialog, including when there is neither a listener nor a key.
        dismissAllowingStateLoss();
    }

    /** The list on screen reloads in the order just stored. */
    private void reloadList() {
        // The activity may be gone or may have no refreshListener; in that case nothing reloads.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && activity.refreshListener != null) activity.refreshListener.onRepeatChanged(false);
    }
}
