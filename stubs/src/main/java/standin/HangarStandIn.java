// Stand-in for Hangar's versions API: not Hangar. A small HTTP server on 127.0.0.1 that answers the
// project's versions path with the versions given on its command line, newest first, in Hangar's
// JSON shape ({"result":[{"name":"1.3.0"}, ...]}). Usage: HangarStandIn <port> <version> [version ...]
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public final class HangarStandIn {
    public static final String VERSIONS_PATH = "/api/v1/projects/plugindev/FastWorldGen/versions";

    private HangarStandIn() {
    }

    /** Starts serving on 127.0.0.1 (port 0 picks a free one); the versions are newest first. */
    public static HttpServer start(int port, List<String> versions) throws IOException {
        JsonArray result = new JsonArray();
        for (String version : versions) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", version);
            result.add(entry);
        }
        JsonObject page = new JsonObject();
        page.add("result", result);
        byte[] body = page.toString().getBytes(StandardCharsets.UTF_8);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(VERSIONS_PATH);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    /** The address that the plug-in's fastworldgen.versions-url property should name. */
    public static String versionsUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + VERSIONS_PATH;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: HangarStandIn <port> <version> [version ...]");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("Hangar stand-in serving " + String.join(", ", args).substring(args[0].length() + 2)
                + " at " + versionsUrl(server));
    }
}
