/*
 * Scans one directory for cached audio files and records each in the "cached_tracks" table of the
 * shared database, keyed by audio id, with owner id, path, artist and title. Names shaped
 * ownerId_audioId, with no extension or ".mp3", give the ids directly; other names fall back to
 * cacheTrackByPath, which takes the ids from the third tag value. Files whose ids come from the
 * name but whose tags lack artist or title are gathered, and their ids are joined into
 * comma-separated batches for VkApi.getAudioById, whose results supply artist and title. Every
 * insert replaces any row with the same id and holds the MusicDatabase class lock.
 */
package com.elvaza.Stellio;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Helpers.DebugLog;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.elvaza.Stellio.Utils.ItemsList;
import com.elvaza.Stellio.vk.VkApi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

final class CachedTracksScanner {
	
		
		private void insertCachedTrack(long owner_id, long aid, String filePath, String artist, String title){
			// The type stays -1 unless the owner is the logged-in user, in which case it is the
			// MyMusicVk ordinal.
			int type=-1;
			if(UserSession.getInstance().userId == owner_id)
				type=ItemsList.MyMusicVk.ordinal();
			
			ContentValues cv=new ContentValues();
			cv.put("_id", aid);
			cv.put("_data", filePath);
			cv.put("artist", artist);
			cv.put("title", title);
			cv.put("type", type);
			cv.put("title_vk", "u");
			cv.put("owner_id", owner_id);
			
			MusicDatabase musicDb=MusicDatabase.getInstance();
			// Locks on the class object, so inserts run one at a time with any other code that
			// locks MusicDatabase.class.
			synchronized (MusicDatabase.class) {
				// CONFLICT_REPLACE makes a rescan of the same audio id overwrite the old row
				// instead of failing.
				musicDb.db.insertWithOnConflict("cached_tracks"	, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
		}
		
		private void cacheTrackByPath(String filePath){
			String[] artist_title = MainActivity.readTags(filePath);
			// The tag array is read as title at index 0, artist at index 1 and an
			// "ownerId_audioId" string at index 2, so at least three entries are required here.
			if(artist_title != null && artist_title.length>2 && !AudioFileUtils.isBlank(artist_title[0]) && !AudioFileUtils.isBlank(artist_title[1])){
        		// For example "123_456" gives owner 123 and audio 456; a value that does not split
        		// into exactly two parts leaves the file unrecorded.
        		String[] owner_aid=artist_title[2].split("_");
    			if(owner_aid.length!=2)
    				return;
    			long owner_id=0;
    			long aid=0;
				try{
					aid=Long.parseLong(owner_aid[1]);
					owner_id=Long.parseLong(owner_aid[0]);
				}catch (NumberFormatException e) {
					// Non-numeric ids also leave the file unrecorded, without an error.
					return;
				}
    			int type=-1;
    			if(UserSession.getInstance().userId == owner_id)
    				type=ItemsList.MyMusicVk.ordinal();
    			
    			ContentValues cv=new ContentValues();
    			cv.put("_id", aid);
    			cv.put("_data", filePath);
    			cv.put("artist", artist_title[1]);
    			cv.put("title", artist_title[0]);
    			cv.put("type", type);
    			cv.put("title_vk", "u");
    			cv.put("owner_id", owner_id);
    			
    			MusicDatabase musicDb = MusicDatabase.getInstance();
    			synchronized (MusicDatabase.class) {
    				musicDb.db.insertWithOnConflict("cached_tracks"	, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}
    		}
		}
    	
    	// Files are named ownerId_audioId(.mp3); tracks without usable tags are looked up by id in batches
    	void scanDirectory(File dir) throws IOException {
    		// A missing directory, or one that lists as null or empty, returns without doing
    		// anything.
    		if (dir.exists()) {
    			File[] files = dir.listFiles();
    			if(files!=null && files.length>0){
    				Map<Long, String> fileList=new HashMap<Long, String>();
    				// Each builder is one batch of ids; the first is registered before the loop so
    				// ids appended to it are sent too.
    				List<StringBuilder> toSearches=new ArrayList<StringBuilder>();
    				StringBuilder toSearch=new StringBuilder();
    				toSearches.add(toSearch);
    				for(File file: files) {
    					if(file.isDirectory())
    						continue;
    					String filePath=file.getAbsolutePath();
    					String fileName=file.getName();
    					DebugLog.logError("dir = "+filePath);
    					String prepare=fileName;
    					// A name without a dot is used as is; a name with a dot must end in
    					// ".mp3", which is stripped. For example "5_7.mp3" becomes "5_7", "5_7"
    					// stays, and "5_7.tmp" is skipped.
    					int dot = fileName.indexOf('.');
    					if(dot>=0){
    						if(fileName.endsWith(".mp3"))
    							prepare=AudioFileUtils.stripExtension(fileName);
    						else
    							continue;
    					}
				    	String[] owner_aid=prepare.split("_");
				    	// Names not of the form a_b fall back to reading the ids from the tags.
				    	if(owner_aid.length!=2){
				    		cacheTrackByPath(filePath);
				    		continue;
				    	}
				    	long owner_id=0;
				    	long aid=0;
						try{
							aid=Long.parseLong(owner_aid[1]);
							owner_id=Long.parseLong(owner_aid[0]);
						}catch (NumberFormatException e) {
							cacheTrackByPath(filePath);
				    		continue;
						}
						
						String[] artist_title = MainActivity.readTags(filePath);
						// Only two tag entries are needed here because the ids already come from
						// the file name.
						if(artist_title != null && artist_title.length >=2 && !AudioFileUtils.isBlank(artist_title[0]) && !AudioFileUtils.isBlank(artist_title[1])){
                    		insertCachedTrack(owner_id, aid, filePath, artist_title[1], artist_title[0]);
						}
						else{
							// Keyed by audio id alone, so if two files share an audio id, the
							// later path wins.
							fileList.put(aid, filePath);
							if(toSearch.length()==0){
								toSearch.append(prepare);
							}else{
								// Once the current batch passes 600 characters, later ids go into
								// a new batch, which keeps each request string near that size.
								if(toSearch.length()>600){
									toSearch=new StringBuilder();
									toSearch.append(",");
									toSearch.append(prepare);
									toSearches.add(toSearch);
								}
								else{
									toSearch.append(",");
									toSearch.append(prepare);
								}
							}
						}
    				}
    				
    				// When every file was resolved from its tags, no network request is made.
    				if(fileList.size()==0)
    					return;
					try {
						for(StringBuilder ts: toSearches){
							List<Audio> audios=VkApi.getInstance().getAudioById(ts.toString());
							for(Audio audio: audios){
								// Returned tracks are matched back by id; any id with no collected
								// path is ignored.
								String filePath=fileList.get(audio.getId());
								if(filePath!=null){
									insertCachedTrack(audio.getOwnerId(), audio.getId(), filePath, audio.getArtist(), audio.getTitle());
								}
							}
						}
					} catch (IOException e) {
						throw new IOException(e.getMessage());
					} catch (JSONException e) {
						throw new IOException(e.getMessage());
					}
    			}
    		}
    	}
    	
}
