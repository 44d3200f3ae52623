/*
 * Offers a login through LoginActivity, with two linked checkboxes whose states are saved to the
 * app preferences when the dialog closes. The button dismisses the dialog and starts LoginActivity
 * from the parent fragment, so this dialog must be shown as a child fragment.
 */
package com.elvaza.Stellio.Dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.elvaza.Stellio.Activities.LoginActivity;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.R;

public class TryAuthDialog extends DialogFragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private CheckBox dontAskBox;
	private CheckBox alwaysBox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.dialog_try_auth, container, false);
		dontAskBox = (CheckBox) v.findViewById(R.id.checkDontAsk);
		dontAskBox.setOnCheckedChangeListener(this);
		alwaysBox = (CheckBox) v.findViewById(R.id.checkAlways);
		alwaysBox.setOnCheckedChangeListener(this);
		v.findViewById(R.id.buttonSure).setOnClickListener(this);
		return v;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs on every dismissal, including the button path. It writes "tryauthnoask" and
		// "loginbrowser" with commit, which saves synchronously.
		SettingsFragment.getAppPreferences().edit()
				.putBoolean("tryauthnoask", dontAskBox.isChecked())
				.putBoolean("loginbrowser", alwaysBox.isChecked()).commit();
	}

	@Override
	public void onClick(View v) {
		dismissAllowingStateLoss();
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		// Request code 888 is delivered to the parent fragment's onActivityResult.
		getParentFragment().startActivityForResult(intent, 888);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Always stays checked only while dont-ask is checked: ticking always also ticks dont-ask,
		// and clearing dont-ask also clears always. The nested setChecked calls re-enter this
		// method but stop there, because each one lands in the branch that does nothing.
		switch (buttonView.getId()) {
		case R.id.checkDontAsk:
			if (!isChecked)
				alwaysBox.setChecked(false);
			break;
		case R.id.checkAlways:
			if (isChecked)
				dontAskBox.setChecked(true);
			break;
		}
	}
	
}
