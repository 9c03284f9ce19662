/*
 * Serves ads.json from the class's resources: each trimmed line starting with "{" is one ad, its
 * trailing comma dropped, and "{base}" in it becomes this server's base URL when paged out.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Replacement for the ad server and the stats server, which can't be had here. Plain Java, on
 * loopback:
 * - GET /adunion/slot/getDlAd?sid=&pn=&ps= answers a page of the ads in ads.json (one ad a line)
 *   for the sid, with a new logId and the server's time in the "rt" header;
 * - GET /files/NAME serves the ads' images and videos;
 * - POST /adunion/stats/upload takes a report event and prints it.
 * Start: java -cp target/classes adserver.AdServer [port]
 */
public class AdServer {
    private final HttpServer server;
    private final List<String> ads = new ArrayList<String>();
    /** Every report event received, oldest first. */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    private AdServer(int port) throws IOException {
        for (String line : new String(resource("ads.json"), StandardCharsets.UTF_8).split("\n")) {
            line = line.trim();
            if (line.startsWith("{")) {
                ads.add(line.endsWith(",") ? line.substring(0, line.length() - 1) : line);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/adunion/slot/getDlAd", this::getDlAd);
        server.createContext("/files/", ex -> {
            byte[] file = resource(ex.getRequestURI().getPath().substring("/files/".length()));
            send(ex, file == null ? 404 : 200, file == null ? new byte[0] : file);
        });
        server.createContext("/adunion/stats/upload", ex -> {
            String event = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            System.out.println("event: " + event);
            events.add(event);
            send(ex, 200, "{}".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    /** Starts on the port, 0 for a free one. */
    public static AdServer start(int port) throws IOException {
        return new AdServer(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The value for the library's system property dl.ad.url. */
    public String adUrl() {
        return baseUrl() + "/adunion/slot/getDlAd?";
    }

    /** The value for the library's system property dl.stats.url. */
    public String statsUrl() {
        return baseUrl() + "/adunion/stats/upload";
    }

    public void stop() {
        server.stop(0);
    }

    private void getDlAd(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int sid = parse(query.get("sid"), 0);
        int pn = Math.max(1, parse(query.get("pn"), 1));
        int ps = Math.max(1, parse(query.get("ps"), 20));
        StringBuilder list = new StringBuilder();
        // Page pn of size ps covers ads (pn-1)*ps up to pn*ps, clipped to the list: with 25 ads,
        // pn 2 and ps 20 give ads 20 to 24, and a page past the end gives an empty list.
        for (int i = (pn - 1) * ps; i < Math.min(ads.size(), pn * ps); i++) {
            list.append(list.length() > 0 ? "," : "").append(ads.get(i).replace("{base}", baseUrl()));
        }
        String body = "{\"responseHeader\":{\"status\":200},\"datas\":{\"logId\":\"" + UUID.randomUUID()
                + "\",\"sid\":" + sid + ",\"pn\":" + pn + ",\"ps\":" + ps + ",\"total\":" + ads.size()
                + ",\"list\":[" + list + "]}}";
        ex.getResponseHeaders().add("rt", String.valueOf(System.currentTimeMillis()));
        send(ex, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static int parse(String value, int defValue) {
        try {
            return value == null ? defValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    private static byte[] resource(String name) throws IOException {
        // A name with a slash is never looked up, so /files/ serves only files beside the class
        // and answers 404 for anything else.
        InputStream in = name.contains("/") ? null : AdServer.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        AdServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("ad server on " + server.baseUrl());
        System.out.println("run the library with -Ddl.ad.url=" + server.adUrl() + " -Ddl.stats.url=" + server.statsUrl());
    }
}
