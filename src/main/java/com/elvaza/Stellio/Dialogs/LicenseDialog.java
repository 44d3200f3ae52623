/*
 * Shows a text document from a raw resource in a title-less dialog: the licence for type 1,
 * otherwise the privacy policy. readRawText reads the whole resource into memory and turns the
 * bytes into a String with the platform default charset.
 */
package com.elvaza.Stellio.Dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.elvaza.Stellio.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LicenseDialog extends DialogFragment {
	public static LicenseDialog newInstance(int type) {
		Bundle arguments = new Bundle();
		arguments.putInt("type", type);
		LicenseDialog licenseDialog = new LicenseDialog();
		licenseDialog.setArguments(arguments);
		return licenseDialog;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.license, container, false);

        TextView txt = (TextView) view.findViewById(R.id.textLicense);
        TextView title = (TextView) view.findViewById(R.id.textTitle);
		int type = getArguments().getInt("type");
		// Any type other than 1, including a missing argument read as 0, shows the privacy policy.
		if (type == 1){
            txt.setText(readRawText(getActivity(), R.raw.license));
			title.setText(R.string.Licenses);
		}else{
            txt.setText(readRawText(getActivity(), R.raw.policy));
			title.setText(R.string.privacy);
		}
		return view;
	}
	/**
	 * Copies the resource one byte at a time until read() returns -1, then converts the buffer
	 * with the default charset; an IOException makes it return null, which the caller passes
	 * straight to setText.
	 */
	public static String readRawText(Context context, int resId) {
	    InputStream inputStream = context.getResources().openRawResource(resId);

	    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	    int i;
	    try {
	      i = inputStream.read();
	      while (i != -1)
	      {
	        byteArrayOutputStream.write(i);
	        i = inputStream.read();
	      }
	      inputStream.close();
	    } catch (IOException e) {
	      return null;
	    }
	    return byteArrayOutputStream.toString();
	}
}
