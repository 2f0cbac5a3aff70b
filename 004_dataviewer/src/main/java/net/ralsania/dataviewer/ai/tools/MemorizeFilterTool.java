/*
 * Exposes a "memorizeFilter" tool that saves the active filter condition of an open table into the
 * global memorized-filter collection held by AppConfig. The steps run in a set order: validate the
 * name, resolve the open table, require a real filter, and reject a duplicate name. Only then is
 * anything stored, so a failing call leaves the stored filters unchanged. The response is the
 * table's tab entry, built as a mutation result, plus a "memorized" block carrying the name and
 * the condition serialized by ConditionJsonSerializer.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.condition.ConditionTrue;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.ViewerAgentContext;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.beans.MemorizedFilter;
import net.ralsania.dataviewer.ui.beans.MemorizedFilters;

public final class MemorizeFilterTool extends AbstractTool {

	/**
	 * The response's column block lists only column names unless the caller asks for more.
	 */
	private static final List<String> DEFAULT_FIELDS = List.of("name");

	@Override
	public ToolDefinition getDefinition() {
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, "name", JsonSchemas.stringSchema(),
				"Name under which the filter is memorized.");
		JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
				"Library name. Omit with 'table' to target the currently focused tab.");
		JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
				"Table name. Omit with 'library' to target the currently focused tab.");
		JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
				"Optional A-28 field selector for the response's 'columnFields' / 'columnRows' "
						+ "block. Allowed: name, label, type, nativeType, length, displayFormat. "
						+ "Default [name].");
		// Only the filter name is required. Library and table are optional and are passed to
		// requireOpenTableDc4 as null when absent.
		JsonSchemas.required(schema, "name");
		return new ToolDefinition("memorizeFilter",
				"Save the current filter of an open table to the global filter library under "
						+ "the given name. Memorized filters are shared across every tab — a "
						+ "filter saved from one table can later be applied to any other table "
						+ "whose schema shares at least some of the referenced columns. Omit "
						+ "'library' and 'table' to memorize the currently focused tab's "
						+ "filter. Requires the target table to be open and to have an active "
						+ "filter.",
				schema, false);
	}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		// The name is trimmed before use, so "  adults " is stored and checked as "adults". A
		// whitespace-only name ends up empty and is rejected below.
		String name = requireString(aArguments, "name").trim();
		if (name.isEmpty()) {
			throw new ToolException("Filter name must not be empty.");
		}
		String libName = optionalString(aArguments, "library", null);
		String tblName = optionalString(aArguments, "table", null);
		List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);

		IDataTableRef ref = requireOpenTableDc4(aContext, libName, tblName);
		ICondition cond = ref.getMetaData().getCondition();
		// A null condition and a ConditionTrue are both treated as "no active filter", so neither
		// can be memorized.
		if (cond == null || cond instanceof ConditionTrue) {
			throw new ToolException("Cannot memorize — table has no active filter. "
					+ "Apply a filter first via setFilter.");
		}

		AppConfig cfg = AppConfig.get();
		MemorizedFilters existing = cfg.getMemorizedFilters();
		// existing can be null when no filters have been stored yet, in which case there is
		// nothing to clash with. The check uses the trimmed name.
		if (existing != null && existing.containsName(name)) {
			throw new ToolException("A memorized filter named '" + name + "' already exists. "
					+ "Pick a different name, or delete the existing entry first via "
					+ "deleteMemorizedFilter.");
		}
		// The entry holds the table's current condition object under the trimmed name.
		MemorizedFilter entry = MemorizedFilter.builder()
				.name(name)
				.condition(cond)
				.build();
		// Starts from an empty collection when none exists yet. The value stored back is whatever
		// add returns, so the config is always reassigned rather than left to an in-place change.
		AppConfig.get().setMemorizedFilters(
				(existing != null ? existing : MemorizedFilters.builder().build()).add(entry));

		// Unlike loadTable, the focused flag comes from the description, because this tool does
		// not change focus.
		AgentUiBridge.TabDescription desc = aContext.ui().describeTab(ref);
		TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(
				desc.libraryName(), desc.focused(),
				desc.sqlQuery(), desc.hiddenColumns(), desc.pinnedColumns());
		ObjectNode out = TabEntryJsonBuilder.build(aContext, ref, ui,
				TabEntryJsonBuilder.Options.mutationResult().withColumnFields(fields), MAPPER);
		// Added after build so the saved name and condition sit alongside the tab entry fields in
		// one object.
		ObjectNode memObj = out.putObject("memorized");
		memObj.put("name", name);
		memObj.set("condition", ConditionJsonSerializer.toJson(cond, MAPPER));
		return toJson(out);
	}
}
