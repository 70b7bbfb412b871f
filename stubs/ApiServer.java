/*
 * Stand-in for the library's API server, which can't be had here: a small working replacement
 * that serves each app's config by API key from apps.properties beside this file (an unknown key
 * is refused) and takes the analytics posts, printing each event. Run: java stubs/ApiServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class ApiServer {
    public static void main(String[] args) throws IOException {
        Properties apps = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("stubs", "apps.properties"))) {
            apps.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1/config", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String key = query != null && query.startsWith("api_key=")
                    ? URLDecoder.decode(query.substring(8), StandardCharsets.UTF_8) : "";
            String config = apps.getProperty(key);
            System.out.println("config for " + key + (config == null ? ": refused" : ""));
            reply(exchange, config == null ? 401 : 200, config == null ? "{\"error\":\"unknown api key\"}" : config);
        });
        server.createContext("/api/v1/analytic/", exchange -> {
            String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestURI().getPath() + " " + event);
            reply(exchange, 200, "{\"status\":\"ok\"}");
        });
        server.start();
        System.out.println("API server stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
