/*
 * Finds, downloads and caches cover art for tracks, and decodes stored art into scaled bitmaps. In
 * the background, loadArt computes the track's cache key and cancels the task if MusicDatabase
 * already holds an image for it. Otherwise downloadArt searches for covers, reuses a file already
 * fetched for the same URL, or saves the first URL's bytes into the album-art folder and records
 * the key, file and URL. The static currentPath holds the key being loaded and returns to null on
 * finish or cancel. The static helpers check the image table first; non-vk tracks with a positive
 * album id fall back to the MediaStore album-art URI.
 */
package com.elvaza.Stellio.Tasks;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Utils.AudioFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.w3c.dom.DOMException;

public abstract class AlbumArtTask extends AsyncTask {
    private static final Object lock = new Object();
    /**
     * Shared by all instances. onPreExecute copies path into it, which is still null before
     * loadArt runs, and loadArt then sets it to the real key.
     */
    public static volatile String currentPath = null;
    private volatile String path;

    @Override
    protected Object doInBackground(Object[] p1) {
        // The first parameter must be the Audio whose art is wanted; the background result is
        // always null.
        return loadArt((Audio) p1[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        // AsyncTask calls this only when the task was not cancelled. So onArtReady does not fire
        // when art was already stored, no cover was found, or the download failed.
        finishLoad((Void) result);
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        currentPath = path;
    }

    protected Void loadArt(Audio... p1) {
        currentPath = path = MusicDatabase.getCacheKey(p1[0]);
        // An existing image row ends the task by cancelling it, which routes to onCancelled
        // instead of onArtReady.
        if (MusicDatabase.getInstance().hasImage(path))
            cancel(false);
        else {
            downloadArt(p1[0]);
        }
        return null;
    }

    private void downloadArt(Audio p1) {

        String newHash;
        String cachePath = null;
        HttpURLConnection urlConnection = null;
        FileOutputStream fos = null;
        InputStream stream = null;
        if (path != null) {
            try {
                String[] coverUrls = com.elvaza.Stellio.vk.CoverSearch.findCover(p1);
                MusicDatabase instance = MusicDatabase
                        .getInstance();
                // The search result is rejected unless the first URL has at least 2 characters and
                // contains a dot. Rejection stores "no_media" as both file and URL for this key.
                if (coverUrls == null || coverUrls.length < 1
                        || coverUrls[0].length() < 2
                        || !coverUrls[0].contains(".")) {
                    instance.insertImage(path, "no_media", "no_media");
                    cancel(false);
                } else {
                    // If another key already downloaded this URL and its file still exists, the
                    // new key is pointed at that file and no request is made.
                    String hasPath = instance.getImagePathByUrl(coverUrls[0]);
                    if (hasPath != null && new File(hasPath).exists()) {
                        instance.insertImage(path, hasPath, coverUrls[0]);
                        return;
                    }
                    String ext = "";
                    if (!SettingsFragment.getAppPreferences().getBoolean("coverswithoutext", true))
                        ext = coverUrls[0].substring(coverUrls[0].lastIndexOf("."));
                    URL url = new URL(coverUrls[0]);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.setUseCaches(false);
                    urlConnection.setConnectTimeout(8000);
                    urlConnection.setReadTimeout(15000);
                    // The file name is the sanitized cache key plus that extension, placed in the
                    // album-art folder, which is created if needed.
                    newHash = AudioFileUtils.sanitizeFileName(path) + ext;
                    cachePath = AudioFileUtils.joinDirAndName(newHash,  getAlbumArtFolder(true));
                    File pathFile = new File(cachePath);
                    fos = new FileOutputStream(pathFile);
                    stream = urlConnection.getInputStream();
                    byte[] buf = new byte[1024];
                    int readed;
                    // Copies in 1 KB chunks until read returns 0 or -1. The database row is
                    // written only after the whole body has been saved.
                    while ((readed = stream.read(buf)) > 0) {
                        fos.write(buf, 0, readed);
                    }
                    instance.insertImage(path, cachePath, coverUrls[0]);
                }

            } catch (DOMException e) {
                if (cachePath != null)
                    new File(cachePath).delete();
                cancel(false);
            } catch (IOException e) {
                if (cachePath != null)
                    new File(cachePath).delete();
                cancel(false);
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
                if (fos != null)
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                if (stream != null)
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Clearing the shared key here and in finishLoad keeps currentPath from naming a load that
        // has ended.
        currentPath = null;
    }

    protected void finishLoad(Void result) {
        super.onPostExecute(result);
        onArtReady();
        currentPath = null;
    }

    protected abstract void onArtReady();


    private static final Uri albumArtUri = Uri
            .parse("content://media/external/audio/albumart");



    /**
     * A folder chosen in the "folderalbumart" preference wins; otherwise an "album_arts" cache
     * subdirectory is used. With create set, the directory tree is made and mkdirs' result is
     * ignored.
     */
    public static String getAlbumArtFolder(boolean create) {
        String folder = SettingsFragment.getAppPreferences().getString("folderalbumart", null);
        if (folder == null)
            folder = AudioFileUtils.getStellioCacheDir("album_arts");
        if (create) {
            File dir = new File(folder);
            dir.mkdirs();
        }
        return folder;
    }

    public static String findArtPath(String key, long albumId) {
        Cursor cursor = MusicDatabase.getInstance().queryImage(key);
        if (cursor.moveToFirst()) {
            String path = "file://" + cursor.getString(0);
            cursor.close();
            return path;
        } else {
            cursor.close();
            if (albumId > 0)
                return ContentUris.withAppendedId(albumArtUri, albumId).toString();
        }
        return null;
    }

    /**
     * When audio.isVk() is true, only the image table is consulted. Otherwise findArtPath may fall
     * back to the album id.
     */
    public static String getArtPath(Audio audio) {
        // Stays null when a vk track has no image row, since vk tracks skip the album-id fallback.
        String res = null;
        if (audio.isVk()) {
            Cursor cursor = MusicDatabase.getInstance().queryImage(
                    MusicDatabase.getCacheKey(audio));
            if (cursor.moveToFirst()) {
                String path = "file://" + cursor.getString(0);
                cursor.close();
                return path;
            } else
                cursor.close();
        } else {
            res = findArtPath(MusicDatabase.getCacheKey(audio), audio.getAlbumId());
        }
        return res;
    }
    /**
     * Picks a BitmapFactory downsample factor from the bounds pass: the larger of the rounded
     * height and width ratios, or 1 when the image already fits. Example: a 1000x600 image (height
     * x width) requested at 300x300 gives round(3.33)=3 and round(2.0)=2, so 3.
     */
    public static int calculateInSampleSize(
        BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }
    /**
     * Decodes in two passes, bounds first and then pixels at the computed sample size. The
     * "no_media" marker returns null without touching the file system.
     */
    public static Bitmap decodeArtFile(String path, int reqWidth, int reqHeight) {
        if (path.equals("no_media"))
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);

        options.inJustDecodeBounds=false;

        return BitmapFactory.decodeFile(path,options);
    }

    /**
     * Opens the URI twice because the bounds pass consumes the first stream. A null stream from
     * the resolver skips the close.
     */
    public static Bitmap decodeArtUri(Uri uri, ContentResolver contentResolver, int reqWidth, int reqHeight)throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream stream=contentResolver.openInputStream(uri);
        BitmapFactory.decodeStream(stream,null, options);
        if(stream!=null)
            stream.close();
        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);

        options.inJustDecodeBounds=false;

        stream=contentResolver.openInputStream(uri);
        Bitmap res=BitmapFactory.decodeStream(stream,null,options);
        if(stream!=null)
            stream.close();
        return res;
    }

    /**
     * Looks up the image table by key and falls back to MediaStore art by album id. A null context
     * returns null before any query runs.
     */
    public static Bitmap loadBitmapFromPath(String key, long albumId, int reqWidth, int reqHeight, Context context) {
        if (context == null)
            return null;
        Cursor cursor = MusicDatabase
                .getInstance().queryImage(key);
        Bitmap res;
        if (cursor.moveToFirst()) {
            String path = cursor.getString(0);
            cursor.close();
            res=decodeArtFile(path, reqWidth, reqHeight);
        }
        else {
            cursor.close();
            res=loadBitmapById(albumId,
                    context.getContentResolver(),reqHeight, reqWidth);
        }
        return res;
    }

    /**
     * Vk tracks read only the image table, so a missing row gives null. Other tracks go through
     * loadBitmapFromPath with the album-id fallback.
     */
    public static Bitmap loadBitmapForAudio(Audio audio, int reqWidth, int reqHeight, Context context) {
        Bitmap bitmap;
        if (context == null)
            return null;
        if (audio.isVk()) {
            Cursor cursor = MusicDatabase.getInstance().queryImage(
                    MusicDatabase.getCacheKey(audio));
            if (cursor.moveToFirst()) {
                String path = cursor.getString(0);
                cursor.close();
                bitmap=decodeArtFile(path, reqWidth, reqHeight);
            } else {
                cursor.close();
                bitmap=null;
            }
        } else {
            bitmap = loadBitmapFromPath(MusicDatabase.getCacheKey(audio),
                    audio.getAlbumId(), reqWidth, reqHeight, context);

        }
        return bitmap;
    }
    /**
     * Album ids below 1 return null at once. IOException and IllegalStateException from opening or
     * decoding the URI also yield null.
     */
    public static Bitmap loadBitmapById(long albumId,
            ContentResolver cr, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        if(albumId < 1)
            return null;
        Uri uri = ContentUris.withAppendedId(albumArtUri, albumId);
        try {
            bitmap = AlbumArtTask.decodeArtUri(uri, cr, reqHeight, reqWidth);
        } catch (IOException ignored) {}
        catch (IllegalStateException ignored) {}
        return bitmap;
    }

}
