// Stand-in for the VK API, its sign-in page and its track files (a loopback HTTP server on a data folder).
package standin.vk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the VK API server (/method/&lt;name&gt;, answers in the 5.21 shapes), the VK sign-in
 * page (/authorize) and the hosts that serve VK track files (/audio/&lt;owner&gt;_&lt;id&gt;.mp3). A
 * small working replacement on a loopback port: it loads its store from a data folder, answers each
 * method from that store, and keeps the changes the methods make (in memory).
 * <p>
 * The data folder holds JSON files (each optional but session.json):
 * <ul>
 * <li>session.json: {"user_id":1,"access_token":"..."}: the one user the sign-in page signs in,
 * and the only token the API accepts (other calls get error 5).</li>
 * <li>users.json: [{"id","first_name","last_name","photo_medium","status","friends":[ids],
 * "groups":[ids]}]</li>
 * <li>groups.json: [{"id","name","status","photo_big"}] (positive ids; their audios and posts use
 * the negative id as owner_id)</li>
 * <li>audios.json: [{"id","owner_id","artist","title","file","duration","album_id","genre_id",
 * "lyrics"}]: "file" is a path relative to the data folder; the array order is each owner's
 * list order.</li>
 * <li>albums.json: [{"id","owner_id","title"}]</li>
 * <li>walls.json: [{"id","owner_id","text","likes","audios":["owner_id"_"id",...],
 * "copy_of":"owner_id"_"post id"}]: audios are attached, copy_of names the post reposted.</li>
 * </ul>
 * audio.get with album_id 0 lists the whole list. Popular lists the audios with the genre asked for (any genre for 0); recommendations are the
 * audios of the user's friends and groups the user does not have (by artist and title).
 */
public class VkStandIn {
	private final File dataDir;
	private final HttpServer server;
	private final long userId;
	private final String token;
	private final Map<Long, JSONObject> users = new HashMap<>();
	private final Map<Long, JSONObject> groups = new HashMap<>();
	private final List<JSONObject> audios;
	private final List<JSONObject> albums;
	private final List<JSONObject> posts;

	/** Loads the data folder and starts serving on 127.0.0.1 at port (0: any free port). */
	public VkStandIn(File dataDir, int port) throws IOException {
		this.dataDir = dataDir;
		try {
			JSONObject session = new JSONObject(read("session.json", "{}"));
			userId = session.getLong("user_id");
			token = session.getString("access_token");
			for (JSONObject u : list("users.json"))
				users.put(u.getLong("id"), u);
			for (JSONObject g : list("groups.json"))
				groups.put(g.getLong("id"), g);
			audios = list("audios.json");
			albums = list("albums.json");
			posts = list("walls.json");
		} catch (JSONException e) {
			throw new IOException("bad data in " + dataDir, e);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/method/", this::handleMethod);
		server.createContext("/authorize", this::handleAuthorize);
		server.createContext("/blank.html", ex -> send(ex, 200, "text/html", new byte[0]));
		server.createContext("/audio/", this::handleAudio);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "vk-standin");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	/** http://127.0.0.1:port, the base of every path this server answers. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private String read(String name, String missing) throws IOException {
		File f = new File(dataDir, name);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : missing;
	}

	private List<JSONObject> list(String name) throws IOException, JSONException {
		JSONArray array = new JSONArray(read(name, "[]"));
		List<JSONObject> result = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
			result.add(array.getJSONObject(i));
		return result;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> result = new HashMap<>();
		if (raw == null)
			return result;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				result.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
		}
		return result;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The sign-in page: signs in the configured user at once and redirects with the token. */
	private void handleAuthorize(HttpExchange ex) throws IOException {
		// The sign-in page shows no login or permission form. It redirects at once with the token
		// from session.json, whereas VK's authorize page first asks the user to sign in and grant
		// access.
		String redirect = query(ex.getRequestURI().getRawQuery()).get("redirect_uri");
		if (redirect == null) {
			send(ex, 400, "text/plain", "redirect_uri missing".getBytes(StandardCharsets.UTF_8));
			return;
		}
		ex.getResponseHeaders().set("Location", redirect + "#access_token=" + URLEncoder.encode(token, "UTF-8")
				+ "&expires_in=0&user_id=" + userId);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	/** Track files: /audio/&lt;owner&gt;_&lt;id&gt;.mp3 serves the file of that audio; HEAD gives its length. */
	private void handleAudio(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/audio/".length()).replace(".mp3", "");
		JSONObject audio;
		synchronized (this) {
			audio = findAudio(name);
		}
		File file = audio == null ? null : new File(dataDir, audio.optString("file"));
		if (file == null || !file.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
			ex.sendResponseHeaders(200, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, file.length());
		try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
		} catch (IOException e) {
			// the player stopped reading
		}
	}

	private void handleMethod(HttpExchange ex) throws IOException {
		String method = ex.getRequestURI().getPath().substring("/method/".length());
		Map<String, String> p = query(ex.getRequestURI().getRawQuery());
		JSONObject reply = new JSONObject();
		try {
			synchronized (this) {
				if (!token.equals(p.get("access_token")))
					reply.put("error", error(5, "User authorization failed: invalid access_token."));
				else
					reply.put("response", call(method, p));
			}
		} catch (ApiError e) {
			try {
				reply = new JSONObject().put("error", error(e.code, e.getMessage()));
			} catch (JSONException ignored) {
			}
		} catch (JSONException | RuntimeException e) {
			try {
				reply = new JSONObject().put("error", error(100, "One of the parameters specified was missing or invalid: " + e.getMessage()));
			} catch (JSONException ignored) {
			}
		}
		send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * request_params is always an empty array here, whereas VK lists the method and parameters of
	 * the failed request in it.
	 */
	private static JSONObject error(int code, String msg) throws JSONException {
		return new JSONObject().put("error_code", code).put("error_msg", msg).put("request_params", new JSONArray());
	}

	private static final class ApiError extends Exception {
		final int code;

		ApiError(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private Object call(String method, Map<String, String> p) throws JSONException, ApiError {
		switch (method) {
			case "users.get": {
				JSONArray result = new JSONArray();
				// The fields parameter is ignored, so each user always comes with photo_medium and
				// status. VK returns those only when fields asks for them.
				for (String id : p.getOrDefault("user_ids", String.valueOf(userId)).split(","))
					if (users.containsKey(Long.parseLong(id.trim())))
						result.put(userJson(users.get(Long.parseLong(id.trim()))));
				return result;
			}
			case "friends.get": {
				JSONArray items = new JSONArray();
				// friends.get here always lists full user objects, whereas VK returns bare ids
				// unless fields is given.
				JSONArray ids = user(longParam(p, "user_id", userId)).optJSONArray("friends");
				for (int i = 0; ids != null && i < ids.length(); i++)
					if (users.containsKey(ids.getLong(i)))
						items.put(userJson(users.get(ids.getLong(i))));
				return page(items);
			}
			case "groups.get": {
				JSONArray items = new JSONArray();
				// groups.get here always returns group objects with name, status and photo_big,
				// whereas VK returns bare ids unless extended=1 is passed.
				JSONArray ids = user(longParam(p, "user_id", longParam(p, "uid", userId))).optJSONArray("groups");
				int count = (int) longParam(p, "count", 1000);
				for (int i = 0; ids != null && i < ids.length() && items.length() < count; i++) {
					JSONObject g = groups.get(ids.getLong(i));
					if (g != null)
						items.put(new JSONObject().put("id", g.getLong("id")).put("name", g.getString("name"))
								.put("status", g.optString("status")).put("photo_big", g.optString("photo_big")));
				}
				return page(items);
			}
			case "groups.isMember":
				return memberIndex(longParam(p, "group_id", 0)) >= 0 ? 1 : 0;
			case "groups.join": {
				long gid = longParam(p, "group_id", 0);
				if (!groups.containsKey(gid))
					throw new ApiError(100, "group_id is invalid");
				if (memberIndex(gid) < 0)
					user(userId).accumulate("groups", gid);
				return 1;
			}
			case "audio.get": {
				long owner = longParam(p, "owner_id", userId);
				String album = "0".equals(p.get("album_id")) ? null : p.get("album_id");
				// offset is ignored here, so the first count matching audios in list order are
				// always returned, whereas VK's audio.get skips offset items first.
				int count = (int) longParam(p, "count", 6000);
				JSONArray items = new JSONArray();
				for (JSONObject a : audios)
					if (a.getLong("owner_id") == owner && (album == null || album.equals(a.optString("album_id"))) && items.length() < count)
						items.put(audioJson(a));
				return page(items);
			}
			case "audio.getById": {
				JSONArray result = new JSONArray();
				for (String key : p.getOrDefault("audios", "").split(",")) {
					JSONObject a = findAudio(key.trim());
					if (a != null)
						result.put(audioJson(a));
				}
				return result;
			}
			case "audio.search": {
				String[] words = p.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
				int offset = (int) longParam(p, "offset", 0), count = (int) longParam(p, "count", 30);
				JSONArray matches = new JSONArray();
				for (JSONObject a : audios) {
					String text = (a.getString("artist") + " " + a.getString("title")).toLowerCase(Locale.ROOT);
					boolean all = words[0].length() > 0;
					for (String w : words)
						all &= text.contains(w);
					if (all)
						matches.put(a);
				}
				JSONArray items = new JSONArray();
				for (int i = offset; i < matches.length() && items.length() < count; i++)
					items.put(audioJson(matches.getJSONObject(i)));
				return new JSONObject().put("count", matches.length()).put("items", items);
			}
			case "audio.getPopular": {
				long genre = longParam(p, "genre_id", 0);
				int count = (int) longParam(p, "count", 100);
				JSONArray result = new JSONArray();
				// Only store audios that carry a genre_id are listed, in store order, rather than
				// ranked by popularity as VK does.
				for (JSONObject a : audios)
					if (a.has("genre_id") && (genre == 0 || a.getLong("genre_id") == genre) && result.length() < count)
						result.put(audioJson(a));
				return result;
			}
			case "audio.getRecommendations": {
				JSONObject u = user(longParam(p, "user_id", userId));
				LinkedHashSet<Long> owners = new LinkedHashSet<>();
				JSONArray ids = u.optJSONArray("friends");
				for (int i = 0; ids != null && i < ids.length(); i++)
					owners.add(ids.getLong(i));
				ids = u.optJSONArray("groups");
				for (int i = 0; ids != null && i < ids.length(); i++)
					owners.add(-ids.getLong(i));
				LinkedHashSet<String> seen = new LinkedHashSet<>();
				for (JSONObject a : audios)
					if (a.getLong("owner_id") == u.getLong("id"))
						seen.add(songKey(a));
				int count = (int) longParam(p, "count", 100);
				JSONArray items = new JSONArray();
				for (JSONObject a : audios)
					if (owners.contains(a.getLong("owner_id")) && seen.add(songKey(a)) && items.length() < count)
						items.put(audioJson(a));
				return page(items);
			}
			case "audio.add": {
				JSONObject a = findAudio(p.get("owner_id") + "_" + p.get("audio_id"));
				if (a == null)
					throw new ApiError(15, "Access denied");
				JSONObject copy = new JSONObject(a.toString()).put("id", nextId(audios)).put("owner_id", userId);
				copy.remove("album_id");
				audios.add(ownIndex(0), copy);
				return copy.getLong("id");
			}
			case "audio.delete": {
				JSONObject a = findAudio(p.get("owner_id") + "_" + p.get("audio_id"));
				if (a == null || a.getLong("owner_id") != userId)
					throw new ApiError(15, "Access denied");
				audios.remove(a);
				return 1;
			}
			case "audio.reorder": {
				JSONObject a = findAudio(userId + "_" + p.get("audio_id"));
				JSONObject next = p.containsKey("before") ? findAudio(userId + "_" + p.get("before")) : null;
				JSONObject prev = p.containsKey("after") ? findAudio(userId + "_" + p.get("after")) : null;
				if (a == null || (next == null && prev == null))
					throw new ApiError(15, "Access denied");
				audios.remove(a);
				audios.add(next != null ? audios.indexOf(next) : audios.indexOf(prev) + 1, a);
				return 1;
			}
			case "audio.getAlbums": {
				long owner = longParam(p, "owner_id", userId);
				int count = (int) longParam(p, "count", 100);
				JSONArray items = new JSONArray();
				for (JSONObject al : albums)
					if (al.getLong("owner_id") == owner && items.length() < count)
						items.put(new JSONObject().put("id", al.getLong("id")).put("owner_id", owner).put("title", al.getString("title")));
				return page(items);
			}
			case "audio.addAlbum": {
				JSONObject al = new JSONObject().put("id", nextId(albums)).put("owner_id", userId).put("title", p.getOrDefault("title", ""));
				albums.add(0, al);
				return new JSONObject().put("album_id", al.getLong("id"));
			}
			case "audio.editAlbum":
				ownAlbum(p).put("title", p.getOrDefault("title", ""));
				return 1;
			case "audio.deleteAlbum": {
				JSONObject al = ownAlbum(p);
				albums.remove(al);
				for (JSONObject a : audios)
					if (a.getLong("owner_id") == userId && a.optLong("album_id") == al.getLong("id"))
						a.remove("album_id");
				return 1;
			}
			case "audio.moveToAlbum": {
				long album = ownAlbum(p).getLong("id");
				for (String id : p.getOrDefault("audio_ids", "").split(",")) {
					JSONObject a = id.trim().isEmpty() ? null : findAudio(userId + "_" + id.trim());
					if (a != null)
						a.put("album_id", album);
				}
				return 1;
			}
			case "audio.setBroadcast": {
				JSONObject a = findAudio(p.getOrDefault("audio", ""));
				user(userId).put("status", a == null ? "" : a.getString("artist") + " - " + a.getString("title"));
				return new JSONArray().put(userId);
			}
			case "wall.get": {
				long owner = longParam(p, "owner_id", userId);
				// offset is ignored here, unlike VK's wall.get, which skips that many posts before
				// counting.
				int count = (int) longParam(p, "count", 20);
				JSONArray items = new JSONArray();
				for (JSONObject post : posts)
					if (post.getLong("owner_id") == owner && items.length() < count) {
						JSONObject item = postJson(post);
						JSONObject copied = findPost(post.optString("copy_of"));
						if (copied != null)
							item.put("copy_history", new JSONArray().put(postJson(copied)));
						items.put(item);
					}
				return page(items);
			}
			case "wall.repost": {
				JSONObject source = findPost(p.getOrDefault("object", "").replaceFirst("^wall", ""));
				if (source == null)
					throw new ApiError(100, "object is invalid");
				JSONObject post = new JSONObject().put("id", nextId(posts)).put("owner_id", userId)
						.put("copy_of", source.getLong("owner_id") + "_" + source.getLong("id"));
				posts.add(0, post);
				return new JSONObject().put("success", 1).put("post_id", post.getLong("id"))
						.put("reposts_count", reposts(source)).put("likes_count", source.optInt("likes"));
			}
			case "execute.many_lyrics": {
				String q = p.getOrDefault("q", "").toLowerCase(Locale.ROOT);
				JSONArray result = new JSONArray();
				for (JSONObject a : audios) {
					String text = (a.getString("artist") + " " + a.getString("title")).toLowerCase(Locale.ROOT);
					if (a.has("lyrics") && (text.contains(q) || q.contains(a.getString("title").toLowerCase(Locale.ROOT))))
						result.put(new JSONObject().put("text", a.getString("lyrics")).put("artist", a.getString("artist")).put("title", a.getString("title")));
				}
				return result;
			}
			case "execute.broadcast":
				user(userId).put("status", p.getOrDefault("q", ""));
				return 1;
			case "execute.getRepostCount": {
				// a's post b, if it reposts post c: the reposts and likes it has gathered; else -1.
				JSONObject mine = findPost(longParam(p, "a", userId) + "_" + longParam(p, "b", 0));
				if (mine == null || !mine.optString("copy_of").endsWith("_" + longParam(p, "c", 0)))
					return new JSONObject().put("count", -1).put("likes", -1);
				return new JSONObject().put("count", reposts(mine)).put("likes", mine.optInt("likes"));
			}
			default:
				throw new ApiError(3, "Unknown method passed");
		}
	}

	private static long longParam(Map<String, String> p, String key, long def) {
		String v = p.get(key);
		return v == null ? def : Long.parseLong(v);
	}

	private static JSONObject page(JSONArray items) throws JSONException {
		return new JSONObject().put("count", items.length()).put("items", items);
	}

	private JSONObject user(long id) throws ApiError {
		JSONObject u = users.get(id);
		if (u == null)
			throw new ApiError(113, "Invalid user id");
		return u;
	}

	private int memberIndex(long gid) throws JSONException, ApiError {
		JSONArray ids = user(userId).optJSONArray("groups");
		for (int i = 0; ids != null && i < ids.length(); i++)
			if (ids.getLong(i) == gid)
				return i;
		return -1;
	}

	private static JSONObject userJson(JSONObject u) throws JSONException {
		return new JSONObject().put("id", u.getLong("id")).put("first_name", u.getString("first_name"))
				.put("last_name", u.getString("last_name")).put("photo_medium", u.optString("photo_medium"))
				.put("status", u.optString("status"));
	}

	private JSONObject audioJson(JSONObject a) throws JSONException {
		JSONObject result = new JSONObject().put("id", a.getLong("id")).put("owner_id", a.getLong("owner_id"))
				.put("artist", a.getString("artist")).put("title", a.getString("title"))
				.put("duration", a.optInt("duration"))
				.put("url", baseUrl() + "/audio/" + a.getLong("owner_id") + "_" + a.getLong("id") + ".mp3");
		if (a.has("album_id"))
			result.put("album_id", a.getLong("album_id"));
		if (a.has("genre_id"))
			result.put("genre_id", a.getLong("genre_id"));
		if (a.has("lyrics"))
			result.put("lyrics_id", a.getLong("id"));
		return result;
	}

	private JSONObject postJson(JSONObject post) throws JSONException {
		JSONArray attachments = new JSONArray();
		JSONArray ids = post.optJSONArray("audios");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject a = findAudio(ids.getString(i));
			if (a != null)
				attachments.put(new JSONObject().put("type", "audio").put("audio", audioJson(a)));
		}
		JSONObject result = new JSONObject().put("id", post.getLong("id")).put("owner_id", post.getLong("owner_id"))
				.put("from_id", post.getLong("owner_id")).put("text", post.optString("text"))
				.put("likes", new JSONObject().put("count", post.optInt("likes")))
				.put("reposts", new JSONObject().put("count", reposts(post)));
		if (attachments.length() > 0)
			result.put("attachments", attachments);
		return result;
	}

	private int reposts(JSONObject source) throws JSONException {
		String key = source.getLong("owner_id") + "_" + source.getLong("id");
		int n = 0;
		for (JSONObject post : posts)
			if (key.equals(post.optString("copy_of")))
				n++;
		return n;
	}

	/** The audio named "owner_id"_"id", or null. */
	private JSONObject findAudio(String key) {
		for (JSONObject a : audios)
			if (key.equals(a.optLong("owner_id") + "_" + a.optLong("id")))
				return a;
		return null;
	}

	private JSONObject findPost(String key) {
		for (JSONObject post : posts)
			if (key.equals(post.optLong("owner_id") + "_" + post.optLong("id")))
				return post;
		return null;
	}

	private JSONObject ownAlbum(Map<String, String> p) throws JSONException, ApiError {
		for (JSONObject al : albums)
			if (al.getLong("owner_id") == userId && String.valueOf(al.getLong("id")).equals(p.get("album_id")))
				return al;
		throw new ApiError(15, "Access denied");
	}

	/** The store index of the user's own audio at position pos of the user's list. */
	private int ownIndex(int pos) throws JSONException {
		int seen = 0;
		for (int i = 0; i < audios.size(); i++)
			if (audios.get(i).getLong("owner_id") == userId && seen++ == pos)
				return i;
		return audios.size();
	}

	private static long nextId(List<JSONObject> items) throws JSONException {
		long max = 0;
		for (JSONObject o : items)
			max = Math.max(max, o.getLong("id"));
		return max + 1;
	}

	private static String songKey(JSONObject a) throws JSONException {
		return (a.getString("artist") + " - " + a.getString("title")).toLowerCase(Locale.ROOT);
	}
}
