/*
 * Shows a confirmation dialog before downloading one track or a list of tracks, where the user can
 * also pick the target folder and an extension option that are both saved in preferences. The
 * factories store either a single "track" or a "tracks" list in the arguments, plus the icon
 * ordinal and a title. onClick checks which key is present and reads the "defaultdownloadmanager"
 * preference to pick one of four download paths. The single-track paths run on the main thread,
 * while the list paths run an AsyncTask held in downloadTask that skips tracks already cached. The
 * folder choice goes through FoldersChooserDialog, which reports back through onValueChanged.
 */
package com.elvaza.Stellio.Dialogs;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Datas.DownloadData;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.DebugLog;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.DownloadingService;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.elvaza.Stellio.Utils.ItemsList;
import com.elvaza.Stellio.Utils.ToastUtils;

import java.util.ArrayList;

public class PreDownloadDialog extends DialogFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, StringIntListener {

    TextView pathText;
    CheckBox askCheckBox;
    CheckBox extCheckBox;
    /**
     * Non-null only while a list download task runs; onClick returns early in that state, and each
     * task's onPostExecute clears it again.
     */
    AsyncTask downloadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature has to be requested before the dialog's content is set, which is why
        // this is the first step of onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.dialog_pre_download, container, false);
        pathText = (TextView) v.findViewById(R.id.textPath);
        v.findViewById(R.id.buttonDownload).setOnClickListener(this);
        askCheckBox = (CheckBox) v.findViewById(R.id.checkBox);
        v.findViewById(R.id.linearPath).setOnClickListener(this);
        v.findViewById(R.id.linearCheckExt).setOnClickListener(this);
        extCheckBox = (CheckBox) v.findViewById(R.id.checkPref);
        // The listener also fires when onViewCreated restores the stored value, which writes that
        // same value back.
        extCheckBox.setOnCheckedChangeListener(this);

        return v;
    }

    /**
     * The bundle holds a single track under "track", and onClick uses the presence of that key to
     * choose the single-track path. The enum is stored by its ordinal, so the icon reaches
     * DownloadData and the database as an int.
     */
    public static PreDownloadDialog createForTrack(Audio track, ItemsList icon, String filename) {
        Bundle args = new Bundle();
        PreDownloadDialog d = new PreDownloadDialog();
        args.putParcelable("track", track);
        args.putInt("icon", icon.ordinal());
        args.putString("title", filename);
        d.setArguments(args);
        return d;
    }

    /**
     * Stores the list under "tracks" with no "track" key, so onClick takes the folder path.
     * folderName becomes the title of every DownloadData or database row created from the list.
     */
    public static PreDownloadDialog createForTracks(ArrayList<Audio> tracks, ItemsList icon, String folderName) {
        Bundle args = new Bundle();
        PreDownloadDialog d = new PreDownloadDialog();
        args.putParcelableArrayList("tracks", tracks);
        args.putInt("icon", icon.ordinal());
        args.putString("title", folderName);
        d.setArguments(args);
        return d;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SharedPreferences prefs = SettingsFragment.getPreferences(getActivity());
        extCheckBox.setChecked(prefs.getBoolean("download_no_ext", false));
        // Shows the current tracks folder underlined; tapping that row opens the folder chooser.
        pathText.setText(Html.fromHtml("<u>" + AudioFileUtils.getBufferedTracksDir(false) + "</u>"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // After recreation, the FragmentManager restores the chooser fragment but not the listener
        // that was set on it in code, so the listener is set again to point at this new dialog
        // instance.
        if (savedInstanceState != null) {
            FoldersChooserDialog foldersDialog = (FoldersChooserDialog)getFragmentManager().findFragmentByTag("FoldersChooserDialog");
            if (foldersDialog != null) {
                foldersDialog.setOnFolderChosenListener(this);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.buttonDownload:
            if (downloadTask != null) {
                return;
            }
            SharedPreferences prefs = SettingsFragment.getPreferences(getActivity());
            // The "don't ask" choice is saved on every download press, whichever path follows.
            prefs.edit().putBoolean("no_ask_pre_download", askCheckBox.isChecked()).commit();
            boolean downloadMgr = prefs.getBoolean("defaultdownloadmanager", false);
            Bundle args = getArguments();
            int icon = args.getInt("icon");
            String filename = args.getString("title");
            boolean no_ext = extCheckBox.isChecked();
            if (args.containsKey("track")) {
                Audio track = (Audio)args.getParcelable("track");
                // dismissAllowingStateLoss avoids the exception a plain dismiss would throw if the
                // click arrives after onSaveInstanceState.
                dismissAllowingStateLoss();
                if (downloadMgr) {
                    downloadWithManager(track, no_ext, icon, filename);
                } else {
                    startSingleDownload(track, no_ext, icon, filename);
                }
            } else {
                dismissAllowingStateLoss();
                if (downloadMgr) {
                    downloadFolderWithManager(filename, no_ext, icon);
                } else {
                    startFolderDownload(filename, no_ext, icon);
                }
            }
            break;
        case R.id.linearCheckExt:
            // Tapping the whole row toggles the box, and the change then reaches onCheckedChanged,
            // which saves it.
            extCheckBox.setChecked(!extCheckBox.isChecked());
            break;
        case R.id.linearPath:
            // The tag must match the lookup in onActivityCreated() for the listener to be reattached after
            // recreation. The chosen path arrives in onValueChanged.
            FoldersChooserDialog filesDialog = FoldersChooserDialog.newInstance(666, AudioFileUtils.getBufferedTracksDir(false), true);
            filesDialog.setOnFolderChosenListener(this);
            filesDialog.show(getFragmentManager(), "FoldersChooserDialog");
            break;
        }
    }

    private void startSingleDownload(Audio track, boolean no_ext, int icon, String filename) {
        // Hands one DownloadData to DownloadingService with the action "act_download_one". No
        // cache check is made on this path, unlike the list paths.
        Intent intent = new Intent(getActivity(), DownloadingService.class);
        intent.setAction("act_download_one");
        intent.putExtra("download", new DownloadData(track, no_ext, icon, filename));
        getActivity().startService(intent);
    }

    private void downloadWithManager(Audio track, boolean no_ext, int icon, String filename) {
        DownloadManager downloadMgr = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        // The source is the track's path parsed as a URI, and the destination is a file URI built
        // by buildTrackFilePath using the no_ext flag.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(track.getPath()));

        String path = AudioFileUtils.buildTrackFilePath(track, no_ext);
        request.setDestinationUri(Uri.parse("file://" + path));

        // Setting notification title and description
        request.setTitle(track.getArtist() + " " + track.getTitle());
        request.setDescription(path);

        // The enqueue id is stored with the cached-track row, which links that row to the
        // DownloadManager entry.
        long id = downloadMgr.enqueue(request);
        MusicDatabase.getInstance().insertCachedTrackWithDownloadId(track, icon, filename, "null", id);
    }

    private void startFolderDownload(final String folderName, final boolean no_ext, final int icon) {
        // The filtering runs off the main thread because each track needs a hasCachedTrack lookup;
        // tracks already present by artist and title are skipped.
        downloadTask = new AsyncTask<Void, Void, ArrayList<DownloadData>>() {
            @SuppressWarnings({ "unchecked" })
            @Override
            protected ArrayList<DownloadData> doInBackground(Void... params) {
                Bundle args = getArguments();
                ArrayList<Audio> tracks = args.getParcelableArrayList("tracks");
                ArrayList<DownloadData> result = new ArrayList<DownloadData>();
                MusicDatabase db = MusicDatabase.getInstance();
                for (Audio file : tracks) {
                    if (!db.hasCachedTrack(file.getArtist(), file.getTitle())) {
                        result.add(new DownloadData(file, no_ext, icon, folderName));
                    }
                }
                return result;
            }

            protected void onPostExecute(ArrayList<DownloadData> result) {
                super.onPostExecute(result);
                DebugLog.log("isDetached in onPostExecute " + isAdded());
                downloadTask = null;
                // Uses the application context because the dialog was dismissed before the task
                // started. For example, a list of 5 tracks that are all cached yields an empty
                // result, so only the error toast appears.
                Context context = MyApplication.getInstance();
                if (result == null || result.size() == 0) {
                    ToastUtils.showToast(context.getString(R.string.error) + ": Nothing to download", context);
                    return;
                }
                Intent intent = new Intent(context, DownloadingService.class);
                intent.setAction("act_downloads");
                intent.putExtra("downloads", result);
                context.startService(intent);
            }

        };
        // Runs on the thread pool so it does not queue behind other AsyncTasks on the default
        // serial executor.
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void downloadFolderWithManager(final String folderName, final boolean no_ext, final int icon) {
        // Captured before the task starts, so that neither the background work nor the toast needs
        // the fragment's activity.
        final MyApplication application = MyApplication.getInstance();
        downloadTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                DownloadManager downloadMgr = (DownloadManager)application.getSystemService(Context.DOWNLOAD_SERVICE);
                // Stays true unless at least one request is enqueued, and becomes the task result
                // that onPostExecute tests.
                boolean nothingToDownload = true;
                MusicDatabase db = MusicDatabase.getInstance();
                @SuppressWarnings("unchecked")
                ArrayList<Audio> tracks = getArguments().getParcelableArrayList("tracks");
                for (Audio track : tracks) {
                    if (db.hasCachedTrack(track.getArtist(), track.getTitle())) {
                        continue;
                    }

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(track.getPath()));

                    String path = AudioFileUtils.buildTrackFilePath(track, no_ext);
                    request.setDestinationUri(Uri.parse("file://" + path));

                    request.setTitle(track.getArtist() + " " + track.getTitle());
                    request.setDescription(path);

                    long id = downloadMgr.enqueue(request);
                    // Each track is recorded with its download id as soon as it is enqueued,
                    // inside the same loop pass.
                    db.insertCachedTrackWithDownloadId(track, icon, folderName, null, id);
                    nothingToDownload = false;
                }
                return nothingToDownload;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // A true result means no track was enqueued. The toast uses the application context,
                // so it does not depend on the fragment still being attached.
                if (result) {
                    ToastUtils.showToast(application.getString(R.string.error) + ": Nothing to download", application);
                }
                downloadTask = null;
            }
        };
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences prefs = SettingsFragment.getPreferences(getActivity());
        // Saved under "download_no_ext", which is the value onViewCreated restores the next time
        // the dialog opens.
        prefs.edit().putBoolean("download_no_ext", isChecked).commit();
    }

    @Override
    public void onValueChanged(String path, int refId) {
        // Called by FoldersChooserDialog with the chosen path; refId is ignored here. The path is
        // saved under "foldertracks".
        pathText.setText(Html.fromHtml("<u>" + path + "</u>"));
        SettingsFragment.getPreferences(getActivity()).edit().putString("foldertracks", path).commit();
    }

}
