/*
 * Lists existing playlists so the user can add a set of tracks to one of them, or create a new
 * playlist and add the tracks there. Tracks come from the fragment arguments; the names and the
 * database helper are loaded in onCreateView and shared with PlaylistItemClickListener and the
 * adapter through package fields. Creating a playlist goes through NewPlaylistDialog, which calls
 * isNameTaken to check a name and onNameEntered to add it; onNameEntered then reuses the
 * item-click path on the last position.
 */
package com.elvaza.Stellio.Dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.Tasks.BackgroundTask;

import java.util.ArrayList;

public class ToPlaylistDialog extends DialogFragment implements View.OnClickListener, StringActionListener {
	private ToPlaylistAdapter adapter;
	PlaylistDatabase playlistHelper;
	String[] playlistNames;
    /**
     * Parcelable list read back from the arguments in onCreateView; PlaylistItemClickListener
     * writes it into the chosen playlist.
     */
    ArrayList tracks;
	private TextView countText;
    private final AdapterView.OnItemClickListener itemClickListener = new PlaylistItemClickListener(this);

    public static ToPlaylistDialog newInstance(ArrayList tracks) {
        ToPlaylistDialog toPlaylistDialog = new ToPlaylistDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList("tracks", tracks);
        toPlaylistDialog.setArguments(args);
        return toPlaylistDialog;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//hide title
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		playlistHelper  = PlaylistDatabase.getInstance();
		// Snapshot of the names; it is reloaded only in onNameEntered.
		playlistNames = playlistHelper.getPlaylistNames();
		View view = inflater.inflate(R.layout.dialog_to_playlist, container, false);
		ListView list = (ListView)view.findViewById(R.id.listDialogFromPlay);

		countText = (TextView)view.findViewById(R.id.textCount);
		countText.setText(getString(R.string.playlists_count)+playlistNames.length);

		view.findViewById(R.id.buttonCreateNew).setOnClickListener(this);
		adapter = new ToPlaylistAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(itemClickListener);
        tracks = getArguments().getParcelableArrayList("tracks");
		return view;
	}

	/**
	 * NewPlaylistDialog's callback is a plain reference, so after re-creation this new instance
	 * finds the open dialog by its tag and registers itself again.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// re-attach the callback to a NewPlaylistDialog that is already shown
		NewPlaylistDialog dialog = (NewPlaylistDialog)getActivity().getSupportFragmentManager().findFragmentByTag("NewPlaylistDialog");
		if (dialog!=null)
			dialog.setCallback(this);
	}


	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonCreateNew:
			
			// While a background playlist write is running, creating a new playlist is refused
			// with a please-wait toast.
			if (BackgroundTask.running)
				com.elvaza.Stellio.Utils.ToastUtils.showPleaseWait(getActivity());
			else {
				NewPlaylistDialog playlistDialog = NewPlaylistDialog.newInstanceWithCount(1, playlistNames.length);
				playlistDialog.setCallback(this);
				playlistDialog.show(getActivity().getSupportFragmentManager(), "NewPlaylistDialog");
			}
			break;
		}
	}

	@Override
	public boolean isNameTaken(String name) {
		boolean ret = false;
		for (int i=0; i<playlistHelper.getPlaylistNames().length; i++) {
			if (playlistNames[i].equals(name)) {
				ret=true;
				break;
			}
		}
		return ret;
	}

	@Override
	public void onNameEntered(String name) {
		playlistHelper.addPlaylist(name);
		playlistNames = playlistHelper.getPlaylistNames();
		adapter.notifyDataSetChanged();
		countText.setText(getString(R.string.playlists_count)+playlistNames.length);
		itemClickListener.onItemClick(null, null, playlistNames.length -1, 0);

	}

}
