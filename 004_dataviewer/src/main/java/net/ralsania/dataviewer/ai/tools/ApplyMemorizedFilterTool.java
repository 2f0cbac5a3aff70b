/*
 * Applies a filter saved in the application configuration to an open tab, either adding it to the
 * tab's current condition or replacing that condition. execute parses the arguments, resolves the
 * tab and looks the filter up by name with find. It then strips the parts of the stored condition
 * that refer to columns the tab lacks and pushes the result through the UI bridge. Finally it
 * focuses the tab and returns its description plus an apply block. unknownNameMessage builds the
 * error text when no filter has the given name.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

import org.jspecify.annotations.Nullable;

/**
 * Apply a stored memorized filter to an open table.
 *
 * <p>By default the memorized condition is <em>ANDed</em> with the
 * existing condition. With {@code replace=true} the memorized condition
 * fully <em>replaces</em> the existing condition.</p>
 *
 * <p>Columns referenced by the memorized condition but absent from the
 * target table are dropped from the condition before it is applied.
 * The set of dropped columns is reported back so the LLM can decide
 * what to do next.</p>
 */
public final class ApplyMemorizedFilterTool extends AbstractTool {

	/**
	 * Used as the columnFields selection when that argument is absent or null.
	 */
	private static final java.util.List<String> DEFAULT_FIELDS =
			java.util.List.of("name");

	@Override
	public ToolDefinition getDefinition() {
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, "name", JsonSchemas.stringSchema(),
				"Name of the memorized filter to apply.");
		JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
				"Library name. Omit with 'table' to target the currently focused tab.");
		JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
				"Table name. Omit with 'library' to target the currently focused tab.");
		JsonSchemas.property(schema, "replace", JsonSchemas.booleanSchema(),
				"If true, replaces any existing filter. Default false (AND with existing).");
		JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
				"Optional A-28 field selector for the response's 'columnFields' / 'columnRows' block. Allowed: name, label, type, nativeType, length, displayFormat. Default [name].");
		JsonSchemas.required(schema, new String[]{"name"});
		return new ToolDefinition("applyMemorizedFilter",
				"Apply a memorized filter by name to an open table. By default (replace=false) the memorized filter is ANDed with the table's existing filter. Columns missing on the target are silently dropped and reported in droppedColumns. Omit 'library' and 'table' to target the currently focused tab.",
				schema, false);
	}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		String name = requireString(aArguments, "name");
		String libName = optionalString(aArguments, "library", null);
		String tblName = optionalString(aArguments, "table", null);
		boolean replace = optionalBoolean(aArguments, "replace", false);
		// columnFields is validated before any condition is set, so a bad selector fails without
		// changing the tab.
		java.util.List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);

		IDataTableRef ref = requireOpenTableDc4(aContext, libName, tblName);

		net.ralsania.dataviewer.ui.beans.MemorizedFilters lib =
				net.ralsania.dataviewer.ui.AppConfig.get().getMemorizedFilters();
		net.ralsania.dataviewer.ui.beans.MemorizedFilter entry = find(lib, name);
		if (entry == null) {
			throw new ToolException(unknownNameMessage(name, lib));
		}

		net.ralsania.datatable.condition.ICondition original = entry.getCondition();
		// A LinkedHashSet keeps each missing column once, in the order the condition lists it,
		// which is the order reported in droppedColumns. A null column collection counts as no
		// references, so the filter is applied unchanged.
		java.util.Set<String> dropped = new java.util.LinkedHashSet<>();
		java.util.Collection<String> referenced = original.getColumns();
		if (referenced != null) {
			for (String c : referenced) {
				if (ref.getMetaData().getColumnIndex(c) < 0) {
					dropped.add(c);
				}
			}
		}
		net.ralsania.datatable.condition.ICondition applied;
		if (dropped.isEmpty()) {
			applied = original;
		} else {
			net.ralsania.datatable.condition.ConditionBuilder cb =
					new net.ralsania.datatable.condition.ConditionBuilder(original)
							.removeConditionsForColumns(dropped.toArray(String[]::new));
			applied = cb.build();
		}

		// build() may return null when nothing is left; treat that as always-true.
		if (applied == null) {
			applied = net.ralsania.datatable.condition.ConditionTrue.TRUE;
		}

		// Without replace, an always-true result is not added at all, so the tab keeps its
		// existing filter; with replace, it leaves the tab unfiltered.
		if (replace) {
			// An always-true condition clears the filter by passing null.
			aContext.ui().setCondition(ref,
					applied instanceof net.ralsania.datatable.condition.ConditionTrue ? null : applied);
		} else if (!(applied instanceof net.ralsania.datatable.condition.ConditionTrue)) {
			aContext.ui().addCondition(ref, applied);
		}

		// The description supplies the library name, focus flag, SQL query, and hidden and pinned
		// columns that TabEntryJsonBuilder puts into the response. The table itself is fetched
		// from the UI for this tab rather than taken from ref.
		AgentUiBridge.TabDescription desc = focusAndDescribe(aContext, ref);
		TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(
				desc.libraryName(), desc.focused(), desc.sqlQuery(),
				desc.hiddenColumns(), desc.pinnedColumns());
		ObjectNode out = TabEntryJsonBuilder.build(aContext, aContext.ui().currentTable(ref), ui,
				TabEntryJsonBuilder.Options.mutationResult().withColumnFields(fields),
				MAPPER);

		// The apply block lets the caller compare the stored condition with the one actually
		// applied; fullyApplied is true only when no column was dropped.
		ObjectNode apply = out.putObject("apply");
		apply.put("name", entry.getName());
		apply.set("memorizedCondition", ConditionJsonSerializer.toJson(original, MAPPER));
		apply.set("appliedCondition", ConditionJsonSerializer.toJson(applied, MAPPER));
		ArrayNode da = apply.putArray("droppedColumns");
		for (String d : dropped) da.add(d);
		apply.put("fullyApplied", dropped.isEmpty());
		return toJson(out);
	}

	/**
	 * Names match exactly and case-sensitively, and the first filter with that name wins; a
	 * missing store or filter array yields null.
	 */
	private static net.ralsania.dataviewer.ui.beans.@Nullable MemorizedFilter find(
			net.ralsania.dataviewer.ui.beans.@Nullable MemorizedFilters aLib, String aName) {
		net.ralsania.dataviewer.ui.beans.MemorizedFilter[] filters =
				aLib == null ? null : aLib.getFilters();
		if (filters == null) return null;
		for (net.ralsania.dataviewer.ui.beans.MemorizedFilter f : filters) {
			if (f.getName().equals(aName)) return f;
		}
		return null;
	}

	/**
	 * Lists at most ten existing names in stored order, so with 13 filters the message shows ten
	 * and ends with "plus 3 more". An empty store gets a hint to memorize a filter first.
	 */
	private static String unknownNameMessage(String aName,
			net.ralsania.dataviewer.ui.beans.MemorizedFilters aLib) {
		if (aLib == null || aLib.getFilters() == null || aLib.getFilters().length == 0) {
			return "No memorized filters exist. Use memorizeFilter first.";
		}
		java.util.List<String> names = new java.util.ArrayList<>();
		for (net.ralsania.dataviewer.ui.beans.MemorizedFilter f : aLib.getFilters()) {
			names.add(f.getName());
		}
		StringBuilder sb = new StringBuilder("No memorized filter named '").append(aName)
				.append("'. Existing names: ");
		int shown = Math.min(10, names.size());
		for (int i = 0; i < shown; i++) {
			if (i > 0) sb.append(", ");
			sb.append(names.get(i));
		}
		if (names.size() > shown) {
			sb.append(", \u2026 (plus ").append(names.size() - shown).append(" more)");
		}
		return sb.toString();
	}
}
