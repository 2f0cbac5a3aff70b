/*
 * Runs SQL against library tables by copying them into a throwaway H2 database, and gives the rows
 * back as a local table. execute resolves schema names through aliases, loads each named table
 * through load, and converts the query result through read. The H2 connection exists only for the
 * one query, so each call loads its tables again.
 */
package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.values.DataValueBoolean;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.sf.jsqlparser.util.TablesNamesFinder;

import org.jspecify.annotations.Nullable;

/**
 * Runs a SELECT over the tables of the open libraries in a private in-memory H2 database. The
 * tables the query names are loaded first: an unqualified name is a member of the library the
 * query runs in, a qualified one a member of the open library whose alias (its name upper-cased,
 * other characters than letters, digits and _ as _, a leading digit prefixed LIB_, repeats
 * suffixed _2, _3...) is the schema. Names are matched ignoring case.
 */
final class SqlTool {

    private SqlTool() {
    }

    /**
     * Table names come from parsing the SQL. If the SQL does not parse, every member of aLibrary
     * is loaded instead, unqualified. Tables are loaded one by one, then the query runs once on
     * the same connection. A table that cannot be resolved is skipped, so the query then fails
     * inside H2 and the failure surfaces as an IOException.
     */
    static LocalTable execute(CoreLocalDataTableManager aManager, IDataTableLibraryRef aLibrary, String aSql)
            throws IOException {
        // The aliases are computed once per call and map each upper-cased schema qualifier back to
        // its library.
        Map<String, IDataTableLibraryRef> libraries = aliases(aLibrary, aManager.getOpenLibraries().toList());
        Set<String> names;
        try {
            names = TablesNamesFinder.findTables(aSql);
        } catch (Exception ex) {
            // The fallback names carry no schema, so they all go into H2's default schema and
            // resolve against aLibrary.
            names = new HashSet<>();
            for (ILibraryMemberRef m : aManager.getLibraryMembers(aLibrary).toList()) {
                names.add(m.getName());
            }
        }
        // An unnamed in-memory URL gives this connection its own database, which is discarded when
        // the connection closes. The two flags keep identifier case as written but match
        // identifiers ignoring case.
        try (Connection con = DriverManager.getConnection(
                "jdbc:h2:mem:;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE")) {
            for (String name : names) {
                // Quote characters are removed before the name is split, so "S"."T" and `S`.`T`
                // both become S and T.
                String[] parts = name.replace("\"", "").replace("`", "").split("\\.");
                // Only the last two dot-separated parts count; for a.b.c the schema is b and the
                // table is c.
                String schema = parts.length > 1 ? parts[parts.length - 2] : null;
                String table = parts[parts.length - 1];
                // An unqualified name resolves to aLibrary. A qualifier that is not a known alias
                // gives a null library, and the table is not loaded.
                IDataTableLibraryRef lib = schema == null ? aLibrary : libraries.get(schema.toUpperCase(Locale.ROOT));
                ILibraryMemberRef member = lib == null ? null : aManager.getLibraryMembers(lib)
                        .filter(m -> m.getName().equalsIgnoreCase(table)).findFirst().orElse(null);
                if (member != null) {
                    IDataTable data = aManager.getDataTable(
                            aManager.confirmLargeRead(aManager.getDataTableRef(member, null, null)));
                    // The H2 schema is created with the qualifier as written, not the upper-cased
                    // alias; case-insensitive identifiers make both spellings match.
                    load(con, schema, table, data);
                }
            }
            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(aSql)) {
                return read(rs, aSql);
            }
        } catch (SQLException ex) {
            // Each H2 failure, whether loading or querying, reaches the caller as an IOException
            // with the same message.
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /** The open libraries by alias, the primary library first. */
    static Map<String, IDataTableLibraryRef> aliases(IDataTableLibraryRef aPrimary,
            List<? extends IDataTableLibraryRef> aOpen) {
        // The primary library always takes the first slot, so it gets its alias before any other
        // library can claim it.
        List<IDataTableLibraryRef> libs = new ArrayList<>(List.of(aPrimary));
        for (IDataTableLibraryRef l : aOpen) {
            // An open library is dropped if it is the primary itself or has the same non-null URI,
            // so the primary is never listed twice.
            if (l != aPrimary && (l.getUri() == null || !l.getUri().equals(aPrimary.getUri()))) {
                libs.add(l);
            }
        }
        Set<String> bases = new HashSet<>();
        List<String> sanitised = new ArrayList<>();
        for (IDataTableLibraryRef l : libs) {
            // A null or empty name becomes LIB_1. Otherwise, for example, "my-lib" becomes MY_LIB.
            String s = l.getName() == null || l.getName().isEmpty() ? "LIB_1"
                    : l.getName().toUpperCase(Locale.ROOT).replaceAll("[^A-Za-z0-9_]", "_");
            // A name such as "9X" becomes LIB_9X.
            s = Character.isDigit(s.charAt(0)) ? "LIB_" + s : s;
            sanitised.add(s);
            // All the base aliases are collected first, so a numbered suffix never takes the base
            // name of a later library.
            bases.add(s);
        }
        Map<String, IDataTableLibraryRef> res = new LinkedHashMap<>();
        for (int i = 0; i < libs.size(); i++) {
            String alias = sanitised.get(i);
            // Suffixes count up from 2 until one is free. For A, A_2 and A, the third library
            // tries A_2, finds it is a base, falls back to A and goes on to A_3.
            for (int n = 2; res.containsKey(alias); n++) {
                alias = sanitised.get(i) + "_" + n;
                if (bases.contains(alias)) {
                    alias = sanitised.get(i);
                }
            }
            res.put(alias, libs.get(i));
        }
        return res;
    }

    /**
     * Creates aTable (in aSchema if given) with one column per source column, then inserts every
     * row in a single batch.
     */
    private static void load(Connection aCon, @Nullable String aSchema, String aTable, IDataTable aData)
            throws SQLException {
        DataTableMeta m = aData.getMetaData();
        String qualified = (aSchema == null ? "" : quote(aSchema) + ".") + quote(aTable);
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS " + qualified + " (");
        StringBuilder insert = new StringBuilder("INSERT INTO " + qualified + " VALUES (");
        // Long, double and boolean columns get matching SQL types, and every other type is stored
        // as text.
        for (int c = 0; c < m.getColumnCount(); c++) {
            create.append(c > 0 ? ", " : "").append(quote(m.getColumn(c).getName())).append(' ')
                    .append(switch (m.getColumn(c).getType()) {
                        case LONG -> "BIGINT";
                        case DOUBLE -> "DOUBLE PRECISION";
                        case BOOLEAN -> "BOOLEAN";
                        default -> "VARCHAR";
                    });
            insert.append(c > 0 ? ", ?" : "?");
        }
        try (Statement st = aCon.createStatement()) {
            // The schema must exist before a table qualified by it can be created.
            if (aSchema != null) {
                st.execute("CREATE SCHEMA IF NOT EXISTS " + quote(aSchema));
            }
            st.execute(create.append(')').toString());
        }
        try (PreparedStatement ps = aCon.prepareStatement(insert.append(')').toString())) {
            for (long r = 0; r < aData.getRowCount(); r++) {
                for (int c = 0; c < m.getColumnCount(); c++) {
                    IDataValue v = aData.getDataValue(r, c);
                    DataValueType t = m.getColumn(c).getType();
                    // Missing or invalid values become SQL NULL whatever the column type.
                    if (v.isMissingOrInvalid()) {
                        ps.setNull(c + 1, Types.NULL);
                    } else if (t == DataValueType.LONG || t == DataValueType.DOUBLE || t == DataValueType.BOOLEAN) {
                        // Numeric and boolean values are passed as their objects, so H2 keeps them
                        // typed rather than as text.
                        ps.setObject(c + 1, v.getValue());
                    } else {
                        ps.setString(c + 1, v.getValueAsString());
                    }
                }
                ps.addBatch();
            }
            // All rows go into one batch, executed once after the last row.
            ps.executeBatch();
        }
    }

    /**
     * JDBC column types are mapped back to the library's four value types; any other JDBC type is
     * read as a string.
     */
    private static LocalTable read(ResultSet aRs, String aSql) throws SQLException {
        ResultSetMetaData md = aRs.getMetaData();
        int n = md.getColumnCount();
        DataValueType[] types = new DataValueType[n];
        int[] lengths = new int[n];
        for (int c = 0; c < n; c++) {
            types[c] = switch (md.getColumnType(c + 1)) {
                case Types.BIGINT, Types.INTEGER, Types.SMALLINT, Types.TINYINT -> DataValueType.LONG;
                case Types.DOUBLE, Types.FLOAT, Types.REAL, Types.DECIMAL, Types.NUMERIC -> DataValueType.DOUBLE;
                case Types.BOOLEAN, Types.BIT -> DataValueType.BOOLEAN;
                default -> DataValueType.STRING;
            };
        }
        List<IDataValue[]> rows = new ArrayList<>();
        while (aRs.next()) {
            IDataValue[] row = new IDataValue[n];
            for (int c = 0; c < n; c++) {
                Object o = aRs.getObject(c + 1);
                // SQL NULL becomes the shared missing value. Numbers are widened or narrowed
                // through Number, so a DECIMAL column arrives as a double.
                row[c] = o == null ? ToolTable.MISSING : switch (types[c]) {
                    case LONG -> ToolTable.num(((Number) o).longValue());
                    case DOUBLE -> ToolTable.num(((Number) o).doubleValue());
                    case BOOLEAN -> new DataValueBoolean((Boolean) o);
                    default -> ToolTable.str(aRs.getString(c + 1));
                };
                // A string column's length is its longest text. Every other type counts as 8.
                lengths[c] = Math.max(lengths[c], types[c] == DataValueType.STRING ? row[c].getValueAsString().length() : 8);
            }
            rows.add(row);
        }
        List<DataTableColumnMeta> cols = new ArrayList<>();
        for (int c = 0; c < n; c++) {
            // The length is at least 1, so an empty result or a column of empty strings still gets
            // a positive width.
            cols.add(ToolTable.column(md.getColumnLabel(c + 1), null, types[c], Math.max(1, lengths[c])));
        }
        // The SQL text becomes the table label, cut to its first 200 characters.
        return ToolTable.of("SQL", aSql.length() > 200 ? aSql.substring(0, 200) : aSql, cols, rows, Map.of());
    }

    /**
     * Embedded double quotes are doubled, so a"b becomes "a""b".
     */
    private static String quote(String aIdentifier) {
        return '"' + aIdentifier.replace("\"", "\"\"") + '"';
    }
}
