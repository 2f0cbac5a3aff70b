package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * Transpose a source table (DC4) and open the result as a viewer tab.
 */
public final class CreateTransposeTableTool extends AbstractTool
{
	/** Default columns shown in the response's {@code columnFields} block. */
	private static final List<String> DEFAULT_FIELDS = List.of("name");

	private static final String PARAM_BY_COLUMNS = "byColumns";

	private static final String PARAM_TRANSPOSE_KEY = "transposeKey";

	private static final String PARAM_PRIMARY_VALUE_COLUMN = "primaryValueColumn";

	private static final String PARAM_LABEL_COLUMN = "labelColumn";

	private static final String PARAM_SECONDARY_VALUE_COLUMNS = "secondaryValueColumns";

	@Override
	public ToolDefinition getDefinition()
	{
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(), //
				"Source library. Omit with 'table' to target the focused tab.");
		JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(), //
				"Source table. Omit with 'library' to target the focused tab.");
		JsonSchemas.property(schema, PARAM_BY_COLUMNS, JsonSchemas.stringArray(), //
				"Grouping columns. Must be non-empty.");
		JsonSchemas.property(schema, PARAM_TRANSPOSE_KEY, JsonSchemas.stringSchema(), //
				"Column whose distinct values become new columns.");
		JsonSchemas.property(schema, PARAM_PRIMARY_VALUE_COLUMN, JsonSchemas.stringSchema(), //
				"Column supplying the primary values for the transposed cells.");
		JsonSchemas.property(schema, PARAM_LABEL_COLUMN, JsonSchemas.stringSchema(), //
				"Optional: column supplying human-readable labels for the new columns.");
		JsonSchemas.property(schema, PARAM_SECONDARY_VALUE_COLUMNS, JsonSchemas.stringArray(), //
				"Optional: secondary value columns stacked beneath the primary.");
		JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(), //
				"Optional A-28 field selector for the response's 'columnFields' / 'columnRows' block. "
						+ "Allowed: name, label, type, nativeType, length, displayFormat. Default [name].");
		JsonSchemas.required(schema, new String[] { PARAM_BY_COLUMNS, PARAM_TRANSPOSE_KEY, PARAM_PRIMARY_VALUE_COLUMN });
		return new ToolDefinition("createTransposeTable", //
				"Transpose a source table and open the result as a new tab. Rows of the source " //
						+ "are grouped by 'byColumns'; for each group, the distinct values of " //
						+ "'transposeKey' become new columns filled with 'primaryValueColumn' " //
						+ "(and 'secondaryValueColumns' stacked beneath). Optional 'labelColumn' " //
						+ "provides human-readable column labels. The combination (byColumns + " //
						+ "transposeKey) must uniquely identify each row. Use analyzeTransposeKey " //
						+ "to probe uniqueness first if unsure.", //
				schema, false);
	}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException
	{
		String libName = optionalString(aArguments, "library", null);
		String tblName = optionalString(aArguments, "table", null);
		IDataTableRef src = requireOpenTableDc4(aContext, libName, tblName);
		List<String> byCols = optionalStringList(aArguments, PARAM_BY_COLUMNS);
		// The schema marks byColumns required, but an explicit empty array still passes it, so
		// emptiness is checked here.
		if (byCols.isEmpty())
		{
			throw new ToolException("byColumns must contain at least one column name.");
		}
		String transposeKey = requireString(aArguments, PARAM_TRANSPOSE_KEY);
		String primaryValue = requireString(aArguments, PARAM_PRIMARY_VALUE_COLUMN);
		String labelColumn = optionalString(aArguments, PARAM_LABEL_COLUMN, null);
		List<String> secondary = optionalStringList(aArguments, PARAM_SECONDARY_VALUE_COLUMNS);
		requireColumnsExist(src, byCols);
		requireColumnsExist(src, List.of(transposeKey));
		requireColumnsExist(src, List.of(primaryValue));
		if (labelColumn != null && !labelColumn.isEmpty())
		{
			requireColumnsExist(src, List.of(labelColumn));
		}
		if (!secondary.isEmpty())
		{
			requireColumnsExist(src, secondary);
		}
		// Duplicates are detected case-insensitively with Locale.ROOT, so "Region" and "REGION"
		// collide regardless of the default locale.
		Set<String> byLower = new HashSet<>();
		for (String c : byCols)
		{
			if (!byLower.add(c.toLowerCase(Locale.ROOT)))
			{
				throw new ToolException("Duplicate column " + c + " in 'byColumns'.");
			}
		}
		Set<String> secLower = new HashSet<>();
		for (String c : secondary)
		{
			if (!secLower.add(c.toLowerCase(Locale.ROOT)))
			{
				throw new ToolException("Duplicate column " + c + " in 'secondaryValueColumns'.");
			}
		}
		// Maps each lower-cased column to every role it was given; a TreeSet keeps the role names
		// sorted so the error message is stable.
		Map<String, Set<String>> roles = new HashMap<>();
		for (String c : byCols)
		{
			roles.computeIfAbsent(c.toLowerCase(Locale.ROOT), s -> new TreeSet<>()).add(PARAM_BY_COLUMNS);
		}
		roles.computeIfAbsent(transposeKey.toLowerCase(Locale.ROOT), s -> new TreeSet<>()).add(PARAM_TRANSPOSE_KEY);
		roles.computeIfAbsent(primaryValue.toLowerCase(Locale.ROOT), s -> new TreeSet<>()).add(PARAM_PRIMARY_VALUE_COLUMN);
		if (labelColumn != null && !labelColumn.isEmpty())
		{
			roles.computeIfAbsent(labelColumn.toLowerCase(Locale.ROOT), s -> new TreeSet<>()).add(PARAM_LABEL_COLUMN);
		}
		for (String c : secondary)
		{
			roles.computeIfAbsent(c.toLowerCase(Locale.ROOT), s -> new TreeSet<>()).add(PARAM_SECONDARY_VALUE_COLUMNS);
		}
		// Any column with more than one role is rejected before the manager is called, e.g. a
		// column used both as transposeKey and primaryValueColumn.
		for (Map.Entry<String, Set<String>> e : roles.entrySet())
		{
			if (e.getValue().size() > 1)
			{
				throw new ToolException("Column " + e.getKey() + " is assigned to multiple roles: " //
						+ String.join(" AND ", e.getValue()) + ". Each column can play only one role.");
			}
		}
		IDataTableRef result;
		try
		{
			// An empty labelColumn is passed as null, and an empty secondary list as a null array,
			// so the manager sees only "absent" for both.
			result = src.getManager().transposeDataTable(src, //
					byCols.toArray(String[]::new), //
					transposeKey, //
					labelColumn != null && !labelColumn.isEmpty() ? labelColumn : null, //
					primaryValue, //
					secondary.isEmpty() ? null : secondary.toArray(String[]::new));
		}
		catch (IOException ex)
		{
			throw new ToolException("Transpose failed: " + ex.getMessage() //
					+ ". If the failure is due to non-unique (byColumns + transposeKey) combinations, probe with analyzeTransposeKey first.", ex);
		}
		catch (UnsupportedOperationException ex)
		{
			throw new ToolException("Transpose not supported by this manager.", ex);
		}
		// The result is opened before it is focused, so focusTable has a tab to act on.
		aContext.ui().openComputedResult(result);
		aContext.ui().focusTable(result);
		List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);
		AgentUiBridge.TabDescription desc = aContext.ui().describeTab(result);
		TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(desc.libraryName(), desc.focused(), //
				desc.sqlQuery(), desc.hiddenColumns(), desc.pinnedColumns());
		ObjectNode out = TabEntryJsonBuilder.build(aContext, result, ui, //
				TabEntryJsonBuilder.Options.mutationResult().withColumnFields(fields), MAPPER);
		// Echoes the arguments as given, not lower-cased, so the caller can match them to the
		// request.
		ObjectNode source = out.putObject("source");
		source.put("name", src.getName());
		ArrayNode byA = source.putArray(PARAM_BY_COLUMNS);
		byCols.forEach(byA::add);
		source.put(PARAM_TRANSPOSE_KEY, transposeKey);
		source.put(PARAM_PRIMARY_VALUE_COLUMN, primaryValue);
		if (labelColumn != null && !labelColumn.isEmpty())
		{
			source.put(PARAM_LABEL_COLUMN, labelColumn);
		}
		if (!secondary.isEmpty())
		{
			ArrayNode sa = source.putArray(PARAM_SECONDARY_VALUE_COLUMNS);
			secondary.forEach(sa::add);
		}
		return toJson(out);
	}
}
