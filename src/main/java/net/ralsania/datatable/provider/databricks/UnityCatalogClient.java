/*
 * Calls the Unity Catalog REST endpoints of the session's workspace to list catalogs, schemas and
 * tables, fetch one table and request temporary read credentials. Every call builds its URI with
 * uri and goes through send. send adds the session's bearer token, sends with the session's HTTP
 * client and turns any non-200 answer into an exception. list repeats requests, following
 * next_page_token until it comes back empty. Answers are parsed into Jackson trees, and tables are
 * bound to TableInfo with the shared mapper.
 */
package net.ralsania.datatable.provider.databricks;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Browses Unity Catalog over its REST API ({@code /api/2.1/unity-catalog}) and vends table credentials. */
public class UnityCatalogClient {
  /**
   * Path prefix appended to the workspace URL; endpoint paths follow it without a leading slash.
   */
  private static final String API = "/api/2.1/unity-catalog/";

  private final DatabricksSession session;

  /**
   * Package-private, so only this package can construct it. The session supplies the workspace
   * URL, token source, HTTP client and authority.
   */
  UnityCatalogClient(final DatabricksSession aSession) {
    session = aSession;
  }

  public List<String> listCatalogs() throws IOException {
    return names(list("catalogs", Map.of(), "catalogs"));
  }

  public List<String> listSchemas(final String aCatalog) throws IOException {
    return names(list("schemas", Map.of("catalog_name", aCatalog), "schemas"));
  }

  public List<TableInfo> listTables(final String aCatalog, final String aSchema) throws IOException {
    final List<TableInfo> res = new ArrayList<>();
    // Each raw table node is bound to TableInfo; fields the record does not declare are ignored
    // through its annotation.
    for (final JsonNode t : list("tables", Map.of("catalog_name", aCatalog, "schema_name", aSchema), "tables")) {
      res.add(AbstractOAuthTokenSource.MAPPER.treeToValue(t, TableInfo.class));
    }
    return res;
  }

  public TableInfo getTable(final String aCatalog, final String aSchema, final String aTable) throws IOException {
    // The full name is encoded as one path segment: main.sales.my table becomes
    // main.sales.my%20table, and the dots stay unencoded.
    final JsonNode t = send(HttpRequest.newBuilder(uri("tables/" + encode(aCatalog + "." + aSchema + "." + aTable),
        Map.of())).GET());
    return AbstractOAuthTokenSource.MAPPER.treeToValue(t, TableInfo.class);
  }

  /** Temporary credentials to read the table's storage. */
  JsonNode temporaryTableCredentials(final String aTableId) throws IOException {
    // The body is {"table_id": id, "operation": "READ"}, so only read access is requested.
    final String body = AbstractOAuthTokenSource.MAPPER.createObjectNode()
        .put("table_id", aTableId).put("operation", "READ").toString();
    return send(HttpRequest.newBuilder(uri("temporary-table-credentials", Map.of()))
        .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)));
  }

  private List<JsonNode> list(final String aPath, final Map<String, String> aQuery, final String aField)
      throws IOException
  {
    final List<JsonNode> res = new ArrayList<>();
    // Copied into a mutable map so page_token can be added without touching the caller's map,
    // which may be immutable like Map.of. Insertion order keeps the base parameters first in the
    // query.
    final Map<String, String> query = new LinkedHashMap<>(aQuery);
    while (true) {
      final JsonNode page = send(HttpRequest.newBuilder(uri(aPath, query)).GET());
      // path yields a missing node when the field is absent, so such a page adds nothing instead
      // of failing.
      page.path(aField).forEach(res::add);
      // An absent or empty token ends the loop. Any other token is sent as page_token on the next
      // request, replacing the previous one.
      final String next = page.path("next_page_token").asText("");
      if (next.isEmpty()) {
        return res;
      }
      query.put("page_token", next);
    }
  }

  private static List<String> names(final List<JsonNode> aItems) {
    // An item without a name contributes an empty string.
    return aItems.stream().map(n -> n.path("name").asText()).toList();
  }

  private URI uri(final String aPath, final Map<String, String> aQuery) {
    // Produces, for example, <workspace>/api/2.1/unity-catalog/schemas?catalog_name=main. The
    // first parameter gets ? and each later one &.
    final StringBuilder sb = new StringBuilder(session.getWorkspaceUrl() + API + aPath);
    char sep = '?';
    for (final Map.Entry<String, String> e : aQuery.entrySet()) {
      sb.append(sep).append(e.getKey()).append('=').append(encode(e.getValue()));
      sep = '&';
    }
    return URI.create(sb.toString());
  }

  private static String encode(final String aText) {
    // URLEncoder encodes in form style, turning spaces into +, and the replace turns them into %20
    // for URIs. A literal + has already become %2B, so the replace leaves it alone.
    return URLEncoder.encode(aText, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private JsonNode send(final HttpRequest.Builder aRequest) throws IOException {
    // A token is asked of the token source for every request, none is kept here; a
    // NotSignedInException from it propagates unchanged.
    final HttpRequest req = aRequest.header("Authorization", "Bearer " + session.getTokenSource().token())
        .header("Accept", "application/json").build();
    final HttpResponse<String> res;
    try {
      res = session.getHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
    }
    catch (final InterruptedException e) {
      // The interrupt flag is restored before the interruption is converted, so code further up
      // can still see it.
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Aborted.");
    }
    // The body is parsed before the status check so that error answers can supply message and
    // error_code.
    final JsonNode body = parse(res.body());
    if (res.statusCode() == 200) {
      return body;
    }
    // Uses the server's message field, else a fallback such as "HTTP 500 from <uri>".
    final String message = body.path("message").asText("HTTP " + res.statusCode() + " from " + req.uri());
    // 401 means the token was refused and is reported as a sign-in problem rather than a catalog
    // error.
    if (res.statusCode() == 401) {
      throw new NotSignedInException(session.getAuthority(), message, null);
    }
    // A missing error_code comes through as null, which of treats as an empty code.
    throw UnityCatalogException.of(res.statusCode(), body.path("error_code").asText(null), message);
  }

  private static JsonNode parse(final @Nullable String aBody) {
    try {
      // A null or blank body gives an empty object, so the path lookups in send fall back to their
      // defaults.
      return aBody == null || aBody.isBlank() ? AbstractOAuthTokenSource.MAPPER.createObjectNode()
          : AbstractOAuthTokenSource.MAPPER.readTree(aBody);
    }
    catch (final IOException e) {
      // An unparsable body, such as an HTML error page, also becomes an empty object; the status
      // code alone then decides.
      return AbstractOAuthTokenSource.MAPPER.createObjectNode();
    }
  }
}
