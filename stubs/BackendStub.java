/*
 * Stand-in for the event-ingestion backend that the SDK delivers to, which cannot be had here.
 * A small HTTP server on the JDK alone, listening on loopback:
 *
 *   java stubs/BackendStub.java            (settings: -Dstub.port=8787 -Dstub.apiKey=demo-key
 *                                            -Dstub.country=US -Dstub.out=received-events.jsonl)
 *
 * It takes POSTed bodies of newline-separated JSON events. A missing or wrong X-API-KEY gets 401,
 * a line that is not a JSON object gets 400. Every accepted event is printed and appended to the
 * output file. A request with resolve_country=true stands in for the backend's geolocation: its
 * events are kept with the "__" country placeholder replaced by the configured code, and the
 * answer is 200 with the body COUNTRY:XX; other requests get 200 OK.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public final class BackendStub {

    private static final String PLACEHOLDER = "\"__\"";

    private final String apiKey;
    private final String country;
    private final Path out;

    private BackendStub(String apiKey, String country, Path out) {
        this.apiKey = apiKey;
        this.country = country;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("stub.port", 8787);
        BackendStub stub = new BackendStub(
                System.getProperty("stub.apiKey", "demo-key"),
                System.getProperty("stub.country", "US"),
                Paths.get(System.getProperty("stub.out", "received-events.jsonl")));
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("Backend stand-in on http://" + server.getAddress().getHostString() + ":"
                + port + "/ (API key " + stub.apiKey + ", country " + stub.country + ")");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "POST only");
                return;
            }
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-KEY"))) {
                reply(exchange, 401, "invalid API key");
                return;
            }
            String query = exchange.getRequestURI().getQuery();
            boolean resolveCountry = query != null && query.contains("resolve_country=true");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

            List<String> events = new ArrayList<>();
            for (String line : body.split("\n")) {
                String event = line.trim();
                if (event.isEmpty()) continue;
                if (!event.startsWith("{") || !event.endsWith("}")) {
                    reply(exchange, 400, "not a JSON object: " + event);
                    return;
                }
                if (resolveCountry) {
                    event = event.replace("\"country\":" + PLACEHOLDER, "\"country\":\"" + country + "\"")
                            .replace("\"geo.country\":" + PLACEHOLDER, "\"geo.country\":\"" + country + "\"");
                }
                events.add(event);
            }
            if (events.isEmpty()) {
                reply(exchange, 400, "no events");
                return;
            }
            for (String event : events) System.out.println(event);
            Files.write(out, events, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            reply(exchange, 200, resolveCountry ? "COUNTRY:" + country : "OK");
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }
}
