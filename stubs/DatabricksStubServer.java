// Stand-in for a Databricks workspace (Unity Catalog REST, OAuth token endpoints, S3 storage of the Delta
// tables) and for the simulator's Keycloak realm, for local runs and tests only; not Databricks.
// Run: java stubs/DatabricksStubServer.java <port, 0 = any free port> <data folder> [<more ports>...]
// e.g. java stubs/DatabricksStubServer.java 18081 stubs/databricks-data 18080 18333 serves the addresses the
// simulator mode (-Dralsania.databricks.simulator=true) uses. Every port answers every path:
//  /api/2.1/unity-catalog/{catalogs,schemas,tables,tables/<full name>,temporary-table-credentials}
//      from <data folder>/tables.tsv; a bearer token "dapi..." (a personal access token) or one issued here
//  /oidc/v1/{authorize,token} and /realms/<realm>/protocol/openid-connect/{auth,token}: the authorisation
//      page signs in at once and redirects with a code (PKCE S256 checked); token grants authorization_code,
//      refresh_token and (workspace only) token-exchange of a realm token
//  /lakehouse/<key> (GET object, ListObjectsV2): the files below <data folder>, for vended access keys only
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class DatabricksStubServer {
    private static final String BUCKET = "lakehouse";
    private static Path root;
    private static final Set<String> WORKSPACE_TOKENS = ConcurrentHashMap.newKeySet();
    private static final Set<String> REALM_TOKENS = ConcurrentHashMap.newKeySet();
    /** code or refresh token -> "realm"/"workspace" (+ " " + PKCE challenge for codes) */
    private static final Map<String, String> GRANTS = new ConcurrentHashMap<>();
    private static final Set<String> ACCESS_KEYS = ConcurrentHashMap.newKeySet();

    public static void main(String[] aArgs) throws IOException {
        root = Path.of(aArgs[1]).toAbsolutePath().normalize();
        List<Integer> ports = new ArrayList<>();
        for (int i = 0; i < aArgs.length; i++) {
            if (i != 1) {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(aArgs[i])), 0);
                server.createContext("/", ex -> {
                    try {
                        handle(ex);
                    } catch (RuntimeException e) {
                        send(ex, 500, "application/json", json("error_code", "INTERNAL_ERROR", "message", e.toString()));
                    } finally {
                        ex.close();
                    }
                });
                server.start();
                ports.add(server.getAddress().getPort());
            }
        }
        System.out.println("Databricks stand-in on http://127.0.0.1:" + ports.get(0) + " (ports " + ports + ")");
    }

    private static void handle(HttpExchange aEx) throws IOException {
        String path = aEx.getRequestURI().getPath();
        Map<String, String> q = form(aEx.getRequestURI().getRawQuery());
        if (path.startsWith("/" + BUCKET)) {
            storage(aEx, path.substring(BUCKET.length() + 1).replaceFirst("^/", ""), q);
        } else if (path.endsWith("/authorize") || path.endsWith("/openid-connect/auth")) {
            String code = UUID.randomUUID().toString();
            // Neither client_id nor redirect_uri is checked, so the code goes to whatever
            // redirect_uri the request names. Databricks and Keycloak send it only to a redirect
            // URI registered for the client.
            GRANTS.put(code, (path.startsWith("/realms/") ? "realm " : "workspace ") + q.get("code_challenge"));
            aEx.getResponseHeaders().set("Location", q.get("redirect_uri") + "?code=" + code + "&state="
                    + java.net.URLEncoder.encode(q.getOrDefault("state", ""), StandardCharsets.UTF_8));
            send(aEx, 302, "text/plain", "");
        } else if (path.endsWith("/oidc/v1/token") || path.endsWith("/openid-connect/token")) {
            token(aEx, path.startsWith("/realms/") ? "realm" : "workspace",
                    form(new String(aEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } else if (path.startsWith("/api/2.1/unity-catalog/")) {
            String auth = String.valueOf(aEx.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
            // Any bearer token that begins with "dapi" passes without a lookup, unlike Databricks,
            // which accepts only personal access tokens it issued and has not revoked.
            if (!auth.startsWith("dapi") && !WORKSPACE_TOKENS.contains(auth)) {
                send(aEx, 401, "application/json", json("error_code", "UNAUTHENTICATED", "message", "Invalid access token."));
            } else {
                catalog(aEx, path.substring("/api/2.1/unity-catalog/".length()), q);
            }
        } else {
            send(aEx, 404, "application/json", json("error_code", "ENDPOINT_NOT_FOUND", "message", "No API found for " + path));
        }
    }

    private static void token(HttpExchange aEx, String aIssuer, Map<String, String> aForm) throws IOException {
        String grant = aForm.get("grant_type");
        String granted = null;
        if ("authorization_code".equals(grant)) {
            String[] code = String.valueOf(GRANTS.remove(String.valueOf(aForm.get("code")))).split(" ");
            if (code[0].equals(aIssuer) && code.length == 2 && code[1].equals(challenge(aForm.get("code_verifier")))) {
                granted = aIssuer;
            }
        } else if ("refresh_token".equals(grant)) {
            granted = aIssuer.equals(GRANTS.get(String.valueOf(aForm.get("refresh_token")))) ? aIssuer : null;
        } else if (grant != null && grant.endsWith(":token-exchange") && aIssuer.equals("workspace")
                && REALM_TOKENS.contains(aForm.get("subject_token"))) {
            String token = "dbx-" + UUID.randomUUID();
            WORKSPACE_TOKENS.add(token);
            send(aEx, 200, "application/json", "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
            return;
        }
        if (granted == null) {
            send(aEx, 400, "application/json", json("error", "invalid_grant", "error_description", "The grant is not valid."));
            return;
        }
        // expires_in says 3600 seconds, but tokens are never removed from these sets, so here they
        // stay valid for the whole run; on the real servers they expire.
        String token = (granted.equals("realm") ? "kc-" : "dbx-") + UUID.randomUUID();
        String refresh = UUID.randomUUID().toString();
        (granted.equals("realm") ? REALM_TOKENS : WORKSPACE_TOKENS).add(token);
        GRANTS.put(refresh, granted);
        send(aEx, 200, "application/json", "{\"access_token\":\"" + token + "\",\"refresh_token\":\"" + refresh
                + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    }

    private static void catalog(HttpExchange aEx, String aPath, Map<String, String> aQuery) throws IOException {
        List<String[]> tables = Files.readAllLines(root.resolve("tables.tsv")).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.split("\t")).toList();
        String body;
        if (aPath.equals("catalogs")) {
            body = list("catalogs", tables.stream().map(t -> t[0]).distinct()
                    .map(c -> json("name", c)).toList());
        } else if (aPath.equals("schemas")) {
            body = list("schemas", tables.stream().filter(t -> t[0].equals(aQuery.get("catalog_name")))
                    .map(t -> t[1]).distinct().map(s -> json("name", s, "catalog_name", aQuery.get("catalog_name"))).toList());
        } else if (aPath.equals("tables")) {
            body = list("tables", tables.stream().filter(t -> t[0].equals(aQuery.get("catalog_name"))
                    && t[1].equals(aQuery.get("schema_name"))).map(DatabricksStubServer::tableJson).toList());
        } else if (aPath.startsWith("tables/")) {
            String name = aPath.substring("tables/".length());
            body = tables.stream().filter(t -> name.equals(t[0] + "." + t[1] + "." + t[2]))
                    .map(DatabricksStubServer::tableJson).findFirst().orElse(null);
            if (body == null) {
                send(aEx, 404, "application/json", json("error_code", "TABLE_DOES_NOT_EXIST", "message", "Table '" + name + "' does not exist."));
                return;
            }
        } else if (aPath.equals("temporary-table-credentials") && aEx.getRequestMethod().equals("POST")) {
            String request = new String(aEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] table = tables.stream().filter(t -> request.contains("\"" + tableId(t) + "\"")).findFirst().orElse(null);
            if (table == null || !table[5].equals("-")) {
                send(aEx, table == null ? 404 : 403, "application/json", json("error_code", table == null
                        ? "TABLE_DOES_NOT_EXIST" : "PERMISSION_DENIED", "message", table == null ? "No such table."
                        : "Credential vending is not allowed for tables with a row filter or column mask."));
                return;
            }
            String key = "ASIASTUB" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
            ACCESS_KEYS.add(key);
            body = "{\"aws_temp_credentials\":" + json("access_key_id", key, "secret_access_key", UUID.randomUUID().toString(),
                    "session_token", UUID.randomUUID().toString()) + ",\"expiration_time\":"
                    + (System.currentTimeMillis() + 3_600_000) + ",\"url\":\"" + location(table) + "\"}";
        } else {
            send(aEx, 404, "application/json", json("error_code", "ENDPOINT_NOT_FOUND", "message", "No API found for " + aPath));
            return;
        }
        send(aEx, 200, "application/json", body);
    }

    private static String tableJson(String[] aT) {
        List<String> columns = new ArrayList<>();
        String[] cols = aT[7].split(";");
        for (int i = 0; i < cols.length; i++) {
            String[] c = cols[i].split(" ", 2);
            columns.add("{\"name\":\"" + c[0] + "\",\"type_text\":\"" + c[1] + "\",\"position\":" + i + ",\"nullable\":true}");
        }
        String fmt = aT[4].equals("-") ? "" : ",\"data_source_format\":\"" + aT[4] + "\",\"storage_location\":\"" + location(aT) + "\"";
        String filter = aT[5].equals("-") ? "" : ",\"row_filter\":{\"function_name\":\"" + aT[5] + "\",\"input_column_names\":[]}";
        String t = json("name", aT[2], "catalog_name", aT[0], "schema_name", aT[1], "full_name", aT[0] + "." + aT[1] + "." + aT[2],
                "table_type", aT[3], "table_id", tableId(aT), "comment", aT[6]);
        return t.substring(0, t.length() - 1) + fmt + filter + ",\"columns\":[" + String.join(",", columns) + "]}";
    }

    private static String tableId(String[] aT) {
        return UUID.nameUUIDFromBytes((aT[0] + "." + aT[1] + "." + aT[2]).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String location(String[] aT) {
        return "s3://" + BUCKET + "/" + aT[0] + "/" + aT[1] + "/" + aT[2];
    }

    private static void storage(HttpExchange aEx, String aKey, Map<String, String> aQuery) throws IOException {
        String auth = String.valueOf(aEx.getRequestHeaders().getFirst("Authorization"));
        int at = auth.indexOf("Credential=");
        // Only the access key id after Credential= is checked against the vended keys, which never
        // expire here. S3 also verifies the Signature Version 4 signature and rejects expired
        // temporary credentials.
        if (at < 0 || !ACCESS_KEYS.contains(auth.substring(at + 11).split("/")[0])) {
            send(aEx, 403, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>AccessDenied</Code>"
                    + "<Message>Access Denied</Message></Error>");
            return;
        }
        if (aKey.isEmpty() && "2".equals(aQuery.get("list-type"))) {
            String prefix = aQuery.getOrDefault("prefix", "");
            List<String> keys;
            try (Stream<Path> files = Files.walk(root)) {
                keys = files.filter(Files::isRegularFile).map(f -> root.relativize(f).toString().replace('\\', '/'))
                        .filter(k -> k.startsWith(prefix)).sorted().toList();
            }
            // Every matching key comes back in one response with IsTruncated false, and delimiter
            // and continuation parameters are ignored. S3 returns at most 1000 keys per
            // ListObjectsV2 response and pages with a continuation token.
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult "
                    + "xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>" + BUCKET + "</Name><Prefix>" + xml(prefix)
                    + "</Prefix><KeyCount>" + keys.size() + "</KeyCount><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>");
            for (String k : keys) {
                xml.append("<Contents><Key>").append(xml(k)).append("</Key><Size>").append(Files.size(root.resolve(k)))
                        .append("</Size></Contents>");
            }
            send(aEx, 200, "application/xml", xml.append("</ListBucketResult>").toString());
            return;
        }
        Path file = root.resolve(aKey).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(aEx, 404, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
                    + "<Message>The specified key does not exist.</Message></Error>");
            return;
        }
        byte[] data = Files.readAllBytes(file);
        aEx.getResponseHeaders().set("Content-Type", "application/octet-stream");
        aEx.sendResponseHeaders(200, data.length);
        aEx.getResponseBody().write(data);
    }

    private static String challenge(String aVerifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(String.valueOf(aVerifier).getBytes(StandardCharsets.US_ASCII)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String list(String aField, List<String> aItems) {
        return "{\"" + aField + "\":[" + String.join(",", aItems) + "]}";
    }

    /** A JSON object of the given name/value pairs (texts). */
    private static String json(String... aPairs) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < aPairs.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append('"').append(aPairs[i]).append("\":\"")
                    .append(String.valueOf(aPairs[i + 1]).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return sb.append('}').toString();
    }

    private static String xml(String aText) {
        return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> form(String aRaw) {
        Map<String, String> res = new HashMap<>();
        if (aRaw != null && !aRaw.isEmpty()) {
            for (String pair : aRaw.split("&")) {
                int eq = pair.indexOf('=');
                res.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return res;
    }

    private static void send(HttpExchange aEx, int aStatus, String aType, String aBody) throws IOException {
        byte[] data = aBody.getBytes(StandardCharsets.UTF_8);
        aEx.getResponseHeaders().set("Content-Type", aType);
        aEx.sendResponseHeaders(aStatus, data.length == 0 ? -1 : data.length);
        aEx.getResponseBody().write(data);
    }
}
