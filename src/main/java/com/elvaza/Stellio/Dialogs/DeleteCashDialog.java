/*
 * Confirms and deletes one cached audio file whose path arrives through the fragment arguments,
 * showing the file's name and size in megabytes. onCreate rebuilds the File from the "path"
 * argument, and onCreateView reads its length for the subtitle. onResume sizes the window. onClick
 * stores the checkbox choice, deletes the file, removes its records from the music database and,
 * when no background task is running, from the alltracks table. It then refreshes playback, shows
 * a result toast and dismisses.
 */
package com.elvaza.Stellio.Dialogs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Utils.ToastUtils;

import java.io.File;

public class DeleteCashDialog extends DialogFragment implements View.OnClickListener {
	File cacheFile;
	CheckBox cacheCheckBox;

	/**
	 * The path is kept in the argument bundle under "path" rather than a field, so onCreate can
	 * rebuild cacheFile after the fragment is recreated.
	 */
	public static DeleteCashDialog newInstance(String deleteCacheFile) {
		Bundle arguments = new Bundle();
		arguments.putString("path", deleteCacheFile);
        DeleteCashDialog fragment = new DeleteCashDialog();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cacheFile = new File(getArguments().getString("path"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.dialog_delete_cash, container,
				false);
		cacheCheckBox = (CheckBox) view.findViewById(R.id.checkBox);
		view.findViewById(R.id.buttonDelete).setOnClickListener(this);
		TextView textView = (TextView) view.findViewById(R.id.textSubTitle);
        // Bytes are divided by 1,048,576, so a 5,242,880-byte file shows as 5.0 MB; a missing file
        // has length 0 and shows 0 MB.
        float megabytes = (float) cacheFile.length() / (1024.0f * 1024);
		textView.setText(String.format(getString(R.string.delete_cache_strings),
				cacheFile.getName(), megabytes));
		return view;
	}

    /**
     * Returns the display width in pixels, which onResume compares with the preferred dialog
     * width.
     */
    public static int getScreenWidth(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size.x;
	}

	@Override
	public void onResume() {
		super.onResume();
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams windowParams = window.getAttributes();
        int width = Math.round(getResources().getDimension(
				R.dimen.new_playlist_width));
		// fill the screen when the preferred width does not fit
		if (width >= getScreenWidth(getActivity())) {
			windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		} else {
			windowParams.width = width;
		}
		window.setAttributes(windowParams);
	}

	@Override
	public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        SharedPreferences prefs = SettingsFragment.getPreferences(activity);
        // The "cache_no_ask" choice is committed before the delete is attempted, so it is stored
        // even when deletion fails.
        prefs.edit().putBoolean("cache_no_ask", cacheCheckBox.isChecked()).commit();

		// Database records are touched only after the file is actually gone; a failed delete
		// leaves them and shows the error toast.
		if (cacheFile.delete()) {
			String path = cacheFile.getAbsolutePath();
			MusicDatabase.getInstance().removeCachedTrackByPath(path);
			// While BackgroundTask.running is true the alltracks row is left in place and only the
			// music database entry is removed.
			if (!BackgroundTask.running) {
				PlaylistDatabase.getInstance().database.delete(
						"alltracks", "_data = ?",
						new String[] { path });
			}
			activity.refreshPlayback();
            ToastUtils.showToast(R.string.successfully, activity);
        } else {
            ToastUtils.showToast(R.string.error, activity);
        }
		// Allowing state loss lets the dialog close even if the activity has already saved its
		// state.
		dismissAllowingStateLoss();
	}
}
