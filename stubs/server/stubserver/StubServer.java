// Stands in for the app's server, which can't be had: a small working HTTP server on this machine
// that serves the package list, the promo and the top-apps list from the plain data files beside
// it (packages.txt, one name a line; apps.tsv, a line an app: the install day it is the promo of,
// or "default", or "-", then title, description, image file and link) with the images beside them,
// and keeps and prints each ad report that it receives.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
    public static final File DATA = new File("stubs/server/stubserver");

    /** Each report received, its path ("ad" or "ad_view") under "path" and its form fields. */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Each GET request, its path under "path" and its query fields. */
    public final List<Map<String, String>> queries = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final File dataDir;
    private final HttpServer server;

    public StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (IOException e) {
                    send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if (exchange.getRequestMethod().equals("GET")) {
            queries.add(new LinkedHashMap<>(query));
            queries.get(queries.size() - 1).put("path", path);
        }
        if (path.equals("packages")) {
            StringBuilder json = new StringBuilder();
            for (String name : lines("packages.txt")) {
                json.append(json.length() == 0 ? "" : ",").append(quote(name));
            }
            sendJson(exchange, "{\"packages\":[" + json + "]}");
        } else if (path.equals("app_info")) {
            String found = "null";
            for (String line : lines("apps.tsv")) {
                String day = line.split("\t")[0];
                if (day.equals(query.get("install_date")) || (day.equals("default") && found.equals("null"))) {
                    found = app(line, host);
                }
            }
            sendJson(exchange, "{\"data\":" + found + "}");
        } else if (path.equals("apps_list_info")) {
            StringBuilder json = new StringBuilder();
            for (String line : lines("apps.tsv")) {
                json.append(json.length() == 0 ? "" : ",").append(app(line, host));
            }
            sendJson(exchange, "{\"data\":[" + json + "]}");
        } else if (path.equals("ad") || path.equals("ad_view")) {
            byte[] body = readAll(exchange);
            Map<String, String> report = form(new String(body, StandardCharsets.UTF_8));
            report.put("path", path);
            reports.add(report);
            System.out.println("stub server received report: " + report);
            sendJson(exchange, "{}");
        } else if (path.endsWith(".png") && new File(dataDir, path).isFile()) {
            send(exchange, 200, "image/png", Files.readAllBytes(new File(dataDir, path).toPath()));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private List<String> lines(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    private static String app(String line, String host) {
        String[] columns = line.split("\t");
        return "{\"title\":" + quote(columns[1]) + ",\"desc\":" + quote(columns[2])
                + ",\"image\":" + quote(host + columns[3]) + ",\"link\":" + quote(columns[4]) + "}";
    }

    private static String quote(String value) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                fields.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return fields;
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
