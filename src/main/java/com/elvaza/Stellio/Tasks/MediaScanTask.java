/*
 * Rebuilds the alltracks table from a filesystem scan of the configured folder. doWork opens a
 * transaction, clears the tracks with resetAllTracks, compiles one INSERT and hands it to
 * scanFiles. scanFiles first maps MediaStore audio paths to album id and date added, then runs
 * MainActivity.scanAll with a listener that inserts plain files and cue-sheet tracks and registers
 * sub-playlists. The paths field is filled during the scan and read afterwards by
 * deleteMissingTracks, so scanFiles must run first.
 */
package com.elvaza.Stellio.Tasks;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.MediaStore;

import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.DebugLog;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.Utils.AudioFileUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class MediaScanTask extends BackgroundTask {
    /**
     * Cue paths collected by onGetCueAudio; recreated on each scanFiles call and read by
     * deleteMissingTracks.
     */
    HashSet paths;

    /**
     * Builds a parameterised INSERT with one ? per column; for table t and columns a, b it returns
     * INSERT INTO t (a ,b) VALUES(  ? , ?). Each delete drops the trailing " ,", so columns must
     * not be empty. Column order fixes the bind indexes used by the listener.
     */
    private static String buildInsertSql(String tableName, String[] columns) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(tableName).append(" (");
        for (String column : columns) {
            sb.append(column).append(" ,");
        }
        int len = sb.length();
        sb.delete(len - 2, len);
        sb.append(") VALUES( ");
        for (String ignored : columns) {
            sb.append(" ? ,");
        }
        len = sb.length();
        sb.delete(len - 2, len);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Reinterprets the string's bytes in the platform default charset as text in encoding; an
     * unsupported encoding returns the input unchanged.
     */
    static String convertCharset(String str, String encoding) {
        try {
            str = new String(str.getBytes(), encoding);
        } catch (UnsupportedEncodingException e) {
        }
        return str;
    }

    /**
     * Turns each char into its ISO-8859-1 byte and decodes those bytes as encoding; chars outside
     * Latin-1 become '?' first. An unsupported encoding returns the input unchanged.
     */
    static String convertFromLatin1(String str, String encoding) {
        try {
            str = new String(str.getBytes("ISO8859_1"), encoding);
        } catch (UnsupportedEncodingException e) {
        }
        return str;
    }

    private void scanFiles(final String path, final String targetEncoding, boolean less_sec, final SQLiteStatement insert, final PlaylistDatabase database, ContentResolver resolver) {
        paths = new HashSet<>();
        final HashMap<String, AlbumDateEntry> albumDates = new HashMap<>();
        // The path map is built before the scan so each insert can look up its album id and
        // date_added; the cursor is closed whether or not it had rows.
        final Cursor cur = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {"album_id", "_data", "date_added"}, null, null, null);
        if (cur != null && cur.moveToFirst()) {
            do {
                String data = cur.getString(1);
                long albumId = cur.getLong(0);
                long dateAdded = cur.getLong(2);
                // Keyed by MediaStore _data, the full file path; a repeated path keeps the last
                // row.
                albumDates.put(data, new AlbumDateEntry(albumId, dateAdded));
            } while(cur.moveToNext());
            cur.close();
        } else {
            if (cur != null) {
                cur.close();
            }
        }
        MainActivity.scanAll(path, new NativeScanListener() {
            // Pending cue track, held until the next cue call gives its end or closes it.
            private String path;
            private String parent;
            private String title;
            private String artist;
            private String album;
            private String composer;
            private int time1;
            private int track;

            @Override
            public void onGetAudio(String parent, String file_path, String title, String artist, String album, String composer,
                                   int titleEnc, int artistEnc, int albumEnc, int track) {

                // Re-decoding happens only with a target encoding: flag 1 uses convertCharset, 2
                // uses convertFromLatin1, and any other value keeps the text as given.
                if (targetEncoding != null) {
                    if (titleEnc == 1) {
                        title = convertCharset(title, targetEncoding);
                    } else if (titleEnc == 2) {
                        title = convertFromLatin1(title, targetEncoding);
                    }
                    if (artistEnc == 1) {
                        artist = convertCharset(artist, targetEncoding);
                    } else if (artistEnc == 2) {
                        artist = convertFromLatin1(artist, targetEncoding);
                    }
                    if (albumEnc == 1) {
                        album = convertCharset(album, targetEncoding);
                    } else if (albumEnc == 2) {
                        album = convertFromLatin1(album, targetEncoding);
                    }
                }
                // Indexes follow the column order in doWork, 1 for _data through 11 for
                // date_added; all 11 are bound before each execute, so nothing carries over from
                // the previous row.
                insert.bindString(1, file_path);
                insert.bindString(2, album);
                insert.bindString(3, artist);
                insert.bindString(4, composer);

                insert.bindString(5, parent);
                insert.bindString(6, title);

                AlbumDateEntry albumDateEntry = albumDates.get(file_path);
                // Files unknown to MediaStore get album_id -1 and date_added 0.
                if (albumDateEntry != null) {
                    insert.bindLong(7, albumDateEntry.albumId);
                    insert.bindLong(11, albumDateEntry.dateAdded);
                } else {
                    insert.bindLong(7, -1);
                    insert.bindLong(11, 0);
                }
                insert.bindLong(8, track);
                // A plain file is stored with time1 and time2 both 0, the shape
                // deleteMissingTracks matches.
                insert.bindLong(9, 0);
                insert.bindLong(10, 0);

                insert.execute();
            }

            @Override
            public void onGetPls(String parent, String title) {
                // Registers the playlist under its title, with parent and title joined as its
                // path.
                database.addSubPlaylist(title, AudioFileUtils.joinPath(parent, title));
            }

            @Override
            public void onGetCueAudio(final String parent, String cuepath, String title, String artist, final String album, String composer,
                                      int time1, int track) {
                // an empty cue path closes the pending cue track, which is stored without an end time
                if ((cuepath == null || cuepath.length() == 0) && this.path != null) {
                    insert.bindString(1, this.path);
                    // Album and composer fall back to <unknown> when null or empty; artist, parent
                    // and title are bound as stored.
                    insert.bindString(2, this.album != null && this.album.length() != 0 ? this.album : "<unknown>");
                    insert.bindString(3, this.artist);
                    insert.bindString(4, this.composer != null && this.composer.length() != 0 ? this.composer : "<unknown>");

                    insert.bindString(5, this.parent);
                    insert.bindString(6, this.title);
                    AlbumDateEntry albumDateEntry = albumDates.get(this.path);
                    if (albumDateEntry != null) {
                        insert.bindLong(7, albumDateEntry.albumId);
                        insert.bindLong(11, albumDateEntry.dateAdded);
                    } else {
                        insert.bindLong(7, -1);
                        insert.bindLong(11, 0);
                    }
                    insert.bindLong(8, this.track);
                    insert.bindLong(9, this.time1);
                    insert.bindLong(10, 0);

                    insert.execute();

                    // Clearing path makes a second closing call write nothing.
                    this.path = null;
                    this.parent = null;
                    this.album = null;
                    this.title = null;
                    this.artist = null;
                    this.composer = null;

                    return;
                }

                // Records the pending path before it is written; when no track is pending this
                // adds null.
                paths.add(this.path);

                // A new cue track closes the pending one: the pending time1 is its start and the
                // new track's time1 its end. Tracks starting at 0 and 240000 give the first row
                // time1 0 and time2 240000.
                if (this.path != null) {

                    insert.bindString(1, this.path);
                    insert.bindString(2, this.album != null && this.album.length() != 0 ? this.album : "<unknown>");
                    insert.bindString(3, this.artist);
                    insert.bindString(4, this.composer != null && this.composer.length() != 0 ? this.composer : "<unknown>");

                    insert.bindString(5, this.parent);
                    insert.bindString(6, this.title);

                    AlbumDateEntry albumDateEntry = albumDates.get(this.path);
                    if (albumDateEntry != null) {
                        insert.bindLong(7, albumDateEntry.albumId);
                        insert.bindLong(11, albumDateEntry.dateAdded);
                    } else {
                        insert.bindLong(7, -1);
                        insert.bindLong(11, 0);
                    }

                    insert.bindLong(8, this.track);
                    insert.bindLong(9, this.time1);
                    insert.bindLong(10, time1);

                    insert.execute();
                }

                // The new track becomes pending and is written by the next cue call, either when a
                // later track arrives or by a closing call with an empty cue path.
                this.path = cuepath;
                this.parent = parent;
                this.album = album;
                this.title = title;
                this.artist = artist;
                this.composer = composer;
                this.time1 = time1;
                this.track = track;
            }
        }, less_sec ? 1 : 0);
    }

    /**
     * Removes rows with time1 = 0 and time2 = 0 whose _data is one of the collected paths. With
     * paths {a, b} the clause is (time1 = 0 AND time2 = 0) AND (_data = ? OR _data = ?) with args
     * a, b. Nothing is deleted when paths is empty.
     */
    private void deleteMissingTracks(PlaylistDatabase database) {
        int count = paths.size();
        StringBuilder whereClause;
        String[] whereArgs;
        if (count == 0) return;

        whereClause = new StringBuilder();
        whereClause.append("(").append("time1").append(" = 0");
        whereClause.append(" AND ").append("time2").append(" = 0");
        whereClause.append(") AND (");

        int i=0;
        whereArgs = new String[count];
        for (Iterator iterator = paths.iterator();iterator.hasNext();) {
            whereArgs[i] = (String) iterator.next();
            whereClause.append("_data").append(" = ?");
            if (i < count-1) {
                whereClause.append(" OR ");
            } else {
                whereClause.append(")");
            }
            i++;
        }
        database.database.delete("alltracks", whereClause.toString(), whereArgs);
    }

    @Override
    public void doWork() {
        long start = System.currentTimeMillis();
        SharedPreferences preferences = SettingsFragment.getAppPreferences();
        final PlaylistDatabase database = PlaylistDatabase.getInstance();
        SQLiteDatabase db = database.database;
        // lesssec counts as true when it was never set.
        boolean less_sec = preferences.getBoolean("lesssec", true);
        String targetEncoding = SettingsFragment.getEncodingName(preferences);
        DebugLog.logError("less sec = " + less_sec);
        // The reset and the inserts share one transaction; endTransaction without
        // setTransactionSuccessful rolls both back, so a scan that throws leaves the previous
        // table.
        db.beginTransactionNonExclusive();
        database.resetAllTracks();

        String sql = MediaScanTask.buildInsertSql("alltracks",
                new String[]{
                        "_data",
                        "album",
                        "artist",
                        "composer",

                        "parent",
                        "title",
                        "album_id",
                        "track",
                        "time1",
                        "time2",
                        "date_added"
                });
        // One compiled statement is reused for every row and closed in finally.
        final SQLiteStatement insert = database.database.compileStatement(sql);

        try {
            ContentResolver resolver = MyApplication.getInstance().getContentResolver();

            scanFiles(SettingsFragment.getScanFolder(), targetEncoding, less_sec, insert, database,
                    resolver);

            db.setTransactionSuccessful();
        } finally {
            insert.close();
            db.endTransaction();
        }
        DebugLog.logError("time to scan all filesystem " + (System.currentTimeMillis() - start));

        // Runs after endTransaction, so these deletes are outside the scan transaction.
        deleteMissingTracks(database);
    }
}
