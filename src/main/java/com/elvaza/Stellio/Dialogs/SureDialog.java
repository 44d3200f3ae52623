/*
 * Confirmation dialog whose preference key, title and callback id travel in the fragment
 * arguments, so they survive re-creation: onCreate reads the key and id, onCreateView reads the
 * title. The result listener is a plain field, not part of the arguments, so it has to be set
 * again after re-creation. On confirm, onClick writes the checkbox state, dismisses, then notifies
 * the listener if one is set.
 */
package com.elvaza.Stellio.Dialogs;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.MainActivity;

/**
 * This class shows a confirmation dialog with a checkbox.
 * When the user confirms, the checkbox state is stored under the key parameter
 * and the listener is called with the callbackId.
 */
public class SureDialog extends DialogFragment implements View.OnClickListener {
	private int callbackId;
	private String prefKey;
	private IndexConfirmListener resultListener;
	private CheckBox rememberCheckBox;
	public String getKey(){
		return prefKey;
	}

    /**
     * Stores the three values under "key", "title" and "callback", the same names read back in
     * onCreate and onCreateView.
     */
    public static SureDialog newInstance(String prefkey, String title, int callbackid) {
        SureDialog sureDialog = new SureDialog();
        Bundle args = new Bundle();
        args.putString("key", prefkey);
        args.putString("title", title);
        args.putInt("callback", callbackid);
        sureDialog.setArguments(args);
        return sureDialog;
    }

    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	prefKey = getArguments().getString("key");
    	callbackId = getArguments().getInt("callback");

    }
    
    /**
     * Not saved with the fragment, so it is lost when the fragment is recreated; onClick skips the
     * callback while it is null.
     */
    public void setResultListener(IndexConfirmListener listener0) {
		resultListener = listener0;
	}
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Uses the fixed dimension width unless the screen is not wider than it, in which case the
        // dialog fills the screen width.
        int scaledWidth = Math.round(getResources().getDimension(R.dimen.new_playlist_width));
        if (scaledWidth>=NewPlaylistDialog.getScreenWidth(getActivity()))
        	params.width = WindowManager.LayoutParams.MATCH_PARENT;
        else
        	params.width = scaledWidth;
        window.setAttributes(params);
    }
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//hide title
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.dialog_sure, container, false);
		rememberCheckBox = (CheckBox)view.findViewById(R.id.checkBox);
		view.findViewById(R.id.buttonSure).setOnClickListener(this);
		String title = getArguments().getString("title");
		((TextView)view.findViewById(R.id.textTitle)).setText(title);
		return view;
	}

	public void onClick(View v) {
		// commit writes the preference synchronously, so the value is already stored when the
		// listener runs below.
		SharedPreferences prefs = SettingsFragment.getPreferences((MainActivity)getActivity());
		Editor editor = prefs.edit();
		editor.putBoolean(prefKey, rememberCheckBox.isChecked());
		editor.commit();
		dismiss();
		// Called after dismiss, so the listener runs with this dialog already closing.
		if(resultListener!=null)
			resultListener.onIndexConfirmed(callbackId);
	}

}
