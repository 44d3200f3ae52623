// Stand-in for the ad / free-unlock server (ad.php) that vk/AdApi posts its "p=" calls to. A plain
// stand-in answering from a data file; it never hands out an unlock.
package standin.ad;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on a free loopback port and answers AdApi's form posts from a JSON data file:
 * <pre>{"phone": [offer, ...], "computer": [...], "browser": [...],
 *  "all_progress": 40, "sourcePostID": 7, "country": "DE"}</pre>
 * Offers have the keys CpaGameData.fromJson reads. By "p": none (the offer list) answers the three
 * sections with the progress fields; "progress" the progress fields; "country" the country;
 * "mail", "feedback", "clicks" and "views" answer "ok". Whatever the file says, all_progress stays
 * below 100 and "key" is empty. Every request's form fields are kept.
 */
public final class AdStandIn {
    private final HttpServer server;
    private final JSONObject data;
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    private AdStandIn(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a stand-in serving the data file on a free loopback port. */
    public static AdStandIn start(File dataFile) throws IOException, JSONException {
        return new AdStandIn(dataFile);
    }

    /** The URL to set as AdApi.adUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/ad.php";
    }

    /** The form fields of the requests received so far with this "p" (null: the offer list). */
    public List<Map<String, String>> requests(String p) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> form : requests) {
            if (p == null ? form.get("p") == null : p.equals(form.get("p"))) result.add(form);
        }
        return result;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(exchange.getRequestBody());
        requests.add(form);
        String p = form.get("p");
        String answer;
        int status = 200;
        try {
            if (p == null) {
                JSONObject o = progress();
                for (String section : new String[]{"phone", "computer", "browser"}) {
                    if (data.has(section)) o.put(section, data.getJSONArray(section));
                }
                answer = o.toString();
            } else if (p.equals("progress")) {
                answer = progress().toString();
            } else if (p.equals("country")) {
                answer = new JSONObject().put("country", data.optString("country", "DE")).toString();
            } else if (p.equals("mail") || p.equals("feedback") || p.equals("clicks") || p.equals("views")) {
                answer = "ok";
            } else {
                status = 404;
                answer = "unknown p";
            }
        } catch (JSONException e) {
            status = 500;
            answer = String.valueOf(e.getMessage());
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The unlock progress, kept below 100, the post to check reposts of, and no key. */
    private JSONObject progress() throws JSONException {
        return new JSONObject().put("all_progress", Math.min(99, data.optInt("all_progress")))
                .put("sourcePostID", data.optInt("sourcePostID")).put("key", "");
    }

    /** Decodes an application/x-www-form-urlencoded body (AdApi posts its calls as forms). */
    public static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
