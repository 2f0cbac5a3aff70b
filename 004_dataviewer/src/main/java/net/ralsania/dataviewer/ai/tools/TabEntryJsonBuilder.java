package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.condition.ConditionSupport;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.values.DataValueType;

import net.ralsania.ai.tool.ToolException;
import net.ralsania.dataviewer.ai.TabOrigin;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

import org.jspecify.annotations.Nullable;

/**
 * Builds a compact JSON representation of a single open tab + its underlying table reference.
 *
 * <p>By default the builder emits ONLY the table-metadata fields plus a per-table sort/filter
 * summary. Per-column metadata is opt-in via {@link Options#includeColumns}; when set,
 * the per-column block is the cell-packed {@code columnFields} + {@code columnRows} form.</p>
 */
final class TabEntryJsonBuilder {
    /** Wire label for the column-metadata {@code label} field. */
    private static final String FIELD_LABEL = "label";

    /** Allowed field names for {@link Options#columnFields()}. */
    static final List<String> ALLOWED_COLUMN_FIELDS =
            List.of("name", FIELD_LABEL, "type", "nativeType", "length", "displayFormat");

    /** Default {@code columnFields} when the caller omits the parameter. */
    static final List<String> DEFAULT_COLUMN_FIELDS = List.of("name");

    private TabEntryJsonBuilder() {}

    /**
     * UI metadata bundled separately from {@link Options} so the builder can keep optional flags
     * (includeColumns, alreadyOpen) distinct from facts discovered via the UI bridge.
     */
    record TabUiInfo(
            @Nullable String libraryName,
            boolean focused,
            @Nullable String sqlQuery,
            List<String> hiddenColumns,
            List<String> pinnedColumns) {
        static TabUiInfo minimal() {
            return new TabUiInfo(null, false, null, List.of(), List.of());
        }
    }

    /**
     * Optional extra fields to include in the output (current-table caller-supplied flags only).
     *
     * @param includeColumns when true, the per-column block ({@code columnFields} +
     *                       {@code columnRows}) is emitted using {@code columnFields} (or
     *                       {@link #DEFAULT_COLUMN_FIELDS} when null).
     * @param alreadyOpen    if non-null, sets the {@code alreadyOpen} flag (used by {@code loadTable}).
     * @param columnFields   field selector for the per-column block. Allowed values are
     *                       listed in {@link #ALLOWED_COLUMN_FIELDS}.
     */
    record Options(
            boolean includeColumns,
            @Nullable Boolean alreadyOpen,
            @Nullable List<String> columnFields) {
        static Options listEntry() {
            return new Options(false, null, null);
        }

        static Options openResult(boolean aAlreadyOpen) {
            return new Options(true, aAlreadyOpen, null);
        }

        /**
         * Returns Options with {@code includeColumns=true} and no {@link #columnFields};
         * used by mutation tools that always emit the per-column block.
         */
        static Options mutationResult() {
            return new Options(true, null, null);
        }

        /**
         * Returns a copy of this Options with the {@link #columnFields} replaced.
         *
         * @param aFields the already-validated field list.
         * @return a copy with the new field selector.
         */
        Options withColumnFields(List<String> aFields) {
            return new Options(includeColumns, alreadyOpen, aFields);
        }
    }

    /**
     * Builds the JSON object for one table reference.
     *
     * @param aRef                   the table reference.
     * @param aUi                    SQL query string, hidden and pinned column names, library
     *                               name, focused flag — bundled together for readability.
     * @param aOpts                  options controlling the output.
     * @param aMapper                JSON object mapper.
     * @return the JSON object.
     */
    static ObjectNode build(
            IDataTableRef aRef,
            TabUiInfo aUi,
            Options aOpts,
            ObjectMapper aMapper) {
        ObjectNode out = aMapper.createObjectNode();
        DataTableMeta meta = aRef.getMetaData();

        // The table-level fields are always written; only the flags and lists below are
        // conditional.
        out.put("name", aRef.getName());
        if (aUi.libraryName() != null) {
            out.put("library", aUi.libraryName());
        }
        // Falls back to the reference name when the metadata has no label, so label is never null
        // in the output.
        out.put("label", meta.getLabel() != null ? meta.getLabel() : aRef.getName());
        out.put("uri", aRef.getUri());
        out.put("rowCount", meta.getRowCount());
        out.put("totalRowCount", meta.getTotalRowCount());
        out.put("columnCount", meta.getColumnCount());

        // focused is written only when true; absence means not focused, which keeps list entries
        // short.
        if (aUi.focused()) {
            out.put("focused", true);
        }
        // alreadyOpen is a Boolean so that null can mean the key is left out rather than written
        // as false.
        if (aOpts.alreadyOpen() != null) {
            out.put("alreadyOpen", aOpts.alreadyOpen().booleanValue());
        }

        // filter and sort are always present, each with a has* flag, so callers can test the flag
        // instead of key presence.
        out.set("filter", buildFilter(meta.getCondition(), aMapper));
        out.set("sort", buildSort(meta.getOrder(), aMapper));

        if (aOpts.includeColumns()) {
            // A null selector falls back to [name]; the list is not checked here, so an unknown
            // field throws IllegalStateException in appendField.
            List<String> fields = aOpts.columnFields() != null
                    ? aOpts.columnFields()
                    : DEFAULT_COLUMN_FIELDS;
            out.set("columnFields", buildColumnFields(fields, aMapper));
            // columnRows pairs with columnFields by position: fields [name, type] give rows like
            // ["id", "NUMBER"], one row per column in table order.
            out.set("columnRows", buildColumnRows(meta, fields, aMapper));
        }

        List<String> hidden = aUi.hiddenColumns();
        // Null or empty hidden and pinned lists are both left out of the output rather than
        // written as [].
        if (hidden != null && !hidden.isEmpty()) {
            ArrayNode hc = aMapper.createArrayNode();
            for (String h : hidden) {
                hc.add(h);
            }
            out.set("hiddenColumns", hc);
        }
        List<String> pinned = aUi.pinnedColumns();
        if (pinned != null && !pinned.isEmpty()) {
            ArrayNode pc = aMapper.createArrayNode();
            for (String p : pinned) {
                pc.add(p);
            }
            out.set("pinnedColumns", pc);
        }
        String sql = aUi.sqlQuery();
        // A blank SQL string is treated as no query and is not written.
        if (sql != null && !sql.isBlank()) {
            out.put("sqlQuery", sql);
        }
        return out;
    }

    /**
     * {@link #build(IDataTableRef, TabUiInfo, Options, ObjectMapper)} for a tool of the given session: the sort is
     * the order the tab uses (with its by-group count). Under a restricted policy neither a filter condition
     * nor the tab's SQL query is told, and a row count only for an unfiltered table opened from a library.
     */
    static ObjectNode build(ViewerAgentContext aCtx, IDataTableRef aRef, TabUiInfo aUi, Options aOpts, ObjectMapper aMapper)
            throws ToolException {
        ObjectNode out = build(aRef, aUi, aOpts, aMapper);
        out.set("sort", buildSort(aCtx.ui().effectiveOrder(aRef), aMapper));
        if (aCtx.policy().restricted()) {
            ((ObjectNode) out.get("filter")).remove("condition");
            out.remove("sqlQuery");
            boolean library = aCtx.origin(aRef) == TabOrigin.LIBRARY;
            if (!library) {
                out.remove("totalRowCount");
            }
            if (!library || ConditionSupport.isRealCondition(aRef.getMetaData().getCondition())) {
                out.remove("rowCount");
            }
        }
        return out;
    }

    private static ObjectNode buildFilter(@Nullable ICondition aCondition, ObjectMapper aMapper) {
        ObjectNode f = aMapper.createObjectNode();
        // With no condition (or one that filters nothing) only hasFilter=false is written; the condition key is left out.
        if (!ConditionSupport.isRealCondition(aCondition)) {
            f.put("hasFilter", false);
            return f;
        }
        f.put("hasFilter", true);
        f.set("condition", ConditionJsonSerializer.toJson(aCondition, aMapper));
        return f;
    }

    private static ObjectNode buildSort(@Nullable DataTableOrder aOrder, ObjectMapper aMapper) {
        ObjectNode s = aMapper.createObjectNode();
        // An order that fails isRealOrder is reported as hasSort=false, the same as a null order.
        if (aOrder != null && DataTableOrder.isRealOrder(aOrder)) {
            s.put("hasSort", true);
            ArrayNode arr = s.putArray("columns");
            for (DataTableColumnOrder co : aOrder.getOrders()) {
                ObjectNode n = arr.addObject();
                n.put("column", co.getColumn());
                // The enum name is written, so directions appear as ASCENDING or DESCENDING rather
                // than the ASC or DESC accepted as input.
                n.put("direction", co.getDirection().name());
                n.put("caseSensitive", co.isCaseSensitive());
            }
            s.put("byGroupCount", aOrder.getByGroupCount());
        } else {
            s.put("hasSort", false);
        }
        return s;
    }

    /**
     * Builds the {@code columnFields} header — A JSON array of field names in the order the
     * caller requested.
     */
    private static ArrayNode buildColumnFields(List<String> aFields, ObjectMapper aMapper) {
        ArrayNode arr = aMapper.createArrayNode();
        for (String f : aFields) {
            arr.add(f);
        }
        return arr;
    }

    /**
     * Builds the {@code columnRows} body — one inner JSON array per column, with one inner
     * element per requested field, in the order the caller provided. Missing values
     ({@code label}, {@code nativeType}, {@code displayFormat}) become {@code null}.
     * {@code length} is expressed as a JSON number (single cell).
     */
    private static ArrayNode buildColumnRows(
            DataTableMeta aMeta, List<String> aFields, ObjectMapper aMapper) {
        ArrayNode rows = aMapper.createArrayNode();
        for (int i = 0; i < aMeta.getColumnCount(); i++) {
            DataTableColumnMeta c = aMeta.getColumn(i);
            ArrayNode row = aMapper.createArrayNode();
            for (String f : aFields) {
                appendField(row, c, f);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Appends the {@code aField} value of {@code aCol} to {@code aRow} as one inner-array element:
     * <ul>
     *   <li>{@code name} — {@link DataTableColumnMeta#getName()}.</li>
     *   <li>{@code type} — {@link DataValueType#name()}; null → {@code OTHER}.</li>
     *   <li>{@code length} — {@link DataTableColumnMeta#getLength()} as a JSON number.</li>
     *   <li>{@code nativeType} — the driver-native type name as a JSON string; null when absent.</li>
     *   <li>{@code label} — JSON string when non-null, JSON null otherwise.</li>
     *   <li>{@code displayFormat} — JSON string when non-empty, JSON null otherwise.</li>
     * </ul>
     *
     * @param aRow   target row to mutate.
     * @param aCol   source column metadata.
     * @param aField one of {@link #ALLOWED_COLUMN_FIELDS}; already validated upstream.
     */
    private static void appendField(ArrayNode aRow, DataTableColumnMeta aCol, String aField) {
        switch (aField) {
            case "name":
                aRow.add(aCol.getName());
                break;
            case FIELD_LABEL: {
                String label = aCol.getLabel();
                if (label == null) {
                    aRow.addNull();
                } else {
                    aRow.add(label);
                }
                break;
            }
            case "type": {
                DataValueType t = aCol.getType();
                // A null type is written as OTHER, so the type cell is never null.
                aRow.add(t != null ? t.name() : DataValueType.OTHER.name());
                break;
            }
            case "nativeType": {
                String nt = aCol.getNativeType();
                if (nt == null) {
                    aRow.addNull();
                } else {
                    aRow.add(nt);
                }
                break;
            }
            case "length":
                aRow.add(aCol.getLength());
                break;
            case "displayFormat": {
                String df = aCol.getDisplayFormat();
                // An empty display format is written as null, the same as an absent one; label, by
                // contrast, keeps an empty string.
                if (df == null || df.isEmpty()) {
                    aRow.addNull();
                } else {
                    aRow.add(df);
                }
                break;
            }
            default:
                // Reaching this means the selector was not checked against ALLOWED_COLUMN_FIELDS
                // before build was called.
                throw new IllegalStateException("Unknown columnField: " + aField);
        }
    }
}
