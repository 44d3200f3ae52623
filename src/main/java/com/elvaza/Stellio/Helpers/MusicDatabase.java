/*
 * Stores three kinds of data in one SQLite file: records of cached audio tracks with their file
 * paths, records of downloaded images, and three tables of audio presets. A single instance is
 * built when the class loads, and its constructor opens the writable database at once, so onCreate
 * or onUpgrade runs during that first call. onCreate builds all five tables and seeds the standard
 * presets. Later reads and writes all go through the shared db field. Writes to the track and
 * image tables synchronize on MusicDatabase.class; reads and preset changes do not.
 */
package com.elvaza.Stellio.Helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Datas.PresetBandsData;
import com.elvaza.Stellio.Datas.PresetGainData;
import com.elvaza.Stellio.Datas.PresetSettingsData;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Utils.ItemsList;

import java.io.File;
import java.util.ArrayList;

public class MusicDatabase extends SQLiteOpenHelper {
	// Счётчик версии СУБД
    static final int DATABASE_VERSION = 3;
    //Имя файла базы данных
    static final String DATABASE_NAME = "Presetse.db";
    /**
     * Built in the static initializer from MyApplication.getInstance(), so that application object
     * must exist before this class is first touched, and the database is opened at that moment.
     */
    private static final MusicDatabase instance = new MusicDatabase(MyApplication.getInstance());
    /**
     * Assigned only after getWritableDatabase returns, so it is still null while onCreate or
     * onUpgrade run; the creation and insert helpers therefore take the database as a parameter.
     */
    public SQLiteDatabase db;

    public MusicDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // getWritableDatabase runs onCreate for a new file, or onUpgrade when the stored version
        // is older, before returning.
        db = this.getWritableDatabase();
        // Turns off SQLiteDatabase's own locking; the write methods below synchronize on
        // MusicDatabase.class.
        db.setLockingEnabled(false);
    }
    public static synchronized MusicDatabase getInstance(){
        return instance;
    }
	
	/*
	 * cached_tracks
	 */
	static void createCachedTracksTable(SQLiteDatabase db) {
		// _id is UNIQUE rather than a primary key, so the CONFLICT_REPLACE inserts below replace
		// the existing row for the same track id; download_id is here for new files and is added
		// by onUpgrade for older ones.
		String request = "CREATE TABLE IF NOT EXISTS cached_tracks (" +
                "_id INTEGER UNIQUE, " +
                "artist TEXT," +
                "title TEXT," +
                "title_vk TEXT," +
                "type INTEGER," +
                "owner_id INTEGER," +
                "_data TEXT," +
                "download_id INTEGER" +
                ")";
		db.execSQL(request);
	}
	/**
	 * Проверить, есть ли трек в БД
	 * @return есть ли
	 */
	public boolean hasCachedTrack(String artist,String title) {
        // Comparing _data with the text "null" excludes rows holding that word, and because a
        // comparison with SQL NULL is never true, rows with no path at all are excluded too; only
        // whether a row exists matters here.
        Cursor c = db.query("cached_tracks", new String[] { "_data" }, "artist = ? AND title = ? AND _data != ?",
                new String[] { artist, title, "null" }, null, null, null);
        boolean has = c.moveToFirst();
        c.close();
        return has;
    }
	/**
	 * Получить путь к треку
	 * @return путь к файлу
	 */
	public String getCachedTrackPath(String artist,String title) {
        // Uses the same filter as hasCachedTrack and returns the path from the first matching row,
        // or null when none matches.
        Cursor c = db.query("cached_tracks", new String[] { "_data" }, "artist = ? AND title = ? AND _data != ?",
                new String[] { artist, title, "null" }, null, null, null);
    	String path=null;
    	if(c.moveToFirst()){
    		path=c.getString(0);
    		c.close();
    	}else
    		c.close();
        return path;
    }
	/**
	 * Получить закэшированные треки по типу
	 * @return ArrayList треков
	 */
	public ArrayList getCachedTracksByType(int... types) {
        // Builds "(type = ? OR type = ? ) AND _data != ?" with one placeholder per type; for types
        // 1 and 4 the args become "1", "4", "null".
        StringBuilder where = new StringBuilder();
        String[] args = new String[types.length + 1];
        where.append("(");
        for (int i = 0; i < types.length; i++) {
            args[i] = String.valueOf(types[i]);
            if (i != types.length - 1)
                where.append("type").append(" = ? OR ");
            else
                where.append("type").append(" = ? ");
        }
        // The last slot always holds the path filter argument, matching the final placeholder
        // appended next.
        args[types.length] = "null";
        where.append(") AND ").append("_data").append(" != ?");
        // The cursor is handed to Audio.listFromCursor, and this method does not close it.
        Cursor cursor = db.query("cached_tracks", new String[]{"title", "_data", "artist", "_id", "owner_id"}, where.toString(), args, null, null, null);
        return Audio.listFromCursor(cursor);
    }
	
	public ArrayList getCachedTracksByTypeAndTitleVk(String titleVk,int... types) {
        StringBuilder where = new StringBuilder();
        // Two extra slots follow the types: titleVk, then "null". For titleVk "X" and type 2, the
        // args are "2", "X", "null", in the same order as the placeholders.
        String[] args = new String[types.length + 2];
        where.append("(");
        for (int i = 0; i < types.length; i++) {
            args[i] = String.valueOf(types[i]);
            if (i != types.length - 1)
                where.append("type").append(" = ? OR ");
            else
                where.append("type").append(" = ? ");
        }
        args[types.length] = titleVk;
        args[types.length + 1] = "null";
        where.append(") AND ").append("title_vk").append(" = ?").append(" AND ").append("_data").append(" != ?");
        Cursor cursor = db.query("cached_tracks", new String[]{"title", "_data", "artist", "_id", "owner_id"}, where.toString(), args, null, null, null);
        return Audio.listFromCursor(cursor);
    }
	
	public ArrayList getAllCachedTracks(){
		// Returns every track that has a stored path, whatever its type.
		Cursor cursor = db.query("cached_tracks", new String[]{"title", "_data", "artist", "_id", "owner_id"}, "_data != ?", new String[]{"null"}, null, null, null);
		return Audio.listFromCursor(cursor);
	}
	
	public void resetMyMusicTitle(Resources r){
		synchronized (MusicDatabase.class) {
			ContentValues cv = new ContentValues();
			cv.put("title_vk",r.getString(R.string.My_music));
			// The type column stores ItemsList ordinals, so every row of the MyMusicVk kind gets
			// the localized title; reordering that enum would change which stored rows match.
			db.update("cached_tracks", cv, "type = ?", new String[]{ String.valueOf(ItemsList.MyMusicVk.ordinal())});
		}
	}
	
	public void clearCachedTracks(){
		synchronized (MusicDatabase.class) {
			// Paths are read before the table is dropped, because once it is dropped they can no
			// longer be found; the result of each File.delete is ignored.
			Cursor c = db.query("cached_tracks", new String[]{"_data"}, null, null, null, null, null);
			if(c.moveToFirst()){
				do{
					new File(c.getString(0)).delete();
				}while(c.moveToNext());
			}
			c.close();
			db.execSQL("DROP TABLE IF EXISTS cached_tracks");
			// Recreates an empty table with the current schema, download_id included.
			createCachedTracksTable(db);
		}
	}
	
	public void swapCachedTracks(Audio a1, Audio a2){
		synchronized (MusicDatabase.class) {
			// Exchanges the contents of the two rows while keeping their _id values: every column
			// except _id from one row is written to the other id, and the reverse. The rows may
			// come back in either order, and since the swap is symmetric the result is the same.
			Cursor c = db.query("cached_tracks",new String[]{"artist", "title", "title_vk","type","owner_id","_data","_id"}, "_id = ? OR _id = ?", new String[]{String.valueOf(a1.getId()),String.valueOf(a2.getId())}, null, null, null);
			DebugLog.logError("swap called c.getCount = "+c.getCount());
			// Exactly two rows are required; if a1 and a2 share an id, or either is missing,
			// nothing is changed and the cursor is just closed.
			if (c.moveToFirst() && c.getCount() == 2) {
				String swapData = c.getString(5);
				String swapTitle = c.getString(1);
				// The ids are taken from the rows themselves, not from a1 and a2, so each update
				// targets the other row whatever order the query returned.
				long id1 = c.getLong(6);
				ContentValues cvFrom = new ContentValues(7);
				cvFrom.put("artist",c.getString(0));
				cvFrom.put("title", swapTitle);
				cvFrom.put("title_vk", c.getString(2));
				cvFrom.put("type", c.getInt(3));
				cvFrom.put("owner_id", c.getLong(4));
				cvFrom.put("_data", swapData);

				c.moveToNext();
				String nextData = c.getString(5);
				String nextTitle = c.getString(1);
				long id2 = c.getLong(6);
				ContentValues cvTo = new ContentValues(7);
				cvTo.put("artist",c.getString(0));
				cvTo.put("title", nextTitle);
				cvTo.put("title_vk", c.getString(2));
				cvTo.put("type", c.getInt(3));
				cvTo.put("owner_id", c.getLong(4));
				cvTo.put("_data", nextData);

				// Every value is copied into the ContentValues, so the cursor is closed before the
				// updates start.
				c.close();

				// Both updates run in one transaction, which is committed when endTransaction
				// follows setTransactionSuccessful; _id is not written, so the UNIQUE constraint
				// cannot conflict.
				db.beginTransactionNonExclusive();
				DebugLog.logError("cvFrom contains data = tempSwapData, title = " + swapTitle + ", cvTo contains data = " + nextData + " title " + nextTitle);
				int update1 = db.update("cached_tracks", cvFrom, "_id = ?", new String[]{String.valueOf(id2)});
				int update2 = db.update("cached_tracks", cvTo, "_id = ?", new String[]{String.valueOf(id1)});
				db.setTransactionSuccessful();
				db.endTransaction();
				DebugLog.logError("update1 = " + update2 + " update2 = " + update1);
			}else
				c.close();
		}
	}
	
	public void clearImages(){
		synchronized (MusicDatabase.class) {
			// Reads each image path and deletes the file before dropping the table, in the same
			// order as clearCachedTracks.
			Cursor c = db.query("images", new String[]{"image_path"}, null, null, null, null, null);
			if(c.moveToFirst()){
				do{
					new File(c.getString(0)).delete();
				}while(c.moveToNext());
			}
			c.close();
			db.execSQL("DROP TABLE IF EXISTS images");
			createImagesTable(db);
		}
	}
	public void setPathByDownloadId(long id,String path){
		synchronized (MusicDatabase.class) {
			ContentValues update = new ContentValues();
			update.put("_data", path);
			// Fills in the path on every row whose download_id matches; the id is stored by
			// insertCachedTrackWithDownloadId.
			db.update("cached_tracks", update, "download_id = ? ", new String[]{String.valueOf(id)});
		}
	}
	
	public void insertCachedTrack(Audio a, int type, String titleVk,
                                               String path) {
		synchronized (MusicDatabase.class) {
			ContentValues cv = new ContentValues();
			cv.put("_id", a.getId());
			cv.put("_data", path);
			cv.put("artist", a.getArtist());
			cv.put("title", a.getTitle());
			cv.put("type", type);
			cv.put("title_vk", titleVk);
			cv.put("owner_id", a.getOwnerId());
			// A row that already has this track's _id is replaced as a whole; download_id is not
			// set, so the new row gets NULL there, or 0 when the column was added by onUpgrade
			// with its default.
			db.insertWithOnConflict("cached_tracks", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}
	
	public void insertCachedTrackWithDownloadId(Audio a, int type, String titleVk, String path, long id) {
		synchronized (MusicDatabase.class) {
			ContentValues cv = new ContentValues();
			cv.put("_id", a.getId());
			cv.put("_data", path);
			cv.put("artist", a.getArtist());
			cv.put("title", a.getTitle());
			cv.put("type", type);
			cv.put("title_vk", titleVk);
			cv.put("owner_id", a.getOwnerId());
			cv.put("download_id", id);
			// Same as insertCachedTrack but also stores the download id, so setPathByDownloadId
			// can later find the row.
			db.insertWithOnConflict("cached_tracks", null, cv,SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/*
	 * images
	 */

	private void createImagesTable(SQLiteDatabase db) {
		// identifier is UNIQUE, so insertImage with CONFLICT_REPLACE overwrites the earlier entry
		// for the same identifier, and that entry gets a new autoincrement _id.
		String request = "CREATE TABLE IF NOT EXISTS images(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "image_path TEXT," + "image_url TEXT," +
                "identifier TEXT UNIQUE" + ")";

		db.execSQL(request);
	}

    /**
     * Метод для проверки наличия картинки
     */
    public boolean hasImage(String identifier){
        // Only the presence of a row with this identifier matters; the path itself is not read.
        Cursor cursor = db.query("images", new String[]{"image_path"}, "identifier = ? ", new String[]{identifier}, null, null, null);
        boolean has = cursor.moveToFirst();
        cursor.close();
        return has;
    }

	public String getImagePathByUrl(String url) {
		String path = null;
		// url must not be null, since equals is called on it; the value "no_media" returns null
		// without querying.
		if (!url.equals("no_media")) {
			Cursor cursor = db.query("images", new String[] { "image_path" },
					"image_url = ? ", new String[] { url }, null, null, null);
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	public void insertImage(String identifier, String imagePath,
			String url) {
		synchronized (MusicDatabase.class) {
			ContentValues cv = new ContentValues();
			cv.put("image_path", imagePath);
			cv.put("image_url", url);
			cv.put("identifier", identifier);
			// A repeated identifier replaces the old row rather than failing.
			db.insertWithOnConflict("images", null, cv,
					SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

    /**
     * Метод для получения Cursor'a по идентификатору
     */
    public Cursor queryImage(String identifier){
        // The caller receives the open cursor and must close it.
        return db.query("images", new String[]{"image_path"}, "identifier = ? ", new String[]{identifier}, null, null, null);
    }

	/**
	 * Получить ключ в виде строки для записи в БД или просто идентификатор в кэше
	 */
	public static String getCacheKey(Audio a){
		String titleVk = a.getAlbum();
		// Uses the album when it is set and is not "<unknown>"; otherwise the key is artist and
		// title joined by an underscore, so artist "A" with title "B" gives "A_B".
		if(!TextUtils.isEmpty(titleVk)&&!titleVk.equals("<unknown>"))
			return a.getAlbum();
		else{
			return a.getArtist() + "_" + a.getTitle();
		}
	}

    /*
	 * presets_band
	 */

    public void saveBandPreset(String name, int gain0, int gain1, int gain2,
                               int gain3, int gain4, int gain5, int gain6, int gain7, int gain8,
                               int gain9, int gain10, int gain11, int gain12, int gain13, int gain14) {
        // User presets go through the shared db field and are flagged as not standard.
        insertBandPreset(name, gain0, gain1, gain2, gain3, gain4, gain5,
                gain6, gain7, gain8, gain9, gain10, gain11,
                gain12, gain13, gain14, db,false);
    }

    public void insertBandPreset(String name, int gain0, int gain1, int gain2,
                                 int gain3, int gain4, int gain5, int gain6, int gain7, int gain8,
                                 int gain9, int gain10, int gain11, int gain12, int gain13, int gain14,
                                 SQLiteDatabase db,boolean isStandard) {
        // Because name is UNIQUE and CONFLICT_REPLACE is used, saving under an existing name, a
        // standard one included, replaces that row and records the is_standart value passed in.
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("band0", gain0);
        cv.put("band1", gain1);
        cv.put("band2", gain2);
        cv.put("band3", gain3);
        cv.put("band4", gain4);
        cv.put("band5", gain5);
        cv.put("band6", gain6);
        cv.put("band7", gain7);
        cv.put("band8", gain8);
        cv.put("band9", gain9);
        cv.put("band10", gain10);
        cv.put("band11", gain11);
        cv.put("band12", gain12);
        cv.put("band13", gain13);
        cv.put("band14", gain14);
        // The flag is stored as 1 or 0 in the column spelled is_standart, which every preset table
        // and query uses.
        cv.put("is_standart",isStandard ? 1 : 0);
        db.insertWithOnConflict("presets_band", null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /*
	 * presets_efffirst
	 */

    public void insertEffectsFirstPreset(String name, float gain0, float gain1,
                                         float gain2, float gain3, float gain4, float gain5,
                                         SQLiteDatabase db,boolean isStandard) {
        // The float values go into INTEGER columns; SQLite's type affinity keeps whole values as
        // integers and stores values with a fractional part as REAL.
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("band15", gain0);
        cv.put("band16", gain1);
        cv.put("band17", gain2);
        cv.put("band18", gain3);
        cv.put("band19", gain4);
        cv.put("band20", gain5);
        cv.put("is_standart",isStandard ? 1 : 0);
        db.insertWithOnConflict("presets_efffirst", null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveEffectsFirstPreset(String name, float gain0, float gain1,
                                       float gain2, float gain3, float gain4, float gain5) {
        insertEffectsFirstPreset(name, gain0, gain1, gain2, gain3, gain4, gain5,db,false);
    }
	/*
	 * presets_effsecond
	 */

    public void insertEffectsSecondPreset(String name, int gain0, int gain1, int gain2,
                                          float gain3, float gain4, float gain5, boolean gain6, boolean gain7,
                                          SQLiteDatabase db,boolean isStandard) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("band21", gain0);
        cv.put("band22", gain1);
        cv.put("band23", gain2);
        cv.put("band24", gain3);
        cv.put("band25", gain4);
        cv.put("band26", gain5);
        // The two booleans are stored as 1 or 0 in band27 and band28.
        cv.put("band27", gain6 ? 1 : 0);
        cv.put("band28", gain7 ? 1 : 0);
        cv.put("is_standart",isStandard ? 1 : 0);
        db.insertWithOnConflict("presets_effsecond", null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveEffectsSecondPreset(String name, int gain0, int gain1,
                                        int gain2, float gain3, float gain4, float gain5, boolean gain6,
                                        boolean gain7) {
        insertEffectsSecondPreset(name, gain0, gain1, gain2, gain3, gain4, gain5, gain6, gain7,db,false);
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the shared connection if this helper is ever finalized.
        db.close();
        super.finalize();
    }

    public ArrayList getPresets(int mode) {

        // Mode 0 reads the equalizer table, 1 the first effects table and 2 the second; each
        // cursor goes to its data class's listFromCursor, and any other mode throws.
        switch (mode) {
            case 0:
                return PresetBandsData.listFromCursor(db.query("presets_band",
                        new String[]{ "name", "band0", "band1", "band2",
                                "band3", "band4", "band5", "band6", "band7",
                                "band8", "band9", "band10", "band11",
                                "band12", "band13", "band14", "is_standart"}, null, null, null, null, null));
            case 1:
                return PresetGainData.listFromCursor(db.query("presets_efffirst", new String[]{
                        "name","band15", "band16", "band17", "band18",
                        "band19", "band20", "is_standart"}, null, null, null, null, null)
                );
            case 2:
                return PresetSettingsData.listFromCursor(db.query("presets_effsecond", new String[]{
                        "name", "band21", "band22", "band23", "band24", "band25",
                        "band26", "band27", "band28", "is_standart"}, null, null, null, null, null
                ));
            default:
                throw new IllegalArgumentException("Wrong mode passed to getListPresets");
        }
    }

    /**
     * Проверить наличие преднастройки
     */
    public boolean hasBandPreset(String name){
        // name is UNIQUE, so at most one row can match.
        Cursor cursor = db.query("presets_band",new String[]{"name"},"name = ? ",new String[]{name},null,null,null);
        boolean has = cursor.moveToFirst();
        cursor.close();
        return has;
    }
    /**
     * Проверить наличие преднастройки
     */
    public boolean hasEffectsFirstPreset(String name){
        Cursor cursor = db.query("presets_efffirst",new String[]{"name"},"name = ? ",new String[]{name},null,null,null);
        boolean has = cursor.moveToFirst();
        cursor.close();
        return has;
    }
    /**
     * Проверить наличие преднастройки
     */
    public boolean hasEffectsSecondPreset(String name){
        Cursor cursor = db.query("presets_effsecond",new String[]{"name"},"name = ? ",new String[]{name},null,null,null);
        boolean has = cursor.moveToFirst();
        cursor.close();
        return has;
    }
	/*
	 * creation
	 */
	// таблица эквалайзера
	public void createPresetsBandTable(SQLiteDatabase db) {
		String request = "CREATE TABLE IF NOT EXISTS presets_band(" +
				"name TEXT UNIQUE," +
				"band0 INTEGER," +
				"band1 INTEGER," +
				"band2 INTEGER," +
				"band3 INTEGER," +
				"band4 INTEGER," +
				"band5 INTEGER," +
				"band6 INTEGER," +
				"band7 INTEGER," +
				"band8 INTEGER," +
				"band9 INTEGER," +
				"band10 INTEGER," +
				"band11 INTEGER," +
				"band12 INTEGER," +
				"band13 INTEGER," +
				"band14 INTEGER," +
                "is_standart INTEGER" +
                ")";

		// Creates the table first, then seeds twelve standard presets, each with fifteen band
		// values and is_standart set to 1.
		db.execSQL(request);

		insertBandPreset("Flat", 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50,
				50, 50, 50, 50, db, true);
		insertBandPreset("Bass&Treble", 68, 67, 62, 58, 44, 36, 31, 33, 38, 49, 60, 60, 62, 64, 69,
				db,true);
		insertBandPreset("Bass", 75, 70, 65, 60, 55, 48, 40, 40, 40, 45, 45, 50, 50,
				50, 50, db,true);
		insertBandPreset("Treble", 50, 50, 50, 50, 47, 44, 43, 40, 45, 50, 60, 60, 62, 65, 68, db,true);
		insertBandPreset("Techno", 70, 73, 70, 73, 70, 73, 70, 73, 67, 61, 55, 49, 43, 37, 31,
				db,true);
		insertBandPreset("Classical", 25, 29, 33, 37, 41, 45, 49, 53, 57, 61, 65, 69, 73,
				77, 81, db,true);
		insertBandPreset("Rock", 55, 58, 58, 50, 45, 42, 42, 42, 42, 45, 48, 55, 62, 65, 67, db,true);
		insertBandPreset("Pop", 50, 50, 50, 58, 68, 70, 70, 80, 70, 60, 50, 50, 50, 45, 50,
				db,true);
		insertBandPreset("Rap", 55, 55, 60, 64, 70, 60, 35, 35, 35, 40, 40, 60, 65, 65, 60, db,true);
		insertBandPreset("Soft", 55, 55, 55, 55, 30, 25, 25, 20, 20, 30, 40, 40, 55, 58, 55,
				db,true);
		insertBandPreset("Hard Bass", 85, 75, 70, 60, 50, 40, 39, 43, 50, 50, 50, 45, 45,
				45, 45, db,true);
		insertBandPreset("Hard Treble", 42, 42, 42, 42, 42, 45, 45, 50, 50, 50, 55, 60,
				65, 76, 78, db,true);
        }

	public void createEffectsFirstTable(SQLiteDatabase db) {
		String request = "CREATE TABLE IF NOT EXISTS presets_efffirst(" +
				"name TEXT UNIQUE," +
				"band15 INTEGER," +
				"band16 INTEGER," +
				"band17 INTEGER," +
				"band18 INTEGER," +
				"band19 INTEGER," +
				"band20 INTEGER," +
                "is_standart INTEGER)";
		// Seeds four standard presets; the same literal fills many of their slots.
		db.execSQL(request);

		insertEffectsFirstPreset("Flat", 519815, 519815, 519815, 519815,
				519815, 519815, db,true);
		insertEffectsFirstPreset("Little", 519815, 519815, 30, 55, 519815, 519815,
				db,true);
		insertEffectsFirstPreset("Loud", 519815, 519815, 70, 85, 519815, 25, db,true);
		insertEffectsFirstPreset("Bass", 10, 519815, 90, 70, 100, 519815, db,true);
	}

	public void createEffectsSecondTable(SQLiteDatabase db) {
		String request = "CREATE TABLE IF NOT EXISTS presets_effsecond(" +
				"name TEXT UNIQUE," + "band21 INTEGER," + "band22 INTEGER," +
				"band23 INTEGER," + "band24 INTEGER," + "band25 INTEGER," +
				"band26 INTEGER," + "band27 INTEGER," + "band28 INTEGER," +
                "is_standart INTEGER)";
		// Seeds four standard presets; the two trailing booleans before db become band27 and
		// band28.
		db.execSQL(request);
		insertEffectsSecondPreset("Flat", 50, 50, 50, 519815, 519815, 519815, false,
				false, db,true);
		insertEffectsSecondPreset("Funny", 50, 85, 50, 519815, 519815, 519815, false,
				false, db,true);
		insertEffectsSecondPreset("Chorus", 50, 50, 50, 50, 519815, 519815, true,
				false, db,true);
		insertEffectsSecondPreset("Lowly", 40, 30, 50, 519815, 519815, 519815, false,
				false, db,true);
	}

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates and seeds all five tables inside one transaction, nested within the one
        // SQLiteOpenHelper already opens around onCreate; the tables do not refer to each other,
        // so their order does not matter.
        db.beginTransactionNonExclusive();
        createEffectsSecondTable(db);
        createEffectsFirstTable(db);
        createPresetsBandTable(db);
        createCachedTracksTable(db);
        createImagesTable(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

	public void removeCachedTrackByPath(String path) {
		synchronized (MusicDatabase.class) {
			// Removes every row whose stored path equals the given one; the file itself is not
			// touched.
			db.delete("cached_tracks", "_data = ? ", new String[] {path});
		}
	}

	/*
	 * upgrades
	 */

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Targets 2 and 3 only add download_id. Going from 1 to 3 adds the column; going from 2 to
        // 3 finds it already there, and the resulting SQLiteException is swallowed.
        if(newVersion == 2 || newVersion == 3){
            try{
                db.execSQL("ALTER TABLE cached_tracks ADD COLUMN download_id INTEGER DEFAULT 0");
            }catch(SQLiteException ignored){
                //Колонка уже добавлена
            }
        }else{
            // Any other target drops every table, pre_cached_tracks included, so cached records
            // and user presets are lost, while the files on disk stay.
            db.execSQL("DROP TABLE IF EXISTS presets_band");
            db.execSQL("DROP TABLE IF EXISTS presets_efffirst");
            db.execSQL("DROP TABLE IF EXISTS presets_effsecond");
            db.execSQL("DROP TABLE IF EXISTS cached_tracks");
            db.execSQL("DROP TABLE IF EXISTS images");
            db.execSQL("DROP TABLE IF EXISTS pre_cached_tracks");
            // Rebuilding through onCreate seeds the standard presets again.
            onCreate(db);
        }
	}

    // Методы управленяи преднастройками

    public int getBandPresetCount() {
        // Counts every row, standard presets included, by using the cursor's row count.
        Cursor cursor = db.query("presets_band", new String[]{"name"}, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public void deleteBandPreset(String name){
        // Deletes by name whatever its is_standart flag, so standard presets can be removed too.
        db.delete("presets_band", "name = ? ", new String[]{name});
    }

    public void deleteEffectsFirstPreset(String name){
        db.delete("presets_efffirst","name = ? ", new String[]{name});
    }

    public int getEffectsFirstPresetCount(){
        // Counts every row of the first effects table, standard ones included.
        Cursor cursor = db.query("presets_efffirst", new String[]{"name"}, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public void deleteEffectsSecondPreset(String name){
        // Deletes by name, standard presets included; unlike the track and image writes, it does
        // not synchronize.
        db.delete("presets_effsecond", "name = ? ", new String[]{name});
    }

    public int getEffectsSecondPresetCount(){
        // Counts every row of the second effects table, standard ones included.
        Cursor cursor = db.query("presets_effsecond", new String[]{"name"}, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
