// Stand-in for the cover-search server and its images (a loopback HTTP server on a folder of images).
package standin.cover;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the cover search server that vk.CoverSearch asks (GET /api/?track=..[&artist=..]
 * &limit=n, answered with XML whose &lt;image&gt; elements hold image URLs) and for the hosts
 * that serve those images. A small working replacement on a loopback port: it searches the
 * image files of the folder it is given by name and serves them under /images/&lt;file name&gt;.
 * <p>
 * An image matches when every word of each query value (artist, track) is a word of its file
 * name, e.g. "Alpha Band - First Song.png" matches track=Alpha Band and artist=Alpha Band with
 * track=First Song. Matches are listed in file-name order, at most limit of them.
 */
public class CoverStandIn {
	private final File imageDir;
	private final HttpServer server;

	/** Serves the images of imageDir on 127.0.0.1 at port (0: any free port). */
	public CoverStandIn(File imageDir, int port) throws IOException {
		this.imageDir = imageDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/", this::handleSearch);
		server.createContext("/images/", this::handleImage);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "cover-standin");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	/** The search address, for CoverSearch.searchUrl. */
	public String searchUrl() {
		return baseUrl() + "/api/";
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handleSearch(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : 6;
		File[] files = imageDir.listFiles(File::isFile);
		if (files == null)
			files = new File[0];
		Arrays.sort(files);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><covers>");
		int found = 0;
		for (File f : files) {
			String name = words(f.getName().replaceFirst("\\.[^.]*$", ""));
			if (found < limit && matches(name, p.get("artist")) && matches(name, p.get("track"))) {
				xml.append("<image>").append(baseUrl()).append("/images/")
						.append(URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20")).append("</image>");
				found++;
			}
		}
		xml.append("</covers>");
		send(ex, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void handleImage(HttpExchange ex) throws IOException {
		String name = decode(ex.getRequestURI().getRawPath().substring("/images/".length()));
		File f = new File(imageDir, name);
		if (name.contains("/") || !f.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f.toPath()));
	}

	/** " word word " in lower case, for whole-word matching. */
	private static String words(String s) {
		return " " + s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim() + " ";
	}

	private static boolean matches(String name, String query) {
		if (query == null)
			return true;
		for (String w : words(query).trim().split(" "))
			if (!name.contains(" " + w + " "))
				return false;
		return true;
	}

	private static String decode(String s) throws UnsupportedEncodingException {
		return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
