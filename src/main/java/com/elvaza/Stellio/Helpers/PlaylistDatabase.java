/*
 * Keeps playlists and a scanned track catalogue in one SQLite database, playlist.db at schema
 * version 23, through a single eagerly created helper whose writable handle uses write-ahead
 * logging. A playlists index table holds one row per name with a type. Type 1 is a user playlist
 * backed by its own table named after it; type 2 is a parent entry that groups the catalogue and
 * owns no table. Playlist tables keep one row per distinct path, time1 and time2 triple. The
 * alltracks table collects tracks through addTrack and is read back sorted by loadAllTracks.
 * Upgrades either rebuild playlist tables and keep their tracks or drop everything and recreate
 * it.
 */
package com.elvaza.Stellio.Helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Fragments.local.AbstractAlbumArtistFragment;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.Utils.ItemsList;

import java.util.ArrayList;
import java.util.Iterator;

public class PlaylistDatabase extends SQLiteOpenHelper {
    /**
     * Created during class initialization, so the first use of PlaylistDatabase opens, creates or
     * upgrades the database on that thread.
     */
    private final static PlaylistDatabase
            instance = new PlaylistDatabase(MyApplication.getInstance());
    /**
     * Projection shared by loadAllTracks and loadPlaylist; both hand Audio.fromCursor cursors with
     * exactly these columns in this order.
     */
    public final static String[] columns = {
            Playlist.Columns.TITLE,
            Playlist.Columns.PATH,
            Playlist.Columns.ALBUM,
            Playlist.Columns.ARTIST,
            Playlist.Columns.ALBUM_ID,
            "time1",
            "time2",
    };
    /**
     * Assigned once in the constructor and used by every instance method. volatile makes the
     * assigned handle visible to other threads.
     */
    public volatile SQLiteDatabase database;

    private PlaylistDatabase(final Context context) {
        // SQLiteOpenHelper compares 23 with the stored version. It calls onCreate for a new file
        // and onUpgrade when the stored version is lower.
        super(context, "playlist.db", null, 23);
        database = getWritableDatabase();
        // Lets readers run alongside a writer; the transactions below open with
        // beginTransactionNonExclusive to match this mode.
        database.enableWriteAheadLogging();
    }

    public static PlaylistDatabase getInstance() {
        return instance;
    }

    // Double quotes quote the playlist name as a table identifier; a '"' inside is doubled
    private static String tableName(final String playlistName) {
        // Example: a"b becomes "a""b"; a null name becomes the table "null".
        return "\"" + String.valueOf(playlistName).replace("\"", "\"\"") + "\"";
    }

    /**
     * The UNIQUE clause with ON CONFLICT REPLACE means inserting a row whose path, time1 and time2
     * all match an existing row deletes the old row and adds the new one with a fresh _ID.
     */
    private static void createPlaylistTable(final String playlistName, final SQLiteDatabase db) {
        final String q = "CREATE TABLE IF NOT EXISTS " + tableName(playlistName)
                + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Playlist.Columns.PATH + " TEXT,"
                + Playlist.Columns.ARTIST + " TEXT,"
                + Playlist.Columns.TITLE + " TEXT,"
                + Playlist.Columns.ALBUM + " TEXT,"
                + Playlist.Columns.ALBUM_ID + " INTEGER,"
                + "time1" + " INTEGER,"
                + "time2" + " INTEGER"
                + ", UNIQUE ("
                + Playlist.Columns.PATH + ", "
                + "time1" + ", "
                + "time2" + ""
                + ") ON CONFLICT REPLACE"
                + ")";
        db.execSQL(q);
        DebugLog.logError("createPlaylistTable q = " + q);

    }

    /**
     * Reads the whole alltracks table through the shared handle, ordered by the sort order saved
     * for the all-tracks list, and passes the sort_check preference on to Audio.fromCursor. A null
     * cursor yields an empty list.
     */
    public static ArrayList loadAllTracks(final Context context) {
        final SharedPreferences p = SettingsFragment.getPreferences(context);
        final SQLiteDatabase database1 = PlaylistDatabase.getInstance().database;
        final Cursor cursor = database1.query(AlbumsArtists.ALLTRACKS_TABLE,
                PlaylistDatabase.columns,
                null, null, null, null,
                AbstractAlbumArtistFragment.getSortOrder(p, ItemsList.AllTracks));
        final ArrayList tracks = cursor != null ? Audio.fromCursor
                (cursor, p.getBoolean("sort_check", false)) : new ArrayList();
        if (cursor != null) {
            cursor.close();
        }
        return tracks;
    }

    /**
     * Runs for a brand-new database and again at the end of onUpgrade's destructive path. On both
     * paths the playlists table has just been created, so the closing loop sees only the Default
     * Playlist row and creates no further tables.
     */
    @Override
    public void onCreate(final SQLiteDatabase sqLiteDatabase) {
        final String q = "CREATE TABLE IF NOT EXISTS "
                + Playlists.TABLE
                + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Playlists.Columns.PLAYLIST + " TEXT,"
                + Playlists.Columns.PARENT + " TEXT UNIQUE,"
                + Playlists.Columns.TYPE + " INTEGER"
                + ")";
        sqLiteDatabase.execSQL(q);
        createPlaylistTable("Default Playlist", sqLiteDatabase);
        createAllTracksTable(sqLiteDatabase);
        final ContentValues cv = new ContentValues();
        cv.put(Playlists.Columns.PLAYLIST, "Default Playlist");
        cv.put(Playlists.Columns.PARENT, "Default Playlist");
        // Type 1 equals Playlists.TYPE_PLAYLIST, so the default entry appears in
        // queryPlaylistNames, countPlaylists and hasPlaylist like any user playlist.
        cv.put(Playlists.Columns.TYPE, 1);
        sqLiteDatabase.insert(Playlists.TABLE, null, cv);
        for (final String playlistName : queryAllPlaylistNames(sqLiteDatabase)) {
            if (!playlistName.equals("Default Playlist")) {
                createPlaylistTable(playlistName, sqLiteDatabase);
            }
        }
    }


    /**
     * True only when a type-1 index row has this exact name; a parent entry with the same name
     * does not count.
     */
    public boolean hasPlaylist(final String playlist) {
        final Cursor cursor = database.query(Playlists.TABLE,
                null, Playlists.Columns.PLAYLIST + " = ? AND "
                        + Playlists.Columns.TYPE + " = ?",
                new String[]{playlist, String.valueOf(Playlists.TYPE_PLAYLIST)},
                null, null, null);
        final boolean has = cursor.getCount() > 0;
        cursor.close();
        return has;
    }

    /**
     * Brings a playlist table to the current schema. It copies path, artist, title, album and
     * album id into memory, drops and recreates the table, then reinserts every row with time1 and
     * time2 set to 0. Rows that shared a path collapse to one, because the unique key then sees
     * equal triples.
     */
    private void recreatePlaylistTable(final SQLiteDatabase db, final String playlistName) {
        final Cursor cursor = db.query(tableName(playlistName),
                new String[]{
                        Playlist.Columns.PATH,
                        Playlist.Columns.ARTIST,
                        Playlist.Columns.TITLE,
                        Playlist.Columns.ALBUM,
                        Playlist.Columns.ALBUM_ID
                }, null, null, null, null, null);
        // The arrays are sized from the row count before reading, so row i lands at index i in all
        // five arrays.
        final int count = cursor.getCount();
        final String[] path = new String[count];
        final String[] artist = new String[count];
        final String[] title = new String[count];
        final String[] album = new String[count];
        final long[] albumId = new long[count];
        int i = 0;
        if (cursor.moveToFirst()) {
            do {
                path[i] = cursor.getString(0);
                artist[i] = cursor.getString(1);
                title[i] = cursor.getString(2);
                album[i] = cursor.getString(3);
                albumId[i] = cursor.getLong(4);
                ++i;
            } while (cursor.moveToNext());
        }
        cursor.close();

        // The cursor is closed and every row already sits in the arrays, so dropping the table
        // loses nothing that is reinserted below.
        db.execSQL("DROP TABLE IF EXISTS " + tableName(playlistName));
        createPlaylistTable(playlistName, db);
        // Nested inside the transaction SQLiteOpenHelper holds during onUpgrade, so these inserts
        // commit together with the rest of the upgrade.
        db.beginTransactionNonExclusive();
        for (int row = 0; row < count; ++row) {
            final ContentValues cv = new ContentValues(7);
            cv.put(Playlist.Columns.PATH, path[row]);
            cv.put(Playlist.Columns.TITLE, title[row]);
            cv.put(Playlist.Columns.ARTIST, artist[row]);
            cv.put(Playlist.Columns.ALBUM, album[row]);
            cv.put(Playlist.Columns.ALBUM_ID, albumId[row]);
            cv.put("time1", 0);
            cv.put("time2", 0);
            db.insert(tableName(playlistName), null, cv);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Only the target version picks the path, whatever oldV is. For example, 20 to 23 keeps
     * playlist tracks, while a target missing from this list, such as 24, drops every playlist
     * table and the index.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldV, final int newV) {
        boolean keepData = false;
        switch (newV) {
            case 17:
            case 18:
            case 21:
            case 22:
            case 23:
                keepData = true;
                break;
        }
        if (keepData) {
            DebugLog.logError("on UPGRADE CALLED  " + newV);
            // Only type-1 playlists are rebuilt. Type-2 rows are then deleted, and alltracks is
            // dropped and recreated empty, which leaves the catalogue empty after the upgrade.
            final String[] playlistNames = queryPlaylistNames(sqLiteDatabase);
            for (final String playlist : playlistNames) {
                this.recreatePlaylistTable(sqLiteDatabase, playlist);
            }
            sqLiteDatabase.delete(Playlists.TABLE,
                    Playlists.Columns.TYPE + " = ? ",
                    new String[]{String.valueOf(Playlists.TYPE_PARENT_PLAYLIST)});
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS alltracks");
            createAllTracksTable(sqLiteDatabase);

        } else {
            // Type-2 names own no table, and DROP TABLE IF EXISTS ignores them. An
            // SQLiteException, such as a missing playlists table, ends the loop and is ignored so
            // the rebuild below still runs.
            try {
                for (final String playlist : queryAllPlaylistNames(sqLiteDatabase)) {
                    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + tableName(playlist));
                }
            } catch (SQLiteException ex) {
            }
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "playlists");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "alltracks");
            // Recreates the index, the default playlist and alltracks from nothing.
            onCreate(sqLiteDatabase);
        }
    }

    /**
     * Every element must be an Audio. All rows go in one transaction, so a long list commits once,
     * and a row whose path and times match an existing row replaces it.
     */
    public void addTracks(final ArrayList list, final String playlist) {
        this.database.beginTransactionNonExclusive();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            final Audio audio = (Audio) iterator.next();
            final ContentValues cv = new ContentValues();
            cv.put(Playlist.Columns.PATH, audio.getPath());
            cv.put(Playlist.Columns.ARTIST, audio.getArtist());
            cv.put(Playlist.Columns.ALBUM, audio.getAlbum());
            cv.put(Playlist.Columns.TITLE, audio.getTitle());
            cv.put(Playlist.Columns.ALBUM_ID, audio.getAlbumId());
            cv.put("time1", audio.getTime1());
            cv.put("time2", audio.getTime2());
            this.database.insertWithOnConflict(tableName(playlist), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
        database.setTransactionSuccessful();
        this.database.endTransaction();
    }


    public void removeTrack(final Audio audio, final String playlist) {
        // Matches the path and both times exactly, so only the entry for that time pair is
        // removed. The times are bound as their decimal strings.
        this.database.delete(tableName(playlist) + " ",
                Playlist.Columns.PATH + " = ? AND "
                        + "time1" + " = ? AND "
                        + "time2" + " = ?",
                new String[]{audio.getPath(), String.valueOf(audio.getTime1()), String.valueOf(audio.getTime2())});
    }

    /**
     * Takes the sort order and the sortPlaylist_check flag from the app-wide preferences, whereas
     * loadAllTracks reads preferences through the context it is given.
     */
    public ArrayList loadPlaylist(final String playlist) {
        final SharedPreferences p = SettingsFragment.getAppPreferences();
        final Cursor cursor = this.database.query(tableName(playlist),
                PlaylistDatabase.columns, null, null, null, null,
                AbstractAlbumArtistFragment.getSortOrder(p, ItemsList.Playlist));
        final ArrayList playlistItems = Audio.fromCursor
                (cursor, p.getBoolean("sortPlaylist_check", false));
        cursor.close();
        return playlistItems;
    }

    /**
     * Returns every name in the index, playlists and parent entries alike. The cursor position
     * indexes the array, so names keep query order.
     */
    private static String[] queryAllPlaylistNames(final SQLiteDatabase db) {
        final Cursor cursor = db.query(Playlists.TABLE, new String[]{Playlists.Columns.PLAYLIST},
                null, null, null, null, null);
        final String[] nameArray = new String[cursor.getCount()];
        if (cursor.moveToFirst()) {
            do {
                nameArray[cursor.getPosition()] = cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return nameArray;
    }


    /**
     * Type-1 names only, read through the shared handle.
     */
    public String[] getPlaylistNames() {
        return queryPlaylistNames(this.database);
    }

    /**
     * Takes the database as a parameter because onUpgrade runs inside getWritableDatabase in the
     * constructor, before the database field has been assigned.
     */
    public String[] queryPlaylistNames(final SQLiteDatabase db) {
        final Cursor c = db.query(Playlists.TABLE,
                new String[]{Playlists.Columns.PLAYLIST}, Playlists.Columns.TYPE + " = ? ",
                new String[]{String.valueOf(Playlists.TYPE_PLAYLIST)}, null, null, null);
        final String[] names = new String[c.getCount()];
        if (c.moveToFirst()) {
            do {
                names[c.getPosition()] = c.getString(0);
            } while (c.moveToNext());
        }
        c.close();
        return names;
    }

    /**
     * Counts type-1 rows; the literal type here is the same column as Playlists.Columns.TYPE.
     */
    public int countPlaylists() {
        final Cursor cursor = this.database.query(Playlists.TABLE,
                new String[]{Playlists.Columns.PLAYLIST}, "type = ? ",
                new String[]{String.valueOf(Playlists.TYPE_PLAYLIST)}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Deletes every index row with this name, including a parent entry of the same name, then
     * drops the playlist's table.
     */
    public void deletePlaylist(final String playlist) {
        this.database.delete(Playlists.TABLE, Playlists.Columns.PLAYLIST + " = ?",
                new String[]{playlist});
        this.database.execSQL("DROP TABLE IF EXISTS " + tableName(playlist));
    }

    /**
     * The name doubles as the parent value, so it must differ from every existing parent value for
     * the index row to go in. The table is created either way.
     */
    public void addPlaylist(final String playlist) {
        final ContentValues cv = new ContentValues();
        cv.put(Playlists.Columns.PLAYLIST, playlist);
        cv.put(Playlists.Columns.TYPE, Playlists.TYPE_PLAYLIST);
        cv.put(Playlists.Columns.PARENT, playlist);
        this.database.insert(Playlists.TABLE, null, cv);
        createPlaylistTable(playlist, this.database);
    }

    /**
     * Type-2 rows own no table. CONFLICT_IGNORE turns a repeated parent value into a silent no-op,
     * so each parent keeps the first name stored for it.
     */
    public void addSubPlaylist(final String name, final String parent) {
        final ContentValues cv = new ContentValues();
        cv.put(Playlists.Columns.PLAYLIST, name);
        cv.put(Playlists.Columns.TYPE, Playlists.TYPE_PARENT_PLAYLIST);
        cv.put(Playlists.Columns.PARENT, parent);
        this.database.insertWithOnConflict(Playlists.TABLE, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Writes to alltracks, not to a playlist table, and stamps date_added in whole seconds, e.g.
     * 12,345 ms becomes 12. Album id, track and both times stay NULL.
     */
    public void addTrack(final String path, final String parent, final String album,
                         final String artist, final String composer, final String songName) {
        final ContentValues cv = new ContentValues();
        cv.put(Playlist.Columns.PATH, path);
        cv.put(Playlist.Columns.PARENT, parent);
        cv.put(Playlist.Columns.ALBUM, album);
        cv.put(Playlist.Columns.ARTIST, artist);
        cv.put(Playlist.Columns.COMPOSER, composer);
        cv.put(Playlist.Columns.TITLE, songName);
        cv.put("date_added",
                System.currentTimeMillis() / 1000L);
        this.database.insert(AlbumsArtists.ALLTRACKS_TABLE, null, cv);
    }

    /**
     * Unlike playlist tables, alltracks has no unique key, so adding the same path twice stores
     * two rows.
     */
    private static void createAllTracksTable(final SQLiteDatabase db) {
        final String q = "CREATE TABLE IF NOT EXISTS " +
                AlbumsArtists.ALLTRACKS_TABLE
                + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Playlist.Columns.PATH + " TEXT ,"
                + Playlist.Columns.ALBUM + " TEXT ,"
                + Playlist.Columns.ARTIST + " TEXT ,"
                + Playlist.Columns.COMPOSER + " TEXT ,"
                + Playlist.Columns.PARENT + " TEXT,"
                + Playlist.Columns.TITLE + " TEXT,"
                + Playlist.Columns.ALBUM_ID + " INTEGER,"
                + Playlist.Columns.TRACK + " INTEGER, "
                + "time1" + " INTEGER,"
                + "time2" + " INTEGER,"
                + "date_added" + " INTEGER"
                + ")";
        db.execSQL(q);
    }

    /**
     * Empties the catalogue and removes the type-2 entries tied to it, leaving type-1 playlists
     * and their tables untouched.
     */
    public void resetAllTracks() {
        this.database.execSQL("DROP TABLE IF EXISTS " + AlbumsArtists.ALLTRACKS_TABLE);
        this.database.delete(Playlists.TABLE, Playlists.Columns.TYPE + " = ? ",
                new String[]{String.valueOf(Playlists.TYPE_PARENT_PLAYLIST)});
        createAllTracksTable(this.database);
    }

    /**
     * Names for the index table and the two values of its type column.
     */
    private class Playlists implements BaseColumns {
        public static final String TABLE = "playlists";
        static final int TYPE_PLAYLIST = 1;
        static final int TYPE_PARENT_PLAYLIST = 2;


        class Columns {
            static final String PLAYLIST = "playlist";
            static final String PARENT = "parent";
            static final String TYPE = "type";
        }// Columns
    }//Playlists

    private class Playlist implements BaseColumns {

        public class Columns {
            /**
             * Column names reuse the MediaStore audio column strings, so this database's tables
             * share those names.
             */
            static final String PATH = MediaStore.Audio.Media.DATA;
            static final String TITLE = MediaStore.Audio.Media.TITLE;
            static final String ALBUM = MediaStore.Audio.Media.ALBUM;
            static final String ARTIST = MediaStore.Audio.Media.ARTIST;
            static final String ALBUM_ID = MediaStore.Audio.Media.ALBUM_ID;
            static final String TRACK = MediaStore.Audio.Media.TRACK;
            static final String PARENT = "parent";
            static final String COMPOSER = MediaStore.Audio.Media.COMPOSER;


        }//Columns
    }//Playlist

    class AlbumsArtists implements BaseColumns {
        public static final String ALLTRACKS_TABLE = "alltracks";

    }

}
