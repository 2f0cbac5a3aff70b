package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * Tool that applies a filter condition to an open table.
 *
 * <p>Two argument shapes are accepted:
 * <ul>
 *   <li><b>Flat (simple condition)</b> — top-level { column, operator, value }
 *       form a single-column comparison.</li>
 *   <li><b>Nested (full condition tree)</b> — top-level {@code condition}
 *       provides a full {@link ICondition} JSON node (AND/OR/NOT combinations).
 *       Passed through to {@link ConditionJsonBuilder}.</li>
 * </ul>
 *
 * <p>If both are provided, the nested {@code condition} wins and flat fields
 * are ignored. If neither is provided, the tool clears the filter when
 * {@code replace=true} and errors otherwise.
 *
 * <p>{@code replace} defaults to {@code false} (AND-merge with the existing
 * filter); the agent must explicitly pass {@code true} to reset the filter.
 */
public final class SetFilterTool extends AbstractTool {

	private static final List<String> DEFAULT_FIELDS = List.of("name");

	private static final String FIELD_CONDITION = "condition";

	@Override
	public ToolDefinition getDefinition() {
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
				"Library name. Omit with 'table' to target the currently focused tab.");
		JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
				"Table name. Omit with 'library' to target the currently focused tab.");
		JsonSchemas.property(schema, "column", JsonSchemas.stringSchema(),
				"Column the filter applies to (flat form only).");
		JsonSchemas.property(schema, "operator",
				JsonSchemas.stringEnum(List.of(
						"EQ", "NE", "LT", "LE", "GT", "GE",
						"IN", "NOT_IN",
						"CONTAINS", "CONTAINS_IC", "NOT_CONTAINS",
						"MATCHES", "IS_NULL", "IS_NOT_NULL")),
				"Comparison operator (flat form only).");
		ObjectNode valueSchema = MAPPER.createObjectNode();
		JsonSchemas.property(schema, "value", valueSchema,
				"Value(s) to compare against (flat form only). Scalar for EQ/NE/LT/...; "
						+ "array for IN/NOT_IN; omit for IS_NULL/IS_NOT_NULL.");
		ObjectNode condSchema = MAPPER.createObjectNode();
		JsonSchemas.property(schema, FIELD_CONDITION, condSchema,
				"Nested condition tree as an alternative to the flat fields. Shape: "
						+ "{type:'AND'|'OR', children:[...]} or {type:'NOT', condition:{...}} or a "
						+ "simple {column, operator, value} leaf. When provided, the flat "
						+ "column/operator/value fields are ignored.");
		JsonSchemas.property(schema, "replace", JsonSchemas.booleanSchema(),
				"If true, replaces any existing filter on the table. Default false (AND with "
						+ "existing). To clear the filter, pass replace=true with no condition.");
		JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
				"Optional A-28 field selector for the response's 'columnFields' / 'columnRows' "
						+ "block. Allowed: name, label, type, nativeType, length, displayFormat. "
						+ "Default [name].");
		return new ToolDefinition("setFilter",
				"Apply a filter condition to an open table. Provide either a flat simple "
						+ "condition (column + operator + value) or a nested 'condition' tree "
						+ "(AND/OR/NOT). Omit 'library' and 'table' to target the currently "
						+ "focused tab. Requires the table to be open — call loadTable first. "
						+ "'replace' defaults to false (AND with any existing filter); set "
						+ "replace=true when the user explicitly asks to replace/reset. To clear "
						+ "the filter, call setFilter with an empty (or omitted) condition and "
						+ "replace=true.",
				schema, false);
	}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		String libName = optionalString(aArguments, "library", null);
		String tblName = optionalString(aArguments, "table", null);

		IDataTableRef ref = requireOpenTableDc4(aContext, libName, tblName);

		boolean replace = optionalBoolean(aArguments, "replace", false);
		// Clearing and adding are told apart by whether a usable condition exists. An empty
		// object, or flat fields missing column or operator, counts as no condition.
		boolean hasCondition = hasConditionArg(aArguments);

		List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);

		// With no condition and replace=false there is nothing to AND, so this is rejected instead
		// of silently doing nothing.
		if (!hasCondition) {
			if (!replace) {
				throw new ToolException("Empty condition requires replace=true to clear. "
						+ "Otherwise provide a condition to AND with the existing filter.");
			}
			// Clear the existing filter.
			aContext.ui().setCondition(ref, null);
			return respond(aContext, ref, fields);
		}

		// Build the ICondition — nested `condition` wins over flat fields.
		JsonNode condNode = aArguments.get(FIELD_CONDITION);
		ICondition cond;
		// A present but null "condition" falls back to the flat fields. This matches
		// hasConditionArg, which ignores a null node.
		if (condNode != null && !condNode.isNull()) {
			cond = ConditionJsonBuilder.build(condNode);
		}
		else {
			// The whole argument object is handed to the builder, which reads the top-level
			// column, operator and value from it.
			cond = ConditionJsonBuilder.build(aArguments);
		}

		// Validate every column reference against the current schema before mutating.
		requireColumnsExist(ref, cond.getColumns());

		if (replace) {
			aContext.ui().setCondition(ref, cond);
		}
		else {
			// This is the default path: the new condition is ANDed with any existing filter
			// instead of replacing it.
			aContext.ui().addCondition(ref, cond);
		}

		return respond(aContext, ref, fields);
	}

	/**
	 * Shared by the clear path and the set path so both return the same tab entry shape after
	 * refocusing the tab.
	 */
	private String respond(
			ViewerAgentContext aContext,
			IDataTableRef aRef,
			List<String> aFields) throws ToolException {
		AgentUiBridge.TabDescription desc = focusAndDescribe(aContext, aRef);
		TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(desc.libraryName(), desc.focused(),
				desc.sqlQuery(), desc.hiddenColumns(), desc.pinnedColumns());
		ObjectNode entry = TabEntryJsonBuilder.build(aContext, aContext.ui().currentTable(aRef), ui,
				TabEntryJsonBuilder.Options.mutationResult().withColumnFields(aFields), MAPPER);
		return toJson(entry);
	}

	private static boolean hasConditionArg(JsonNode aArgs) {
		JsonNode cn = aArgs.get(FIELD_CONDITION);
		// A non-object or empty "condition" is ignored here. A value such as a string therefore
		// falls through to the flat check rather than raising an error.
		if (cn != null && !cn.isNull() && cn.isObject() && !cn.isEmpty()) {
			return true;
		}
		// Fall back to flat: column + operator both present.
		String col = aArgs.path("column").asText(null);
		String op = aArgs.path("operator").asText(null);
		// Value is not needed to count as present, because IS_NULL and IS_NOT_NULL take no value.
		return col != null && !col.isEmpty() && op != null && !op.isEmpty();
	}
}
