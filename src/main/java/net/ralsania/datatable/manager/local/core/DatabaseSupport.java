/*
 * Manages JDBC connection profiles stored as JSON in a local folder, keeps one signed-in session
 * per profile, and offers each schema of a session as a library whose members are its tables. A
 * database URI carries the profile id as its authority and the URL-encoded schema and table as
 * path segments. parts and uri convert between the two forms, and every schema, table or key call
 * looks its session up by that id, so connect must come first. Opening a table builds a SELECT
 * ordered by a marked or primary key and reads it in pages of PAGE rows, optionally through a
 * separate repeatable-read connection that a Cleaner closes once the rows are unreachable. Key
 * markings live in keys.json, keyed by table URI, and driver calls go straight to the
 * JdbcDriverStore.
 */
package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.Cleaner;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.impl.library.AbstractDataTableLibrary;
import net.ralsania.datatable.impl.library.AbstractLibraryProvider;
import net.ralsania.datatable.impl.library.AbstractLibrarySupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.library.ILibraryProvider;
import net.ralsania.datatable.manager.database.DatabaseProfile;
import net.ralsania.datatable.manager.database.DatabaseSchemaInfo;
import net.ralsania.datatable.manager.database.IDatabaseConnectSupport;
import net.ralsania.datatable.manager.database.InstalledJdbcDriver;
import net.ralsania.datatable.manager.database.JdbcDriverEntry;
import net.ralsania.datatable.manager.database.UserKeyCheck;
import net.ralsania.datatable.manager.database.UserTableKey;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.values.DataValueBoolean;
import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.DataValueLong;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * The database side of the local engine: connection profiles and their sessions over JDBC, schemas
 * opened as libraries ({@code jdbc-db://profile/schema}), tables ({@code jdbc-db://profile/schema/table})
 * read page by page in the order of their key, user table keys and the JDBC driver store.
 */
public final class DatabaseSupport implements IDatabaseConnectSupport {
    /** System property: the folder of profiles, key markings and drivers. */
    public static final String PROPERTY_DIRECTORY = DatabaseSupport.class.getName() + ".directory";
    /** System property: the Maven repository the driver catalogue downloads from. */
    public static final String PROPERTY_DRIVER_REPOSITORY = DatabaseSupport.class.getName() + ".driverRepository";
    /**
     * Compared case-insensitively by isDatabaseUri and written in lowercase by uri.
     */
    public static final String SCHEME = "jdbc-db";
    public static final FileInfo FI_SCHEMA = FileInfo.createFor("", "Database Schema", "42a793f3-df6e-49f5-8f3f-a4b78ed42620");
    /**
     * The FileInfo every table member reports.
     */
    public static final FileInfo FI_TABLE = FileInfo.createFor("", "Database Table", "4aeff576-3ea1-4700-98da-110772d82b6a");
    /**
     * Rows per page: each load fetches at most this many rows, and Rows.get maps index i to page i
     * / PAGE, so index 1234 falls in page 2 at position 234.
     */
    static final int PAGE = 500;
    /**
     * Upper bound on the duplicate key groups checkUserTableKey reads; it is passed on in the
     * UserKeyCheck so the caller can tell a capped count from an exact one.
     */
    static final int KEY_CHECK_LIMIT = 1000;

    /**
     * Shared Jackson mapper that reads and writes profiles.json and keys.json.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Closes the snapshot connections of opened tables once their Rows object is unreachable.
     */
    private static final Cleaner CLEANER = Cleaner.create();

    /** A signed-in profile; {@code props} (with the secret) is kept only for snapshot connections. */
    private record Session(DatabaseProfile profile, Driver driver, @Nullable Properties props, Connection connection,
            List<Connection> snapshots) {
        /**
         * True for the dialects whose schemas the driver reports as JDBC catalogs; for them the
         * schema name goes into the catalog argument of metadata calls, and listSchemas reads
         * getCatalogs.
         */
        boolean catalogs() {
            return Set.of("mysql", "mariadb").contains(profile.dialect().toLowerCase(Locale.ROOT));
        }

        /** Catalog and schema pattern of the metadata calls for a schema. */
        @Nullable String catalog(String aSchema) {
            // Together with schema(): for a catalog dialect, catalog("s") is "s" and schema("s")
            // is null; for every other dialect it is the other way round.
            return catalogs() ? aSchema : null;
        }

        @Nullable String schema(String aSchema) {
            return catalogs() ? null : aSchema;
        }
    }

    /**
     * Form of a key marking in keys.json; checkedAt is in epoch milliseconds and is null when the
     * marking was stored without a check.
     */
    private record StoredKey(List<String> columns, boolean verified, @Nullable Long checkedAt) {
    }

    /**
     * Holds profiles.json, keys.json and the drivers subfolder.
     */
    private final Path folder;
    private final JdbcDriverStore drivers;
    /**
     * Signed-in sessions by profile id; a concurrent map because connect and disconnect change it
     * without holding the instance lock.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /**
     * Registers schema URIs with the library framework; every URI it accepts is served by the
     * single provider below.
     */
    final AbstractLibrarySupplier libraries = new AbstractLibrarySupplier(List.of(FI_SCHEMA)) {
        @Override
        public boolean canProvideFor(URI aUri, @Nullable FileInfo aFileInfo) {
            return FI_SCHEMA.equals(aFileInfo) || aFileInfo == null && isDatabaseUri(aUri) && parts(aUri).length == 2;
        }

        @Override
        public ILibraryProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
            return provider;
        }
    };

    public DatabaseSupport() {
        // The system property wins; the default is a database folder under the user's home, and an
        // unset user.home falls back to a path relative to the working directory.
        folder = Path.of(System.getProperty(PROPERTY_DIRECTORY,
                Path.of(System.getProperty("user.home", ""), ".ralsaniaDataBrowser", "database").toString()));
        drivers = new JdbcDriverStore(folder.resolve("drivers"));
    }

    static boolean isDatabaseUri(URI aUri) {
        return SCHEME.equalsIgnoreCase(aUri.getScheme());
    }

    /** Profile id, schema and, for a table, the table of a database URI. */
    static String[] parts(URI aUri) {
        // Uses the raw path so that an encoded slash inside a schema or table name does not split
        // a segment before decoding.
        String path = Objects.requireNonNullElse(aUri.getRawPath(), "");
        List<String> res = new ArrayList<>();
        // The authority, which is the profile id, always comes first and is empty when absent, so
        // the result has at least one element.
        res.add(Objects.requireNonNullElse(aUri.getAuthority(), ""));
        for (String s : path.isEmpty() ? new String[0] : path.substring(1).split("/", -1)) {
            // URLDecoder turns '+' into a space, so a literal plus is escaped again first: "a+b"
            // stays "a+b", while "a%20b" becomes "a b".
            res.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return res.toArray(String[]::new);
    }

    static URI uri(String aProfileId, String aSchema, @Nullable String aTable) {
        // The profile id goes in unencoded as the authority; only schema and table are encoded,
        // which keeps the result readable by parts.
        return URI.create(SCHEME + "://" + aProfileId + "/" + encode(aSchema) + (aTable != null ? "/" + encode(aTable) : ""));
    }

    private static String encode(String aSegment) {
        // URLEncoder writes a space as '+', which parts would keep as a literal plus; using %20
        // instead makes "my table" encode to "my%20table" and decode back unchanged.
        return URLEncoder.encode(aSegment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // --- profiles ---

    @Override
    public synchronized List<DatabaseProfile> getProfiles() throws IOException {
        // Read from disk on every call, so each caller sees the last write; a missing file means
        // there are no profiles.
        Path f = folder.resolve("profiles.json");
        return Files.exists(f) ? List.of(JSON.readValue(f.toFile(), DatabaseProfile[].class)) : List.of();
    }

    private DatabaseProfile profile(String aProfileId) throws IOException {
        return getProfiles().stream().filter(p -> p.id().equals(aProfileId)).findFirst()
                .orElseThrow(() -> new IOException("There is no database connection \"" + aProfileId + "\"."));
    }

    /** Saves the profile; a new one (blank id) gets an id made from its name. */
    @Override
    public synchronized DatabaseProfile saveProfile(DatabaseProfile aProfile) throws IOException {
        List<DatabaseProfile> all = new ArrayList<>(getProfiles());
        DatabaseProfile p = aProfile;
        if (p.id().isBlank()) {
            // Slug from the name: "Sales DB (EU)" lowercases to "sales db (eu)", each run of other
            // characters becomes one hyphen giving "sales-db-eu-", and one leading or trailing
            // hyphen is trimmed, leaving "sales-db-eu".
            String base = p.name().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
            // A name with no letters or digits, such as "***", leaves an empty slug, so the id
            // falls back to "db".
            base = base.isEmpty() ? "db" : base;
            String id = base;
            // Counts up from 2 until the id is unused: with "sales-db-eu" taken, the id becomes
            // "sales-db-eu-2", then "sales-db-eu-3", and so on.
            for (int n = 2; profileIds(all).contains(id); n++) {
                id = base + "-" + n;
            }
            p = new DatabaseProfile(id, p.name(), p.dialect(), p.url(), p.user(), p.driverProperties(), p.driverId(),
                    p.consistentSnapshot());
        }
        String id = p.id();
        // A profile with the same id is replaced rather than duplicated; the saved profile moves
        // to the end of the list.
        all.removeIf(x -> x.id().equals(id));
        all.add(p);
        write("profiles.json", all);
        return p;
    }

    private static Set<String> profileIds(List<DatabaseProfile> aProfiles) {
        return aProfiles.stream().map(DatabaseProfile::id).collect(Collectors.toSet());
    }

    @Override
    public synchronized void removeProfile(String aProfileId) throws IOException {
        // Closes the session before the profile is removed, so no connection outlives its profile.
        disconnect(aProfileId);
        List<DatabaseProfile> all = new ArrayList<>(getProfiles());
        all.removeIf(x -> x.id().equals(aProfileId));
        write("profiles.json", all);
        Map<String, StoredKey> keys = keys();
        // Drops the key markings of the profile's tables by the URI prefix that uri() writes for
        // this profile.
        keys.keySet().removeIf(k -> k.startsWith(SCHEME + "://" + aProfileId + "/"));
        write("keys.json", keys);
    }

    private void write(String aFile, Object aValue) throws IOException {
        // The folder is created on the first write, since reads treat a missing file as empty.
        Files.createDirectories(folder);
        JSON.writerWithDefaultPrettyPrinter().writeValue(folder.resolve(aFile).toFile(), aValue);
    }

    @Override
    public List<String> getDialects() {
        return List.of("databricks", "mariadb", "mysql", "oracle", "postgresql");
    }

    // --- sessions ---

    @Override
    public void connect(String aProfileId, char @Nullable [] aSecret) throws IOException {
        DatabaseProfile p = profile(aProfileId);
        Driver d = drivers.driverFor(p.dialect(), p.driverId());
        Properties props = new Properties();
        props.putAll(p.driverProperties());
        if (p.user() != null) {
            props.setProperty("user", p.user());
        }
        // The secret becomes a String among the driver properties; a null secret leaves any
        // password already in the profile's driver properties.
        if (aSecret != null) {
            props.setProperty("password", new String(aSecret));
        }
        // The new connection is opened before the old session is dropped, so a failed sign-in
        // leaves an existing session as it was.
        Connection c = open(d, p.url(), props);
        disconnect(aProfileId);
        // The properties, secret included, are kept only for consistent-snapshot profiles, because
        // open needs them to start one extra connection per opened table.
        sessions.put(aProfileId, new Session(p, d, p.consistentSnapshot() ? props : null, c, new CopyOnWriteArrayList<>()));
    }

    private static Connection open(Driver aDriver, String aUrl, Properties aProps) throws IOException {
        try {
            Connection c = aDriver.connect(aUrl, aProps);
            // Driver.connect returns null for a URL the driver does not accept; that case is
            // turned into an error here.
            if (c == null) {
                throw new IOException("The driver " + aDriver.getClass().getName() + " does not take the URL " + aUrl + ".");
            }
            return c;
        } catch (SQLException ex) {
            throw failure(ex);
        }
    }

    /** A database failure; the SQL exception stays the cause, for the error mapping. */
    private static IOException failure(SQLException aEx) {
        return new IOException(aEx.getMessage(), aEx);
    }

    @Override
    public void disconnect(String aProfileId) {
        // Removed first, so session() calls fail as not signed in while the connections are still
        // closing.
        Session s = sessions.remove(aProfileId);
        if (s != null) {
            // Closes the main connection and every snapshot connection; a failure is only logged
            // at DEBUG level, so disconnect never throws and each connection still gets its close
            // attempt.
            for (Connection c : Stream.concat(Stream.of(s.connection()), s.snapshots().stream()).toList()) {
                try {
                    c.close();
                } catch (SQLException ex) {
                    System.getLogger(DatabaseSupport.class.getName()).log(System.Logger.Level.DEBUG, "Closing failed.", ex);
                }
            }
        }
    }

    @Override
    public boolean isConnected(String aProfileId) {
        return sessions.containsKey(aProfileId);
    }

    private Session session(String aProfileId) throws IOException {
        Session s = sessions.get(aProfileId);
        if (s == null) {
            String msg = "The database connection \"" + aProfileId + "\" is not signed in.";
            // The cause carries SQL state 08003, the standard state for a connection that does not
            // exist, so error mapping can tell a missing sign-in apart from other failures.
            throw new IOException(msg, new SQLNonTransientConnectionException(msg, "08003"));
        }
        return s;
    }

    @Override
    public List<DatabaseSchemaInfo> listSchemas(String aProfileId) throws IOException {
        Session s = session(aProfileId);
        List<DatabaseSchemaInfo> res = new ArrayList<>();
        // One connection per session is shared across threads, so every metadata or query use
        // locks on it.
        synchronized (s.connection()) {
            DatabaseMetaData md = meta(s);
            // In both result sets the first column holds the catalog or schema name.
            try (ResultSet rs = s.catalogs() ? md.getCatalogs() : md.getSchemas()) {
                while (rs.next()) {
                    res.add(new DatabaseSchemaInfo(rs.getString(1), uri(aProfileId, rs.getString(1), null)));
                }
            } catch (SQLException ex) {
                throw failure(ex);
            }
        }
        return res;
    }

    private static DatabaseMetaData meta(Session aSession) throws IOException {
        try {
            return aSession.connection().getMetaData();
        } catch (SQLException ex) {
            throw failure(ex);
        }
    }

    // --- schemas as libraries ---

    private static final class Library extends AbstractDataTableLibrary {
        Library(String aName, String aLabel, URI aUri) {
            super(aName, aLabel, aUri);
        }

        @Override
        public String getType() {
            return "Database";
        }

        @Override
        public FileInfo getFileInfo() {
            return FI_SCHEMA;
        }
    }

    private record Member(IDataTableLibrary library, String name, String label) implements ILibraryMember {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public URI getUri() {
            String[] p = parts(library.getUri());
            return uri(p[0], p[1], name);
        }

        @Override
        public FileInfo getFileInfo() {
            return FI_TABLE;
        }
    }

    /**
     * The one provider behind the libraries supplier; each call finds its session from the profile
     * id in the URI.
     */
    private final ILibraryProvider provider = new AbstractLibraryProvider() {
        @Override
        public List<FileInfo> getSupportedFileInfos() {
            return List.of(FI_SCHEMA);
        }

        @Override
        public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
            return List.of();
        }

        @Override
        public IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
            String[] p = parts(aUri);
            if (p.length != 2 || p[1].isEmpty()) {
                throw new IOException(aUri + " names no database schema.");
            }
            // Named after the schema and labelled with the profile name; session() fails when the
            // profile is not signed in.
            return new Library(p[1], session(p[0]).profile().name(), aUri);
        }

        @Override
        public IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties)
                throws IOException {
            return provide(aUri, aFileInfo);
        }

        @Override
        public Stream<? extends ILibraryMember> provideLibraryMembers(IDataTableLibrary aLibrary) throws IOException {
            String[] p = parts(aLibrary.getUri());
            Session s = session(p[0]);
            List<Member> res = new ArrayList<>();
            synchronized (s.connection()) {
                // "%" matches every table name, and the type filter keeps tables, views and their
                // system and materialized kinds; REMARKS becomes the label and may be null.
                try (ResultSet rs = meta(s).getTables(s.catalog(p[1]), s.schema(p[1]), "%",
                        new String[] {"TABLE", "VIEW", "MATERIALIZED VIEW", "SYSTEM TABLE", "SYSTEM VIEW"})) {
                    while (rs.next()) {
                        res.add(new Member(aLibrary, rs.getString("TABLE_NAME"), rs.getString("REMARKS")));
                    }
                } catch (SQLException ex) {
                    throw failure(ex);
                }
            }
            return res.stream();
        }

        @Override
        public Stream<? extends DataTableColumnMeta> provideLibraryMemberColumns(ILibraryMember aMember)
                throws IOException {
            // p[2] is the table name, present because Member.getUri builds the URI with a table.
            String[] p = parts(aMember.getUri());
            Session s = session(p[0]);
            synchronized (s.connection()) {
                // columns runs to the end inside the lock, so the returned stream is over a
                // finished list.
                return columns(s, p[1], p[2]).stream();
            }
        }
    };

    private static List<DataTableColumnMeta> columns(Session aSession, String aSchema, String aTable) throws IOException {
        List<DataTableColumnMeta> res = new ArrayList<>();
        // The table name is escaped so that '_' and '%' in it match only themselves, while "%"
        // takes every column.
        try (ResultSet rs = meta(aSession).getColumns(aSession.catalog(aSchema), aSession.schema(aSchema),
                likeEscaped(aSession, aTable), "%")) {
            while (rs.next()) {
                DataValueType t = type(rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"));
                String remarks = rs.getString("REMARKS");
                // The index is the 0-based position, read before the add; string columns take
                // their declared size as length, all other types a fixed 8.
                res.add(DataTableColumnMeta.builder().name(rs.getString("COLUMN_NAME")).index(res.size()).type(t)
                        .label(remarks == null || remarks.isBlank() ? null : remarks)
                        .length(t == DataValueType.STRING ? rs.getInt("COLUMN_SIZE") : 8).nativeType(rs.getString("TYPE_NAME"))
                        .build());
            }
        } catch (SQLException ex) {
            throw failure(ex);
        }
        return res;
    }

    /** The table name as a metadata pattern: its {@code _} and {@code %} taken literally. */
    private static String likeEscaped(Session aSession, String aTable) throws SQLException, IOException {
        // getSearchStringEscape gives the driver's escape for pattern arguments; if it is null or
        // empty, the name is passed as it stands.
        String e = meta(aSession).getSearchStringEscape();
        // The escape itself is doubled first so the escapes added next are not doubled as well:
        // with "\" the name "a_b%" becomes "a\_b\%".
        return e == null || e.isEmpty() ? aTable : aTable.replace(e, e + e).replace("_", e + "_").replace("%", e + "%");
    }

    static DataValueType type(int aSqlType, int aPrecision, int aScale) {
        return switch (aSqlType) {
            case Types.BIT, Types.BOOLEAN -> DataValueType.BOOLEAN;
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT -> DataValueType.LONG;
            // Whole-number decimals of up to 18 digits fit a long: DECIMAL(10,0) becomes LONG,
            // while DECIMAL(19,0), DECIMAL(10,2) and a reported precision of 0 become DOUBLE.
            case Types.NUMERIC, Types.DECIMAL -> aScale == 0 && aPrecision > 0 && aPrecision <= 18 ? DataValueType.LONG
                    : DataValueType.DOUBLE;
            case Types.REAL, Types.FLOAT, Types.DOUBLE -> DataValueType.DOUBLE;
            // Dates, times, binary data and every other type are read as strings.
            default -> DataValueType.STRING;
        };
    }

    private static IDataValue value(ResultSet aRs, int aColumn, DataValueType aType) throws SQLException {
        IDataValue v = switch (aType) {
            case LONG -> new DataValueLong(aRs.getLong(aColumn));
            case DOUBLE -> new DataValueDouble(aRs.getDouble(aColumn));
            case BOOLEAN -> new DataValueBoolean(aRs.getBoolean(aColumn));
            default -> new DataValueString(Objects.requireNonNullElse(aRs.getString(aColumn), ""));
        };
        // getLong, getDouble and getBoolean return 0 or false for SQL NULL, so wasNull, checked
        // after the read, decides: a null number or boolean becomes an MIS missing value, and a
        // null string becomes the empty string.
        return aRs.wasNull() && aType != DataValueType.STRING ? new DataValueMissing(MissingValue.MIS) : v;
    }

    private static String quote(Session aSession, String aName) throws IOException {
        try {
            // A driver without identifier quoting returns a space here; stripping it leaves an
            // empty string, and the name is then used bare.
            String q = meta(aSession).getIdentifierQuoteString().strip();
            // Embedded quote characters are doubled: with '"' the name a"b becomes "a""b".
            return q.isEmpty() ? aName : q + aName.replace(q, q + q) + q;
        } catch (SQLException ex) {
            throw failure(ex);
        }
    }

    private static String quote(Session aSession, List<String> aNames) throws IOException {
        List<String> res = new ArrayList<>();
        for (String n : aNames) {
            res.add(quote(aSession, n));
        }
        return String.join(", ", res);
    }

    // --- tables ---

    /**
     * An opened table: its rows, read page by page, what the viewer is told about its paging, and the order
     * by its primary key.
     */
    record Opened(LocalTableData data, Map<String, Object> meta, DataTableOrder proposedOrder) {
    }

    /**
     * Opens a table: pages are ordered by its marked key (all columns breaking ties while the key is not
     * verified unique), else its primary key, else they come in the database's order.
     */
    Opened open(URI aUri) throws IOException {
        String[] p = parts(aUri);
        // Only three-part URIs with a non-empty table name can be opened.
        if (p.length != 3 || p[2].isEmpty()) {
            throw new IOException(aUri + " names no database table.");
        }
        Session s = session(p[0]);
        Map<String, Object> meta = new HashMap<>();
        synchronized (s.connection()) {
            List<DataTableColumnMeta> cols = columns(s, p[1], p[2]);
            // An empty column list covers both a missing table and one the user may not read.
            if (cols.isEmpty()) {
                throw new IOException("The table " + p[1] + "." + p[2] + " does not exist or may not be read.");
            }
            Set<String> names = cols.stream().map(DataTableColumnMeta::getName).collect(Collectors.toSet());
            List<String> order = new ArrayList<>();
            DataTableOrder.DataTableOrderBuilder proposed = DataTableOrder.builder();
            Optional<UserTableKey> key = getUserTableKeyMarking(p[0], p[1], p[2]);
            // A marking is used only while all of its columns still exist; otherwise it is
            // reported as stale and the primary key is used instead.
            if (key.isPresent() && names.containsAll(key.get().columns())) {
                order.addAll(key.get().columns());
                meta.put("jdbc.keyColumns", List.copyOf(order));
                meta.put("jdbc.userKeyVerified", key.get().isVerifiedUnique());
                // An unverified key may repeat values, so every other column follows it in the
                // ORDER BY to keep paging stable: key [ID] on columns ID, NAME, CITY sorts by ID,
                // NAME, CITY.
                if (!key.get().isVerifiedUnique()) {
                    cols.stream().map(DataTableColumnMeta::getName).filter(c -> !order.contains(c)).forEach(order::add);
                }
            } else {
                key.ifPresent(k -> meta.put("jdbc.staleUserKey", "The key columns marked for " + p[2] + " ("
                        + String.join(", ", k.columns()) + ") are no longer all in the table, so it is read without them."
                        + " Mark its key columns again."));
                // Only the primary key fills the proposed order; a marked key orders the pages but
                // proposes nothing to the viewer.
                order.addAll(primaryKey(s, p[1], p[2]));
                order.forEach(c -> proposed.addOrder(DataTableColumnOrder.builder().column(c).build()));
                if (order.isEmpty()) {
                    // Without ORDER BY, LIMIT/OFFSET pages follow the database's order, which need
                    // not stay the same between pages; the hint tells the viewer so.
                    meta.put("jdbc.pagingHint", "unsorted");
                } else {
                    meta.put("jdbc.keyColumns", List.copyOf(order));
                }
            }
            Connection own = null;
            // Snapshot profiles read each table through its own connection, with auto-commit off
            // and repeatable read, so the count and all later pages come from one transaction.
            if (s.props() != null) {
                own = open(s.driver(), s.profile().url(), s.props());
                // Tracked in the session so that disconnect closes it together with the main
                // connection.
                s.snapshots().add(own);
                try {
                    own.setAutoCommit(false);
                    own.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                } catch (SQLException ex) {
                    throw failure(ex);
                }
            }
            meta.put("jdbc.snapshot", own != null ? "repeatable read" : "none");
            String from = quote(s, p[1]) + "." + quote(s, p[2]);
            String select = "SELECT " + quote(s, cols.stream().map(DataTableColumnMeta::getName).toList()) + " FROM " + from
                    + (order.isEmpty() ? "" : " ORDER BY " + quote(s, order));
            // The count runs on the same connection as the pages, so under a snapshot it matches
            // what the pages return.
            long count = count(own != null ? own : s.connection(), "SELECT COUNT(*) FROM " + from);
            DataValueType[] types = cols.stream().map(DataTableColumnMeta::getType).toArray(DataValueType[]::new);
            // Math.toIntExact throws ArithmeticException for a count above Integer.MAX_VALUE,
            // since a List size is an int.
            Rows rows = new Rows(p[0], own, select, types, Math.toIntExact(count), "oracle".equalsIgnoreCase(s.profile().dialect()));
            if (own != null) {
                // the snapshot connection is closed once no view holds the rows read through it
                Connection snapshot = own;
                // The action captures the session and the connection but not rows, because a
                // Cleaner action that held rows would keep it reachable for good.
                CLEANER.register(rows, () -> {
                    s.snapshots().remove(snapshot);
                    try {
                        snapshot.close();
                    } catch (SQLException ex) {
                        System.getLogger(DatabaseSupport.class.getName()).log(System.Logger.Level.DEBUG, "Closing failed.", ex);
                    }
                });
            }
            // The table's remarks become its label.
            return new Opened(new LocalTableData(p[2], tableRemarks(s, p[1], p[2]), cols, rows), meta, proposed.build());
        }
    }

    private static long count(Connection aConnection, String aSql) throws IOException {
        // Locks whichever connection it is given, since both the session connection and a snapshot
        // connection are passed in.
        synchronized (aConnection) {
            try (Statement st = aConnection.createStatement(); ResultSet rs = st.executeQuery(aSql)) {
                rs.next();
                return rs.getLong(1);
            } catch (SQLException ex) {
                throw failure(ex);
            }
        }
    }

    private static @Nullable String tableRemarks(Session aSession, String aSchema, String aTable) throws IOException {
        try (ResultSet rs = meta(aSession).getTables(aSession.catalog(aSchema), aSession.schema(aSchema),
                likeEscaped(aSession, aTable), null)) {
            // Only the first matching row is used, and blank remarks become null.
            String r = rs.next() ? rs.getString("REMARKS") : null;
            return r == null || r.isBlank() ? null : r;
        } catch (SQLException ex) {
            throw failure(ex);
        }
    }

    private static List<String> primaryKey(Session aSession, String aSchema, String aTable) throws IOException {
        // KEY_SEQ is 1-based and the rows are not in key order (JDBC sorts them by column name),
        // so a TreeMap restores that order: rows (2, B) and (1, A) give [A, B].
        TreeMap<Short, String> res = new TreeMap<>();
        try (ResultSet rs = meta(aSession).getPrimaryKeys(aSession.catalog(aSchema), aSession.schema(aSchema), aTable)) {
            while (rs.next()) {
                res.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
        } catch (SQLException ex) {
            throw failure(ex);
        }
        // Empty when the table has no primary key.
        return List.copyOf(res.values());
    }

    /** The rows of a table, each page read when first asked for and kept while memory allows. */
    private final class Rows extends AbstractList<IDataValue[]> {
        private final String profileId;
        private final @Nullable Connection snapshot;
        private final String select;
        private final DataValueType[] types;
        private final int size;
        private final boolean oracle;
        /**
         * Pages by number, each held softly so the garbage collector can drop it under memory
         * pressure, in which case get() reloads it.
         */
        private final Map<Integer, SoftReference<IDataValue[][]>> pages = new ConcurrentHashMap<>();

        Rows(String aProfileId, @Nullable Connection aSnapshot, String aSelect, DataValueType[] aTypes, int aSize,
                boolean aOracle) {
            profileId = aProfileId;
            snapshot = aSnapshot;
            select = aSelect;
            types = aTypes;
            size = aSize;
            oracle = aOracle;
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public IDataValue[] get(int aIndex) {
            // Bounds are checked against the count taken at open, not against the table as it is
            // now.
            Objects.checkIndex(aIndex, size);
            int p = aIndex / PAGE;
            SoftReference<IDataValue[][]> ref = pages.get(p);
            IDataValue[][] page = ref != null ? ref.get() : null;
            try {
                if (page == null) {
                    page = load(p);
                    pages.put(p, new SoftReference<>(page));
                }
                // If rows were deleted after the count, the last pages hold fewer rows, and an
                // index past them is reported as no longer in the table.
                if (aIndex - p * PAGE >= page.length) {
                    throw new IOException("Row " + (aIndex + 1) + " is no longer in the table; reload it.");
                }
            } catch (IOException ex) {
                // List.get cannot throw checked exceptions, so failures escape as
                // UncheckedIOException.
                throw new UncheckedIOException(ex);
            }
            return page[aIndex - p * PAGE];
        }

        private IDataValue[][] load(int aPage) throws IOException {
            // Without a snapshot the session is looked up on every load: after disconnect, a load
            // fails as not signed in, and after a reconnect it uses the new connection.
            Connection c = snapshot != null ? snapshot : session(profileId).connection();
            List<IDataValue[]> res = new ArrayList<>(PAGE);
            synchronized (c) {
                try (PreparedStatement st = c.prepareStatement(select
                        + (oracle ? " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY" : " LIMIT ? OFFSET ?"))) {
                    // Widened to long before multiplying so a large page number cannot overflow an
                    // int; page 2 starts at offset 1000.
                    st.setLong(oracle ? 1 : 2, (long) aPage * PAGE);
                    st.setInt(oracle ? 2 : 1, PAGE);
                    try (ResultSet rs = st.executeQuery()) {
                        while (rs.next()) {
                            IDataValue[] row = new IDataValue[types.length];
                            for (int i = 0; i < row.length; i++) {
                                // JDBC columns are 1-based and follow the SELECT list, which has
                                // the same order as types.
                                row[i] = value(rs, i + 1, types[i]);
                            }
                            res.add(row);
                        }
                    }
                } catch (SQLException ex) {
                    throw failure(ex);
                }
            }
            return res.toArray(IDataValue[][]::new);
        }
    }

    // --- user table keys ---

    private synchronized Map<String, StoredKey> keys() throws IOException {
        // Keyed by the table URI string; a LinkedHashMap keeps the file's order when it is written
        // back.
        Path f = folder.resolve("keys.json");
        return Files.exists(f) ? JSON.readValue(f.toFile(), new TypeReference<LinkedHashMap<String, StoredKey>>() {
        }) : new LinkedHashMap<>();
    }

    @Override
    public Optional<UserTableKey> getUserTableKeyMarking(String aProfileId, String aSchema, String aTable)
            throws IOException {
        // Uses the same key form that setUserTableKey writes, so a lookup matches only when
        // profile, schema and table encode to the same URI.
        StoredKey k = keys().get(uri(aProfileId, aSchema, aTable).toString());
        return Optional.ofNullable(k).map(x -> new UserTableKey(x.columns(), x.verified(),
                x.checkedAt() != null ? Instant.ofEpochMilli(x.checkedAt()) : null));
    }

    /** Counts the key values occurring in more than one row (up to a limit) and the rows missing a key value. */
    @Override
    public UserKeyCheck checkUserTableKey(String aProfileId, String aSchema, String aTable, List<String> aColumns)
            throws IOException {
        Session s = session(aProfileId);
        synchronized (s.connection()) {
            String cols = quote(s, aColumns);
            String from = quote(s, aSchema) + "." + quote(s, aTable);
            List<String> notNull = new ArrayList<>();
            List<String> isNull = new ArrayList<>();
            for (String c : aColumns) {
                notNull.add(quote(s, c) + " IS NOT NULL");
                isNull.add(quote(s, c) + " IS NULL");
            }
            long duplicates = 0;
            try (Statement st = s.connection().createStatement()) {
                // Caps the duplicate groups read at KEY_CHECK_LIMIT, so duplicates never exceeds
                // that limit.
                st.setMaxRows(KEY_CHECK_LIMIT);
                // Groups the rows in which every key column is set and keeps the groups with more
                // than one row; each such group is one duplicated key value.
                try (ResultSet rs = st.executeQuery("SELECT " + cols + " FROM " + from + " WHERE "
                        + String.join(" AND ", notNull) + " GROUP BY " + cols + " HAVING COUNT(*) > 1")) {
                    while (rs.next()) {
                        duplicates++;
                    }
                }
            } catch (SQLException ex) {
                throw failure(ex);
            }
            // A row missing any key column counts once: for key (A, B), a row with A = 1 and B
            // NULL counts as missing, and it was left out of the duplicate groups.
            long missing = count(s.connection(), "SELECT COUNT(*) FROM " + from + " WHERE " + String.join(" OR ", isNull));
            return new UserKeyCheck(duplicates, missing, KEY_CHECK_LIMIT);
        }
    }

    /** Stores the marking (verified when the check found the columns unique); no columns forget it. */
    @Override
    public synchronized void setUserTableKey(String aProfileId, String aSchema, String aTable, List<String> aColumns,
            @Nullable UserKeyCheck aCheck) throws IOException {
        Map<String, StoredKey> keys = keys();
        String id = uri(aProfileId, aSchema, aTable).toString();
        if (aColumns.isEmpty()) {
            keys.remove(id);
        } else {
            // Marked verified only when a check was given and found the key unique; without a
            // check the marking is unverified and has no check time.
            keys.put(id, new StoredKey(List.copyOf(aColumns), aCheck != null && aCheck.isUnique(),
                    aCheck != null ? System.currentTimeMillis() : null));
        }
        write("keys.json", keys);
    }

    /** A warning when no index of the table starts with the key columns. */
    @Override
    public Optional<String> userTableKeyIndexWarning(String aProfileId, String aSchema, String aTable,
            List<String> aColumns) throws IOException {
        Session s = session(aProfileId);
        Map<String, TreeMap<Short, String>> indexes = new HashMap<>();
        synchronized (s.connection()) {
            // unique false asks for every index; approximate true lets the driver answer from
            // statistics that may be out of date.
            try (ResultSet rs = meta(s).getIndexInfo(s.catalog(aSchema), s.schema(aSchema), aTable, false, true)) {
                while (rs.next()) {
                    // Rows without a column name, which JDBC uses for table statistics, belong to
                    // no index.
                    if (rs.getString("COLUMN_NAME") != null) {
                        // Columns are grouped per index, ordered by ORDINAL_POSITION and
                        // lowercased, so the match ignores case.
                        indexes.computeIfAbsent(rs.getString("INDEX_NAME"), k -> new TreeMap<>())
                                .put(rs.getShort("ORDINAL_POSITION"), rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
                    }
                }
            } catch (SQLException ex) {
                throw failure(ex);
            }
        }
        Set<String> key = aColumns.stream().map(c -> c.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        // An index covers the key when its first n columns, n being the key size, are exactly the
        // key's columns in any order: key [B, A] is covered by an index on (a, b, c) but not by
        // one on (a, c, b).
        boolean covered = indexes.values().stream()
                .anyMatch(ix -> ix.size() >= key.size() && Set.copyOf(List.copyOf(ix.values()).subList(0, key.size())).equals(key));
        return covered ? Optional.empty() : Optional.of("No index of " + aTable + " starts with " + String.join(", ", aColumns)
                + ": reading the table page by page sorts by these columns, which may be slow on a large table."
                + " Ask the database administrator for an index on them.");
    }

    // --- drivers ---

    @Override
    public List<JdbcDriverEntry> getDriverCatalogue() {
        return JdbcDriverStore.CATALOGUE.stream().map(JdbcDriverStore.Pinned::entry).toList();
    }

    @Override
    public List<InstalledJdbcDriver> getInstalledDrivers() throws IOException {
        return drivers.installed();
    }

    @Override
    public String getDriverLicenceNotice(String aEntryId) {
        // The notice is built from the pinned catalogue entry's name, version and licence.
        JdbcDriverEntry e = JdbcDriverStore.pinned(aEntryId).entry();
        return e.displayName() + " " + e.version() + " is downloaded from Maven Central. It is not part of the data"
                + " browser and is published under its own licence, " + e.licenceName() + " (" + e.licenceUrl()
                + "). Installing it means you accept that licence.";
    }

    @Override
    public InstalledJdbcDriver installDriver(String aEntryId, DownloadProgress aProgress) throws IOException {
        // Installing and removing drivers is passed on to the store under the drivers folder.
        return drivers.install(aEntryId, aProgress);
    }

    @Override
    public InstalledJdbcDriver installDriverFromFiles(String aDialect, List<Path> aJars) throws IOException {
        return drivers.installFromFiles(aDialect, aJars);
    }

    @Override
    public void removeDriver(String aDriverId) throws IOException {
        drivers.remove(aDriverId);
    }
}
