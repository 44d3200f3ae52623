/*
 * Lets the user walk the file system from a start folder and returns the canonical path of the
 * folder they stop in, together with the request code. Each visible subfolder is listed with a
 * track count and cover. These are read in the background and cached in folderInfoMap, so a
 * revisited folder is not queried again. Creating, renaming and deleting go through
 * NewPlaylistDialog and SureDialog, whose callbacks are reattached by tag after recreation. Rename
 * and delete also rewrite or drop the matching alltracks rows and hold BackgroundTask.running true
 * while they work. The browsed folder and the folder being renamed are kept in the saved instance
 * state.
 */
package com.elvaza.Stellio.Dialogs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.Stellio.Fragments.local.FolderInfo;
import com.elvaza.Stellio.Fragments.local.FoldersFragment;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.elvaza.Stellio.Utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Folder picker. It lists the subfolders of the current folder (tap one to enter it, "up" to
 * leave it), lets the user create, rename and delete folders, and hands the current folder to
 * the StringIntListener with the request code when "choose" is pressed. With writable set, only
 * a folder that can be written to can be chosen.
 */
public class FoldersChooserDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /** Subfolders of the current folder, sorted by name; the rows of FolderListAdapter. */
    File[] folders = new File[0];
    /** Track count and cover of the folders shown so far; filled in the background. */
    final Map<File, FolderInfo> folderInfoMap = new HashMap<File, FolderInfo>();
    /**
     * Set in onCreate from MainActivity.getImageLoader.
     */
    ImageLoader imageLoader;
    /**
     * Shows the folder icon while a cover loads, when the URI is empty and when loading fails.
     */
    DisplayImageOptions imageOptions;
    /** The folder FolderListAdapter opened the rename dialog for. */
    File editedFolder;

    /**
     * Package-private so the rename dialog can be opened with it; both methods need editedFolder
     * set first, either by the caller or restored in onCreate.
     */
    final StringActionListener editFolderListener = new StringActionListener() {
        @Override
        public boolean isNameTaken(String name) {
            // True means the name is taken.
            return new File(editedFolder.getParentFile(), name).exists();
        }

        @Override
        public void onNameEntered(String name) {
            renameFolder(editedFolder, new File(editedFolder.getParentFile(), name));
        }
    };

    /**
     * Wired to the new-folder dialog in onClick and again in onCreateView after recreation.
     */
    private final StringActionListener newFolderListener = new StringActionListener() {
        @Override
        public boolean isNameTaken(String name) {
            return new File(currentDir, name).exists();
        }

        @Override
        public void onNameEntered(String name) {
            // mkdir creates one level only and fails if the folder exists. On success the reload
            // lists the new folder and queues its info, because it is not yet in folderInfoMap.
            if (new File(currentDir, name).mkdir())
                loadDirectory(currentDir);
            else
                ToastUtils.showToast(R.string.chooser_create_failed, getActivity());
        }
    };

    /**
     * selectedIndex indexes the folders array as it stands when the user confirms.
     */
    private final IndexConfirmListener deleteListener = new IndexConfirmListener() {
        @Override
        public void onIndexConfirmed(int selectedIndex) {
            deleteFolder(folders[selectedIndex]);
        }
    };

    /**
     * Only visible directories pass, so files and hidden folders are never listed or chosen.
     */
    private static final FileFilter FOLDER_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory() && !file.isHidden();
        }
    };

    /**
     * May be null; choosing then only dismisses the dialog.
     */
    private StringIntListener listener;
    private int requestCode;
    private boolean writable;
    /**
     * Always the folder on screen; set in onCreate to the start folder or its nearest existing
     * parent, then by every loadDirectory call.
     */
    private File currentDir;
    private FolderListAdapter adapter;
    private TextView pathText;
    private View upButton;
    private View chooseButton;

    /**
     * @param requestCode handed back with the chosen path
     * @param path        the folder to start in; the nearest existing parent if it is missing
     * @param writable    true when only writable folders may be chosen
     */
    public static FoldersChooserDialog newInstance(int requestCode, String path, boolean writable) {
        FoldersChooserDialog dialog = new FoldersChooserDialog();
        // Kept in the arguments bundle so the values survive recreation of the fragment.
        Bundle args = new Bundle();
        args.putInt("request", requestCode);
        args.putString("path", path);
        args.putBoolean("writable", writable);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The listener is not kept across recreation; owners set it again on the restored dialog.
     */
    public void setOnFolderChosenListener(StringIntListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        requestCode = args.getInt("request");
        writable = args.getBoolean("writable");
        String path = args.getString("path");
        // A saved path overrides the argument, so after recreation the dialog reopens at the
        // folder the user had browsed to.
        if (savedInstanceState != null) {
            path = savedInstanceState.getString("path", path);
            String edited = savedInstanceState.getString("editedFolder");
            if (edited != null)
                editedFolder = new File(edited);
        }
        // A null path starts at the root.
        File dir = new File(path == null ? "/" : path);
        // Walks up until an existing directory is found or there is no parent: a start path of
        // /sdcard/Music/Gone opens /sdcard/Music if that folder exists.
        while (!dir.isDirectory() && dir.getParentFile() != null)
            dir = dir.getParentFile();
        currentDir = dir;

        imageLoader = MainActivity.getImageLoader(getActivity());
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageForEmptyUri(R.drawable.icon_folder_4)
                .showImageOnFail(R.drawable.icon_folder_4)
                .showImageOnLoading(R.drawable.icon_folder_4)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the view is inflated and attached, because a window feature cannot be
        // requested once content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_folders_chooser, container, false);
        pathText = (TextView) view.findViewById(R.id.textPath);
        upButton = view.findViewById(R.id.buttonUp);
        chooseButton = view.findViewById(R.id.buttonChoose);
        upButton.setOnClickListener(this);
        chooseButton.setOnClickListener(this);
        view.findViewById(R.id.buttonNewFolder).setOnClickListener(this);

        ListView listView = (ListView) view.findViewById(R.id.listView);
        adapter = new FolderListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Must come after pathText, the buttons and the adapter are assigned, since loadDirectory
        // uses all of them.
        loadDirectory(currentDir);

        // Dialogs restored after recreation come back without their listeners.
        if (savedInstanceState != null) {
            NewPlaylistDialog editDialog = (NewPlaylistDialog) getFragmentManager().findFragmentByTag("editFolderDialog");
            if (editDialog != null)
                editDialog.setCallback(editFolderListener);
            NewPlaylistDialog newDialog = (NewPlaylistDialog) getFragmentManager().findFragmentByTag("newFolderDialog");
            if (newDialog != null)
                newDialog.setCallback(newFolderListener);
            SureDialog sureDialog = (SureDialog) getFragmentManager().findFragmentByTag("SureDialog");
            // The SureDialog tag is shared, so the delete listener is given back only to a dialog
            // whose key says it confirms a folder delete.
            if (sureDialog != null && "deleteFolderNoAsk".equals(sureDialog.getKey()))
                sureDialog.setResultListener(deleteListener);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate.
        outState.putString("path", currentDir.getAbsolutePath());
        if (editedFolder != null)
            outState.putString("editedFolder", editedFolder.getAbsolutePath());
    }

    /**
     * Shows the subfolders of dir and starts loading the infos of those not seen before.
     */
    void loadDirectory(File dir) {
        currentDir = dir;
        // listFiles returns null for an unreadable folder or on an I/O error; that case becomes an
        // empty list.
        File[] list = dir.listFiles(FOLDER_FILTER);
        folders = list == null ? new File[0] : list;
        Arrays.sort(folders, FoldersFragment.nameComparator);
        pathText.setText(dir.getAbsolutePath());
        // Disabled at the root, where getParentFile is null.
        upButton.setEnabled(dir.getParentFile() != null);
        // With writable off, every folder can be chosen; with it on, only one that canWrite
        // reports as writable.
        chooseButton.setEnabled(!writable || dir.canWrite());
        // The list refreshes now with cached or empty infos; the background result refreshes it
        // again later.
        adapter.notifyDataSetChanged();

        final List<File> missing = new ArrayList<File>();
        for (File folder : folders) {
            if (!folderInfoMap.containsKey(folder))
                missing.add(folder);
        }
        // Every folder here is already cached, so no task is started.
        if (missing.isEmpty())
            return;
        new AsyncTask<Void, Void, Map<File, FolderInfo>>() {
            @Override
            protected Map<File, FolderInfo> doInBackground(Void... params) {
                Map<File, FolderInfo> infos = new HashMap<File, FolderInfo>();
                for (File folder : missing)
                    infos.put(folder, readFolderInfo(folder));
                return infos;
            }

            @Override
            protected void onPostExecute(Map<File, FolderInfo> infos) {
                // Merged even when the dialog is gone, so a later visit does not query again; the
                // adapter is refreshed only while attached.
                folderInfoMap.putAll(infos);
                if (isAdded())
                    adapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Counts the library's tracks in the folder and below it, and takes the first picture file
     * in it as the cover.
     */
    private static FolderInfo readFolderInfo(File folder) {
        FolderInfo info = new FolderInfo();
        String path = AudioFileUtils.toCanonicalPath(folder);
        // The prefix test uses the canonical path plus "/". For /sdcard/Music (13 characters) the
        // first 14 characters of _data are compared with "/sdcard/Music/". Tracks in subfolders
        // count, and /sdcard/Music2/a.mp3 does not.
        Cursor c = PlaylistDatabase.getInstance().database.rawQuery(
                "SELECT count(_data) FROM alltracks WHERE substr(_data, 1, ?) = ?",
                new String[]{String.valueOf(path.length() + 1), path + "/"});
        if (c.moveToFirst())
            info.trackCount = c.getInt(0);
        // Closed here because the cursor is local and never returned.
        c.close();
        String[] names = folder.list();
        if (names != null) {
            for (String name : names) {
                String lower = name.toLowerCase();
                // The first image name in the order File.list returns becomes the cover; the
                // extension check ignores case.
                if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) {
                    info.coverPath = "file://" + AudioFileUtils.joinPath(folder.getPath(), name);
                    break;
                }
            }
        }
        return info;
    }

    /**
     * Deletes the folder with everything in it and drops its tracks from the library.
     */
    void deleteFolder(final File folder) {
        // Stays true from here until onPostExecute, whether or not the delete succeeds.
        BackgroundTask.running = true;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean ok = FoldersFragment.deleteRecursively(folder);
                // Rows are dropped only when the folder is gone; the prefix is compared the same
                // way as in readFolderInfo.
                if (ok) {
                    String path = AudioFileUtils.toCanonicalPath(folder) + "/";
                    PlaylistDatabase.getInstance().database.delete("alltracks", "substr(_data, 1, ?) = ?",
                            new String[]{String.valueOf(path.length()), path});
                }
                return ok;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                BackgroundTask.running = false;
                // The cache entry is dropped even on failure, so any later listing reads the
                // folder's info afresh.
                folderInfoMap.remove(folder);
                // Once detached, the flag and cache are still reset but the views are not touched.
                if (!isAdded())
                    return;
                if (ok)
                    loadDirectory(currentDir);
                else
                    ToastUtils.showToast(R.string.chooser_delete_failed, getActivity());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Renames the folder and moves the paths of its tracks in the library along with it.
     */
    private void renameFolder(final File from, final File to) {
        BackgroundTask.running = true;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Taken before the rename, while from still exists under its old name.
                String oldPath = AudioFileUtils.toCanonicalPath(from);
                if (!from.renameTo(to))
                    return false;
                String newPath = AudioFileUtils.toCanonicalPath(to);
                // The old prefix of _data and parent is swapped for the new one: /a/b/x/s.mp3
                // becomes /a/c/x/s.mp3 when /a/b is renamed to /a/c.
                SQLiteDatabase db = PlaylistDatabase.getInstance().database;
                // Every position is oldPath.length() + 1. For /a/b that is 5: tracks whose _data
                // starts with "/a/b/" get "/a/c" joined to everything from the slash after the old
                // prefix. A parent equal to "/a/b" has nothing from position 5 onward and becomes
                // just "/a/c".
                db.execSQL("UPDATE alltracks SET _data = ? || substr(_data, ?), parent = ? || substr(parent, ?) WHERE substr(_data, 1, ?) = ?",
                        new Object[]{newPath, oldPath.length() + 1, newPath, oldPath.length() + 1, oldPath.length() + 1, oldPath + "/"});
                return true;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                BackgroundTask.running = false;
                // The old key is dropped; the renamed folder is queued as missing by the reload.
                folderInfoMap.remove(from);
                if (!isAdded())
                    return;
                if (ok)
                    loadDirectory(currentDir);
                else
                    ToastUtils.showToast(R.string.chooser_rename_failed, getActivity());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes folders in the same sorted order the adapter shows.
        loadDirectory(folders[position]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonUp:
                File parent = currentDir.getParentFile();
                // At the root there is no parent and the tap does nothing.
                if (parent != null)
                    loadDirectory(parent);
                break;
            case R.id.buttonNewFolder:
                // Checked before the dialog opens, so the user is not asked for a name that could
                // not be created.
                if (!currentDir.canWrite()) {
                    ToastUtils.showToast(R.string.chooser_not_writable, getActivity());
                    break;
                }
                NewPlaylistDialog dialog = NewPlaylistDialog.newInstanceWithInitTitle(4, "");
                dialog.setCallback(newFolderListener);
                // This tag must match the one onCreateView looks up to reattach newFolderListener.
                dialog.show(getFragmentManager(), "newFolderDialog");
                break;
            case R.id.buttonChoose:
                // The path handed back is canonical, as the alltracks prefixes are.
                if (listener != null)
                    listener.onValueChanged(AudioFileUtils.toCanonicalPath(currentDir), requestCode);
                // Dismisses even when no listener is set.
                dismiss();
                break;
        }
    }
}
