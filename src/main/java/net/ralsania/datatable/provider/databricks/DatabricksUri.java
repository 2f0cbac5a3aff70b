package net.ralsania.datatable.provider.databricks;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import org.jspecify.annotations.Nullable;

/**
 * Addresses a schema (a library) or a table (a member) of a workspace:
 * {@code databricks://<workspace authority>/<catalog>/<schema>[/<table>][?version=&limit=&columns=a,b]}.
 *
 * @param columns the columns to read; empty for all
 */
public record DatabricksUri(String authority, String catalog, String schema, @Nullable String table,
                            @Nullable Long version, @Nullable Long limit, List<String> columns)
{
  public static final String SCHEME = "databricks";

  public DatabricksUri {
    // Stores an unmodifiable copy, so the record cannot be changed through the caller's list;
    // List.copyOf throws NullPointerException on a null list or a null entry.
    columns = List.copyOf(columns);
  }

  public static boolean isDatabricks(final URI aUri) {
    return SCHEME.equalsIgnoreCase(aUri.getScheme());
  }

  public static DatabricksUri library(final String aAuthority, final String aCatalog, final String aSchema) {
    return new DatabricksUri(aAuthority, aCatalog, aSchema, null, null, null, List.of());
  }

  /** @throws IllegalArgumentException aUri names no Databricks schema or table */
  public static DatabricksUri parse(final URI aUri) {
    final String path = aUri.getPath();
    // getPath is already decoded, and one leading slash is dropped before splitting. Example:
    // /main/sales/orders gives [main, sales, orders]. A trailing slash vanishes in split, while a
    // doubled slash leaves an empty segment that the check below rejects.
    final String[] parts = path == null ? new String[0] : path.substring(path.startsWith("/") ? 1 : 0).split("/");
    // Two segments address a schema and three a table. Fewer or more segments, an empty segment, a
    // missing authority or another scheme all fail.
    if (!isDatabricks(aUri) || aUri.getRawAuthority() == null || parts.length < 2 || parts.length > 3
        || Arrays.stream(parts).anyMatch(String::isEmpty))
    {
      throw new IllegalArgumentException("Not a Databricks schema or table address: " + aUri);
    }
    Long version = null;
    Long limit = null;
    List<String> columns = List.of();
    if (aUri.getRawQuery() != null) {
      for (final String pair : aUri.getRawQuery().split("&")) {
        final int eq = pair.indexOf('=');
        // For a pair without "=", eq is -1, so the whole pair serves as both key and value.
        // Decoding turns + into a space.
        final String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        try {
          // Unknown keys are ignored, and a key given twice keeps its last value.
          switch (eq < 0 ? pair : pair.substring(0, eq)) {
            case "version" -> version = Long.valueOf(value);
            case "limit" -> limit = Long.valueOf(value);
            // An empty columns= means all columns. Names are split on commas after decoding, so a
            // name here cannot contain a comma.
            case "columns" -> columns = value.isEmpty() ? List.of() : List.of(value.split(","));
            default -> { }
          }
        }
        catch (final NumberFormatException e) {
          throw new IllegalArgumentException("Not a number in " + aUri + ": " + pair, e);
        }
      }
    }
    // The authority is kept raw, with any port, so toUri writes it back exactly as given.
    return new DatabricksUri(aUri.getRawAuthority(), parts[0], parts[1], parts.length == 3 ? parts[2] : null,
        version, limit, columns);
  }

  public boolean isMember() {
    return table != null;
  }

  public String fullName() {
    // Example: catalog main, schema sales and table orders give main.sales.orders; a schema alone
    // gives main.sales.
    return catalog + "." + schema + (table == null ? "" : "." + table);
  }

  public DatabricksUri member(final String aTable) {
    // The member drops any version, limit or columns this address carried.
    return new DatabricksUri(authority, catalog, schema, aTable, null, null, List.of());
  }

  public DatabricksUri withVersion(final @Nullable Long aVersion) {
    return new DatabricksUri(authority, catalog, schema, table, aVersion, limit, columns);
  }

  public DatabricksUri withLimit(final @Nullable Long aLimit) {
    return new DatabricksUri(authority, catalog, schema, table, version, aLimit, columns);
  }

  public DatabricksUri withColumns(final List<String> aColumns) {
    return new DatabricksUri(authority, catalog, schema, table, version, limit, aColumns);
  }

  public URI toUri() {
    final StringJoiner query = new StringJoiner("&");
    if (version != null) {
      query.add("version=" + version);
    }
    if (limit != null) {
      query.add("limit=" + limit);
    }
    if (!columns.isEmpty()) {
      query.add("columns=" + String.join(",", columns));
    }
    final List<String> path = new ArrayList<>(List.of(catalog, schema));
    if (table != null) {
      path.add(table);
    }
    try {
      return new URI(SCHEME + "://" + authority + new URI(null, null, "/" + String.join("/", path),
          query.length() == 0 ? null : query.toString(), null).getRawSchemeSpecificPart());
    }
    catch (final URISyntaxException e) {
      // A malformed authority surfaces as IllegalArgumentException, the same exception parse
      // throws.
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public String toString() {
    return toUri().toString();
  }
}
