/*
 * Reads Delta table versions and rows straight from S3 with credentials vended per table. snapshot
 * lists the table's _delta_log and replays the newest checkpoint at or below the wanted version,
 * then the later JSON commits. From that it derives the live data files, schema, physical names
 * and partition columns. read fetches each live Parquet file whole and passes projected rows to a
 * RowSink, taking partition values from the log. Both go through s3, which caches one client per
 * table id until shortly before its credentials expire; close drops them all.
 */
package net.ralsania.datatable.provider.databricks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dev.hardwood.InputFile;
import dev.hardwood.reader.ParquetFileReader;
import dev.hardwood.reader.RowReader;
import dev.hardwood.row.PqList;
import dev.hardwood.row.PqMap;
import dev.hardwood.row.PqStruct;
import dev.hardwood.schema.ColumnProjection;
import dev.hardwood.schema.SchemaNode;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jspecify.annotations.Nullable;

import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * Reads Delta tables straight from their S3 storage with the temporary credentials Unity Catalog vends: the
 * Delta log (JSON commits) gives the data files of a version, the Parquet files give the rows.
 */
public class DeltaTableReader {
  /**
   * A log file name is a zero-padded 20-digit version followed by .json or .checkpoint.parquet,
   * e.g. 00000000000000000010.json. _last_checkpoint and other names do not match and are skipped.
   */
  private static final Pattern LOG_FILE = Pattern.compile("(\\d{20})\\.(json|checkpoint\\.parquet)");
  private static final Pattern S3_URL = Pattern.compile("s3a?://([^/]+)/?(.*)");

  private final DatabricksSession session;
  /**
   * Maps a table id, as text, to its current client. s3 replaces entries and close empties the
   * map.
   */
  private final Map<String, Storage> storages = new ConcurrentHashMap<>();

  /** An S3 client holding the credentials vended for one table. */
  private record Storage(S3Client s3, Instant expires) {
  }

  /** The files, columns and physical column names of one version of a table. */
  record Snapshot(DeltaSnapshotInfo info, List<JsonNode> files, Map<String, String> physicalNames,
                  Set<String> partitionColumns)
  {
  }

  /** Takes the values of one row, in the order of the columns read. */
  @FunctionalInterface
  interface RowSink {
    /**
     * read fills a new array for every row, so the sink may keep it.
     */
    void accept(@Nullable Object[] aRow) throws IOException;
  }

  DeltaTableReader(final DatabricksSession aSession) {
    session = aSession;
  }

  /** @param aVersion the version, null for the latest */
  public DeltaSnapshotInfo snapshotInfo(final TableInfo aTable, final @Nullable Long aVersion) throws IOException {
    return snapshot(aTable, aVersion).info();
  }

  Snapshot snapshot(final TableInfo aTable, final @Nullable Long aVersion) throws IOException {
    try {
      return readSnapshot(aTable, aVersion);
    }
    catch (final SdkException e) {
      throw new IOException("Reading the Delta log of " + aTable.fullName() + " failed: " + e.getMessage(), e);
    }
  }

  private Snapshot readSnapshot(final TableInfo aTable, final @Nullable Long aVersion) throws IOException {
    final String[] loc = location(aTable.storageLocation());
    final String logPrefix = loc[1] + "_delta_log/";
    final S3Client s3 = s3(aTable);
    final TreeSet<Long> versions = new TreeSet<>();
    final TreeSet<Long> checkpoints = new TreeSet<>();
    // The paginator walks every page of the listing, so a long log is listed in full.
    for (final S3Object o : s3.listObjectsV2Paginator(b -> b.bucket(loc[0]).prefix(logPrefix)).contents()) {
      // Keys are matched relative to the log prefix, so a file in a subfolder, whose rest contains
      // "/", never matches.
      final Matcher m = LOG_FILE.matcher(o.key().substring(logPrefix.length()));
      if (m.matches()) {
        (m.group(2).equals("json") ? versions : checkpoints).add(Long.valueOf(m.group(1)));
      }
    }
    if (versions.isEmpty() && checkpoints.isEmpty()) {
      throw new IOException("No Delta log found for " + aTable.fullName() + " at " + aTable.storageLocation());
    }
    // The latest version is the highest commit or checkpoint number found. -1 only applies when
    // its set is empty, and at least one set is non-empty here. Example: commits 0 to 12 give 12,
    // and asking for version 15 then fails below.
    final long latest = Math.max(versions.isEmpty() ? -1 : versions.last(),
        checkpoints.isEmpty() ? -1 : checkpoints.last());
    final long version = aVersion == null ? latest : aVersion;
    if (version > latest) {
      throw new IOException("Version " + version + " of " + aTable.fullName() + " does not exist; the latest is "
          + latest + ".");
    }
    // Holds the live files keyed by path, in the order they were added. A remove drops the entry.
    // Re-adding a path that is still present replaces the action but keeps its place.
    final Map<String, JsonNode> files = new LinkedHashMap<>();
    // A one-element array lets the static apply, also called from a lambda, replace the latest
    // metaData action.
    final JsonNode[] meta = new JsonNode[1];
    // Replay starts at the newest checkpoint not after the wanted version. Example: with
    // checkpoints 10 and 20 and version 15, checkpoint 10 is read, then commits 11 to 15.
    final Long checkpoint = checkpoints.floor(version);
    if (checkpoint != null) {
      final byte[] data = s3.getObjectAsBytes(b -> b.bucket(loc[0]).key(logPrefix + "%020d.checkpoint.parquet"
          .formatted(checkpoint))).asByteArray();
      try (ParquetFileReader file = ParquetFileReader.open(InputFile.of(ByteBuffer.wrap(data)));
           RowReader rows = file.buildRowReader().projection(ColumnProjection.columns("add", "metaData")).build())
      {
        while (rows.hasNext()) {
          rows.next();
          for (final String kind : List.of("add", "metaData")) {
            if (!rows.isNull(kind)) {
              // Checkpoint values are converted to the JSON shape of commit actions, so apply
              // treats both sources alike.
              apply(kind, json(rows.getValue(kind)), files, meta);
            }
          }
        }
      }
    }
    // Every commit after the checkpoint, or from 0 without one, up to the wanted version must
    // still be listed. A gap makes that version unreadable rather than being skipped over.
    for (long v = checkpoint == null ? 0 : checkpoint + 1; v <= version; v++) {
      if (!versions.contains(v)) {
        throw new IOException("The Delta log of " + aTable.fullName() + " no longer holds version " + v
            + "; version " + version + " cannot be read.");
      }
      final String key = logPrefix + "%020d.json".formatted(v);
      final String commit = new String(s3.getObjectAsBytes(b -> b.bucket(loc[0]).key(key)).asByteArray(),
          StandardCharsets.UTF_8);
      // A commit holds one JSON object per line, and each top-level key names an action kind.
      for (final String line : commit.split("\n")) {
        if (!line.isBlank()) {
          AbstractOAuthTokenSource.MAPPER.readTree(line).properties()
                                         .forEach(e -> apply(e.getKey(), e.getValue(), files, meta));
        }
      }
    }
    // Without any metaData action in the replayed range there is no schema to read the columns
    // from.
    if (meta[0] == null) {
      throw new IOException("The Delta log of " + aTable.fullName() + " holds no table schema.");
    }
    final List<DeltaSnapshotInfo.Column> columns = new ArrayList<>();
    final Map<String, String> physical = new HashMap<>();
    for (final JsonNode field : AbstractOAuthTokenSource.MAPPER.readTree(meta[0].path("schemaString").asText())
                                                                .path("fields"))
    {
      final String name = field.path("name").asText();
      final JsonNode type = field.path("type");
      // A primitive type is a JSON string such as "long". Struct, array and map types are objects
      // whose type field names the kind.
      final String typeName = type.isTextual() ? type.asText() : type.path("type").asText();
      // Only primitive types other than binary and variant are shown; every other column gets a
      // reason instead.
      final boolean shown = type.isTextual() && !Set.of("binary", "variant").contains(typeName);
      columns.add(new DeltaSnapshotInfo.Column(name, typeName,
          shown ? null : "A " + typeName + " column cannot be shown in a table."));
      // With column mapping, data files use the physical name from the field metadata; otherwise
      // the logical name is used.
      physical.put(name, field.path("metadata").path("delta.columnMapping.physicalName").asText(name));
    }
    // Kept boxed so it can become null. Once one file lacks stats or numRecords, the total stays
    // unknown. Example: files with 100 and 50 records give 150, and a third without stats turns
    // the result into null.
    Long rows = 0L;
    long size = 0;
    for (final JsonNode add : files.values()) {
      size += add.path("size").asLong();
      final JsonNode stats = add.hasNonNull("stats")
          ? AbstractOAuthTokenSource.MAPPER.readTree(add.get("stats").asText()) : null;
      rows = rows == null || stats == null || !stats.has("numRecords") ? null : rows + stats.get("numRecords").asLong();
    }
    final Set<String> partitions = new TreeSet<>();
    meta[0].path("partitionColumns").forEach(p -> partitions.add(p.asText()));
    return new Snapshot(new DeltaSnapshotInfo(version, List.copyOf(columns), rows, files.size(), size),
        List.copyOf(files.values()), physical, partitions);
  }

  /** Applies one action of the log: a file added or removed, or the table's metadata. */
  private static void apply(final String aKind, final JsonNode aAction, final Map<String, JsonNode> aFiles,
                            final JsonNode[] aMeta)
  {
    switch (aKind) {
      // The key is the raw path as written in the log, so a later remove with the same text
      // matches it.
      case "add" -> aFiles.put(aAction.path("path").asText(), aAction);
      case "remove" -> aFiles.remove(aAction.path("path").asText());
      // A later metaData replaces an earlier one, so the newest schema wins.
      case "metaData" -> aMeta[0] = aAction;
      default -> { }
    }
  }

  /** A checkpoint value (struct, map, list or plain value) as JSON, in the form the JSON commits have. */
  private static JsonNode json(final @Nullable Object aValue) {
    if (aValue instanceof final PqStruct struct) {
      final ObjectNode res = AbstractOAuthTokenSource.MAPPER.createObjectNode();
      for (int i = 0; i < struct.getFieldCount(); i++) {
        // Null struct fields are left out rather than written as JSON nulls.
        if (!struct.isNull(i)) {
          res.set(struct.getFieldName(i), json(struct.getValue(i)));
        }
      }
      return res;
    }
    if (aValue instanceof final PqMap map) {
      final ObjectNode res = AbstractOAuthTokenSource.MAPPER.createObjectNode();
      map.getEntries().forEach(e -> res.set(String.valueOf(e.getKey()), json(e.isValueNull() ? null : e.getValue())));
      return res;
    }
    if (aValue instanceof final PqList list) {
      final ArrayNode res = AbstractOAuthTokenSource.MAPPER.createArrayNode();
      list.values().forEach(v -> res.add(json(v)));
      return res;
    }
    return AbstractOAuthTokenSource.MAPPER.valueToTree(aValue);
  }

  /** Reads at most aLimit rows (null: all) of aColumns from the data files of aSnapshot. */
  void read(final TableInfo aTable, final Snapshot aSnapshot, final List<DeltaSnapshotInfo.Column> aColumns,
            final @Nullable Long aLimit, final RowSink aSink)
      throws IOException
  {
    try {
      readRows(aTable, aSnapshot, aColumns, aLimit, aSink);
    }
    catch (final SdkException e) {
      throw new IOException("Reading the data of " + aTable.fullName() + " failed: " + e.getMessage(), e);
    }
  }

  private void readRows(final TableInfo aTable, final Snapshot aSnapshot, final List<DeltaSnapshotInfo.Column> aColumns,
                        final @Nullable Long aLimit, final RowSink aSink)
      throws IOException
  {
    final String[] loc = location(aTable.storageLocation());
    // names holds the physical name of every requested column, in order. fromFile holds only the
    // non-partition ones, because those are the columns the Parquet files store.
    final List<String> names = aColumns.stream().map(c -> aSnapshot.physicalNames().get(c.name())).toList();
    final String[] fromFile = aColumns.stream().filter(c -> !aSnapshot.partitionColumns().contains(c.name()))
        .map(c -> aSnapshot.physicalNames().get(c.name())).toArray(String[]::new);
    // left counts down across all files, so the limit applies to the whole table rather than to
    // each file; Long.MAX_VALUE means no limit.
    long left = aLimit == null ? Long.MAX_VALUE : aLimit;
    for (final JsonNode add : aSnapshot.files()) {
      // Stops before fetching another file once the limit is used up.
      if (left <= 0) {
        return;
      }
      // Rows of earlier files may already have reached the sink when this throws.
      if (add.hasNonNull("deletionVector")) {
        throw new IOException(aTable.fullName() + " has deleted rows recorded in deletion vectors, which "
            + "cannot be read here.");
      }
      final String path = add.path("path").asText();
      // An absolute path names its own bucket. A relative one is URL-encoded in the log and
      // resolved under the table location. A literal + is escaped to %2B first, because URLDecoder
      // would otherwise turn it into a space; e.g. p=a%20b/x.parquet becomes p=a b/x.parquet.
      final String[] obj = path.contains("://") ? location(path)
          : new String[] {loc[0], loc[1] + URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8)};
      final byte[] data = s3(aTable).getObjectAsBytes(b -> b.bucket(obj[0]).key(obj[1])).asByteArray();
      try (ParquetFileReader file = ParquetFileReader.open(InputFile.of(ByteBuffer.wrap(data)));
           RowReader rows = file.buildRowReader()
                                .projection(fromFile.length == 0 ? ColumnProjection.all()
                                    : ColumnProjection.columns(fromFile))
                                .build())
      {
        // These are the top-level columns this file really has; a requested column that the file
        // lacks is left null.
        final Set<String> inFile = file.getFileSchema().getRootNode().children().stream()
                                       .map(SchemaNode::name).collect(Collectors.toSet());
        while (left > 0 && rows.hasNext()) {
          rows.next();
          final @Nullable Object[] row = new Object[names.size()];
          for (int i = 0; i < row.length; i++) {
            final String name = names.get(i);
            if (aSnapshot.partitionColumns().contains(aColumns.get(i).name())) {
              // Partition values come from the add action, as text and keyed by physical name; a
              // missing value gives null.
              row[i] = add.path("partitionValues").path(name).asText(null);
            }
            else if (inFile.contains(name) && !rows.isNull(name)) {
              row[i] = rows.getValue(name);
            }
          }
          aSink.accept(row);
          left--;
        }
      }
    }
  }

  /** Bucket and key prefix (empty or ending in "/") of an S3 URL. */
  private static String[] location(final @Nullable String aUrl) throws IOException {
    // A null URL is matched as empty text, so it fails with the same IOException.
    final Matcher m = S3_URL.matcher(aUrl == null ? "" : aUrl);
    if (!m.matches()) {
      throw new IOException("Not an S3 location: " + aUrl);
    }
    final String key = m.group(2);
    return new String[] {m.group(1), key.isEmpty() || key.endsWith("/") ? key : key + "/"};
  }

  /** The S3 client for the table, with fresh credentials once the vended ones are about to expire. */
  private S3Client s3(final TableInfo aTable) throws IOException {
    final String id = String.valueOf(aTable.tableId());
    final Storage known = storages.get(id);
    // A cached client is reused only while its credentials stay valid for at least another 60
    // seconds.
    if (known != null && Instant.now().plusSeconds(60).isBefore(known.expires())) {
      return known.s3();
    }
    // Credentials are requested by table id from the catalog client of the same session.
    final JsonNode cred = session.getCatalogClient().temporaryTableCredentials(id);
    final JsonNode aws = cred.path("aws_temp_credentials");
    if (!aws.hasNonNull("access_key_id")) {
      throw new IOException("Unity Catalog vended no S3 credentials for " + aTable.fullName() + ".");
    }
    final X509TrustManager tm = session.getS3TrustManager();
    // The region is fixed at us-east-1. Without an endpoint override, cross-region access below
    // lets the client reach buckets in other regions.
    final S3ClientBuilder b = S3Client.builder()
        .region(Region.US_EAST_1)
        .credentialsProvider(StaticCredentialsProvider.create(AwsSessionCredentials.create(
            aws.get("access_key_id").asText(), aws.path("secret_access_key").asText(),
            aws.path("session_token").asText())))
        .httpClientBuilder(tm == null ? ApacheHttpClient.builder()
            : ApacheHttpClient.builder().tlsTrustManagersProvider(() -> new TrustManager[] {tm}));
    final URI endpoint = session.getS3EndpointOverride();
    if (endpoint != null) {
      // A custom endpoint is addressed path-style, with the bucket in the path rather than the
      // host name.
      b.endpointOverride(endpoint).forcePathStyle(true);
    }
    else {
      b.crossRegionAccessEnabled(true);
    }
    final Storage fresh = new Storage(b.build(), cred.hasNonNull("expiration_time")
        ? Instant.ofEpochMilli(cred.get("expiration_time").asLong()) : Instant.now().plusSeconds(900));
    final Storage old = storages.put(id, fresh);
    // The replaced client is closed once the new one is stored.
    if (old != null) {
      old.s3().close();
    }
    return fresh.s3();
  }

  /** Closes the S3 clients; later reads vend new credentials. */
  void close() {
    // removeIf closes each client while emptying the map, so the next s3 call vends new
    // credentials.
    storages.values().removeIf(s -> {
      s.s3().close();
      return true;
    });
  }
}
