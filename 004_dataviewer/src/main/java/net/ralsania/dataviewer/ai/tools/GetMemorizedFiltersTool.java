package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.dataviewer.ai.ViewerAgentContext;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.beans.MemorizedFilter;
import net.ralsania.dataviewer.ui.beans.MemorizedFilters;

/**
 * {@code getMemorizedFilters} — read-only. Lists every memorized filter in the global library
 * ({@link AppConfig#getMemorizedFilters()}). Memorized filters are application-wide and not
 * scoped to a table or library, so the tool ignores the focused tab.
 *
 * <p>Each filter entry includes the named condition tree in the same shape the
 * {@code applyMemorizedFilter}/{@code setFilter} tools accept as input — so the LLM can
 * round-trip when needed.
 */
public final class GetMemorizedFiltersTool extends AbstractTool {

	@Override public ToolDefinition getDefinition() {
		return new ToolDefinition(
			"getMemorizedFilters",
			"List every memorized filter in the global filter library. Memorized filters are "
				+ "shared across all tabs and libraries.",
			JsonSchemas.object(),
			false);
	}

	@Override public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		// The filter library is global, so arguments and the focused tab are not used.
		MemorizedFilters lib = AppConfig.get().getMemorizedFilters();
		ObjectNode out  = newObj();
		ArrayNode  arr  = out.putArray("filters");
		int count = 0;
		// Both a missing library and a missing filter list produce an empty array with
		// totalFilters 0.
		if (lib != null && lib.getFilters() != null) {
			for (MemorizedFilter f : lib.getFilters()) {
				ObjectNode n = arr.addObject();
				n.put("name", f.getName());
				// Same serializer as getFilterState, so each tree can be passed straight to
				// setFilter.
				n.set("condition", ConditionJsonSerializer.toJson(f.getCondition(), MAPPER));
				count++;
			}
		}

		out.put("totalFilters", count);
		return toJson(out);
	}
}
