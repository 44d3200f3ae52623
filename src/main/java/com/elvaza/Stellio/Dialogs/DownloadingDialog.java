/*
 * Shows the download queue kept by DownloadingService, with live progress and buttons to clear it.
 * onViewCreated builds the ServiceConnection, and onResume starts and binds the service with it.
 * On connection the dialog registers as the listener; a fresh dialog hands the "downloads" list or
 * the single "download" from its arguments to the service. The adapter is then built over the
 * service's own list. Listener callbacks refresh the adapter or write progress straight into
 * visible rows. onPause clears the listener and unbinds, and saved state keeps the items so a
 * recreated dialog shows the list before it reconnects.
 */
package com.elvaza.Stellio.Dialogs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.DownloadData;
import com.elvaza.Stellio.Helpers.DebugLog;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.DownloadBinder;
import com.elvaza.Stellio.Services.DownloadListener;
import com.elvaza.Stellio.Services.DownloadingService;

import java.util.ArrayList;

public class DownloadingDialog extends DialogFragment implements View.OnClickListener, DownloadListener {
    /**
     * Created in onViewCreated, which runs before onResume binds with it and onPause unbinds with
     * it.
     */
    private ServiceConnection serviceConnection;
    DownloadingService downloadingService;
	ListView listView;
	DownloadAdapter adapter;
    /**
     * True only when the dialog was created without saved state; the connection callback clears
     * it, so arguments are handed to the service once and not again on every resume or after
     * recreation.
     */
    boolean isNewSession;

    @Override
    public void onResume() {
        super.onResume();
        adjustWindowSize();
        Activity activity = getActivity();
		Intent data = new Intent(activity, DownloadingService.class);
        // Starting the service as well as binding keeps it alive after onPause unbinds, so
        // downloads continue while the dialog is hidden.
        activity.startService(data);
        activity.bindService(data, serviceConnection, Context.BIND_AUTO_CREATE);
	}

    @Override
    public void onPause() {
        super.onPause();
        // The listener is cleared before unbinding so the service stops calling into a paused
        // dialog whose views may be gone.
        if (downloadingService != null) {
            downloadingService.setListener(null);
        }
        getActivity().unbindService(serviceConnection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isNewSession = savedInstanceState == null;
    }

    /**
     * Each dimension falls back to MATCH_PARENT when the preferred size does not fit. For example,
     * a 400 px preferred width on a 360 px wide screen fills the width, while a 300 px lyrics
     * height on a 640 px tall screen stays 300 px.
     */
    private void adjustWindowSize() {
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        int width = Math.round(getResources().getDimension(
                R.dimen.new_playlist_width));
        int height = Math.round(getResources().getDimension(
                R.dimen.lyrics_height));
        if (width >= size.x) {
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            windowParams.width = width;
        }
        if (height >= size.y) {
            windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            windowParams.height = height;
        }
        window.setAttributes(windowParams);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            // The current items are saved so onViewCreated can show them at once after recreation,
            // before the service connects again.
            outState.putParcelableArrayList("downloads", adapter.items);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On recreation the adapter is rebuilt from saved state until the connection callback below
        // replaces it with the service's list.
        if ((savedInstanceState != null)
                && (savedInstanceState.containsKey("downloads"))) {
            ArrayList<DownloadData> dataList = savedInstanceState
                    .getParcelableArrayList("downloads");
            adapter = new DownloadAdapter(this, getActivity(), dataList);
            listView.setAdapter(adapter);
        }
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                downloadingService = ((DownloadBinder)service).getService();
                downloadingService.setListener(DownloadingDialog.this);

                // only a fresh dialog hands its arguments to the service
                Bundle arguments = getArguments();
                // A "downloads" list takes precedence over a single "download"; either is added to
                // the service, and the adapter then shows the service's whole queue, not only the
                // new entries.
                if (isNewSession && (arguments != null) && (arguments.containsKey("downloads"))) {
                    ArrayList<DownloadData> dataList = arguments.getParcelableArrayList("downloads");
                    downloadingService.addDownloads(dataList);
                    ArrayList<DownloadData> serviceDatas = downloadingService.getDownloads();
                    adapter = new DownloadAdapter(DownloadingDialog.this, getActivity(), serviceDatas);
                } else if (isNewSession && (arguments != null) && (arguments.containsKey("download"))) {
                    DownloadData download = (DownloadData) arguments.getParcelable("download");
                    downloadingService.addDownload(download);
                    ArrayList<DownloadData> datas = downloadingService.getDownloads();
                    adapter = new DownloadAdapter(DownloadingDialog.this, getActivity(), datas);
                } else {
                    ArrayList<DownloadData> serviceDatas = downloadingService.getDownloads();
                    // A service with no list yet gets an empty adapter, so later
                    // notifyDataSetChanged calls have an adapter to act on.
                    if (serviceDatas == null) {
                        adapter = new DownloadAdapter(DownloadingDialog.this, getActivity(), new ArrayList<DownloadData>());
                    } else {
                        adapter = new DownloadAdapter(DownloadingDialog.this, getActivity(), serviceDatas);
                    }
                }
                isNewSession = false;
                listView.setAdapter(adapter);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                downloadingService = null;
            }
        };
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.dialog_downloads, container,
				false);
		view.findViewById(R.id.buttonDelete).setOnClickListener(this);
        view.findViewById(R.id.textClear).setOnClickListener(this);
		listView = (ListView) view.findViewById(R.id.listView);
		return view;
	}

    @Override
    public void onStateChanged(int id, int state) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onProgress(long size, long sizeTotal, int index, int progress) {
        if (adapter != null) {
            DebugLog.logError("onProgressChanged  size "+adapter.getCount()+", index "+index);
            // Progress for an index outside the adapter's items is dropped.
            if (adapter.items.size()<=index) return;
            // convert the adapter position into a child index of the visible rows
            index -= (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());
            // After the shift, a row at adapter position 12, with first visible position 10 and
            // one header, becomes child 3. Rows scrolled off screen fall outside the child range
            // and are skipped; they show the stored state when rebound.
            if ((index < 0) || (index >= listView.getChildCount())) {
                return;
            }
            View view = listView.getChildAt(index);
            if (view != null) {
                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                progressBar.setProgress(progress);
                TextView progressTextView = (TextView) view.findViewById(R.id.textProgress);
                String progressText = String.valueOf(progress) + "%";
                progressTextView.setText(progressText);
                TextView sizeTextView = (TextView) view.findViewById(R.id.textSize);
                // Sizes are bytes divided by 1,048,576, so 3,670,016 of 10,485,760 bytes reads
                // "3.5 MB/10.0 MB".
                float megaBytes = 1024 * 1024;
                float currentMegaBytes = (float) size / megaBytes;
                float totalMegaBytes = (float) sizeTotal / megaBytes;
                String sizeText = String.format("%.1f MB/%.1f MB", currentMegaBytes,
                        totalMegaBytes);
                sizeTextView.setText(sizeText);
            }
        }
    }

    @Override
    public void onItemRemoved(int id) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
	public void onClick(View v) {
        switch (v.getId()) {
            // The delete button clears every download and closes the dialog. The clear text
            // removes only finished entries and keeps it open.
            case R.id.buttonDelete:
                if (downloadingService != null) {
                    downloadingService.clearDownloads();
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                dismissAllowingStateLoss();
                break;
            case R.id.textClear:
                if (downloadingService != null) {
                    downloadingService.removeFinished();
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
        }
	}
}
