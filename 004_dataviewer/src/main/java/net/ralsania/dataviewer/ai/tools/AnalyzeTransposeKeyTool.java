/*
 * Checks, without changing anything, whether a set of grouping columns plus one transpose-key
 * column identifies every row of a tab. execute resolves the tab and validates the column
 * arguments. It then asks the table's manager for a frequency table over all key columns and
 * compares that table's row count with the source row count. On a mismatch,
 * collectDuplicateExamples scans the same frequency table for tuples with a count above one and
 * adds them to the JSON reply.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * Read-only uniqueness probe for a (byColumns, transposeKey)
 * candidate. Calls the manager's {@code frequencyTable(source, null,
 * byColumns + transposeKey)} and inspects the result:
 * <ul>
 *   <li>{@code uniqueKeyCount == totalRows} -> unique = true,
 *     proceed to {@code createTransposeTable}.</li>
 *   <li>otherwise -> unique = false, {@code duplicateExamples}
 *     surfaces up to 5 duplicate key tuples so the LLM can decide
 *     how to fix the byColumns selection.</li>
 * </ul>
 */
public final class AnalyzeTransposeKeyTool extends AbstractTool {

	/** Maximum number of duplicate example rows reported. */
	private static final int DUPLICATE_EXAMPLE_CAP = 5;

	private static final String PARAM_BY_COLUMNS = "byColumns";
	private static final String PARAM_TRANSPOSE_KEY = "transposeKey";

	/**
	 * The schema requires byColumns and transposeKey; library and table stay optional because
	 * requireOpenTableDc4 accepts both or neither.
	 */
	@Override
	public ToolDefinition getDefinition() {
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(), "Library. Omit with 'table' to target the focused tab.");
		JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(), "Table. Omit with 'library' to target the focused tab.");
		JsonSchemas.property(schema, PARAM_BY_COLUMNS, JsonSchemas.stringArray(), "Candidate grouping columns.");
		JsonSchemas.property(schema, PARAM_TRANSPOSE_KEY, JsonSchemas.stringSchema(), "Candidate transpose-key column.");
		JsonSchemas.required(schema, new String[]{PARAM_BY_COLUMNS, PARAM_TRANSPOSE_KEY});
		return new ToolDefinition("analyzeTransposeKey",
				"Probe whether a candidate (byColumns + transposeKey) uniquely identifies each row. Returns totalRows, uniqueKeyCount, and up to a handful of duplicate example rows when the check fails. Use before createTransposeTable to avoid a failed transpose.",
				schema, false);
	}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		String libName = optionalString(aArguments, "library", null);
		String tblName = optionalString(aArguments, "table", null);
		IDataTableRef src = requireOpenTableDc4(aContext, libName, tblName);
		// optionalStringList drops empty entries and returns an empty list for an absent or
		// non-array field, so a value like [""] ends up empty and is rejected here.
		List<String> byCols = optionalStringList(aArguments, PARAM_BY_COLUMNS);
		if (byCols.isEmpty()) {
			throw new ToolException("byColumns must contain at least one column name.");
		}
		String transposeKey = requireString(aArguments, PARAM_TRANSPOSE_KEY);
		requireColumnsExist(src, byCols);
		requireColumnsExist(src, java.util.List.of(transposeKey));
		// Duplicates and role clashes are compared in lower case with Locale.ROOT, so byColumns
		// ["Region", "REGION"] fails on the second entry, and transposeKey "region" fails against
		// byColumns ["Region"].
		java.util.Set<String> lower = new java.util.HashSet<>();
		for (String c : byCols) {
			if (!lower.add(c.toLowerCase(java.util.Locale.ROOT))) {
				throw new ToolException("Duplicate column " + c + " in 'byColumns'.");
			}
		}
		if (lower.contains(transposeKey.toLowerCase(java.util.Locale.ROOT))) {
			throw new ToolException("transposeKey '" + transposeKey
					+ "' appears in byColumns. Pick one role for each column.");
		}

		// Probe: frequencyTable(source, null, byCols + transposeKey).
		// Row count = distinct (byCols, transposeKey) tuples. Compare
		// against totalRows to decide uniqueness.
		List<String> allCols = new ArrayList<>(byCols);
		// The transpose key goes last, after the byColumns in their given order; the same list
		// later picks the columns copied into each duplicate example.
		allCols.add(transposeKey);
		net.ralsania.datatable.manager.IDataTableRef freq;
		try {
			freq = src.getManager().frequencyTable(src, null, allCols.toArray(String[]::new));
		} catch (java.io.IOException ex) {
			throw new ToolException("frequencyTable failed: " + ex.getMessage(), ex);
		} catch (UnsupportedOperationException ex) {
			throw new ToolException("Uniqueness probe not supported by this manager.", ex);
		}

		// Each frequency-table row is one distinct key tuple, so with 1,000 source rows and 998
		// tuples uniqueKeyCount is 998 and unique is false.
		long totalRows = src.getMetaData().getTotalRowCount();
		long uniqueKeyCount = freq.getMetaData().getRowCount();

		ObjectNode out = newObj();
		ObjectNode source = out.putObject("source");
		source.put("name", src.getName());
		ArrayNode byA = source.putArray(PARAM_BY_COLUMNS);
		byCols.forEach(byA::add);
		source.put(PARAM_TRANSPOSE_KEY, transposeKey);
		out.put("totalRows", totalRows);
		out.put("uniqueKeyCount", uniqueKeyCount);
		boolean unique = uniqueKeyCount == totalRows;
		out.put("unique", unique);

		// Duplicate examples and the note are written only when the check fails; a unique result
		// carries neither field.
		if (!unique) {
			collectDuplicateExamples(freq, allCols, out);
			out.put("note", "Keys are not unique. createTransposeTable will fail. Consider adding more columns to byColumns, or picking a different transposeKey.");
		}
		return toJson(out);
	}

	/**
	 * Read the frequency table (rows where {@code COUNT > 1} indicate
	 * duplicated key tuples) and copy up to {@link #DUPLICATE_EXAMPLE_CAP}
	 * example rows into {@code duplicateExamples[]}. Over-cap shows as
	 * {@code duplicateExamplesTruncated=true}.
	 */
	private void collectDuplicateExamples(net.ralsania.datatable.manager.IDataTableRef aFreq, List<String> aKeyCols, ObjectNode aOut) throws ToolException {
		// If the frequency table has no count column under either spelling, the loop never runs,
		// duplicateExamples stays an empty array and duplicateExamplesTruncated is false.
		try {
			net.ralsania.datatable.DataTableMeta meta = aFreq.getMetaData();
			int countIdx = meta.getColumnIndex("COUNT");
			if (countIdx < 0) countIdx = meta.getColumnIndex("count");
			net.ralsania.datatable.IDataTable data = aFreq.getManager().getDataTable(aFreq);
			ArrayNode arr = aOut.putArray("duplicateExamples");
			int dupes = 0;
			long rows = meta.getRowCount();
			for (long r = 0; r < rows && countIdx >= 0; ++r) {
				Object v = data.getValue(r, countIdx);
				// A count that is null or not a Number reads as 0, so that row never counts as a
				// duplicate.
				long c = (v instanceof Number n) ? n.longValue() : 0;
				if (c > 1) {
					// dupes keeps counting past the cap so that truncation can be reported: with 7
					// duplicated tuples, 5 examples are written and duplicateExamplesTruncated is
					// true.
					if (dupes < DUPLICATE_EXAMPLE_CAP) {
						ObjectNode ex = arr.addObject();
						for (String col : aKeyCols) {
							int ci = meta.getColumnIndex(col);
							// A key column missing from the frequency table is left out of the
							// example; a null value is written as JSON null, any other value as
							// its string form.
							if (ci >= 0) {
								Object cv = data.getValue(r, ci);
								ex.put(col, cv != null ? String.valueOf(cv) : null);
							}
						}
						ex.put("duplicateCount", c);
					}
					++dupes;
				}
			}
			aOut.put("duplicateExamplesTruncated", dupes > DUPLICATE_EXAMPLE_CAP);
		} catch (java.io.IOException ex) {
			throw new ToolException("Failed to read duplicate examples: " + ex.getMessage(), ex);
		}
	}
}
