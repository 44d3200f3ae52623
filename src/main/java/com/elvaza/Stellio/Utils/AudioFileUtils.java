/*
 * Static helpers for audio files on the device. They recognise audio and playlist files by name
 * suffix, derive base names, join paths, and pick storage folders from the "foldertracks" and
 * "beginningfolder" preferences, with defaults under the public Downloads directory.
 * buildTrackFilePath chains sanitizeFileName, getBufferedTracksDir, getStellioCacheDir and
 * joinDirAndName to name a buffered track. findAudioByFile turns a file into an Audio through the
 * shared PlaylistDatabase. Paths are canonicalised first so they compare equal to the stored _data
 * values.
 */
package com.elvaza.Stellio.Utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Fragments.local.FoldersFragment;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.Helpers.PlaylistParser;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public final class AudioFileUtils {

    /**
     * Lower-case suffixes that isAudioFile tests with endsWith on the lower-cased name, so
     * "Song.MP3" matches but a name with ".mp3" in the middle does not.
     */
    private static final String[] EXTENSIONS = {
            ".mp1", ".mp2", ".mp3", ".ogg", ".oga",
            ".wav", ".aif", ".aiif", ".aifc",
            ".mo3", ".xm", ".mod", ".s3m", ".it", ".mtm", ".umx",
            ".flac", ".alac", ".midi", ".mid", ".mus", ".rmi", ".kar",
            ".aac", ".mp4", ".m4a", ".m4b", ".m4p",
            ".wv", ".wvc", ".ape", ".mpc", ".mpp", ".mp+", ".spx"
    };

    /**
     * Same suffixes as EXTENSIONS, with only ".mp4" left out.
     */
    private static final String[] EXTENSIONS_WITHOUT_MP4 = {
            ".mp1", ".mp2", ".mp3", ".ogg", ".oga",
            ".wav", ".aif", ".aiif", ".aifc",
            ".mo3", ".xm", ".mod", ".s3m", ".it", ".mtm", ".umx",
            ".flac", ".alac", ".midi", ".mid", ".mus", ".rmi", ".kar",
            ".aac", ".m4a", ".m4b", ".m4p",
            ".wv", ".wvc", ".ape", ".mpc", ".mpp", ".mp+", ".spx"
    };

    /**
     * Ignores the directory argument and decides by file name alone, so it can be passed to
     * File.list or listFiles.
     */
    private static final FilenameFilter AUDIO_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File file, String name) {
            return isAudioFile(name);
        }
    };

    /**
     * A fixed path under the external storage root; nothing is created or checked here.
     */
    public static File getVkCacheDir() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath(), ".vkontakte/cache/audio");
    }

    /**
     * The canonical form resolves symlinks and "." or ".." parts, so one file always gives the
     * same string. If resolving throws IOException, the absolute path is returned, which may still
     * contain them.
     */
    public static String toCanonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    public static boolean isPlaylist(String name) {
        return PlaylistParser.isM3uPlaylist(name) || PlaylistParser.isPlsPlaylist(name);
    }

    /**
     * Returns "<Downloads>/stellio_<subdir>", e.g. "buffered_tracks" gives
     * "<Downloads>/stellio_buffered_tracks". The directory is not created here.
     */
    public static String getStellioCacheDir(String subdir) {
        return joinDirAndName("stellio_" + subdir, toCanonicalPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
    }

    /**
     * A set "foldertracks" preference always wins; the Downloads default applies only when it is
     * unset. The return value of mkdirs is not checked, and the path is returned either way.
     */
    public static String getBufferedTracksDir(boolean createDir) {
        String path = SettingsFragment.getAppPreferences().getString("foldertracks", null);
        if (path == null) path = getStellioCacheDir("buffered_tracks");
        if (createDir) new File(path).mkdirs();
        return path;
    }

    /**
     * Adds a separator only when neither side supplies one. For example, "a" and "b" give "a/b",
     * while "a/" and "/b" give "a//b". joinPath("", "b") gives "/b".
     */
    public static String joinPath(String path1, String path2) {
        boolean firstEndsWithSeparator = path1.length() > 0 && path1.charAt(path1.length() - 1) == File.separatorChar;
        boolean hasSeparator = firstEndsWithSeparator || path2.length() > 0 && path2.charAt(0) == File.separatorChar;
        return hasSeparator ? path1 + path2 : path1 + File.separatorChar + path2;
    }

    /**
     * With forceId the name is just "<ownerId>_<id>". Otherwise it is the sanitized "artist -
     * title" plus ".mp3", falling back to the id form when that text is under 10 characters. For
     * example, artist "A" and title "B" give "A - B" (5 chars), so the name becomes
     * "<ownerId>_<id>.mp3". The buffered-tracks directory is created as a side effect.
     */
    public static String buildTrackFilePath(Audio track, boolean forceId) {
        String savename;
        if (forceId) {
            savename = track.getOwnerId() + "_" + track.getId();
        } else {
            String tempArtistTitle = sanitizeFileName(track.getArtist()) + " - " + sanitizeFileName(track.getTitle());
            if (tempArtistTitle.length() < 10)
                savename = track.getOwnerId() + "_" + track.getId();
            else savename = tempArtistTitle;
            savename=savename+".mp3";
        }
        String path = joinDirAndName(savename, getBufferedTracksDir(true));
        return path;
    }

    // removes characters that are not allowed in file names and limits the length to 40
    public static String sanitizeFileName(String filename) {
        // Characters are removed before the 40-character cut, so up to 40 characters of the
        // cleaned text remain. Spaces and letters of any script pass through.
        filename = filename.replaceAll("[,‐|#№$!%&()*?<\":>−/;@]", "");
        filename = filename.replace("\\", "");
        if (filename.length() > 40) filename = filename.substring(0, 40);
        return filename;
    }

    /**
     * Case-insensitive suffix test against EXTENSIONS; a bare ".mp3" also counts.
     */
    public static boolean isAudioFile(String name) {
        name = name.toLowerCase();
        for (String AUDIO_EXTENSION : EXTENSIONS) {
            if (name.endsWith(AUDIO_EXTENSION)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Precondition: name must contain a dot, otherwise lastIndexOf gives -1 and substring throws.
     * The cut is at the last dot, so "a.b.mp3" gives "a.b".
     */
    public static String stripExtension(String name) {
        return name.substring(0, name.lastIndexOf('.'));
    }

    public static String getFileBaseName(File file) {
        String name = file.getName();
        // dotpos must be above 0, so a name with no dot, or with only a leading dot as in
        // ".nomedia", is returned whole.
        int dotpos = name.lastIndexOf('.');
        if (dotpos > 0) return name.substring(0, dotpos);
        else return name;
    }

    public static String getFileBaseNameFromPath(String name) {
        // Only the last path component is examined, so dots in folder names never affect the
        // result.
        name = new File(name).getName();
        int dotpos = name.lastIndexOf('.');
        if (dotpos > 0) return name.substring(0, dotpos);
        else return name;
    }

    /**
     * Returns the first "alltracks" row whose _data equals the canonical path. When there is no
     * match, it returns a placeholder Audio built from the file name, the canonical path and
     * "<unknown>" values. The cursor is closed on both branches before returning.
     */
    public static Audio findAudioByFile(File file) {
        String filename = AudioFileUtils.toCanonicalPath(file);
        SQLiteDatabase db = PlaylistDatabase.getInstance().database;
        String selection = "_data = ? ";
        String[] selectionArgs = {filename};
        Cursor cur = db.query("alltracks", PlaylistDatabase.columns, selection, selectionArgs, null, null, "_data");
        if (cur.moveToFirst()) {
            Audio tempAudio = Audio.fromCursor(cur);
            cur.close();
            return tempAudio;
        } else {
            Audio tempAudio = new Audio("<unknown>", file.getName(), filename, "<unknown>", (byte) 0);
            cur.close();
            return tempAudio;
        }
    }

    public static boolean isAllLetters(String str) {
        for (char c : str.toCharArray()) {
            // Character.isLetter accepts letters of any script; an empty string returns true
            // because the loop never runs.
            if (!Character.isLetter(c)) return false;
        }
        return true;
    }

    public static String getBeginningFolder(boolean create_if_not_exists) {
        // Falls back to FoldersFragment.rootPath when the preference is unset. With
        // create_if_not_exists, missing parent folders are made too, and the mkdirs result is not
        // checked.
        String res = SettingsFragment.getAppPreferences().getString("beginningfolder", FoldersFragment.rootPath);
        if (create_if_not_exists) {
            File dir = new File(res);
            dir.mkdirs();
        }
        return res;
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // A read-only mount counts as mounted, so true does not mean the storage is writable.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The name comes first and the dir second. Only a missing trailing separator on dir is added;
     * unlike joinPath, a leading separator on name is not checked.
     */
    public static String joinDirAndName(String name, String dir) {
        if (!dir.endsWith(File.separator)) dir += File.separator;
        return dir + name;
    }

    public static void copyToClipboard(String content, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the current primary clip with a plain-text clip labelled "simple text".
        ClipData clip = ClipData.newPlainText("simple text", content);
        clipboard.setPrimaryClip(clip);
    }

    public static boolean isBlank(String s) {
        // Null, empty and whitespace-only strings are blank; trim strips every character up to
        // U+0020.
        return s == null || s.trim().length() == 0;
    }

    /**
     * Same query, first-row choice and "<unknown>" placeholder fallback as findAudioByFile.
     */
    public static Audio findAudioByFileDup(File file) {
        String filename = AudioFileUtils.toCanonicalPath(file);
        SQLiteDatabase db = PlaylistDatabase.getInstance().database;
        String selection = "_data = ? ";
        String[] selectionArgs = {filename};
        Cursor cur = db.query("alltracks", PlaylistDatabase.columns,
                selection, selectionArgs, null, null,
                "_data");
        if (cur.moveToFirst()) {
            Audio tempAudio = Audio.fromCursor(cur);
            cur.close();
            return tempAudio;
        } else {
            Audio tempAudio = new Audio("<unknown>", file.getName(), filename, "<unknown>", (byte) 0);
            cur.close();
            return tempAudio;
        }
    }

}
