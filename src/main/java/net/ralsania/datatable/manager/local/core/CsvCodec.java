/*
 * Reads a UTF-8 comma separated file into a LocalTableData whose column types and widths are
 * inferred from the data, and writes one back as CSV. read parses every record into memory first,
 * then makes two passes: one per column to choose its type and byte width, then one per record to
 * convert each cell by that type. write prints the column names as the first record and then every
 * row, with missing values left empty.
 */
package net.ralsania.datatable.manager.local.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.DataValueLong;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

/**
 * Comma separated values (UTF-8, first record names the columns). A column whose non-blank
 * values are all integers is read as LONG, all numbers as DOUBLE, otherwise as STRING; blank
 * numbers are missing.
 */
final class CsvCodec implements TableCodec {
    /**
     * At most 18 digits, so any match fits in a long (the largest long has 19 digits) and the
     * later Long.parseLong cannot overflow; longer integers still match NUMBER and make the column
     * DOUBLE.
     */
    private static final Pattern LONG = Pattern.compile("[+-]?\\d{1,18}");
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    @Override
    public LocalTableData read(Path aFile) throws IOException {
        List<CSVRecord> records;
        try (BufferedReader r = Files.newBufferedReader(aFile, StandardCharsets.UTF_8)) {
            // Skips a leading byte order mark, which the UTF-8 reader yields as the char U+FEFF;
            // for any other first char, or an empty file where read returns -1, reset rewinds so
            // nothing is lost.
            r.mark(1);
            if (r.read() != '\uFEFF') {
                r.reset();
            }
            records = CSVFormat.DEFAULT.parse(r).getRecords();
        }
        if (records.isEmpty()) {
            throw new IOException(aFile.getFileName() + " has no header record.");
        }
        CSVRecord header = records.get(0);
        int n = header.size();
        List<DataTableColumnMeta> cols = new ArrayList<>(n);
        List<IDataValue[]> rows = new ArrayList<>(records.size() - 1);
        for (int c = 0; c < n; c++) {
            boolean isLong = true;
            boolean isNumber = true;
            boolean any = false;
            // Width is the largest UTF-8 byte count of any value, at least 1: a column holding "é"
            // and "ab" gets 2, and an all-empty column keeps 1.
            int length = 1;
            for (int i = 1; i < records.size(); i++) {
                String v = value(records.get(i), c);
                length = Math.max(length, v.getBytes(StandardCharsets.UTF_8).length);
                if (!v.isBlank()) {
                    any = true;
                    // Values are stripped before matching, so " 42 " counts as an integer; one
                    // non-matching value makes the flag false for the whole column.
                    isLong &= LONG.matcher(v.strip()).matches();
                    isNumber &= NUMBER.matcher(v.strip()).matches();
                }
            }
            // A column with only blank cells, or with no data records, becomes STRING; numeric
            // columns get a width of 8 below.
            DataValueType type = !any ? DataValueType.STRING : isLong ? DataValueType.LONG : isNumber ? DataValueType.DOUBLE : DataValueType.STRING;
            cols.add(DataTableColumnMeta.builder().index(c).name(header.get(c).strip()).type(type)
                    .length(type == DataValueType.STRING ? length : 8).build());
        }
        for (int i = 1; i < records.size(); i++) {
            IDataValue[] row = new IDataValue[n];
            for (int c = 0; c < n; c++) {
                String v = value(records.get(i), c);
                row[c] = switch (cols.get(c).getType()) {
                    case STRING -> new DataValueString(v);
                    // Blank cells in numeric columns become missing values; the earlier pass
                    // guarantees every non-blank cell here parses.
                    case LONG -> v.isBlank() ? new DataValueMissing(MissingValue.MIS) : new DataValueLong(Long.parseLong(v.strip()));
                    default -> v.isBlank() ? new DataValueMissing(MissingValue.MIS) : new DataValueDouble(Double.parseDouble(v.strip()));
                };
            }
            rows.add(row);
        }
        String file = aFile.getFileName().toString();
        // The table is named after the file without its last extension: "dm.csv" gives "dm",
        // "a.b.csv" gives "a.b".
        return new LocalTableData(file.replaceFirst("\\.[^.]*$", ""), null, cols, rows);
    }

    /**
     * Records shorter than the header yield empty strings for the absent cells, so ragged rows
     * read as blank.
     */
    private static String value(CSVRecord aRecord, int aColumn) {
        return aColumn < aRecord.size() ? aRecord.get(aColumn) : "";
    }

    @Override
    public void write(LocalTableData aData, Path aFile, boolean aAppend) throws IOException {
        try (Writer w = Files.newBufferedWriter(aFile, StandardCharsets.UTF_8);
                CSVPrinter p = new CSVPrinter(w, CSVFormat.DEFAULT)) {
            for (DataTableColumnMeta c : aData.columns()) {
                p.print(c.getName());
            }
            p.println();
            for (IDataValue[] row : aData.rows()) {
                for (IDataValue v : row) {
                    // Missing or invalid values are written as empty cells, which read reads back
                    // as missing in numeric columns.
                    p.print(v.isMissingOrInvalid() ? "" : v.getValueAsString());
                }
                p.println();
            }
        }
    }
}
