/*
 * Asks for confirmation, then has the hosting MainActivity import from the directory returned by
 * AudioFileUtils.getVkCacheDir() and closes itself.
 */
package com.elvaza.Stellio.Dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Utils.AudioFileUtils;

public class ImportCacheDialog extends DialogFragment implements View.OnClickListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.dialog_import_cache, container,
				false);
        view.findViewById(R.id.buttonSure).setOnClickListener(this);
        return view;
	}

    /**
     * The cast requires the host activity to be a MainActivity; the dialog is dismissed right
     * after the import call returns.
     */
    @Override
    public void onClick(View v) {
        ((MainActivity)getActivity()).importCache(AudioFileUtils.getVkCacheDir());
        dismissAllowingStateLoss();
    }
}
