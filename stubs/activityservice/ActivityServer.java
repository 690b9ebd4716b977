/*
 * Stand-in for the activity service that ControllerUserActivity reports to; it is not that service.
 * It listens on loopback and answers GET /apps/activity with 200 when the query carries appId and
 * deviceId, 400 when either is missing, and 404 for any other path. It prints one line for each
 * request that it accepts. Start it with: java stubs/activityservice/ActivityServer.java PORT
 */
package activityservice;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ActivityServer {
    /** Starts the stand-in on the loopback port (0: a free one) and logs accepted requests to log. */
    public static HttpServer start(int port, PrintStream log) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            int status = 404;
            if (exchange.getRequestURI().getPath().equals("/apps/activity")) {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                status = 400;
                if (!query.getOrDefault("appId", "").isEmpty()
                        && !query.getOrDefault("deviceId", "").isEmpty()) {
                    status = 200;
                    log.println("activity appId=" + query.get("appId") + " appVersion="
                            + query.get("appVersion") + " deviceId=" + query.get("deviceId"));
                }
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null)
            return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), System.out);
        System.out.println("activity service stand-in at http://127.0.0.1:"
                + server.getAddress().getPort() + "/apps/activity");
    }
}
