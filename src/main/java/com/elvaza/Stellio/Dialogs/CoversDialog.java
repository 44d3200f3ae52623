/*
 * Lets the user choose a cover image for one track. A background search supplies candidate image
 * URLs, the dialog shows one thumbnail per URL, and each thumbnail fills in as its bitmap arrives.
 * The user can save the chosen image, a gallery pick, or a "no cover" mark under the track's cache
 * key in MusicDatabase. Search results come back through onResult() or onError(), and showCovers()
 * builds thumbnails whose view ids equal their positions before starting a CoverLoadTask.
 * addBitmap() records each arriving bitmap in loadedBitmaps, which the arrow, thumbnail-click and
 * save handlers all share. Every save path schedules a reload broadcast and then dismisses the
 * dialog.
 */
package com.elvaza.Stellio.Dialogs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.DebugLog;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Helpers.ObjectRunnable;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.Tasks.AlbumArtTask;
import com.elvaza.Stellio.Tasks.TaskListener;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.elvaza.Stellio.Utils.IntentUtils;
import com.elvaza.Stellio.Utils.ScreenUtils;
import com.elvaza.Stellio.Utils.ToastUtils;
import com.elvaza.Stellio.Views.RoundedImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class CoversDialog extends DialogFragment implements View.OnClickListener, TaskListener {
    RoundedImageView mainImage;
    TextView chooseImageText;
    com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    /**
     * Candidate URLs from the last non-empty search result, in the same order as the thumbnails,
     * so imageUrls[i] belongs to the thumbnail with id i; onSaveInstanceState() stores them under
     * "urls".
     */
    private volatile String[] imageUrls;
    /**
     * True only between saving state and the teardown in onDestroyView(). It tells onDestroyView() to leave the shared
     * cache task running, and onDestroyView() or onResume() resets it.
     */
    private boolean savingState;
    /**
     * The loader for the current URL list; showCovers() cancels the previous one before starting a
     * new one, and onDestroyView() cancels it too.
     */
    private CoverLoadTask bitmapTask;
    private ViewGroup thumbnailContainer;
    private ViewStub errorStub;
    /**
     * refreshAttacher holds the header transformer and refreshLayout the pull-to-refresh attacher;
     * the dialog uses them only as a progress indicator through setRefreshing().
     */
    private uk.co.senab.actionbarpulltorefresh.library.DialogHeaderTransformer refreshAttacher;
    private uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher refreshLayout;
    /**
     * Value of the "index" argument, sent back unchanged as the "index" extra of the reload
     * broadcast.
     */
    int initialIndex;
    /**
     * Id (and so position) of the selected thumbnail; it starts at 0, so the first bitmap to
     * arrive for thumbnail 0 becomes the main image.
     */
    int selectedIndex;
    /**
     * Maps each thumbnail view to its loaded bitmap; a thumbnail has an entry only after
     * addBitmap() ran for it, and the navigation and save code treat a missing entry as "not
     * selectable yet".
     */
    private ConcurrentHashMap loadedBitmaps;
    /**
     * Thumbnail count of the last non-empty URL list; while it is 0 the arrow handlers do nothing
     * and the save loop finds no child.
     */
    int imageCount = 0;
    private Audio audio;

    @Override
    public void onResult(Object data) {
        showCovers((String[]) data);
    }

    /**
     * Stops bitmap loading. The application-wide cache task is cancelled only when state was not
     * just saved, so a search survives recreation and onActivityCreated() can listen to it again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (bitmapTask != null)
            bitmapTask.cancelLoading();
        imageLoader.stop();

        if (!savingState) {
            ActivityTask task = MyApplication.getInstance().getCacheTask();
            if (task != null) {
                task.cancel(false);
                MyApplication.getInstance().setCacheTask(null);
            }
        }
        savingState = false;
    }

    /**
     * The arguments are read back in onCreate(Bundle) under the same keys, "tracks" and "index".
     */
    public static CoversDialog newInstance(Audio audio, int tid) {
        CoversDialog f = new CoversDialog();
        Bundle args = new Bundle();
        args.putParcelable("tracks", audio);
        args.putInt("index", tid);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        savingState = false;
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        int width = Math.round(getResources().getDimension(R.dimen.covers_width));
        if (width >= NewPlaylistDialog.getScreenWidth(getActivity())) {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            lp.width = width;
        }
        window.setAttributes(lp);
    }

    @Override
    public void onCreate(Bundle data) {
        super.onCreate(data);
        savingState = false;
        selectedIndex = 0;
        initialIndex = getArguments().getInt("index");
        audio = getArguments().getParcelable("tracks");
        loadedBitmaps = new ConcurrentHashMap();
        imageLoader = MainActivity.getImageLoader(getActivity());
        imageLoader.handleSlowNetwork(true);
    }

    /**
     * Builds a placeholder thumbnail whose view id is its position in the URL list, which is the
     * value selectedIndex, the arrows and the save handler compare against; the padding value is
     * used for both the padding and the corner radius.
     */
    private RoundedImageView createThumbnail(int borderWidthInTens, int thumbnailIndex) {
        RoundedImageView imageView = new RoundedImageView(getActivity());

        imageView.setImageResource(R.drawable.icon_loading_cover_m);
        imageView.setBorderWidth(0);
        imageView.setBorderColor(getResources().getColor(R.color.equalizer_text));
        imageView.setId(thumbnailIndex);
        imageView.setCornerRadius(borderWidthInTens);
        imageView.setPadding(borderWidthInTens, borderWidthInTens, borderWidthInTens, borderWidthInTens);
        return imageView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (Object bitmapObject : loadedBitmaps.values()) {
            Bitmap bitmap = (Bitmap) bitmapObject;
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
        }
        loadedBitmaps.clear();
    }

    @Override
    public void onViewCreated(View inflate, Bundle savedInstanceState) {
        super.onViewCreated(inflate, savedInstanceState);
        refreshAttacher = new uk.co.senab.actionbarpulltorefresh.library.DialogHeaderTransformer();

        refreshLayout = new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher(
                getActivity(),
                new uk.co.senab.actionbarpulltorefresh.library.Options.Builder()
                        .headerTransformer(refreshAttacher)
                        .headerLayout(R.layout.dialog_header)
                        .build(),
                (FrameLayout) inflate.findViewById(R.id.ptr_container));

        refreshAttacher.setProgressBarColor(PlaybackFragment.currentColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // savingState must be set here, before onDestroyView() runs, so that onDestroyView() keeps the running search
        // alive.
        super.onSaveInstanceState(outState);
        // Only the URLs are saved, not the bitmaps, so a recreated dialog rebuilds the thumbnails
        // from this list and downloads the images again without repeating the search.
        if (imageUrls != null)
            outState.putStringArray("urls", imageUrls);
        savingState = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            refreshLayout.setRefreshing(true);
            AudioUrlTask task = new AudioUrlTask(getActivity());
            task.setListener(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audio);
        } else {
            ActivityTask task = MyApplication.getInstance().getCacheTask();
            String[] savedImageUrls = savedInstanceState.getStringArray("urls");
            if (savedImageUrls != null) {
                showCovers(savedImageUrls);
            }
            // a search is still running: listen to it again
            else if (task != null && task instanceof AudioUrlTask) {
                refreshLayout.setRefreshing(true);
                task.setListener(this);
            } else {
                refreshLayout.setRefreshing(true);
                AudioUrlTask t = new AudioUrlTask(getActivity());
                t.setListener(this);
                t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audio);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View inflate = inflater.inflate(R.layout.dialog_covers, container, false);

        inflate.findViewById(R.id.buttonSave).setOnClickListener(this);
        inflate.findViewById(R.id.textFromGallery).setOnClickListener(this);

        inflate.findViewById(R.id.imageArrowRight).setOnClickListener(this);
        inflate.findViewById(R.id.imageTrash).setOnClickListener(this);
        View arrowLeft = inflate.findViewById(R.id.imageArrowLeft);
        arrowLeft.setRotation(180f);
        arrowLeft.setOnClickListener(this);

        thumbnailContainer = (ViewGroup) inflate.findViewById(R.id.linearContainer);
        mainImage = (RoundedImageView) inflate.findViewById(R.id.imageMain);
        chooseImageText = (TextView) inflate.findViewById(R.id.textChooseImage);
        errorStub = (ViewStub) inflate.findViewById(R.id.stubError);

        return inflate;
    }

    /**
     * Posts a short delayed runnable that sends the "Stellio.Reload_image" broadcast, limited to
     * this app's package and carrying initialIndex, and then calls reloadBackground() on the
     * activity. The activity is captured when the runnable is scheduled, because every caller
     * dismisses the dialog right after scheduling it.
     */
    private void scheduleReload() {
        new Handler().postDelayed(
                new ObjectRunnable((MainActivity) getActivity()) {
                    @Override
                    public void run() {
                        Intent intent = new Intent("Stellio.Reload_image")
                                .setPackage("com.elvaza.Stellio")
                                .putExtra("index", initialIndex);
                        ((MainActivity) target).sendBroadcast(intent);
                        ((MainActivity) target).reloadBackground();
                    }
                },
                5L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        DebugLog.logError("onActivityResult " + requestCode + " resultCode = " + resultCode);
        if (resultCode != 0) {
            if (requestCode == 666) {
                if (result.getData() != null) {
                    Cursor cursor = null;
                    try {
                        String[] filePathColumn = { MediaStore.MediaColumns.DATA };
                        cursor = getActivity().getContentResolver().query(result.getData(), filePathColumn, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            // Index 0 is the DATA column, the only column in the projection.
                            int columnIndex = 0;
                            String picturePath = cursor.getString(columnIndex);
                            if (picturePath != null && new File(picturePath).exists()) {
                                MusicDatabase database = MusicDatabase.getInstance();
                                database.insertImage(MusicDatabase.getCacheKey(audio), picturePath, "none");
                                scheduleReload();
                                dismissAllowingStateLoss();
                            } else {
                                ToastUtils.showToast(getString(R.string.error) + ": Selected image does not exist", getActivity());
                            }
                        } else {
                            ToastUtils.showToast(getString(R.string.error) + ": Selected image does not exist", getActivity());
                        }
                    } catch (IllegalArgumentException x) {
                        ToastUtils.showToast(getString(R.string.error) + " " + x.getMessage(), getActivity());
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                } else {
                    ToastUtils.showToast(getString(R.string.error) + ": Data is null", getActivity());
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Deletes the stored cover file if there is one that this app saved in its cover
            // folder and no other key shares; a gallery pick is the user's own picture. It then
            // writes "no_media" as both path and url, so the key is marked as having no cover
            // rather than being left without a row.
            case R.id.imageTrash: {
                MusicDatabase database = MusicDatabase.getInstance();
                String cacheKey = MusicDatabase.getCacheKey(audio);
                Cursor imageCursor = database.queryImage(cacheKey);
                String picturePath;
                if (imageCursor.moveToFirst()) {
                    picturePath = imageCursor.getString(0);
                    // The file is deleted only when fewer than 2 "images" rows use the path; for
                    // example, two tracks that share one saved file give a count of 2 and the file
                    // is kept.
                    if (picturePath != null && picturePath.startsWith(AlbumArtTask.getAlbumArtFolder(false))
                            && DatabaseUtils.queryNumEntries(database.db, "images", "image_path = ?", new String[]{picturePath}) < 2)
                        new File(picturePath).delete();
                }
                imageCursor.close();

                database.insertImage(cacheKey, "no_media", "no_media");
                scheduleReload();
                dismissAllowingStateLoss();
            }
            break;
            case R.id.imageArrowRight:
                // Moves the selection forward with wraparound; for example, with 4 images and
                // selectedIndex 3 the target is 0. If the target thumbnail has no bitmap yet,
                // nothing changes, so the selection stops rather than skipping past it.
                if (imageCount > 0) {
                    int searchingIndex;
                    if (selectedIndex == imageCount - 1)
                        searchingIndex = 0;
                    else
                        searchingIndex = selectedIndex + 1;
                    for (int i = 0; i < imageCount; i++) {
                        View child = thumbnailContainer.getChildAt(i);
                        if (child.getId() == searchingIndex) {
                            RoundedImageView thumbnailPointed = (RoundedImageView) child;
                            Bitmap bitmap = (Bitmap) loadedBitmaps.get(thumbnailPointed);
                            if (bitmap != null) {
                                selectedIndex = searchingIndex;
                                // The label shows the 1-based position, e.g. selectedIndex 2 of 5
                                // images reads as "... 3 of 5):".
                                chooseImageText.setText(getString(R.string.choose_image_2)
                                        + (selectedIndex + 1) + " "
                                        + getString(R.string.of)
                                        + " " + imageCount + "):");
                                mainImage.setBorderWidth(ScreenUtils.dipToPixels(getResources(), 1));
                                mainImage.setCornerRadius(ScreenUtils.dipToPixels(getResources(), 8));

                                highlightSelected(thumbnailPointed);
                                mainImage.setImageBitmap(bitmap);
                            }
                            break;
                        }
                    }
                }
                break;
            case R.id.imageArrowLeft:
                // Mirrors the right arrow: from index 0 it wraps to imageCount - 1, e.g. 3 when
                // there are 4 images.
                if (imageCount > 0) {
                    int searchingIndex;
                    if (selectedIndex == 0)
                        searchingIndex = imageCount - 1;
                    else
                        searchingIndex = selectedIndex - 1;

                    for (int i = 0; i < imageCount; i++) {
                        View child = thumbnailContainer.getChildAt(i);
                        if (child.getId() == searchingIndex) {
                            RoundedImageView thumbnailPointed = (RoundedImageView) child;
                            Bitmap bitmap = (Bitmap) loadedBitmaps.get(thumbnailPointed);
                            if (bitmap != null) {
                                selectedIndex = searchingIndex;
                                chooseImageText.setText(getString(R.string.choose_image_2)
                                        + (selectedIndex + 1) + " "
                                        + getString(R.string.of)
                                        + " " + imageCount + "):");
                                mainImage.setBorderWidth(ScreenUtils.dipToPixels(getResources(), 1));
                                mainImage.setCornerRadius(ScreenUtils.dipToPixels(getResources(), 8));

                                highlightSelected(thumbnailPointed);
                                mainImage.setImageBitmap(bitmap);
                            }
                            break;
                        }
                    }
                }
                break;
            case R.id.textFromGallery:
                // The picked image comes back through onActivityResult() with request code 666; a
                // toast is shown when no app can handle the gallery intent.
                Intent photoPickerIntent = IntentUtils.createGalleryIntent();
                if (IntentUtils.isIntentAvailable(getActivity(), photoPickerIntent))
                    startActivityForResult(photoPickerIntent, 666);
                else
                    ToastUtils.showToast(R.string.fnct_not_available, getActivity());
                break;
            case R.id.buttonSave:
                // With no bitmap loaded at all, the dialog closes without writing anything.
                if (loadedBitmaps.size() < 1) {
                    dismissAllowingStateLoss();
                    break;
                }
                for (int i = 0; i < imageCount; i++) {
                    View child = thumbnailContainer.getChildAt(i);
                    if (child.getId() == selectedIndex) {
                        RoundedImageView thumbnailPointed = (RoundedImageView) child;
                        // Thumbnail ids equal their positions, so the child found at position i
                        // also gives the URL at imageUrls[i].
                        String url = imageUrls[i];
                        MusicDatabase database = MusicDatabase.getInstance();
                        String cacheKey = MusicDatabase.getCacheKey(audio);

                        // If an existing file was already stored for this URL, its path is reused
                        // and no new file is written.
                        String picturePath = database.getImagePathByUrl(url);
                        boolean copyExists = (picturePath != null && new File(picturePath).exists());
                        if (copyExists) {
                            database.insertImage(cacheKey, picturePath, url);
                        } else {
                            SharedPreferences pref = SettingsFragment.getAppPreferences();
                            // The new file is named after the sanitized cache key inside the album
                            // art folder, with no extension when "coverswithoutext" is on (the
                            // default) and ".jpeg" otherwise.
                            if (pref.getBoolean("coverswithoutext", true)) {
                                picturePath = AudioFileUtils.joinDirAndName(
                                        AudioFileUtils.sanitizeFileName(cacheKey),
                                        AlbumArtTask.getAlbumArtFolder(true));
                            } else {
                                picturePath = AudioFileUtils.joinDirAndName(
                                        AudioFileUtils.sanitizeFileName(cacheKey) + ".jpeg",
                                        AlbumArtTask.getAlbumArtFolder(true));
                            }
                            Bitmap selectedBitmap = (Bitmap) loadedBitmaps.get(thumbnailPointed);
                            // This break leaves only the search loop, so the dialog stays open and
                            // nothing is stored.
                            if (selectedBitmap == null)
                                break;
                            // Removing any old file first means the exists() check below can only
                            // pass for a file that saveBitmap() has just written.
                            new File(picturePath).delete();
                            saveBitmap(selectedBitmap, picturePath);
                            // saveBitmap() swallows its errors, so the file's existence is the
                            // only sign that the write succeeded.
                            if (!new File(picturePath).exists()) {
                                ToastUtils.showToast(getString(R.string.error), getActivity());
                                break;
                            }
                            database.insertImage(cacheKey, picturePath, url);
                        }
                        scheduleReload();
                        dismissAllowingStateLoss();
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Fills the inflated error layout: it tints the background with the current colour filter and
     * sets the title and message texts.
     */
    private void showMessage(View parentView, int titleResId, String msg) {
        parentView.findViewById(R.id.linearBackground).getBackground().setColorFilter(PlaybackFragment.currentColorFilter);
        ((TextView) parentView.findViewById(R.id.textNothingsFound)).setText(titleResId);
        ((TextView) parentView.findViewById(R.id.textWarning)).setText(msg);
    }

    private void showMessageRes(View parentView, int msgid, int stringResId) {
        showMessage(parentView, msgid, getString(stringResId));
    }

    public void showCovers(final String[] urls) {
        // Results that arrive after the dialog is detached, removed or has no activity are
        // dropped, since the views they would touch may be gone.
        if (isDetached() || getActivity() == null || isRemoving())
            return;

        refreshLayout.setRefreshing(false);
        thumbnailContainer.removeAllViews();
        // Old thumbnails and their map entries are discarded before the new result is shown, so
        // stale views never stay mapped to bitmaps.
        loadedBitmaps.clear();

        if (urls == null) {
            //network failure
            chooseImageText.setText(getString(R.string.choose_image_2)
                    + 0 + " "
                    + getString(R.string.of)
                    + " " + 0 + "):");
            View inflate = errorStub.inflate();
            errorStub.setVisibility(View.VISIBLE);
            mainImage.setVisibility(View.INVISIBLE);

            showMessage(inflate, R.string.error, "Connection timeout exception");
        } else if (urls.length < 1) {
            chooseImageText.setText(getString(R.string.choose_image_2)
                    + 0 + " "
                    + getString(R.string.of)
                    + " " + 0 + "):");
            View inflate = errorStub.inflate();
            errorStub.setVisibility(View.VISIBLE);
            mainImage.setVisibility(View.INVISIBLE);

            showMessageRes(inflate, R.string.nothing_found, R.string.cover_not_found);
        } else {
            errorStub.setVisibility(View.GONE);
            mainImage.setVisibility(View.VISIBLE);

            chooseImageText.setText(getString(R.string.choose_image_2)
                    + 0 + " "
                    + getString(R.string.of)
                    + " " + urls.length + "):");

            // Each cell is a square of cover_item_size plus cover_item_padding, e.g. 80 + 8 gives
            // 88 px per side.
            int thumbnailSize = Math.round(getResources().getDimension(R.dimen.cover_item_size));
            int padding2 = Math.round(getResources().getDimension(R.dimen.cover_item_padding));
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    thumbnailSize + padding2,
                    thumbnailSize + padding2
            );
            // Landscape on a screen that is not large uses GridLayout.LayoutParams for each
            // thumbnail; every other case uses plain ViewGroup params.
            boolean isGridLayout = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !ScreenUtils.isLargeScreen(getResources()));

            int thumbnailIndex = 0;
            for (String url : urls) {
                RoundedImageView imageView = createThumbnail(padding2, thumbnailIndex);
                if (isGridLayout)
                    imageView.setLayoutParams(new GridLayout.LayoutParams(lp));
                else
                    imageView.setLayoutParams(lp);
                thumbnailContainer.addView(imageView);
                ++thumbnailIndex;
            }
            // imageUrls and imageCount are set only after all thumbnails exist, so their indices
            // and the child positions agree before any bitmap arrives.
            this.imageUrls = urls;
            this.imageCount = thumbnailIndex;
            if (bitmapTask != null)
                bitmapTask.cancelLoading();

            bitmapTask = new CoverLoadTask(this);
            bitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
        }
    }

    @Override
    public void onError(String msg) {
        if (isRemoving() || isDetached() || getActivity() == null)
            return;

        refreshLayout.setRefreshing(false);
        thumbnailContainer.removeAllViews();
        loadedBitmaps.clear();

        chooseImageText.setText(getString(R.string.choose_image_2)
                + 0 + " "
                + getString(R.string.of)
                + " " + 0 + "):");
        View inflate = errorStub.inflate();
        errorStub.setVisibility(View.VISIBLE);
        mainImage.setVisibility(View.INVISIBLE);
        showMessage(inflate, R.string.error, msg);
    }

    /**
     * Writes the bitmap as a JPEG at quality 100. It returns quietly when the file cannot be
     * opened and ignores errors on flush or close, so callers must check whether the file exists.
     */
    public static void saveBitmap(Bitmap bmp, String filename) {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(filename);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (FileNotFoundException e) {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException ignored) {
                }
            }
            return;
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Visits only thumbnails that already have a bitmap: the one whose id matches gets border
     * width 1 and full opacity, and each of the others gets border width 0 and alpha 0.7.
     */
    private void highlightSelected(RoundedImageView selectedThumbnail) {
        Iterator<RoundedImageView> iterator = ((AbstractMap<RoundedImageView, Bitmap>) loadedBitmaps).keySet().iterator();
        while (iterator.hasNext()) {
            RoundedImageView thumbnail = iterator.next();
            if (selectedThumbnail.getId() != thumbnail.getId()) {
                thumbnail.setBorderWidth(0);
                thumbnail.setAlpha(0.7f);
            } else {
                thumbnail.setBorderWidth(1);
                thumbnail.setAlpha(1f);
            }
        }
    }

    /**
     * index is a position in the thumbnail container. When the fragment is gone, the bitmap is
     * recycled at once; an index at or past the current child count is ignored.
     */
    public void addBitmap(final int index, final Bitmap bitmap) {

        if (isDetached() || isRemoving() || getActivity() == null) {
            bitmap.recycle();
            return;
        }
        final int childCount = thumbnailContainer.getChildCount();

        if (childCount > index) {
            final RoundedImageView imageView = (RoundedImageView) thumbnailContainer.getChildAt(index);
            if (imageView != null) {
                loadedBitmaps.put(imageView, bitmap);
                imageView.setImageBitmap(bitmap);
                // The selected thumbnail's bitmap also goes to the main image, and the label is
                // set to position 1; every other thumbnail is dimmed to alpha 0.7.
                if (imageView.getId() == selectedIndex) {
                    mainImage.setBorderWidth(ScreenUtils.dipToPixels(getResources(), 1));
                    mainImage.setCornerRadius(ScreenUtils.dipToPixels(getResources(), 8));
                    highlightSelected(imageView);
                    mainImage.setImageBitmap(bitmap);
                    chooseImageText.setText(getString(R.string.choose_image_2)
                            + 1 + " "
                            + getString(R.string.of)
                            + " " + imageCount + "):");
                } else
                    imageView.setAlpha(0.7f);

                // The click listener is attached only once the bitmap exists, so a thumbnail still
                // loading cannot be selected by tapping it.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedIndex = view.getId();
                        chooseImageText.setText(getString(R.string.choose_image_2)
                                + (selectedIndex + 1) + " "
                                + getString(R.string.of)
                                + " " + imageCount + "):");
                        mainImage.setBorderWidth(ScreenUtils.dipToPixels(getResources(), 1));
                        mainImage.setCornerRadius(ScreenUtils.dipToPixels(getResources(), 8));
                        highlightSelected(imageView);
                        mainImage.setImageBitmap(bitmap);
                    }
                });
            }
        }
    }
}
