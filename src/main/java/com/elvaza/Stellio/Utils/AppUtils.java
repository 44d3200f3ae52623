/*
 * Static helpers that save and restore which track list the user last browsed, and turn that saved
 * state back into tracks. The state is kept in the settings preferences and split into a phone
 * section and a VK section. The save methods write the item's enum ordinal, title, path or ids,
 * plus the last_sect flag: 1 for phone, 2 for VK. The getters and loadPhoneTracks read the same
 * keys and map ordinals back through itemsListFromOrdinal, then loadTracks dispatches on the item
 * to the matching loader. Other helpers map list items to menu and icon resources, format
 * durations, set a track as ringtone through MediaStore and query network and telephony state.
 */
package com.elvaza.Stellio.Utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Fragments.local.AlbumFragment;
import com.elvaza.Stellio.Fragments.local.ArtistFragment;
import com.elvaza.Stellio.Fragments.local.FoldersFragment;
import com.elvaza.Stellio.Fragments.local.GenresFragment;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.Helpers.PlaylistParser;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class AppUtils {

	/**
	 * Splits a count of seconds into hours, minutes and seconds. Hours appear only when non-zero
	 * and only seconds are zero-padded, so 3725 gives "1:2:05" and 65 gives "1:05".
	 */
	public static String formatDuration(int duration) {
		StringBuilder sb = new StringBuilder();
		int hours = (duration / 3600);
		int mins = ((duration % 3600) / 60);
		int secs = ((duration % 3600) % 60);
		if (hours > 0) {
			sb.append(hours).append(":");
		}
		sb.append(mins).append(":");
		if (secs < 10) {
			sb.append("0").append(secs);
		} else {
			sb.append(secs);
		}
		return sb.toString();
	}

	/**
	 * The phone section is the one whose last_sect is 1, which is also the default, so a fresh
	 * install counts as phone; the VK save methods write 2.
	 */
	public static boolean isPhoneSection(final SharedPreferences settings) {
		int last_section = settings.getInt("last_sect", 1);
		return last_section == 1;
	}

	public static boolean isPhoneSection(final Context context) {
		return isPhoneSection(getSettingsPrefs(context));
	}

	/**
	 * Registers the track's file as a MediaStore ringtone entry and makes it the default ringtone.
	 * An error toast is shown if no content resolver is available or the insert returns no URI.
	 */
	public static void setAsRingtone(final Audio audio) {
		Context context = MyApplication.getInstance();

		if (context == null || context.getContentResolver() == null) {
			ToastUtils.showToast(R.string.error, context);
			return;
		}

		ContentResolver cr = context.getContentResolver();

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, audio.getPath());
		values.put(MediaStore.MediaColumns.TITLE, audio.getTitle());
		values.put(MediaStore.MediaColumns.SIZE, 1024 * 1024);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.Audio.AudioColumns.ARTIST, audio.getArtist());
		values.put(MediaStore.Audio.AudioColumns.DURATION, 5000);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		Uri uri = MediaStore.Audio.Media.getContentUriForPath(audio.getPath());

		// Any existing row for the same file path is removed first, so the insert below creates a
		// single fresh row carrying the ringtone flags.
		cr.delete(uri, MediaStore.MediaColumns.DATA + "=?",
				new String[] { audio.getPath() });
		Uri newUri = cr.insert(uri, values);
		if (newUri == null) {
			ToastUtils.showToast(R.string.error, context);
			return;
		}

		RingtoneManager.setActualDefaultRingtoneUri(context,
				RingtoneManager.TYPE_RINGTONE, newUri);
		Toast.makeText(context,
				context.getString(R.string.was_set_as_ringtone),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * True only when an active network exists and reports connected; no active network yields
	 * false.
	 */
	public static boolean isNetworkConnected(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/**
	 * Checks the Wi-Fi network specifically, whether or not it is the active one.
	 */
	public static boolean isWifiConnected(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return ni != null && ni.isConnected();
	}

	/**
	 * Local-library items share one menu, most VK lists share another, and three items get their
	 * own; any other constant throws IllegalArgumentException.
	 */
	public static int getMenuIdByItem(final ItemsList item) {
		int menuId;
		switch (item) {
		case Album:
		case AllTracks:
		case Artist:
		case EntryFolder:
		case Folders:
		case Genre:
		case PlsFile:
			menuId = R.menu.action_option;
			break;
		case FriendsMusicVk:
		case FriendsPlaylistVk:
		case FriendsSavedVk:
		case FriendsWallVk:
		case GroupsMusicVk:
		case GroupsPlaylistsVk:
		case GroupsSavedVk:
		case GroupsWallVk:
		case MySavedVk:
		case MyWallVk:
		case PopularVk:
		case RecomendedVk:
		case SavedVk:
		case SearchVk:
			menuId = R.menu.action_vk;
			break;
		case MyMusicVk:
			menuId = R.menu.action_vk_my;
			break;
		case Playlist:
			menuId = R.menu.action_playlist;
			break;
		case MyPlaylistsVk:
			menuId = R.menu.action_vk_list_album;
			break;
		default:
			throw new IllegalArgumentException(
					"Unknown item in getMenuIdByItem");
		}
		return menuId;
	}

	public static ItemsList getPhoneItem(final Context context) {
		final SharedPreferences settings = getSettingsPrefs(context);
		return getPhoneItem(settings);
	}

	public static ItemsList getPhoneItem(final SharedPreferences settings) {
		// Both getters read the ordinal written by the matching save method. When nothing is
		// stored, the phone item falls back to ordinal 0 and the VK item to ordinal 8.
		final int actualListInt = settings.getInt("item_phone", 0);
		return itemsListFromOrdinal(actualListInt);
	}

	public static ItemsList getVkItem(final SharedPreferences settings) {
		final int actualListInt = settings.getInt("item_vk", 8);
		return itemsListFromOrdinal(actualListInt);
	}

	public static SharedPreferences getSettingsPrefs(final Context context) {
		return SettingsFragment.getPreferences(context);
	}

	/**
	 * title names the album, artist, genre or playlist to load, and path is the folder or playlist
	 * file for the file-based items. Items not listed, including the VK ones, yield an empty list.
	 */
	public static ArrayList loadTracks(final ItemsList item,
			final Context context, final String title, final String path) {
		ArrayList tracks;
		switch (item) {
		case AllTracks:
			tracks = PlaylistDatabase.loadAllTracks(context);
			break;
		case Album:
			tracks = AlbumFragment.loadAlbums(title, context);
			break;
		case Artist:
			tracks = ArtistFragment.loadArtistTracks(title, context);
			break;
		// For file-based items path must be non-null, since constructing a File from null throws.
		// A path that no longer exists gives an empty list rather than an error.
		case EntryFolder: {
			File file = new File(path);
			tracks = file.exists() ? FoldersFragment.findTracksUnder(file)
					: new ArrayList();
		}
			break;
		case Folders: {
			File file = new File(path);
			tracks = file.exists() ? FoldersFragment.findTracksInFolder(file, "")
					: new ArrayList();
		}
			break;
		case Genre:
			tracks = GenresFragment.loadGenreTracks(title, context);
			break;
		case PlsFile: {
			File file = new File(path);
			tracks = file.exists() ? PlaylistParser.parse(file, context) : new ArrayList();
		}
			break;
		case Playlist: {
			PlaylistDatabase playlistDatabase = PlaylistDatabase
					.getInstance();
			// An unknown playlist name yields an empty list without calling loadPlaylist.
			tracks = playlistDatabase.hasPlaylist(title) ? playlistDatabase.loadPlaylist(title)
					: new ArrayList();
		}
			break;
		default:
			tracks = new ArrayList();
		}
		return tracks;
	}

	/**
	 * Restores the phone section's last selection. With nothing saved, the title is the localized
	 * all-songs string and the item is ordinal 0.
	 */
	public static ArrayList loadPhoneTracks(final Context context) {
		final SharedPreferences settings = getSettingsPrefs(context);
		final String record = settings.getString("title_phone", context
				.getResources().getString(R.string.all_songs));
		final String path = settings.getString("path_phone", null);
		final ItemsList item = itemsListFromOrdinal(settings.getInt("item_phone", 0));
		return loadTracks(item, context, record, path);
	}

    /**
     * Writes the VK section's selection and marks VK as the last section. A null album id leaves
     * any previously stored vk_id in place, and a null search is stored as an empty string.
     */
    public static void saveVkState(final String record,
			final ItemsList item, final SharedPreferences settings,
			final Long selectedAlbumId, final String seachQueryVk) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("title_vk", record);
		editor.putInt("item_vk", item.ordinal());
		if (selectedAlbumId != null) {
			editor.putLong("vk_id", selectedAlbumId);
		}
		editor.putString("search_vk",
				seachQueryVk == null ? "" : seachQueryVk);
		editor.putInt("last_sect", 2);
		// commit writes synchronously, so the values are stored before the method returns.
		editor.commit();
	}

	/**
	 * Same as the overload above, but also stores a playlist id under vk_id2 when one is given; a
	 * null id keeps the old value.
	 */
	public static void saveVkState(final String record,
			final ItemsList item, final SharedPreferences settings,
			final Long selectedAlbumId, final String seachQueryVk,
			final Long selectedPlaylistId) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("title_vk", record);
		editor.putInt("item_vk", item.ordinal());
		if (selectedAlbumId != null) {
			editor.putLong("vk_id", selectedAlbumId);
		}
		String searchQueryVkStore = seachQueryVk == null ? "" : seachQueryVk;
		if (selectedPlaylistId != null) {
			editor.putLong("vk_id2", selectedPlaylistId);
		}
		editor.putString("search_vk", searchQueryVkStore);
		editor.putInt("last_sect", 2);
		editor.commit();
	}

	public static void savePhoneState(final String title, final ItemsList item,
                                      final SharedPreferences settings,
                                      final String path, final String searchQuery) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("title_phone", title);
		editor.putInt("item_phone", item.ordinal());
		String searchQueryStore = searchQuery == null ? "" : searchQuery;
		editor.putInt("last_sect", 1);
		editor.putString("search_phone", searchQueryStore);
		// When no path is given the title is stored as the path, so loadPhoneTracks later reads a
		// non-null path for this selection.
		String pathToSave = path != null ? path : title;
		editor.putString("path_phone", pathToSave);
		editor.commit();
	}

	public static void savePhoneState(final String title, final ItemsList item,
			final Context context, final String path, final String searchQuery) {
		final SharedPreferences settings = getSettingsPrefs(context);
		savePhoneState(title, item, settings, path, searchQuery);
	}

	/**
	 * Compares the specified lists of audio to determine if they are equal.
	 * 
	 * @param a
	 *            the first list of audio to be compared.
	 * @param a2
	 *            the second list of audio to be compared.
	 * @return <tt>true</tt> if both lists are equal.
	 */
	public static boolean areAudioListsEqual(final List a, final List a2) {
		// Identical references, including two nulls, are equal; otherwise a single null makes the
		// lists unequal.
		if (a == a2) {
			return true;
		}
		if (a == null || a2 == null) {
			return false;
		}

		int length = a.size();
		if (length != a2.size()) {
			return false;
		}

		// Order matters: elements are compared pairwise by index using Audio.equals, so the same
		// tracks in a different order are not equal.
		for (int i = 0; i < length; i++) {
			if (!((Audio) a.get(i)).equals(a2.get(i))) {
				return false;
			}
		}

		return true;
	}

	private static final Comparator<Audio> titleComparator = new Comparator<Audio>() {
		@Override
		public int compare(final Audio f1, final Audio f2) {
			return f1.getPath().compareToIgnoreCase(f2.getPath());
		}
	};

	/**
	 * Ordinals come from values stored in preferences, so reordering ItemsList constants changes
	 * what saved state means. An out-of-range value throws ArrayIndexOutOfBoundsException.
	 */
	public static ItemsList itemsListFromOrdinal(final int ordinal) {
		return ItemsList.values()[ordinal];
	}

	/**
	 * Maps each list item to its drawable, grouping items that share an icon through fall-through;
	 * any other constant throws IllegalArgumentException.
	 */
	public static int getIconResId(final ItemsList item) {
		int resId;
		switch (item) {
		case MyMusicVk:
			//fall-through
		case MyWallVk:
			//fall-through
		case MySavedVk:
			//fall-through
		case AllTracks:
			resId = R.drawable.icon_music;
			break;
		case Album:
			resId = R.drawable.icon_albums;
			break;
		case Artist:
			resId = R.drawable.icon_artists;
			break;
		case Genre:
			resId = R.drawable.icon_genres;
			break;
		case EntryFolder:
			//fall-through
		case Folders:
			resId = R.drawable.icon_folder;
			break;
		case Playlist:
			//fall-through
		case PlsFile:
			//fall-through
		case MyPlaylistsVk:
			//fall-through
		case FriendsPlaylistVk:
			//fall-through
		case GroupsPlaylistsVk:
			resId = R.drawable.icon_playlist;
			break;
		case FriendsWallVk:
			//fall-through
		case FriendsSavedVk:
			//fall-through
		case FriendsMusicVk:
			resId = R.drawable.icon_vk_friends;
			break;
		case GroupsMusicVk:
			//fall-through
		case GroupsWallVk:
			//fall-through
		case GroupsSavedVk:
			resId = R.drawable.icon_vk_groups;
			break;
		case SearchVk:
			resId = R.drawable.icon_search_menu;
			break;
		case PopularVk:
			resId = R.drawable.icon_popular;
			break;
		case RecomendedVk:
			resId = R.drawable.icon_recommend;
			break;
		case SavedVk:
			resId = R.drawable.icon_save;
			break;
		default:
			throw new IllegalArgumentException("Unknown ItemsList");
		}
		return resId;
	}

	public static boolean isPhoneCallActive(final Context context) {
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Any state other than idle, that is ringing or off-hook, counts as an active call.
		final boolean callIsActive = tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		return (byte) (callIsActive ? 1 : 0) == 1;
	}

	public static String getPhoneTitle(final Context context) {
		final SharedPreferences settings = getSettingsPrefs(context);
		return getPhoneTitle(settings);
	}

	public static String getPhoneTitle(final SharedPreferences settings) {
		// Returns null when no phone selection has been saved yet.
		return settings.getString("title_phone", null);
	}

	public static String getDeviceId2(final Context context) {
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return tm.getDeviceId();
		} catch (SecurityException e) {
			// Android 10 and later refuse the IMEI to ordinary apps; it is then left out.
			return null;
		}
	}
}
