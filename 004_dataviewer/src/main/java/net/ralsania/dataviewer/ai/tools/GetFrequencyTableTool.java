package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.condition.ConcatOperator;
import net.ralsania.datatable.condition.ConditionStacked;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

import org.jspecify.annotations.Nullable;

/**
 * {@code getFrequencyTable} — read-only. Thin wrapper over the manager's
 * {@code frequencyTable(IDataTableRef, String[], String[])} that returns the
 * summary inline in the tool result and opens <em>no</em> new tab. The aggregated metadata is
 * attached to the result object as plain JSON fields so the LLM can use it without any UI hit.
 *
 * <p>Optional: a {@code filter} sub-object lets the agent compute a one-off summary on a
 * filtered subset of rows without mutating the table's active filter. The filter is ANDed with
 * the table's current filter for the duration of this computation only.
 */
public final class GetFrequencyTableTool extends AbstractTool {

	private static final String PARAM_VARIABLES    = "variables";
	private static final String PARAM_BY_VARIABLES = "byVariables";
	private static final String FIELD_CONDITION    = "condition";

	@Override public ToolDefinition getDefinition() {
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
			"Library name. Omit with 'table' to target the currently focused tab.");
		JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
			"Table name. Omit with 'library' to target the currently focused tab.");
		JsonSchemas.property(schema, PARAM_VARIABLES, JsonSchemas.stringArray(),
			"Columns to cross-tabulate (order matters).");
		JsonSchemas.property(schema, PARAM_BY_VARIABLES, JsonSchemas.stringArray(),
			"Optional: columns to group by.");
		JsonSchemas.property(schema, "filter", MAPPER.createObjectNode(),
			"Optional: temporary filter applied for this computation only, ANDed with the "
				+ "table's current filter. Same shape as setFilter's 'condition' arg: a flat "
				+ "{column, operator, value} leaf, or a nested {type: 'AND'|'OR'|'NOT', ...} "
				+ "tree. Does NOT modify the table's active filter.");
		JsonSchemas.property(schema, "maxRows", JsonSchemas.integerSchema(),
			"Maximum rows to return. Default 50, hard cap 500.");
		JsonSchemas.property(schema, "includeUniqueCounts", JsonSchemas.booleanSchema(),
			"When true, each variable's unique-count is computed and reported (expensive).");
		JsonSchemas.required(schema, new String[] {PARAM_VARIABLES});
		return new ToolDefinition(
			"getFrequencyTable",
			"Compute a frequency summary inline (no new tab). Use this for agent-driven data "
				+ "exploration. When the user explicitly asks to see a frequency, prefer "
				+ "createFrequencyTable which opens a tab. Optional 'filter' applies a temporary "
				+ "filter (ANDed with the table's current filter) for this computation only. "
				+ "Omit 'library' and 'table' to target the currently focused tab.",
			schema,
			false);
	}

	@Override public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		String libName = optionalString(aArguments, "library", null);
		String tblName = optionalString(aArguments, "table", null);
		IDataTableRef src = requireOpenTableDc4(aContext, libName, tblName);

		List<String> vars   = optionalStringList(aArguments, PARAM_VARIABLES);
		List<String> byVars = optionalStringList(aArguments, PARAM_BY_VARIABLES);
		// Validation runs before any manager call, so unknown columns fail fast instead of inside
		// frequencyTable.
		CreateFrequencyTableTool.StatsValidation.validate(src, vars, byVars, false);

		// Caps the rendered rows, not the computation; for example 0 becomes 1, 1000 becomes 500,
		// and an omitted value gives 50.
		int maxRows = Math.clamp(optionalInt(aArguments, "maxRows", 50), 1, 500);
		boolean uniqueCounts = optionalBoolean(aArguments, "includeUniqueCounts", false);

		// Parse the optional temporary filter and AND it with the table's current
		// filter on a throwaway reference. Its columns are validated before the manager call.
		var tempCondition = parseOptionalFilter(aArguments, "filter");
		requireStatisticsScope(aContext, src, vars, byVars, tempCondition != null);
		if (tempCondition != null) {
			// Filter columns are checked against the source table, because a bad column in the
			// AND-ed condition would otherwise surface only as a manager error.
			requireColumnsExist(src, tempCondition.getColumns());
		}
		// Returns src itself when there is no temporary filter, so effective may be the live table
		// reference.
		IDataTableRef effective = applyTemporaryFilter(src, tempCondition);

		IDataTableRef result;
		try {
			// An empty byVariables list is passed as null rather than as an empty array.
			result = effective.getManager().frequencyTable(effective,
				byVars.isEmpty() ? null : toArray(byVars),
				toArray(vars));
		} catch (IOException ex) {
			throw new ToolException("frequencyTable failed: " + ex.getMessage(), ex);
		} catch (UnsupportedOperationException ex) {
			// Managers that cannot build frequency tables signal this with
			// UnsupportedOperationException, which is mapped to a readable tool error.
			throw new ToolException("Frequency tables not supported by this manager.", ex);
		}

		ObjectNode out = newObj();
		ObjectNode source = out.putObject("source");
		source.put("name", src.getName());
		ArrayNode va = source.putArray("variables"); vars.forEach(va::add);
		if (!byVars.isEmpty()) {
			ArrayNode ba = source.putArray("byVariables"); byVars.forEach(ba::add);
		}
		if (tempCondition != null) {
			ObjectNode fa = source.putObject("filterApplied");
			fa.put("hasFilter", true);
			fa.set(FIELD_CONDITION, ConditionJsonSerializer.toJson(tempCondition, MAPPER));
		}

		// Column types come from the source metadata; the temporary filter narrows rows, not
		// columns, so the schema is the same.
		DataTableMeta srcMeta = src.getMetaData();
		ObjectNode stats = out.putObject("variableStats");
		for (String v : vars) {
			ObjectNode s = stats.putObject(v);
			DataTableColumnMeta cm = srcMeta.getColumn(v);
			// A column with no type reports OTHER instead of failing on a null enum.
			s.put("type", cm.getType() != null ? cm.getType().name() : "OTHER");
			// Counted on the effective reference so the unique count respects the temporary
			// filter; it costs one extra frequencyTable call per variable.
			if (uniqueCounts) s.put("uniqueCount", computeUniqueCount(effective, v));
		}
		for (String v : byVars) {
			ObjectNode s = stats.putObject(v);
			DataTableColumnMeta cm = srcMeta.getColumn(v);
			s.put("type", cm.getType() != null ? cm.getType().name() : "OTHER");
		}

		try {
			TableRefRenderer.renderInto(out, MAPPER, result, maxRows);
		} catch (IOException ex) {
			throw new ToolException("Failed to render result: " + ex.getMessage(), ex);
		}
		// Under a restricted policy a row below the minimum cell count discloses no count.
		int minCellCount = aContext.policy().minCellCount();
		if (restricted(aContext) && minCellCount > 0) {
			suppressSmallCounts(out, minCellCount);
		}

		return toJson(out);
	}

	/** Blanks the count and percent of every rendered row that {@link CellSuppression} hides. */
	private static void suppressSmallCounts(ObjectNode aOut, int aMinCellCount) {
		List<String> columns = new ArrayList<>();
		aOut.get("columns").forEach(c -> columns.add(c.asText()));
		int count = columns.lastIndexOf("COUNT");
		int percent = columns.lastIndexOf("PERCENT");
		if (count < 0) {
			return;
		}
		JsonNode rows = aOut.get("rows");
		long[] counts = new long[rows.size()];
		for (int r = 0; r < counts.length; r++) {
			counts[r] = rows.get(r).path(count).asLong();
		}
		boolean[] keep = CellSuppression.keep(counts, aMinCellCount);
		for (int r = 0; r < keep.length; r++) {
			for (int c : new int[] {count, percent}) {
				if (!keep[r] && c >= 0) {
					((ArrayNode) rows.get(r)).set(c, MAPPER.nullNode());
				}
			}
		}
	}

	/**
	 * Parses an optional {@code filter} argument into an {@link ICondition}. Returns {@code null}
	 * when the field is absent / null / empty-object. Accepts a tree directly (the
	 * {@code setFilter shape}) or a wrapper {@code {condition: {...}}} for callers that mirror
	 * {@code setFilter}'s argument exactly.
	 */
	static @Nullable ICondition parseOptionalFilter(JsonNode aArgs, String aField) throws ToolException {
		// Only a non-empty JSON object counts as a filter; strings, arrays and {} are treated as
		// absent rather than rejected.
		JsonNode node = aArgs.get(aField);
		if (node == null || node.isNull() || !node.isObject() || node.isEmpty()) return null;
		JsonNode treeNode = node;
		// Unwraps {condition: {...}} only when condition is itself an object; otherwise the node
		// is parsed as the tree, so a leaf column named condition is not swallowed.
		if (node.has(FIELD_CONDITION) && node.get(FIELD_CONDITION).isObject()) {
			treeNode = node.get(FIELD_CONDITION);
		}
		return ConditionJsonBuilder.build(treeNode);
	}

	/**
	 * Produces a copy of {@code aSrc} whose condition is the AND of {@code aSrc}'s existing
	 * condition and {@code aTempCondition}. When {@code aTempCondition} is null, {@code aSrc} is
	 * returned unchanged; when the existing condition is null, {@code aTempCondition} is used
	 * alone. The new reference is NOT registered with the
	 * {@link net.ralsania.dataviewer.ai.ViewerAgentContext} — it's a transient value used only for
	 * the duration of the calling tool's computation.
	 */
	static IDataTableRef applyTemporaryFilter(IDataTableRef aSrc, @Nullable ICondition aTempCondition)
		throws ToolException {
		// With no temporary filter the source reference is returned as is, and no manager call is
		// made.
		if (aTempCondition == null) return aSrc;
		var existing = aSrc.getMetaData().getCondition(); // may be null
		// Existing filter first, temporary second, combined with AND, so the result is never wider
		// than the active filter.
		ICondition combined = existing == null
			? aTempCondition
			: ConditionStacked.builder()
				.operator(ConcatOperator.AND)
				.conditions(new ICondition[] {existing, aTempCondition})
				.build();
		try {
			// The current sort order is passed through so the temporary view keeps the tab's
			// ordering.
			return aSrc.getManager().updateDataTable(aSrc, combined, aSrc.getMetaData().getOrder());
		} catch (IOException ex) {
			throw new ToolException("Failed to apply temporary filter: " + ex.getMessage(), ex);
		} catch (UnsupportedOperationException ex) {
			throw new ToolException("Temporary-filter composition not supported by this manager.", ex);
		}
	}

	/**
	 * Returns -1 on any failure so a single column's error does not abort the whole tool result.
	 */
	private static long computeUniqueCount(IDataTableRef aRef, String aColumn) {
		try {
			IDataTableRef r = aRef.getManager().frequencyTable(aRef, null, new String[] {aColumn});
			// A one-variable frequency table has one row per distinct value, so its row count is
			// the unique count.
			return r.getMetaData().getRowCount();
		} catch (Exception e) {
			return -1;
		}
	}
}
