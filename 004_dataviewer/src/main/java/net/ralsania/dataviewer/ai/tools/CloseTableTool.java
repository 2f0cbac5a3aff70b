package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * Closes an open tab. With {@code library}+{@code table} it targets the
 * named tab precisely; with neither it targets the currently focused
 * tab. Mixing one without the other is rejected as ambiguous.
 *
 * <p>The tool returns success even if the targeted tab is not currently
 * open ({@code closed: false}) — closing a tab that does not exist is a
 * no-op, not an error condition.</p>
 */
public final class CloseTableTool extends AbstractTool {

    @Override
    public ToolDefinition getDefinition() {
        ObjectNode schema = JsonSchemas.object();
        JsonSchemas.property(schema, "library",
            JsonSchemas.stringSchema(),
            "Library name. Omit with 'table' to target the currently focused tab.");
        JsonSchemas.property(schema, "table",
            JsonSchemas.stringSchema(),
            "Table name. Omit with 'library' to target the currently focused tab.");
        return new ToolDefinition(
            "closeTable",
            "Close an open tab. Omit 'library' and 'table' to close the currently focused tab. Returns {closed:false} when the target is not currently open. Tabs produced by merge / compare / transpose / SQL operations can also be closed by name.",
            schema, false);
    }

    @Override
    public String execute(JsonNode aArguments, ViewerAgentContext aContext)
        throws net.ralsania.ai.tool.ToolException {

        String libName = optionalString(aArguments, "library", null);
        String tblName = optionalString(aArguments, "table", null);
        // An empty string counts as omitted, the same as a missing key.
        boolean hasLib = libName != null && !libName.isEmpty();
        boolean hasTbl = tblName != null && !tblName.isEmpty();
        // Exactly one of the two is rejected. Both target a named tab, and neither targets the
        // focused tab.
        if (hasLib != hasTbl) {
            throw new net.ralsania.ai.tool.ToolException(
                "Provide both 'library' and 'table' to target a specific tab, "
                    + "or omit both to target the currently focused tab.");
        }

        IDataTableRef ref;
        if (hasLib) {
            ref = aContext.findOpenTable(libName, tblName);
        } else {
            ref = aContext.focusedTable();
        }

        ObjectNode out = newObj();
        // A target that is not open is a successful no-op: the reply has closed:false and no name.
        if (ref == null) {
            out.put("closed", false);
            return toJson(out);
        }
        // The name is recorded before closing, so it appears in the reply even when the UI reports
        // that the close failed.
        out.put("name", ref.getName());
        boolean closed = aContext.ui().closeOpenTable(ref);
        out.put("closed", closed);
        return toJson(out);
    }
}
