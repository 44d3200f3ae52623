/*
 * Sends form-encoded POST requests to a licence endpoint and an ad endpoint, and turns their
 * replies into booleans, strings, ints or a CpaFullGamesData. Each public call builds a list of
 * name/value pairs. Most calls add the device ids, a "p" action name, the "lock" value from
 * MainActivity, the user id when a UserSession is logged in, and the utm_source/utm_medium values
 * read from the app preferences. post encodes the pairs with encodeParams, sends them over a
 * connection from openPost, and returns the body as a string. Failures, including checked
 * IOException and JSONException, leave every method through sneakyThrow with their original type.
 */
package com.elvaza.Stellio.vk;

import android.content.SharedPreferences;

import com.elvaza.Stellio.Datas.CpaFullGamesData;
import com.elvaza.Stellio.Datas.CpaGameData;
import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.Utils.GeneralUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// requests to the license, ad and feedback API
public class AdApi {

    /**
     * The ad endpoint is the target of every call except checkLicense. It is volatile so that a
     * value assigned on one thread is seen by requests made on other threads.
     */
    public static volatile String adUrl = "http://music-app.example/api/ad.php";
    /** The licence server that checkLicense asks; runs and tests point it at a stand-in. */
    public static volatile String licenseUrl = "http://music-app.example/api/license.php";
    /** The test ad endpoint that SettingsFragment's hidden long press switches adUrl to. */
    public static volatile String adTestUrl = "http://player.example/api/ad_228test.php";

    /**
     * Returns true for any reply body except the exact string "error"; network and HTTP failures
     * are thrown, not returned as false. If a utm preference is unset, its null value makes
     * encodeParams leave that pair out. The bind pair is only sent when bind is non-null.
     */
    public static boolean checkLicense(String key, String android_id, String imei, String bind) throws IOException, JSONException {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("key", key));
        params.add(new BasicNameValuePair("android_id", android_id));
        params.add(new BasicNameValuePair("imei", imei));
        params.add(new BasicNameValuePair("lock", MainActivity.getLockValue()));
        SharedPreferences sp = SettingsFragment.getAppPreferences();
        params.add(new BasicNameValuePair("utm_source", sp.getString("utm_source", null)));
        params.add(new BasicNameValuePair("utm_medium", sp.getString("utm_medium", null)));
        if(bind!=null) {
            params.add(new BasicNameValuePair("bind", bind));
        }

        String result = post(licenseUrl, params);

        return !"error".equals(result);
    }

    /**
     * Connect may take up to 6 s and each read up to 12 s before a SocketTimeoutException. Output
     * is enabled, so the caller has to write the body before reading the response code. The
     * identity Accept-Encoding asks the server not to compress the reply.
     */
    private static HttpURLConnection openPost(String url) throws IOException {
        HttpURLConnection connection;
        URL u = new URL(url);
        connection = (HttpURLConnection) u.openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(12000);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    /**
     * Produces an application/x-www-form-urlencoded body. Pairs with a null name or value are
     * skipped, and the ampersand goes only before a pair that is actually written. For example,
     * [("key","a b"), ("imei",null), ("lock","x")] gives "key=a+b&lock=x".
     */
    private static String encodeParams(List<NameValuePair> params) {
        StringBuilder paramsSb = new StringBuilder();
        boolean chunk_starting = true;
        try {
            for (NameValuePair pair : params) {
                String name = pair.getName();
                String value = pair.getValue();
                if (name != null && value != null) {
                    if (!chunk_starting) {
                        paramsSb.append("&");
                    } else {
                        chunk_starting = false;
                    }
                    paramsSb.append(URLEncoder.encode(name, "UTF-8"));
                    paramsSb.append("=");
                    paramsSb.append(URLEncoder.encode(value, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException ex) {
        }
        return paramsSb.toString();
    }

    /**
     * Returns the whole response body as a string. Every failure leaves through sneakyThrow, so a
     * checked IOException reaches the caller unchanged even though this method does not declare
     * it.
     */
    public static String post(String url, List<NameValuePair> params) {
        try {
            HttpURLConnection connection = null;
            try {
                connection = openPost(url);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                // Closing the writer also closes the underlying stream and finishes the request
                // body; the request is only sent once getResponseCode runs.
                writer.write(encodeParams(params));
                writer.flush();
                writer.close();
                os.close();

                // getResponseCode returns -1 when the reply is not valid HTTP, and that case
                // becomes an IOException. For status codes of 400 and above, getInputStream throws
                // instead.
                int resp_code = connection.getResponseCode();
                if (resp_code == -1) {
                    throw new IOException("Wrong response code");
                }
                InputStream stream = new BufferedInputStream(connection.getInputStream(), 8192);
                // Identity encoding was requested, but a gzip Content-Encoding header is still
                // honoured, so a compressed reply is decoded before it is read.
                String conenc = connection.getHeaderField("Content-Encoding");
                if (conenc != null && conenc.equalsIgnoreCase("gzip")) {
                    stream = new GZIPInputStream(stream);
                }
                return GeneralUtils.readStream(stream);
            } catch (SSLException ex) {
                // An SSL failure is rethrown as a plain IOException with its own message, and the
                // SSL cause is not kept.
                throw new IOException("Connection timeout exception");
            } finally {
                // The connection is disconnected whether reading succeeds or fails.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * reposts is a tri-state. The value -2 leaves out likes, post and reposts. Any other negative
     * value sends post=N and reposts=0. Zero or more sends post=Y and the count. For example,
     * reposts=-1 with likes=5 sends likes=5, post=N, reposts=0, and reposts=3 sends post=Y,
     * reposts=3. A null join leaves out group[1]. The reply must hold all_progress and
     * sourcePostID as ints, or a JSONException is thrown.
     */
    public static CpaFullGamesData getFullGamesData(String android_id, String version, int reposts, String imei, int likes, Boolean join) throws IOException, JSONException {
        try {
            List<NameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("androidID", android_id));
            params.add(new BasicNameValuePair("imei", imei));
            params.add(new BasicNameValuePair("version", version));
            params.add(new BasicNameValuePair("lock", MainActivity.getLockValue()));

            if (UserSession.getInstance().isLoggedIn())
                params.add(new BasicNameValuePair("vk", String.valueOf(UserSession.getInstance().userId)));


            String post, likesStr;
            if (reposts != -2) {
                post = (reposts >= 0 ? "Y" : "N");
                likesStr = String.valueOf(likes);
                params.add(new BasicNameValuePair("likes", likesStr));
                params.add(new BasicNameValuePair("post", post));
                params.add(new BasicNameValuePair("reposts", String.valueOf(reposts < 0 ? 0 : reposts)));
            }

            if (join != null) {
                params.add(new BasicNameValuePair("group[1]", (join ? "Y" : "N")));
            }

            SharedPreferences sp = SettingsFragment.getAppPreferences();
            params.add(new BasicNameValuePair("utm_source", sp.getString("utm_source", null)));
            params.add(new BasicNameValuePair("utm_medium", sp.getString("utm_medium", null)));


            String result = post(adUrl, params);
            JSONObject o = new JSONObject(result);
            HashMap<Integer, List<CpaGameData>> items = new HashMap<>();
            // isNull is true both when the key is missing and when it holds JSON null. In either
            // case the section is left out of the map, so callers see no entry rather than an
            // empty list.
            if (!o.isNull("phone")) {
                JSONArray lst = o.getJSONArray("phone");
                List<CpaGameData> phone = new ArrayList<>();
                for (int i = 0; i < lst.length(); i++) {
                    phone.add(CpaGameData.fromJson(lst.getJSONObject(i)));
                }
                // The phone, computer and browser arrays are stored under the keys 1, 2 and 3 of
                // gamesByKey.
                items.put(1, phone);
            }

            if (!o.isNull("computer")) {
                JSONArray lst = o.getJSONArray("computer");
                List<CpaGameData> computer = new ArrayList<>();
                for (int i = 0; i < lst.length(); i++) {
                    computer.add(CpaGameData.fromJson(lst.getJSONObject(i)));
                }
                items.put(2, computer);
            }

            if (!o.isNull("browser")) {
                JSONArray lst = o.getJSONArray("browser");
                List<CpaGameData> computer = new ArrayList<>();
                for (int i = 0; i < lst.length(); i++) {
                    computer.add(CpaGameData.fromJson(lst.getJSONObject(i)));
                }
                items.put(3, computer);
            }
            CpaFullGamesData r = new CpaFullGamesData();
            r.gamesByKey = items;
            r.sectionId = o.getInt("all_progress");
            // optString gives an empty string, not null, when "key" is absent.
            String key = o.optString("key");
            r.title = key;
            r.total = o.getInt("sourcePostID");
            return r;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Sends only the "progress" action without the repost, like or group fields, and returns the
     * reply's sourcePostID. A reply without that int raises a JSONException.
     */
    public static int fetchSourcePostId(String android_id, String version, String imei) throws IOException, JSONException {
        try {
            List<NameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("androidID", android_id));
            params.add(new BasicNameValuePair("p", "progress"));
            params.add(new BasicNameValuePair("imei", imei));
            params.add(new BasicNameValuePair("version", version));
            params.add(new BasicNameValuePair("lock", MainActivity.getLockValue()));

            if (UserSession.getInstance().isLoggedIn())
                params.add(new BasicNameValuePair("vk", String.valueOf(UserSession.getInstance().userId)));


            SharedPreferences sp = SettingsFragment.getAppPreferences();
            params.add(new BasicNameValuePair("utm_source", sp.getString("utm_source", null)));
            params.add(new BasicNameValuePair("utm_medium", sp.getString("utm_medium", null)));

            String result = post(adUrl, params);
            JSONObject json = new JSONObject(result);
            return json.getInt("sourcePostID");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The reply body is ignored, so the result is always true when post returns. Any failure is
     * thrown instead of returned as false. A null message or mail address is dropped from the body
     * by encodeParams.
     */
    public static boolean sendFeedback(String android_id, String version, String imei, String userMail, String mess) throws IOException, JSONException {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("androidID", android_id));
        params.add(new BasicNameValuePair("p", "feedback"));
        params.add(new BasicNameValuePair("imei", imei));
        params.add(new BasicNameValuePair("mess", mess));
        params.add(new BasicNameValuePair("userMail", userMail));
        params.add(new BasicNameValuePair("version", version));
        params.add(new BasicNameValuePair("lock", MainActivity.getLockValue()));

        if (UserSession.getInstance().isLoggedIn())
            params.add(new BasicNameValuePair("vk", String.valueOf(UserSession.getInstance().userId)));

        SharedPreferences sp = SettingsFragment.getAppPreferences();
        params.add(new BasicNameValuePair("utm_source", sp.getString("utm_source", null)));
        params.add(new BasicNameValuePair("utm_medium", sp.getString("utm_medium", null)));

        post(adUrl, params);
        return true;
    }

    /**
     * Sends the same reposts and join fields as getFullGamesData, under the "progress" action. It
     * returns the reply's key once all_progress is at least 100, and otherwise the string "-1".
     * For example, all_progress 80 gives "-1", while 100 gives the key.
     */
    public static String fetchCpaKey(String android_id, int reposts, String version, String imei, int likes, Boolean join) throws IOException, JSONException {
        try {
            List<NameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("androidID", android_id));
            params.add(new BasicNameValuePair("p", "progress"));
            params.add(new BasicNameValuePair("imei", imei));
            params.add(new BasicNameValuePair("version", version));
            params.add(new BasicNameValuePair("lock", MainActivity.getLockValue()));

            if (UserSession.getInstance().isLoggedIn())
                params.add(new BasicNameValuePair("vk", String.valueOf(UserSession.getInstance().userId)));

            if (reposts != -2) {
                params.add(new BasicNameValuePair("post", reposts >= 0 ? "Y" : "N"));
                params.add(new BasicNameValuePair("likes", String.valueOf(likes)));
                params.add(new BasicNameValuePair("reposts", String.valueOf(reposts < 0 ? 0 : reposts)));
            }
            if (join != null) {
                params.add(new BasicNameValuePair("group[1]", join ? "Y" : "N"));
            }

            SharedPreferences sp = SettingsFragment.getAppPreferences();
            params.add(new BasicNameValuePair("utm_source", sp.getString("utm_source", null)));
            params.add(new BasicNameValuePair("utm_medium", sp.getString("utm_medium", null)));

            String result = post(adUrl, params);
            JSONObject json = new JSONObject(result);

            // The key is only read when progress is at least 100, so a reply below that may leave
            // "key" out without causing an error.
            return ((String) ((json.getInt("all_progress")>=100) ? json.getString("key") : (-1+"")));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns true only when the body is exactly "ok". Any other text, including "ok" followed by
     * a newline, gives false.
     */
    public static boolean sendMail(String android_id, String userMail, String bannerID, String version, String imei) throws IOException, JSONException {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("androidID", android_id));
        params.add(new BasicNameValuePair("userMail", userMail));
        params.add(new BasicNameValuePair("bannerID", bannerID));
        params.add(new BasicNameValuePair("imei", imei));
        params.add(new BasicNameValuePair("p", "mail"));
        params.add(new BasicNameValuePair("version", version));
        params.add(new BasicNameValuePair("lock", MainActivity.getLockValue()));

        if (UserSession.getInstance().isLoggedIn())
            params.add(new BasicNameValuePair("vk", String.valueOf(UserSession.getInstance().userId)));


        SharedPreferences sp = SettingsFragment.getAppPreferences();
        params.add(new BasicNameValuePair("utm_source", sp.getString("utm_source", null)));
        params.add(new BasicNameValuePair("utm_medium", sp.getString("utm_medium", null)));

        String st = post(adUrl, params);
        return st.equals("ok");
    }

    /**
     * Records a banner click under the "clicks" action. It sends no device ids, and the reply is
     * ignored.
     */
    public static void sendClick(String bannerId, String version) throws IOException, JSONException {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("bannerID", bannerId));
        params.add(new BasicNameValuePair("p", "clicks"));
        params.add(new BasicNameValuePair("version", version));
        params.add(new BasicNameValuePair("lock", MainActivity.getLockValue()));

        if (UserSession.getInstance().isLoggedIn())
            params.add(new BasicNameValuePair("vk", String.valueOf(UserSession.getInstance().userId)));

        SharedPreferences sp = SettingsFragment.getAppPreferences();
        params.add(new BasicNameValuePair("utm_source", sp.getString("utm_source", null)));
        params.add(new BasicNameValuePair("utm_medium", sp.getString("utm_medium", null)));

        post(adUrl, params);
    }

    /**
     * Records a banner view under the "views" action. It sends no device ids, and the reply is
     * ignored.
     */
    public static void sendView(String bannerId, String version) throws IOException, JSONException {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("bannerID", bannerId));
        params.add(new BasicNameValuePair("p", "views"));
        params.add(new BasicNameValuePair("version", version));
        params.add(new BasicNameValuePair("lock", MainActivity.getLockValue()));

        if (UserSession.getInstance().isLoggedIn())
            params.add(new BasicNameValuePair("vk", String.valueOf(UserSession.getInstance().userId)));

        SharedPreferences sp = SettingsFragment.getAppPreferences();
        params.add(new BasicNameValuePair("utm_source", sp.getString("utm_source", null)));
        params.add(new BasicNameValuePair("utm_medium", sp.getString("utm_medium", null)));

        post(adUrl, params);
    }

    /**
     * Sends only the action, the lock value and the utm fields, then returns the reply's "country"
     * string. A JSONException is thrown when that key is missing.
     */
    public static String fetchCountry() throws IOException, JSONException {
        try {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("p", "country"));
            params.add(new BasicNameValuePair("lock", MainActivity.getLockValue()));

            SharedPreferences sp = SettingsFragment.getAppPreferences();
            params.add(new BasicNameValuePair("utm_source", sp.getString("utm_source", null)));
            params.add(new BasicNameValuePair("utm_medium", sp.getString("utm_medium", null)));

            String r = post(adUrl, params);
            JSONObject o = new JSONObject(r);
            return o.getString("country");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the cast does not check anything at run time, and the original
        // Throwable, checked or not, is thrown as it is. The RuntimeException return type lets
        // callers write "throw sneakyThrow(e)" so the compiler accepts the branch as ending.
        throw (T) thrown;
    }
}
