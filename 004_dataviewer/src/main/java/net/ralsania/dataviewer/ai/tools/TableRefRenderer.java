package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Renders a {@link IDataTableRef} into a JSON object with a {@code columns} header,
 * a {@code rows} array-of-arrays, and {@code totalRows} / {@code returnedRows} / {@code truncated}
 * metadata.
 *
 * <p><b>Row cap.</b> Each call site passes an {@code aMaxRows} parameter
 * that caps the number of rows actually retrieved from the table. The actual {@code rows}
 * array contains at most {@code aMaxRows} entries; {@code totalRows} still reports the full
 * table row count, and {@code truncated} is {@code true} iff {@code totalRows >
 * returnedRows}.</p>
 *
 * <p>Each row is materialised as a fresh {@link ArrayNode} of plain JSON values:
 * finite doubles become JSON numbers, other numbers become longs, booleans stay booleans,
 * and all other values become their formatted string (or raw string when no formatted
 * value is available). {@code missing} / {@code invalid} cells, NaN / infinite doubles
 * and cells that fail to read become JSON {@code null}.</p>
 */
final class TableRefRenderer {
    private TableRefRenderer() {
    }

    /**
     * Renders {@code aRef} into the given output object.
     *
     * @param aOut     target object node to mutate.
     * @param aMapper  ObjectMapper for child allocation.
     * @param aRef     the table reference to render.
     * @param aMaxRows maximum number of rows to retrieve. The cap protects against
     *                 accidentally loading a huge result set inside an AI tool call.
     * @throws IOException on driver error.
     */
    static void renderInto(
            ObjectNode aOut,
            ObjectMapper aMapper,
            IDataTableRef aRef,
            int aMaxRows)
            throws IOException {
        DataTableMeta meta = aRef.getMetaData();

        // Columns header.
        ArrayNode colsArr = aMapper.createArrayNode();
        // All columns are requested in table order, so row cells line up with the columns header
        // by index.
        int[] colIdx = new int[meta.getColumnCount()];
        for (int i = 0; i < meta.getColumnCount(); i++) {
            colsArr.add(meta.getColumn(i).getName());
            colIdx[i] = i;
        }
        aOut.set("columns", colsArr);

        // Pull a capped number of rows from the table manager.
        aOut.put("totalRows", meta.getRowCount());
        // min is taken in long before the cast, so the cast to int is bounded by aMaxRows. A
        // negative aMaxRows would pass a negative count.
        long actualCount = Math.min(meta.getRowCount(), aMaxRows);
        IDataTablePage page = aRef.getManager().getRecords(aRef, 0L, (int) actualCount, colIdx);
        ArrayNode rowsArr = aMapper.createArrayNode();
        for (int r = 0; r < page.getRowCount(); r++) {
            ArrayNode row = aMapper.createArrayNode();
            for (int c = 0; c < page.getColumnCount(); c++) {
                appendCell(row, page, r, c);
            }
            rowsArr.add(row);
        }
        aOut.set("rows", rowsArr);
        aOut.put("returnedRows", page.getRowCount());
        // Truncation compares against rows actually returned, so a page shorter than requested
        // also counts as truncated.
        aOut.put("truncated", meta.getRowCount() > page.getRowCount());
    }

    private static void appendCell(ArrayNode aOut, IDataTablePage aPage, int aRow, int aCol) {
        try {
            IDataValue dv = aPage.getDataValue(aRow, aCol);
            if (dv == null || dv.isMissingOrInvalid()) {
                aOut.addNull();
                return;
            }
            Object raw = dv.getValue();
            // Double is matched before Number, so only doubles keep their fraction; other Number
            // types, including float and BigDecimal, are cut to long by longValue().
            switch (raw) {
                case Double d -> {
                    // NaN and infinity are not valid JSON numbers.
                    if (Double.isNaN(d) || Double.isInfinite(d)) {
                        aOut.addNull();
                    } else {
                        aOut.add(d);
                    }
                }
                // Large BigInteger or BigDecimal values can wrap or lose digits when converted to
                // long.
                case Number n -> aOut.add(n.longValue());
                case Boolean b -> aOut.add(b);
                default -> {
                    // Use the display format if available, otherwise raw toString.
                    String formatted = safeGetFormattedValue(aPage, aRow, aCol);
                    if (formatted != null) {
                        aOut.add(formatted);
                    } else {
                        aOut.add(String.valueOf(raw));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading a cell becomes null for that cell alone, so the rest of
            // the row and the table still render.
            aOut.addNull();
        }
    }

    private static @Nullable String safeGetFormattedValue(IDataTablePage aPage, int aRow, int aCol) {
        try {
            DataValueFormatted fmt = aPage.getFormattedDataValue(aRow, aCol);
            // getFormattedValue is read twice, so it is assumed to return the same value on each
            // call.
            if (fmt == null || fmt.getFormattedValue() == null) {
                return null;
            }
            return fmt.getFormattedValue();
        } catch (Exception e) {
            return null;
        }
    }
}
