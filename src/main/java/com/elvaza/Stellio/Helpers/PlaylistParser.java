package com.elvaza.Stellio.Helpers;

import android.content.Context;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Utils.AudioFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads playlist files: M3U (.m3u, .m3u8) and PLS (.pls), in UTF-8.
 */
public class PlaylistParser {
	private PlaylistParser() {
	}

	public static boolean isM3uPlaylist(String name) {
		String n = name.toLowerCase(Locale.US);
		return n.endsWith(".m3u") || n.endsWith(".m3u8");
	}

	public static boolean isPlsPlaylist(String name) {
		return name.toLowerCase(Locale.US).endsWith(".pls");
	}

	/**
	 * The local tracks a playlist file names, in its order. Relative paths are resolved against
	 * the playlist's folder, and entries that name no existing file (streams, missing files) are
	 * left out. The title is the one the playlist gives (#EXTINF, TitleN), else the file name;
	 * artist and album are "&lt;unknown&gt;". Never null: an unreadable or unknown file gives an
	 * empty list.
	 */
	public static ArrayList<Audio> parse(File playlist, Context context) {
		ArrayList<Audio> result = new ArrayList<Audio>();
		try {
			if (isM3uPlaylist(playlist.getName()))
				parseM3u(playlist, result);
			else if (isPlsPlaylist(playlist.getName()))
				parsePls(playlist, result);
		} catch (IOException e) {
			DebugLog.logError("PlaylistParser: " + e.getMessage());
		}
		return result;
	}

	/**
	 * "#EXTINF:seconds,title" gives the title of the next entry; other lines starting with "#"
	 * are comments.
	 */
	private static void parseM3u(File playlist, ArrayList<Audio> result) throws IOException {
		BufferedReader reader = open(playlist);
		try {
			String title = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.replace("\uFEFF", "").trim();
				if (line.length() == 0)
					continue;
				if (line.startsWith("#")) {
					if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						title = comma >= 0 ? line.substring(comma + 1).trim() : null;
					}
					continue;
				}
				addTrack(playlist, line, title, result);
				title = null;
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * "FileN=path" and "TitleN=title" lines; the entries are taken in the order of N.
	 */
	private static void parsePls(File playlist, ArrayList<Audio> result) throws IOException {
		TreeMap<Integer, String> files = new TreeMap<Integer, String>();
		HashMap<Integer, String> titles = new HashMap<Integer, String>();
		BufferedReader reader = open(playlist);
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.replace("\uFEFF", "").trim();
				int eq = line.indexOf('=');
				if (eq < 0)
					continue;
				String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
				String value = line.substring(eq + 1).trim();
				if (key.startsWith("file") && isNumber(key.substring(4)))
					files.put(Integer.valueOf(key.substring(4)), value);
				else if (key.startsWith("title") && isNumber(key.substring(5)))
					titles.put(Integer.valueOf(key.substring(5)), value);
			}
		} finally {
			reader.close();
		}
		for (Map.Entry<Integer, String> entry : files.entrySet())
			addTrack(playlist, entry.getValue(), titles.get(entry.getKey()), result);
	}

	private static BufferedReader open(File playlist) throws IOException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(playlist), "UTF-8"));
	}

	private static boolean isNumber(String s) {
		if (s.length() == 0 || s.length() > 9)
			return false;
		for (int i = 0; i < s.length(); i++)
			if (!Character.isDigit(s.charAt(i)))
				return false;
		return true;
	}

	private static void addTrack(File playlist, String entry, String title, ArrayList<Audio> result) {
		File file = new File(entry);
		if (!file.isAbsolute())
			file = new File(playlist.getParentFile(), entry);
		if (!file.isFile())
			return;
		if (title == null || title.length() == 0)
			title = file.getName();
		result.add(new Audio("<unknown>", title, AudioFileUtils.toCanonicalPath(file), "<unknown>", (byte) 0));
	}
}
