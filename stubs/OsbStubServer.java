// Stand-in for the Open Study Builder (OSB) API server, for local runs and tests only; not the real OSB.
// Run: java stubs/OsbStubServer.java <port, 0 = any free port> <data folder>
// GET /a/b answers with <data folder>/a/b.json as it is, or with <data folder>/a/b.jsonl (one item
// a line) as an OSB page {"items", "total", "page", "size"} that honours page_number, page_size
// (0 = all) and total_count. Other query parameters keep the items whose field has that value;
// sort_by, filters and operator are ignored.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OsbStubServer {
    private static final Set<String> NOT_FIELDS = Set.of("page_number", "page_size", "total_count", "sort_by", "filters", "operator");

    public static void main(String[] aArgs) throws IOException {
        Path root = Path.of(aArgs[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(aArgs[0])), 0);
        server.createContext("/", ex -> {
            try (ex) {
                handle(ex, root);
            }
        });
        server.start();
        System.out.println("OSB stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void handle(HttpExchange aEx, Path aRoot) throws IOException {
        Path base = aRoot.resolve(aEx.getRequestURI().getPath().substring(1)).normalize();
        Path json = Path.of(base + ".json");
        Path jsonl = Path.of(base + ".jsonl");
        byte[] body;
        int status = 200;
        if (base.startsWith(aRoot) && Files.isRegularFile(json)) {
            body = Files.readAllBytes(json);
        } else if (base.startsWith(aRoot) && Files.isRegularFile(jsonl)) {
            body = page(Files.readAllLines(jsonl), query(aEx.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            body = "{\"detail\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8);
        }
        aEx.getResponseHeaders().set("Content-Type", "application/json");
        aEx.sendResponseHeaders(status, body.length);
        aEx.getResponseBody().write(body);
    }

    private static Map<String, String> query(String aRawQuery) {
        Map<String, String> q = new HashMap<>();
        if (aRawQuery != null) {
            for (String pair : aRawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private static String page(List<String> aLines, Map<String, String> aQuery) {
        List<String> items = aLines.stream().filter(l -> !l.isBlank() && matches(l, aQuery)).toList();
        int number = Math.max(1, Integer.parseInt(aQuery.getOrDefault("page_number", "1")));
        int size = Integer.parseInt(aQuery.getOrDefault("page_size", "10"));
        int from = size <= 0 ? 0 : (int) Math.min(items.size(), (long) (number - 1) * size);
        int to = size <= 0 ? items.size() : Math.min(items.size(), from + size);
        int total = "true".equals(aQuery.get("total_count")) ? items.size() : 0;
        return "{\"items\":[" + String.join(",", items.subList(from, to)) + "],\"total\":" + total
                + ",\"page\":" + number + ",\"size\":" + size + "}";
    }

    private static boolean matches(String aItem, Map<String, String> aQuery) {
        for (Map.Entry<String, String> e : aQuery.entrySet()) {
            Matcher m = Pattern.compile("\"" + Pattern.quote(e.getKey()) + "\"\\s*:\\s*\"?([^\",}\\]]*)").matcher(aItem);
            if (!NOT_FIELDS.contains(e.getKey()) && m.find() && !m.group(1).trim().equals(e.getValue())) {
                return false;
            }
        }
        return true;
    }
}
