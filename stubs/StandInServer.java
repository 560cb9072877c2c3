// Stand-in for the servers the app talks to (configuration, branding, directory and the call
// settings page), serving the data file given as the first argument on port 8080 or the second.
// Run: java stubs/StandInServer.java stubs/standin-data.txt
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static String config = "{}";
    private static final Map<String, String> branding = new HashMap<>();
    private static final Map<String, List<String[]>> directory = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            String[] parts = line.split(" ", 3);
            if (parts[0].equals("config")) {
                config = line.substring(7);
            } else if (parts[0].equals("branding")) {
                branding.put(parts[1], parts[2]);
            } else if (parts[0].equals("directory")) {
                directory.computeIfAbsent(parts[1], k -> new ArrayList<>()).add(parts[2].split("\\|"));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", args.length > 1 ? Integer.parseInt(args[1]) : 8080), 0);
        server.createContext("/config", exchange -> send(exchange, 200, "application/json", config));
        server.createContext("/branding", exchange -> {
            String found = branding.get(query(exchange).get("spCode"));
            send(exchange, found == null ? 404 : 200, "application/json", found == null ? "{}" : found);
        });
        server.createContext("/directory", StandInServer::directory);
        server.createContext("/callsettings", StandInServer::callSettings);
        server.start();
        System.out.println("Stand-in server on " + server.getAddress());
    }

    private static void directory(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        List<String[]> entries = directory.getOrDefault(query.get("type"), List.of());
        int start = Math.min(Integer.parseInt(query.getOrDefault("start", "0")), entries.size());
        int end = Math.min(entries.size(), start + Integer.parseInt(query.getOrDefault("results", "50")));
        List<String> contacts = new ArrayList<>();
        for (String[] e : entries.subList(start, end)) {
            contacts.add(String.format("{\"id\": \"%s\", \"name\": \"%s\", \"number\": \"%s\"}", json(e[0]), json(e[1]), json(e[2])));
        }
        send(exchange, 200, "application/json", "{\"total\": " + entries.size() + ", \"contacts\": [" + String.join(", ", contacts) + "]}");
    }

    /** Answers 401 without an SSO token, else a page naming the user, services and parameters posted. */
    private static void callSettings(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher user = Pattern.compile("\"userId\":\"([^\"]*)\"").matcher(body);
        if (!Pattern.compile("\"authorization\":\"BroadWorksSSO [^\"]+\"").matcher(body).find() || !user.find()) {
            send(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        StringBuilder page = new StringBuilder("<html><body><h1>Call settings of " + html(user.group(1)) + "</h1><ul>");
        Matcher service = Pattern.compile("\\{\"name\":\"([^\"]*)\",\"visible\":(true|false)\\}").matcher(body);
        while (service.find()) {
            page.append("<li>").append(html(service.group(1))).append(service.group(2).equals("true") ? "" : " (hidden)").append("</li>");
        }
        page.append("</ul><dl>");
        Matcher parameter = Pattern.compile("\"key\": \"([^\"]*)\"").matcher(config);
        while (parameter.find()) {
            Matcher value = Pattern.compile("\"" + Pattern.quote(parameter.group(1)) + "\":([^,}]*)").matcher(body);
            page.append("<dt>").append(html(parameter.group(1))).append("</dt><dd>")
                    .append(value.find() ? html(value.group(1)) : "").append("</dd>");
        }
        send(exchange, 200, "text/html", page.append("</dl></body></html>").toString());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
