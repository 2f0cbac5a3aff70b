/*
 * Reports which columns of one open table are currently visible, in the order the UI returns them.
 * The output also includes the table's full column count from its metadata. The table is resolved
 * by requireOpenTableDc4 from the optional library and table arguments.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * Subclass of {@link AbstractTool}. Return the ordered list of currently-visible
 * columns on an open table plus the total column count.
 */
public final class GetVisibleColumnsTool extends AbstractTool
	{

	@Override
	public ToolDefinition getDefinition()
		{
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
				"Library name. Omit with 'table' to target the currently focused tab.");
		JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
				"Table name. Omit with 'library' to target the currently focused tab.");
		return new ToolDefinition("getVisibleColumns",
				"Return the ordered list of currently-visible columns on an open table, "
						+ "plus the total column count. Omit 'library' and 'table' to target "
						+ "the currently focused tab. Requires the table to be open \u2014 call "
						+ "loadTable first.",
				schema, false);
		}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException
		{
		String libName = optionalString(aArguments, "library", null);
		String tblName = optionalString(aArguments, "table", null);
		// Resolution of the library and table pair, or the focused tab, is delegated here.
		IDataTableRef ref = requireOpenTableDc4(aContext, libName, tblName);

		// The visible set comes from the UI layer, not the table metadata.
		List<String> visible = aContext.ui().getVisibleColumns(ref);
		ObjectNode out = newObj();
		out.put("name", ref.getName());
		// The total comes from metadata and the visible count from the UI list, so a table with 12
		// columns and 5 shown reports 12 and 5.
		out.put("columnCount", ref.getMetaData().getColumnCount());
		out.put("visibleCount", visible.size());
		ArrayNode arr = out.putArray("visibleColumns");
		for (String name : visible)
			arr.add(name);
		return toJson(out);
		}
	}
