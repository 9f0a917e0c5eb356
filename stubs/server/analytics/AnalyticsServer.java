// Stand-in for the analytics server at the address written in ai.magnifier.App, which cannot be
// had here. It listens on 127.0.0.1, takes the form-encoded POSTs at <base>launch and
// <base>exception, keeps each event with its fields, prints it, and answers with a body made from
// what it received. The app is pointed at it by the system property "analytics.url".
package analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public final class AnalyticsServer implements AutoCloseable {
    /** One received event: its name and its fields in the order they came. */
    public static final class Event {
        public final String name;
        public final Map<String, String> fields;

        Event(String name, Map<String, String> fields) {
            this.name = name;
            this.fields = fields;
        }

        @Override
        public String toString() {
            return name + " " + fields;
        }
    }

    private final HttpServer server;
    private final List<Event> events = new CopyOnWriteArrayList<>();

    public AnalyticsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/launch", exchange -> receive("launch", exchange));
        server.createContext("/exception", exchange -> receive("exception", exchange));
        server.start();
    }

    /** The base URL to give the app. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<Event> events() {
        return events;
    }

    /** The first event that is wanted, waiting for it up to the given time; null if none came. */
    public Event await(Predicate<Event> wanted, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            for (Event event : events) {
                if (wanted.test(event)) {
                    return event;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private void receive(String name, HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        Event event = new Event(name, fields);
        events.add(event);
        System.out.println("analytics stand-in received: " + event);
        byte[] answer = ("{\"event\":\"" + name + "\",\"fields\":" + fields.size() + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
