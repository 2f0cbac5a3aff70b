/*
 * Runs a Databricks workspace server as a separate Java process, started once for the class and
 * shared through static fields. Each test signs in with a token source, browses Unity Catalog,
 * opens Delta tables through the ServiceLoader suppliers and checks refusals, the OIDC token
 * exchange and URI round trips. The suppliers are handed only a URI, so signIn registers the
 * session in DatabricksSessions before any table is opened. The refusals test shows that an
 * authority with no registered session is rejected with NotSignedInException.
 */
package net.ralsania.datatable.provider.databricks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.library.ILibraryProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Signs in to the workspace stand-in {@code stubs/DatabricksStubServer.java}, browses and opens tables. */
class DatabricksProviderTest {
  private static Process stub;
  private static URI workspace;
  private static String authority;

  @BeforeAll
  static void startStub() throws IOException {
    // Launches the server's source file with the java binary of the running JDK, passing port 0
    // and the data folder. Stderr is merged into stdout so the address line is read from one
    // stream.
    stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/DatabricksStubServer.java", "0", "stubs/databricks-data").redirectErrorStream(true).start();
    final BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
    String line;
    while ((line = out.readLine()) != null && !line.contains("http://")) {
      // launcher output
    }
    assertNotNull(line, "the stand-in did not start");
    workspace = URI.create(line.substring(line.indexOf("http://")).split(" ")[0]);
    authority = DatabricksSession.authorityOf(workspace);
  }

  @AfterAll
  static void stopStub() {
    stub.destroy();
  }

  private static DatabricksSession signIn(final TokenSource aTokens) {
    // The storage endpoint override points Delta file reads at the same server as the catalog
    // calls.
    final DatabricksSession session = DatabricksSession.builder(workspace, aTokens).s3EndpointOverride(workspace).build();
    DatabricksSessions.register(session);
    return session;
  }

  private static IDataTable open(final DatabricksUri aUri) throws IOException {
    // Asks the supplier for a provider able to read the URI as a table, then has that provider
    // read the same URI.
    return new DatabricksProviderSupplier().getProvider(aUri.toUri(), DatabricksProviderSupplier.FI_TABLE)
        .provide(aUri.toUri(), DatabricksProviderSupplier.FI_TABLE);
  }

  private static List<String> column(final IDataTable aTable, final int aColumn) {
    final List<String> res = new ArrayList<>();
    for (long r = 0; r < aTable.getRowCount(); r++) {
      res.add(aTable.getDataValue(r, aColumn).getValueAsString());
    }
    return res;
  }

  @Test
  void signInWithPatBrowseAndOpenTableWithLimitAndColumns() throws IOException {
    final UnityCatalogClient client = signIn(new PatTokenSource("dapi-test-token")).getCatalogClient();
    // Catalogs, schemas and tables are expected in the order the server lists them, not sorted.
    assertEquals(List.of("clinical", "sandbox"), client.listCatalogs());
    assertEquals(List.of("sdtm", "adam"), client.listSchemas("clinical"));
    assertEquals(List.of("dm", "ae", "vw_dm_adults"),
        client.listTables("clinical", "sdtm").stream().map(TableInfo::name).toList());

    // as the local manager does: the suppliers registered for ServiceLoader open the schema and the table
    final URI schema = DatabricksUri.library(authority, "clinical", "sdtm").toUri();
    final ILibraryProvider libraries = new DatabricksLibrarySupplier().getProvider(schema,
        DatabricksLibrarySupplier.FI_LIBRARY);
    // Opens the schema as a library with no options and picks member dm. It is expected to report
    // FI_TABLE, the file info open passes to the table supplier.
    final ILibraryMember dm = libraries.provideLibraryMembers(libraries.provide(schema,
        DatabricksLibrarySupplier.FI_LIBRARY, Map.of())).filter(m -> m.getName().equals("dm")).findFirst().orElseThrow();
    assertEquals(DatabricksProviderSupplier.FI_TABLE, dm.getFileInfo());
    // Asks for version 1, at most 5 rows, and the columns "usubjid" and "AGE". The lowercase name
    // still matches, and the result keeps the table's own spelling USUBJID.
    final IDataTable table = open(DatabricksUri.parse(dm.getUri()).withVersion(1L).withLimit(5L)
        .withColumns(List.of("usubjid", "AGE")));
    assertEquals(2, table.getMetaData().getColumnCount());
    assertEquals("USUBJID", table.getMetaData().getColumn(0).getName());
    assertEquals(List.of("1001", "1002", "1003", "1004", "1005"), column(table, 0));
    // version 1 still holds the first AGE values; the missing one stays missing
    assertEquals("34", column(table, 1).get(0));
    assertTrue(table.getDataValue(2, 1).isMissingOrInvalid());
  }

  @Test
  void latestVersionPartitionsAndUnshowableColumns() throws IOException {
    final DatabricksSession session = signIn(new PatTokenSource("dapi-test-token"));
    final TableInfo dmInfo = session.getCatalogClient().getTable("clinical", "sdtm", "dm");
    // A null version asks for the latest snapshot, which is expected to be version 2 with 6 rows
    // in 2 files.
    final DeltaSnapshotInfo latest = session.getTableReader().snapshotInfo(dmInfo, null);
    assertEquals(2, latest.version());
    assertEquals(6L, latest.rowCount());
    assertEquals(2, latest.fileCount());
    // version 2 rewrote the file of the first four subjects (AGE of 1001 and 1003 corrected)
    assertEquals(List.of("45", "29", "35", "51", "40", "67"),
        column(open(DatabricksUri.library(authority, "clinical", "sdtm").member("dm")), 2));

    final IDataTable ae = open(DatabricksUri.library(authority, "clinical", "sdtm").member("ae"));
    assertEquals(5, ae.getMetaData().getColumnCount(), "the array column AETAGS is left out");
    assertEquals(List.of("MILD", "MILD", "SEVERE"), column(ae, 4));
    // Boolean values come back as the strings "false" and "true".
    assertEquals(List.of("false", "false", "true"), column(ae, 3));
    // Requesting the left-out array column by name is refused outright instead of being dropped
    // silently.
    assertThrows(IOException.class, () -> open(DatabricksUri.library(authority, "clinical", "sdtm").member("ae")
        .withColumns(List.of("AETAGS"))));
  }

  @Test
  void refusals() throws IOException {
    // Built with a wrong token and never registered. The catalog call fails with
    // NotSignedInException, whose workspace equals the stub's authority.
    final DatabricksSession bad = DatabricksSession.builder(workspace, new PatTokenSource("wrong")).build();
    assertEquals(authority, assertThrows(NotSignedInException.class, () -> bad.getCatalogClient().listCatalogs())
        .getWorkspace());
    assertThrows(NotSignedInException.class,
        () -> open(DatabricksUri.library("127.0.0.2:1", "clinical", "sdtm").member("dm")));

    final DatabricksSession session = signIn(new PatTokenSource("dapi-test-token"));
    assertEquals(UnityCatalogException.Kind.NOT_FOUND, assertThrows(UnityCatalogException.class,
        () -> session.getCatalogClient().getTable("clinical", "sdtm", "nope")).getKind());
    // Collects tables from both schemas by name, since adsl lives in adam and dm in sdtm.
    final Map<String, TableInfo> tables = new java.util.HashMap<>();
    for (final String schema : List.of("sdtm", "adam")) {
      session.getCatalogClient().listTables("clinical", schema).forEach(t -> tables.put(t.name(), t));
    }
    // A null reason means the table can be opened. A view and a table with a row filter each carry
    // a reason naming the cause.
    assertNull(tables.get("dm").notOpenableReason());
    assertTrue(tables.get("vw_dm_adults").notOpenableReason().contains("view"));
    assertTrue(tables.get("adsl").notOpenableReason().contains("row filter"));
    final IOException tooNew = assertThrows(IOException.class,
        () -> open(DatabricksUri.library(authority, "clinical", "sdtm").member("dm").withVersion(7L)));
    assertTrue(tooNew.getMessage().contains("the latest is 2"), tooNew.getMessage());
  }

  @Test
  void simulatorSignInExchangesTheRealmToken() throws IOException {
    final int port;
    // Binding port 0 and closing the socket yields a port number for the OAuth callback listener.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // Follows redirects so one GET on the login URL runs the whole redirect chain through to the
    // local callback.
    final HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
    // The realm issuer is the workspace URI plus /realms/ralsania. The options hold the client id,
    // the callback host, port and path, the URL opener and the timeout.
    final OidcExchangeTokenSource tokens = new OidcExchangeTokenSource(workspace,
        URI.create(workspace + "/realms/ralsania"), new OAuthLoginOptions("ralsania-databrowser", "127.0.0.1", port,
        "/callback", url -> {
          try {
            browser.send(HttpRequest.newBuilder(url).build(), HttpResponse.BodyHandlers.discarding());
          }
          catch (final InterruptedException e) {
            // The opener may throw IOException but not InterruptedException, so the interrupt from
            // send is wrapped.
            throw new IOException(e);
          }
        }, OAuthLoginOptions.DEFAULT_TIMEOUT));
    // Before signIn, asking for a token fails with NotSignedInException.
    assertThrows(NotSignedInException.class, tokens::token);
    tokens.signIn();
    assertTrue(tokens.isSignedIn());
    // The token handed out is the exchanged workspace token, which the server prefixes with
    // "dbx-".
    assertTrue(tokens.token().startsWith("dbx-"));
    assertEquals(List.of("clinical", "sandbox"), signIn(tokens).getCatalogClient().listCatalogs());
  }

  @Test
  void uriRoundTripAndRefusal() {
    // The schema name contains a space, and the URI also carries a version, a limit and a column
    // list. Parsing its URI form must give back an equal object.
    final DatabricksUri uri = DatabricksUri.library("dbc-1.cloud.databricks.com", "main", "my schema").member("t1")
        .withVersion(3L).withLimit(10L).withColumns(List.of("A", "B"));
    assertEquals(uri, DatabricksUri.parse(uri.toUri()));
    // fullName joins catalog, schema and table with dots and keeps the space as it is.
    assertEquals("main.my schema.t1", uri.fullName());
    // A databricks URI with a single path segment is rejected, and so is a URI with any other
    // scheme.
    assertThrows(IllegalArgumentException.class, () -> DatabricksUri.parse(URI.create("databricks://host/only")));
    assertThrows(IllegalArgumentException.class, () -> DatabricksUri.parse(URI.create("https://host/a/b")));
  }
}
