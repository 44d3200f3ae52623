// Stand-in for the licence server (license.php) that vk/AdApi.checkLicense posts keys and account
// binds to. A plain stand-in that refuses every request: its answer is always "error".
package standin.license;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ad.AdStandIn;

/**
 * Listens on a free loopback port, keeps each form post it gets (key, android_id, imei, bind, utm
 * values, ...) and answers "error", which AdApi.checkLicense reads as a refusal.
 */
public final class LicenseStandIn {
    private final HttpServer server;
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    private LicenseStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a stand-in on a free loopback port. */
    public static LicenseStandIn start() throws IOException {
        return new LicenseStandIn();
    }

    /** The URL to set as AdApi.licenseUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/license.php";
    }

    /** The form fields of each request received so far, oldest first. */
    public List<Map<String, String>> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(AdStandIn.parseForm(exchange.getRequestBody()));
        byte[] body = "error".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
