/*
 * Checks the core local manager as the default connection builds it. It covers reading CSV with
 * type inference and the XPT codec's writer, reader and numeric encoding. It also checks folder
 * and multi-member XPT libraries with their formats, HTTP URLs, filtering with sorting and paging,
 * and the threshold that refuses large reads. Most tests write their input into the temp dir, open
 * it through getDataTableRef and compare rows through values. values uses a page of all rows, with
 * missing cells read as null.
 */
package net.ralsania.datatable.manager.local.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.condition.ConditionParser;
import net.ralsania.datatable.exporter.MultiTableExportProperties;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.manager.LargeReadException;
import net.ralsania.datatable.manager.UnmappedValues;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.dataviewer.connections.StandardConnection;

class CoreLocalDataTableManagerTest {
    /**
     * The rows come in the order S-3, S-1, S-2. They include a quoted comma, doubled quotes, an
     * empty WEIGHT and an empty NOTE. AGE holds only whole numbers and WEIGHT has decimals, which
     * drives the type checks below.
     */
    private static final String CSV = "USUBJID,AGE,WEIGHT,NOTE\n"
            + "S-3,41,70.5,\"plain, with comma\"\n"
            + "S-1,29,,\"say \"\"hi\"\"\"\n"
            + "S-2,35,80.25,\n";

    @TempDir
    Path dir;

    /** The manager as the viewer's default connection creates it. */
    private static IDataTableManager manager() {
        IDataTableManager m = new StandardConnection().getManager();
        assertTrue(m instanceof CoreLocalDataTableManager);
        return m;
    }

    /**
     * A count of -1 asks for all rows. Missing or invalid cells become null, so rows compare equal
     * across CSV and XPT.
     */
    private static List<List<String>> values(IDataTableRef aTable) throws IOException {
        IDataTablePage p = aTable.getManager().getRecords(aTable, 0, -1);
        List<List<String>> res = new ArrayList<>();
        for (int r = 0; r < p.getRowCount(); r++) {
            List<String> row = new ArrayList<>();
            for (int c = 0; c < p.getColumnCount(); c++) {
                IDataValue v = p.getDataValue(r, c);
                row.add(v.isMissingOrInvalid() ? null : v.getValueAsString());
            }
            res.add(row);
        }
        return res;
    }

    @Test
    void csvAndXptWrittenAndReadBackEqual() throws IOException {
        IDataTableManager m = manager();
        Path csv = Files.writeString(dir.resolve("vs.csv"), CSV);
        IDataTableRef t = m.getDataTableRef(csv.toUri(), null, null, null);
        DataTableMeta meta = t.getMetaData();
        assertEquals(DataValueType.STRING, meta.getColumn("USUBJID").getType());
        assertEquals(DataValueType.LONG, meta.getColumn("AGE").getType());
        assertEquals(DataValueType.DOUBLE, meta.getColumn("WEIGHT").getType());
        List<List<String>> expected = values(t);
        // Row 1 is S-1: its empty WEIGHT is read as missing (null), and its doubled quotes become
        // single ones.
        assertEquals(Arrays.asList("S-1", "29", null, "say \"hi\""), expected.get(1));

        Path xpt = dir.resolve("vs.xpt");
        m.exportDataTable(t, CoreLocalDataTableManager.FI_XPT, Map.of(), xpt, null);
        IDataTableRef x = m.getDataTableRef(xpt.toUri(), null);
        // The member name comes from the file name vs.xpt, in upper case.
        assertEquals("VS", x.getName());
        assertEquals(expected, values(x));

        Path back = dir.resolve("back.csv");
        m.exportDataTable(x, CoreLocalDataTableManager.FI_CSV, Map.of(), back, null);
        assertEquals(expected, values(m.getDataTableRef(back.toUri(), null)));
    }

    @Test
    void xptKeepsLabelsLengthsFormatsAndNumbers() throws IOException {
        // The values cover a fraction, a negative, a tiny and a huge magnitude, and an integer.
        // The last one, Double.MIN_NORMAL times 1e300, is about 2.2e-8.
        double[] numbers = { 0.1, -123.456, 1e-10, 7.25e70, 3, Double.MIN_NORMAL * 1e300 };
        List<IDataValue[]> rows = new ArrayList<>();
        for (double d : numbers) {
            rows.add(new IDataValue[] { new DataValueString("x"), new DataValueDouble(d) });
        }
        rows.add(new IDataValue[] { new DataValueString(""), new DataValueMissing(MissingValue.MIS) });
        List<DataTableColumnMeta> cols = List.of(
                DataTableColumnMeta.builder().name("SEX").label("Sex of Subject").length(12).displayFormat("$SEXF.").build(),
                DataTableColumnMeta.builder().name("VAL").label("Value").type(DataValueType.DOUBLE).displayFormat("8.2").build());
        Path xpt = dir.resolve("t.xpt");
        new XptCodec().write(new LocalTableData("t", "Test Data", cols, rows), xpt, false);
        // The file size must be a whole number of 80-byte records.
        assertEquals(0, Files.size(xpt) % 80);

        IDataTableRef t = manager().getDataTableRef(xpt.toUri(), CoreLocalDataTableManager.FI_XPT);
        DataTableMeta meta = t.getMetaData();
        assertEquals("Test Data", meta.getLabel());
        assertEquals("Sex of Subject", meta.getColumn(0).getLabel());
        assertEquals(12, meta.getColumn(0).getLength());
        assertEquals("$SEXF.", meta.getColumn(0).getDisplayFormat());
        assertEquals("8.2", meta.getColumn(1).getDisplayFormat());
        assertEquals(rows.size(), meta.getRowCount());
        IDataTablePage p = t.getManager().getRecords(t, 0, -1);
        for (int i = 0; i < numbers.length; i++) {
            // The allowed error scales with each number, e.g. about 7e55 for 7.25e70 and 1e-25 for
            // 1e-10.
            assertEquals(numbers[i], (Double) p.getValue(i, 1), Math.abs(numbers[i]) * 1e-15);
        }
        assertTrue(p.getDataValue(numbers.length, 1).isMissingOrInvalid());
        assertEquals("", p.getDataValue(numbers.length, 0).getValueAsString());
    }

    @Test
    void ibmFloatingPoint() {
        // 1 is 1/16 times 16^1, so the exponent byte is 64 + 1 = 0x41 and the first fraction byte
        // is 0x10. 118.625 is 0x76.A, i.e. 0x0.76A times 16^2, so the exponent is 0x42. The sign
        // bit makes that 0xC2, and the fraction bytes are 0x76 0xA0.
        assertArrayEquals(new byte[] { 0x41, 0x10, 0, 0, 0, 0, 0, 0 }, XptCodec.toIbm(new DataValueDouble(1)));
        assertArrayEquals(new byte[] { (byte) 0xC2, 0x76, (byte) 0xA0, 0, 0, 0, 0, 0 },
                XptCodec.toIbm(new DataValueDouble(-118.625)));
        assertEquals(-118.625, XptCodec.fromIbm(XptCodec.toIbm(new DataValueDouble(-118.625))));
        // A missing value is written with '.' as its first byte.
        assertEquals('.', XptCodec.toIbm(new DataValueMissing(MissingValue.MIS))[0]);
    }

    @Test
    void folderLibraryListsMembersAndAppliesItsFormats() throws IOException {
        IDataTableManager m = manager();
        Files.writeString(dir.resolve("vs.csv"), CSV);
        Files.writeString(dir.resolve("notes.txt"), "not a table");
        // The format SEXF maps M and F. The U written into dm.xpt has no mapping.
        Files.writeString(dir.resolve("formats.csv"), "FMTNAME,TYPE,START,LABEL\nSEXF,C,M,Male\nSEXF,C,F,Female\n");
        List<DataTableColumnMeta> cols = List.of(DataTableColumnMeta.builder().name("SEX").length(1).displayFormat("$SEXF.").build());
        List<IDataValue[]> rows = new ArrayList<>();
        for (String s : List.of("F", "M", "U", "F")) {
            rows.add(new IDataValue[] { new DataValueString(s) });
        }
        new XptCodec().write(new LocalTableData("DM", null, cols, rows), dir.resolve("dm.xpt"), false);

        IDataTableLibraryRef lib = m.getLibraryRef(dir.toUri(), null, Map.of(), null);
        assertTrue(m.isSupportedAsLibrary(dir.toUri(), null));
        // Members come sorted by name, with the extension dropped. notes.txt is left out, and
        // formats.csv is listed as a member as well.
        assertEquals(List.of("dm", "formats", "vs"), m.getLibraryMembers(lib).map(ILibraryMemberRef::getName).toList());
        ILibraryMemberRef dm = m.getLibraryMembers(lib).filter(x -> x.getName().equals("dm")).findFirst().orElseThrow();
        assertEquals(lib, m.getLibraryRef(dm));
        assertEquals(List.of("SEX"), m.getColumns(dm).map(DataTableColumnMeta::getName).toList());

        IDataTableRef t = m.getDataTableRef(dm, null, null);
        // U has no mapping, so the column reports unmapped values, and its formatted value falls
        // back to the raw U.
        assertTrue(t.getMetaData().getColumn(0).hasUnmappedFormatValues());
        assertNotNull(m.getFormat(t, 0));
        assertTrue(m.getFormat(t, 0).isCategorical());
        IDataTablePage p = m.getRecords(t, 0, -1);
        assertEquals("Female", p.getFormattedDataValue(0, 0).getFormattedValue());
        assertEquals("U", p.getFormattedDataValue(2, 0).getFormattedValue());
        UnmappedValues un = m.getUnmappedFormatValues(t, 0, 10);
        assertEquals(List.of("U"), un.values());
        assertFalse(un.truncated());

        m.renameLibrary(lib, "SDTM", "Study data");
        assertEquals("SDTM", lib.getName());
        // While locked in memory, the library keeps its member list, so deleting vs.csv shows only
        // after unlock: 3 members, then 2.
        m.lockLibraryInMemory(lib, null);
        Files.delete(dir.resolve("vs.csv"));
        assertEquals(3, m.getLibraryMembers(lib).count());
        m.unlockLibraryInMemory(lib);
        assertEquals(2, m.getLibraryMembers(lib).count());
        m.releaseLibraryRef(lib);
        assertEquals(0, m.getOpenLibraries().count());
    }

    @Test
    void tableOpensFromHttpUrl() throws IOException {
        // Port 0 picks a free port. Every path gets the CSV body, but only /data/vs.csv gets
        // status 200, so gone.csv fails on its 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] body = CSV.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/data/vs.csv") ? 200 : 404, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            IDataTableManager m = manager();
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/data/";
            assertEquals(3, m.getDataTableRef(URI.create(base + "vs.csv"), null).getMetaData().getRowCount());
            assertThrows(IOException.class, () -> m.getDataTableRef(URI.create(base + "gone.csv"), null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void xptHoldsSeveralMembersAndOpensAsLibrary() throws IOException {
        IDataTableManager m = manager();
        IDataTableRef vs = m.getDataTableRef(Files.writeString(dir.resolve("vs.csv"), CSV).toUri(), null);
        List<Property> props = m.getExportProperties("all.xpt", CoreLocalDataTableManager.FI_XPT);
        // The XPT export properties carry a member name limit of 8.
        assertEquals(8, MultiTableExportProperties.memberNameLimit(props));
        Path xpt = dir.resolve("all.xpt");
        Property append = MultiTableExportProperties.findAppendProperty(props);
        Property name = MultiTableExportProperties.findMemberNameProperty(props);
        // The first export, without append, creates the file with member FIRST. The second, with
        // append, adds OLDER holding the rows with AGE > 30, which are S-3 (41) and S-2 (35).
        m.exportDataTable(vs, CoreLocalDataTableManager.FI_XPT, Map.of(append, "false", name, "FIRST"), xpt, null);
        m.exportDataTable(m.updateDataTable(vs, new ConditionParser(vs.getMetaData()).parse("AGE > 30"), null),
                CoreLocalDataTableManager.FI_XPT, Map.of(append, "true", name, "OLDER"), xpt, null);

        // Opened as a table, the file gives its first member, while opened as a library it lists
        // both.
        assertEquals("FIRST", m.getDataTableRef(xpt.toUri(), null).getName());
        IDataTableLibraryRef lib = m.getLibraryRef(xpt.toUri(), CoreLocalDataTableManager.FI_XPT);
        List<ILibraryMemberRef> members = m.getLibraryMembers(lib).toList();
        assertEquals(List.of("FIRST", "OLDER"), members.stream().map(ILibraryMemberRef::getName).toList());
        assertEquals(List.of(List.of("S-3", "41"), List.of("S-2", "35")),
                values(m.getDataTableRef(members.get(1), null, null)).stream().map(r -> r.subList(0, 2)).toList());
    }

    @Test
    void filterSortAndPage() throws IOException {
        IDataTableManager m = manager();
        IDataTableRef t = m.getDataTableRef(Files.writeString(dir.resolve("vs.csv"), CSV).toUri(), null);
        DataTableOrder byAgeDesc = DataTableOrder.builder()
                .addOrder(DataTableColumnOrder.builder().column("AGE").direction(OrderDirection.DESCENDING).build()).build();
        // AGE >= 30 keeps S-3 and S-2, so 2 of the 3 total rows remain, sorted by AGE descending.
        IDataTableRef v = m.updateDataTable(t, new ConditionParser(t.getMetaData()).parse("AGE >= 30"), byAgeDesc);
        assertEquals(2, v.getMetaData().getRowCount());
        assertEquals(3, v.getMetaData().getTotalRowCount());
        // Applying the view's own condition and order again gives the same rows.
        assertEquals(List.of(List.of("S-3", "41"), List.of("S-2", "35")),
                values(m.updateDataTable(v, v.getMetaData().getCondition(), byAgeDesc)).stream().map(r -> r.subList(0, 2)).toList());

        // From display row 1, up to 5 rows are asked for, but only one is left. The column list
        // limits the page to USUBJID.
        IDataTablePage page = m.getRecords(v, 1, 5, new String[] { "USUBJID" });
        assertEquals(1, page.getRowCount());
        assertEquals("S-2", page.getValue(0, 0));
        // Display row 1 is source row 2 (S-2). Source row 1 (S-1, age 29) is filtered out, so its
        // display index is -1.
        assertEquals(2, page.getRealRowIndexAbs(1));
        assertEquals(1, m.getDisplayRowIndex(v, 2));
        assertEquals(-1, m.getDisplayRowIndex(v, 1));
        assertNull(m.getFormat(v, 0));
    }

    @Test
    void largeReadIsRefusedUntilConfirmed() throws IOException {
        String key = CoreLocalDataTableManager.PROPERTY_LARGE_READ_THRESHOLD;
        // The threshold is set to 2 and cleared right after the manager is built. The exceptions
        // below still report 2, so the value is taken when the manager is created.
        System.setProperty(key, "2");
        IDataTableManager m;
        try {
            m = manager();
        } finally {
            System.clearProperty(key);
        }
        IDataTableRef t = m.getDataTableRef(Files.writeString(dir.resolve("vs.csv"), CSV).toUri(), null);
        // A bounded read of up to 512 rows returns all 3 without complaint. Asking for all rows
        // with -1, or for the whole table, exceeds the threshold and throws.
        assertEquals(3, m.getRecords(t, 0, 512).getRowCount());
        LargeReadException ex = assertThrows(LargeReadException.class, () -> m.getRecords(t, 0, -1));
        assertEquals(3, ex.getRowCount());
        assertEquals(2, ex.getThreshold());
        assertThrows(LargeReadException.class, () -> m.getDataTable(t));
        // confirmLargeRead gives a reference whose full read is let through.
        assertEquals(3, m.getDataTable(m.confirmLargeRead(t)).getRowCount());
    }
}
