/*
 * Wraps calls to the VK method API behind one shared instance. Each request method fills a
 * QueryParams with the method name and arguments. callApiWithVersion adds the API version unless
 * told not to, buildUrl adds the session access token, and fetchContent performs a GET whose body
 * is parsed as JSON. handleError turns any "error" object in the reply into a JSONException, first
 * telling the registered VkListener about captcha, redirect or authorization cases. The live
 * HttpURLConnection sits in a shared field so cancel can disconnect a request from another thread,
 * and static helpers unescape HTML entities and estimate bitrate from duration and a remote file
 * size.
 */
package com.elvaza.Stellio.vk;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Datas.AudioAlbum;
import com.elvaza.Stellio.Datas.Group;
import com.elvaza.Stellio.Datas.User;
import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.DebugLog;
import com.elvaza.Stellio.Utils.GeneralUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkApi {
    /**
     * Created eagerly and handed out by getInstance; the private constructor keeps it the only
     * instance.
     */
    private static final VkApi instance = new VkApi();
    /**
     * Where the API methods are called: the method name is appended. Runs and tests point it at a
     * stand-in.
     */
    public static String apiUrl = "https://api.vk.com/method/";
    /**
     * Holds the connection of the request in progress; volatile so that cancel, which is not
     * synchronized, sees the value fetchContent set on another thread.
     */
    private volatile HttpURLConnection connection;
    /**
     * May stay null; handleError checks it before each callback, and the error is thrown either
     * way.
     */
    private VkListener listener;

    public static VkApi getInstance() {
        return instance;
    }

    private VkApi() {
    }

    /**
     * Replaces any earlier listener, so only one receives the error callbacks.
     */
    public void setListener(VkListener listener) {
        this.listener = listener;
    }

    /**
     * Returns silently when the reply has no "error" field (absent or JSON null); otherwise it
     * always ends by throwing a JSONException with error_msg, so no caller ever gets back a reply
     * that holds an error. Codes 14, 17 and 5 first hand their details to the listener, and code 7
     * replaces the message with "permission". Example: {"error":{"error_code":5,"error_msg":"x"}}
     * calls onAuthRequired, then throws JSONException("x").
     */
    private void handleError(JSONObject response, QueryParams params) throws JSONException {
        if (response.isNull("error")) {
            return;
        }
        JSONObject error = response.getJSONObject("error");
        int code = error.getInt("error_code");
        String msg = error.getString("error_msg");
        if (code == 14) {
            // The params passed on with the captcha id and image already include the version and
            // access token added before the request.
            long captchaSid = error.getLong("captcha_sid");
            String captchaImg = error.getString("captcha_img");
            if (listener != null) {
                listener.onCaptchaRequired(captchaSid, captchaImg, params);
            }
        } else if (code == 17) {
            String redirectUri = error.getString("redirect_uri");
            if (listener != null) {
                listener.onRedirectRequired(redirectUri);
            }
        } else if (code == 5) {
            if (listener != null) {
                listener.onAuthRequired();
            }
        } else if (code == 7) {
            msg = "permission";
        }
        throw new JSONException(msg);
    }

    /**
     * Disconnects whichever connection fetchContent stored last; before any request has started it
     * does nothing.
     */
    public void cancel() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    private JSONObject callApi(QueryParams params) throws IOException, JSONException {
        return callApiWithVersion(params, true);
    }

    /**
     * The order is fixed: the version is added first, buildUrl then appends the access token and
     * serializes everything, and only after the body parses does handleError inspect it.
     * searchLyrics passes false, so its request carries no "v" parameter. A body that is not a
     * JSON object makes the JSONObject constructor throw before handleError runs.
     */
    private JSONObject callApiWithVersion(QueryParams params, boolean addVersion) throws IOException, JSONException {
        if (addVersion)
            params.addString("v", "5.21");
        String url = buildUrl(params);
        String res = fetchContent(url);
        DebugLog.logError("VK response = " + res);
        JSONObject json = new JSONObject(res);
        handleError(json, params);
        return json;
    }

    /**
     * Connect waits up to 5 s and each read up to 10 s; the GET asks for an uncompressed body and
     * skips caches.
     */
    private static HttpURLConnection openConnection2(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    /**
     * Synchronized so only one request runs at a time and the shared connection field names that
     * request while it does. The whole body is read into a String before the finally block
     * disconnects. A response code of -1 (no valid HTTP status) becomes an IOException, and an
     * SSLException is rewrapped as an IOException with a timeout message, so callers handle only
     * IOException.
     */
    public synchronized String fetchContent(String url) throws IOException  {
            try {
                connection = openConnection2(url);
                if (connection.getResponseCode() == -1) {
                    throw new IOException("Wrong response code");
                }
                InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
                String contentEncoding = connection.getHeaderField("Content-Encoding");

                // Identity encoding was requested, but a reply marked gzip is still unwrapped
                // before reading.
                if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    return GeneralUtils.readStream(new GZIPInputStream(input));
                }

                return GeneralUtils.readStream(input);
            } catch (SSLException e) {
            	throw new IOException("Connection timeout exception");
            }
            finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
    }    
    

    /**
     * Sends the three ids as the execute parameters a, b and c and returns {reposts, likes}: index
     * 0 from "count", index 1 from "likes".
     */
    public int[] getRepostAndLikeCounts(long ownerId, long attachedTo, long wall) throws IOException, JSONException {
        QueryParams params = new QueryParams("execute.getRepostCount");
        params.addLong("a", ownerId);
        params.addLong("b", attachedTo);
        params.addLong("c", wall);
        JSONObject json = callApi(params);
        JSONObject response = json.getJSONObject("response");
        int repostCount = response.getInt("count");
        int likesCount = response.getInt("likes");
        return new int[]{repostCount, likesCount};
    }

    /**
     * Mutates params by adding the token, then joins apiUrl, the method name, "?" and the query
     * string, e.g. method "users.get" yields apiUrl followed by "users.get?" and the pairs.
     */
    private String buildUrl(QueryParams params) {
        params.addString("access_token", UserSession.getInstance().accessToken);
        String sParams = params.toQueryString();
        return apiUrl + params.prefix + "?" + sParams;
    }

    /**
     * Null in gives null out. "&amp;" is replaced last so only one level is decoded: "&amp;lt;"
     * becomes "&lt;", not "<". Both "<br>" and "<br/>" become newlines, and the result is trimmed.
     */
    public static String unescapeHtml(String s) {
        if (s == null)
            return null;
        return s.replace("&quot;", "\"")
                .replace("<br>", "\n").replace("&gt;", ">")
                .replace("&lt;", "<").replace("&#39;", "'")
                .replace("<br/>", "\n").replace("&ndash;", "-")
                .replace("&#33;", "!").replace("&amp;", "&").trim();
    }

    /**
     * optInt reads a missing or non-numeric "response" as 0, so anything but 1 yields false; the
     * two join methods below decide the same way.
     */
    public boolean isMainGroupMember() throws IOException, JSONException {
        QueryParams params = new QueryParams("groups.isMember");
        params.addLong("user_id", UserSession.getInstance().userId);
        params.addLong("group_id", 75734098L);
        JSONObject json = callApi(params);
        return json.optInt("response") == 1;
    }

    public boolean joinOtherGroup() throws IOException, JSONException {
        QueryParams params = new QueryParams("groups.join");
        params.addLong("group_id", 65991250L);
        JSONObject json = callApi(params);
        return json.optInt("response") == 1;
    }

    public boolean joinMainGroup() throws IOException, JSONException {
        QueryParams params = new QueryParams("groups.join");
        params.addLong("group_id", 75734098L);
        JSONObject json = callApi(params);
        return json.optInt("response") == 1;
    }

    /**
     * Returns the new post id when "success" is 1, otherwise -1; a missing "response" object
     * throws JSONException.
     */
    public int repostWall(String attachedTo) throws IOException, JSONException {
        int res = -1;
        QueryParams params = new QueryParams("wall.repost");
        params.addString("object", attachedTo);
        JSONObject json = callApi(params);
        JSONObject response = json.getJSONObject("response");
        int success = response.getInt("success");
        if (success == 1)
            res = response.getInt("post_id");
        return res;
    }

    /**
     * Uses only the first user's first and last names, each unescaped and joined by one space,
     * e.g. "Ann" and "Lee" give "Ann Lee". An empty response array throws instead of returning a
     * name.
     */
    public String getUserName(long uid) throws IOException, JSONException {
        QueryParams params = new QueryParams("users.get");
        params.addString("fields", "first_name,last_name,photo_medium,status");
        params.addLong("user_ids", uid);
        JSONObject json = callApi(params);
        JSONArray array = json.getJSONArray("response");
        String name;
        if (array.length() > 0) {
            JSONObject userJson = array.getJSONObject(0);
            name = unescapeHtml(userJson.getString("first_name")) + " " + unescapeHtml(userJson.getString("last_name"));     
        } else {
            throw new JSONException("length of json array is 0");
        }
        return name;
    }

    /**
     * Sent without the "v" parameter. Only entries whose text is longer than 40 characters are
     * kept, mapped from an Audio built from artist and title to the lyrics text; with none
     * qualifying the map is empty.
     */
    public HashMap searchLyrics(String query) throws IOException, JSONException {
        QueryParams params = new QueryParams("execute.many_lyrics");
        params.addString("q", query);
        HashMap map = new HashMap();
        JSONObject json = callApiWithVersion(params, false);
        JSONArray arr = json.getJSONArray("response");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject jo = arr.getJSONObject(i);
            String text = jo.getString("text");
            if(text.length() > 40)
                map.put(new Audio(jo.getString("artist"), jo.getString("title"), "", "", (byte) 1), text);
        }

        return map;
    }

    /**
     * Fetches up to 100 posts; a group id gets a leading minus, so group 42 is sent as owner_id
     * "-42". Audio attachments are collected in post order, first those on the post itself, then
     * those inside each copy_history entry, so reposted tracks appear too.
     */
    public ArrayList getWallAudio(long ownerId, boolean isGroup) throws IOException, JSONException {
        QueryParams params = new QueryParams("wall.get");
        params.addInteger("count", 100);
        params.addString("filter", "all");
        if (isGroup) {
            params.addString("owner_id", "-" + ownerId);
        } else {
            params.addString("owner_id", ownerId+"");
        }
        JSONObject json = callApi(params);
        JSONArray array = json.getJSONObject("response").getJSONArray("items");
        ArrayList audios = new ArrayList();
        for(int i = 0; i < array.length(); i++) {
            JSONObject jo = array.getJSONObject(i);
            // Posts or copy_history entries without attachments are skipped rather than failing in
            // getJSONArray.
            if(!jo.isNull("attachments")) {
                JSONArray attachments = jo.getJSONArray("attachments");
                for(int j = 0; j < attachments.length(); j++) {
                    JSONObject attObj = attachments.getJSONObject(j);
                    if(attObj.getString("type").equals("audio")) {
                        JSONObject audio = attObj.getJSONObject("audio");
                        audios.add(Audio.fromJson(audio));
                    }
                }
            }
            if(!jo.isNull("copy_history")) {
                JSONArray history = jo.getJSONArray("copy_history");
                for(int j = 0; j < history.length(); j++) {
                    JSONObject attObj = history.getJSONObject(j);
                    if(attObj.isNull("attachments")) continue;
                    JSONArray attachments = attObj.getJSONArray("attachments");
                    for(int k = 0; k < attachments.length(); k++) {
                        JSONObject attObj1 = attachments.getJSONObject(k);
                        if(attObj1.getString("type").equals("audio")) {
                            JSONObject audio = attObj1.getJSONObject("audio");
                            audios.add(Audio.fromJson(audio));
                        }
                    }
                }
            }
        }
        return audios;
    }

    /**
     * Friends come back in "hints" order; a missing or null "items" gives an empty list.
     */
    public ArrayList getFriends(Long user_id) throws IOException, JSONException {
        QueryParams params = new QueryParams("friends.get");
        params.addString("fields", "first_name,last_name,photo_medium,status");
        params.addLong("user_id", user_id);
        params.addString("order", "hints");
        JSONObject json = callApi(params);
        JSONObject response = json.getJSONObject("response");
        ArrayList arr = new ArrayList();
        if (!response.isNull("items")) {
            JSONArray array = response.getJSONArray("items");
            int num = array.length();
            for (int i = 0; i < num; i++) {
                JSONObject userJson = array.getJSONObject(i);
                User user = User.fromJson(userJson);
                arr.add(user);
            }
        }
        return arr;
    }

    /**
     * With user_id null no owner_id is sent; otherwise group ids are negated as in getWallAudio.
     */
    public ArrayList getAudio(Long user_id, Long album_id, int count, boolean isGroup) throws IOException, JSONException {
        QueryParams params = new QueryParams("audio.get");
        if (user_id != null) {
            if (isGroup) {
                params.addString("owner_id", "-" + user_id);
            } else {
                params.addString("owner_id", user_id+"");
            }
        }
        params.addInteger("need_user", 0);
        params.addLong("album_id", album_id);
        params.addInteger("count", count);
        JSONObject json = callApi(params);
        JSONArray array = json.optJSONObject("response").getJSONArray("items");
        return parseAudioList(array);
    }
    
    public ArrayList getAudioById(String query) throws IOException, JSONException {
        QueryParams params = new QueryParams("audio.getById");
        params.addString("audios", query);
        JSONObject json = callApi(params);
        JSONArray arr = json.getJSONArray("response");
        return parseAudioList(arr);
    }

    /**
     * Exactly one of before or after is sent: beforeId -1 places the track after afterId, any
     * other value places it before beforeId. Unlike the optInt checks elsewhere, getInt throws
     * when "response" is missing.
     */
    public boolean reorderAudio(long beforeId, long afterId, long aid) throws IOException, JSONException {
        QueryParams params = new QueryParams("audio.reorder");
        params.addLong("audio_id", aid);
        if(beforeId != -1)
            params.addLong("before", beforeId);
        else
            params.addLong("after", afterId);

        JSONObject json = callApi(params);
        return json.getInt("response") == 1;
    }

    /**
     * Asks for up to 300 results from offset 0. The "searchbitrate" preference, true when unset,
     * picks the parser: with it each Audio's bitrate is preset to minus its duration, without it
     * Audio.fromJson's values stand.
     */
    public ArrayList searchAudio(String search_string) throws IOException, JSONException {
        boolean searchWithBitrate = SettingsFragment.getAppPreferences().getBoolean("searchbitrate", true);
        QueryParams params = new QueryParams("audio.search");
        params.addString("q", search_string);
        params.addString("sort", "2");
        params.addString("lyrics", "0");
        params.addInteger("count", 300);
        params.addString("offset", "0");
        params.addString("auto_complete", "0");
        JSONObject json = callApi(params);
        JSONArray array = json.getJSONObject("response").getJSONArray("items");
        return searchWithBitrate ? parseAudioListWithDuration(array) : parseAudioList(array);

    }

    /**
     * Converts each element in order with Audio.fromJson; an empty array gives an empty list.
     */
    private static ArrayList parseAudioList(JSONArray array) throws JSONException {
        ArrayList arr = new ArrayList();
        int num = array.length();
        for (int i = 0; i < num; i++) {
            JSONObject audioJson = array.getJSONObject(i);
            Audio audio = Audio.fromJson(audioJson);
            arr.add(audio);
        }
        return arr;
    }

    /**
     * Like parseAudioList, but overwrites each bitrate, e.g. a 215 s track stores -215. A missing
     * "duration" throws JSONException for the whole list.
     */
    private ArrayList parseAudioListWithDuration(JSONArray array) throws JSONException {
        ArrayList arr = new ArrayList();
        int num = array.length();
        for (int i = 0; i < num; i++) {
            JSONObject audioJson = array.getJSONObject(i);
            Audio audio = Audio.fromJson(audioJson);
            // a negative value carries the duration until the bitrate is known
            audio.setBitrate(-audioJson.getInt("duration"));
            arr.add(audio);
        }
        return arr;
    }

    /**
     * With size in bytes and duration in seconds this gives kilobits per second, since bytes × 8 /
     * 1000 = bytes / 125; e.g. 9,600,000 bytes over 240 s gives 9,600,000 / 30,000 = 320. Float
     * division means duration 0 yields Infinity, rounded to Integer.MAX_VALUE, while size 0 with
     * duration 0 gives NaN, rounded to 0.
     */
    public static int estimateBitrate(int duration, long size) {
        return Math.round(size / (125f * duration));
    }

    /**
     * Issues a HEAD request with 1 s timeouts and reads Content-Length without downloading the
     * body. Any IOException, or a missing or non-numeric header (Long.parseLong(null) also throws
     * NumberFormatException), gives 0, so 0 means size unknown. The connection is disconnected on
     * every path.
     */
    public static long getRemoteFileSize(String path) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(path).openConnection();
            conn.setDoInput(false);
            conn.setReadTimeout(1000);
            conn.setConnectTimeout(1000);
            conn.setRequestMethod("HEAD");
            String strLen = conn.getHeaderField("Content-Length");
            long len;
            try {
                len = Long.parseLong(strLen);
            } catch (NumberFormatException e) {
                len = 0;
            }

            return len;
        } catch (IOException e) {
            return 0;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * True only when "response" is 1; a missing value reads as 0 and gives false.
     */
    public boolean deleteAudio(Long aid, Long oid) throws IOException, JSONException {
        QueryParams params = new QueryParams("audio.delete");
        params.addLong("audio_id", aid);
        params.addLong("owner_id", oid);
        JSONObject json = callApi(params);
        return json.optInt("response") == 1;
    }

    /**
     * Returns the number in "response" as is; a missing value throws JSONException rather than
     * giving 0.
     */
    public long addAudio(Long aid, Long oid) throws IOException, JSONException {
        QueryParams params = new QueryParams("audio.add");
        params.addLong("audio_id", aid);
        params.addLong("owner_id", oid);
        JSONObject json = callApi(params);
        return json.getLong("response");
    }

    /**
     * Sends "artist - title" as q, e.g. "A - B"; when the artist is exactly "<unknown>" the title
     * alone is sent. The reply is checked for errors and otherwise ignored.
     */
    public void broadcastAudio(Audio au) throws IOException, JSONException {
        QueryParams params = new QueryParams("execute.broadcast");
        String artist = au.getArtist();
        if("<unknown>".equals(artist)) artist = au.getTitle();
        else artist = artist + " - " + au.getTitle();
        params.addString("q", artist);
        callApi(params);
    }

    /**
     * Asks for extended group objects with their status, and Group.parseList turns the "items"
     * array into the result.
     */
    public ArrayList getGroups(Long user_id, int count) throws IOException, JSONException {
        QueryParams params = new QueryParams("groups.get");
        params.addLong("uid", user_id);
        params.addInteger("extended", 1);
        params.addInteger("count", count);
        params.addString("fields", "status");
        JSONObject json = callApi(params).optJSONObject("response");
        JSONArray arr = json.getJSONArray("items");
        return Group.parseList(arr);
    }

    /**
     * Owner ids follow the same sign rule as getWallAudio: group 42 becomes "-42".
     */
    public ArrayList getAudioAlbums(long user_id, Integer count, boolean isGroup) throws IOException, JSONException {
        QueryParams params = new QueryParams("audio.getAlbums");
        if (isGroup) {
            params.addString("owner_id", "-" + user_id);
        } else {
            params.addString("owner_id", user_id+"");
        }
        params.addInteger("count", count);
        JSONObject json = callApi(params).optJSONObject("response");
        JSONArray arr = json.getJSONArray("items");
        return AudioAlbum.parseList(arr);
    }

    public ArrayList getRecommendations(int count, long user_id) throws IOException, JSONException {
        QueryParams params = new QueryParams("audio.getRecommendations");
        params.addLong("user_id", user_id);
        params.addInteger("count", count);
        JSONObject json = callApi(params).optJSONObject("response");
        JSONArray arr = json.getJSONArray("items");
        return parseAudioList(arr);
    }

    /**
     * Here "response" is the array itself rather than an object holding "items".
     */
    public ArrayList getPopularAudio(int genreId, int count) throws IOException, JSONException {
        QueryParams params = new QueryParams("audio.getPopular");
        params.addInteger("genre_id", genreId);
        params.addInteger("count", count);
        JSONArray json = callApi(params).optJSONArray("response");
        return parseAudioList(json);
    }

    /**
     * The reply matters only through the exception handleError throws on an error.
     */
    public void setBroadcast(String audio) throws IOException, JSONException {
        QueryParams params = new QueryParams("audio.setBroadcast");
        params.addString("audio", audio);
        callApi(params);
    }

    /**
     * optLong yields 0 when "album_id" is absent, so 0 means no id came back.
     */
    public Long addAlbum(String title) throws IOException, JSONException {
        QueryParams params = new QueryParams("audio.addAlbum");
        params.addString("title", title);
        JSONObject json = callApi(params);
        json = json.getJSONObject("response");
        return json.optLong("album_id");
    }

    public Boolean editAlbum(String title, long aid) throws IOException, JSONException {
        QueryParams params = new QueryParams("audio.editAlbum");
        params.addString("title", title);
        params.addLong("album_id", aid);
        JSONObject json = callApi(params);
        return json.optInt("response") == 1;
    }

    public Boolean deleteAlbum(long aid) throws IOException, JSONException {
        QueryParams params = new QueryParams("audio.deleteAlbum");
        params.addLong("album_id", aid);
        JSONObject json = callApi(params);
        return json.optInt("response") == 1;
    }

    /**
     * album_id is sent as a decimal string; returns the "response" number, or 0 when it is absent
     * or not numeric.
     */
    public Integer moveToAlbum(long aid, String audio_ids) throws IOException, JSONException {
        QueryParams params = new QueryParams("audio.moveToAlbum");
        params.addString("album_id", String.valueOf(aid));
        params.addString("audio_ids", audio_ids);
        JSONObject json = callApi(params);
        return json.optInt("response");
    }
}
