/*
 * Stand-in for the app's backend (outside code that can't be had here): a small JDK-only HTTP
 * server with the mobile API that the app calls. Accounts come from accounts.txt beside it.
 *
 *   java stubs/Backend.java PORT [stubs/accounts.txt]
 *
 * POST /mobile-api/sign-in (form: username, password, account): 200 with a new accessToken and the
 *     user's companies, couriers and deliveries, or 401.
 * GET /mobile-api/{company|courier|delivery}-events/{id}?accessToken=T: 401 for a token it did not
 *     issue, else a JSON array of the orders added for that entity since the last ask.
 * POST /mobile-api/orders/{company|courier|delivery}/{id}: adds an order for that entity.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Backend {

    private static final Map<String, String[]> KEYS = Map.of(
            "company", new String[]{"id", "name", "address", "url"},
            "courier", new String[]{"id", "name", "callSign", "phone", "url"},
            "delivery", new String[]{"id", "name", "url"});

    /** "username|password|account" to the JSON entries of each kind. */
    private final Map<String, Map<String, List<String>>> accounts = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, List<String>> orders = new HashMap<>();
    private int orderCount;

    public static void main(String[] args) throws IOException {
        int port = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/accounts.txt");
        System.out.println("Backend stand-in on http://localhost:" + port + "/mobile-api/");
    }

    /** Starts the server on the port (0 for any free one) and returns the port it listens on. */
    public static int start(int port, String accountsFile) throws IOException {
        Backend backend = new Backend();
        for (String line : Files.readAllLines(Paths.get(accountsFile))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            Map<String, List<String>> user = backend.accounts.computeIfAbsent(f[0] + "|" + f[1] + "|" + f[2],
                    k -> new HashMap<>(Map.of("company", new ArrayList<>(), "courier", new ArrayList<>(),
                            "delivery", new ArrayList<>())));
            if (f.length > 3) {
                String[] keys = KEYS.get(f[3]);
                List<String> fields = new ArrayList<>();
                for (int i = 0; i < keys.length; i++) {
                    fields.add(quote(keys[i]) + ": " + quote(f[4 + i]));
                }
                user.get(f[3]).add("{" + String.join(", ", fields) + "}");
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/mobile-api/", exchange -> {
            try {
                backend.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/mobile-api/".length()).split("/");
        String method = exchange.getRequestMethod();
        String eventsOf = path[0].endsWith("-events") ? path[0].substring(0, path[0].length() - "-events".length()) : "";
        if (method.equals("POST") && path[0].equals("sign-in")) {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Map<String, List<String>> user = accounts.get(form.get("username") + "|" + form.get("password") + "|" + form.get("account"));
            if (user == null) {
                send(exchange, 401, "{}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(exchange, 200, "{\"accessToken\": " + quote(token)
                    + ", \"companies\": [" + String.join(", ", user.get("company"))
                    + "], \"couriers\": [" + String.join(", ", user.get("courier"))
                    + "], \"deliveries\": [" + String.join(", ", user.get("delivery")) + "]}");
        } else if (method.equals("GET") && path.length == 2 && KEYS.containsKey(eventsOf)) {
            String query = exchange.getRequestURI().getRawQuery();
            if (!tokens.contains(parse(query == null ? "" : query).get("accessToken"))) {
                send(exchange, 401, "[]");
                return;
            }
            List<String> added = orders.remove(eventsOf + "/" + path[1]);
            send(exchange, 200, "[" + (added == null ? "" : String.join(", ", added)) + "]");
        } else if (method.equals("POST") && path.length == 3 && path[0].equals("orders") && KEYS.containsKey(path[1])) {
            String order = "{\"id\": " + (++orderCount) + "}";
            orders.computeIfAbsent(path[1] + "/" + path[2], k -> new ArrayList<>()).add(order);
            send(exchange, 201, order);
        } else {
            send(exchange, 404, "{}");
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
