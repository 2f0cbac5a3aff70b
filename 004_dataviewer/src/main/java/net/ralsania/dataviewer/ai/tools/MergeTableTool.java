/*
 * Implements the mergeTable agent tool, which joins columns from a second ("right") table onto an
 * already-open base table and reports the result as JSON. execute resolves the base from the
 * optional library/table arguments, checks that the join columns are non-empty and unique ignoring
 * case, and obtains the right table either from its open tab or by loading the library member. It
 * checks that every join column exists in both tables, then calls the base manager's mergeKeyTable
 * and passes base and result to the UI bridge's applyMergedToBase. The order matters: the merge
 * must succeed before the UI is touched, and the response is built afterwards from the tab's
 * current table.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.AiFeature;
import net.ralsania.dataviewer.ai.DataClass;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * {@code mergeTable}: merge columns from a right-hand table into an already-open
 * base table. The base tab's view is updated in place (no new tab) via
 * {@code applyMergedToBase}.
 */
public final class MergeTableTool extends AbstractTool {

  @Override
  public AiFeature feature() {
    return AiFeature.DERIVE;
  }

  @Override
  public DataClass dataClass() {
    return DataClass.META;
  }

  /**
   * Column-metadata fields used in the response when the caller gives no 'columnFields'; only the
   * column name.
   */
  private static final List<String> DEFAULT_FIELDS = List.of("name");

  /**
   * These keys are shared by the schema, the argument reads and the echoed "merge" block, so the
   * response uses the same keys as the request.
   */
  private static final String PARAM_RIGHT_LIBRARY = "rightLibrary";
  private static final String PARAM_RIGHT_TABLE = "rightTable";
  private static final String PARAM_USE_OPEN_RIGHT = "useOpenRight";
  private static final String PARAM_JOIN_COLUMNS = "joinColumns";

  @Override
  public ToolDefinition getDefinition() {
    ObjectNode schema = JsonSchemas.object();

    JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
        "Base library. Omit with 'table' to target the focused tab.");
    JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
        "Base table. Omit with 'library' to target the focused tab.");
    JsonSchemas.property(schema, PARAM_RIGHT_LIBRARY, JsonSchemas.stringSchema(),
        "Library of the key (right) table.");
    JsonSchemas.property(schema, PARAM_RIGHT_TABLE, JsonSchemas.stringSchema(),
        "Key table name.");
    JsonSchemas.property(schema, PARAM_USE_OPEN_RIGHT, JsonSchemas.booleanSchema(),
        "When true, pull the right table from its already-open tab (honouring its"
            + " current filter). Default false (fetch the full library table).");
    JsonSchemas.property(schema, PARAM_JOIN_COLUMNS, JsonSchemas.stringArray(),
        "Columns to merge on. Must exist in both tables.");
    JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
        "Optional A-28 field selector for the response's 'columnFields' /"
            + " 'columnRows' block. Allowed: name, label, type, nativeType,"
            + " length, displayFormat. Default [name].");

    // Base library and table stay optional; when both are omitted the tool targets the focused
    // tab.
    JsonSchemas.required(schema,
        new String[] { PARAM_RIGHT_LIBRARY, PARAM_RIGHT_TABLE, PARAM_JOIN_COLUMNS });

    return new ToolDefinition("mergeTable",
        "Merge columns from another table into an already-open base table. The"
            + " base tab's view is updated in place (no new tab). Omit 'library'"
            + " and 'table' to use the currently focused tab as the base. The"
            + " right table is identified by (" + PARAM_RIGHT_LIBRARY + ", "
            + PARAM_RIGHT_TABLE + "). By default (" + PARAM_USE_OPEN_RIGHT
            + "=false) the full right table is loaded; set " + PARAM_USE_OPEN_RIGHT
            + "=true to honour an open right tab's current filter.",
        schema, false);
  }

  @Override
  public String execute(JsonNode aArguments, ViewerAgentContext aContext)
      throws ToolException {
    // Omitted base arguments arrive as null and are passed through unchanged to the base lookup.
    String libName = optionalString(aArguments, "library", null);
    String tblName = optionalString(aArguments, "table", null);

    IDataTableRef base = requireOpenTableDc4(aContext, libName, tblName);
    String rightLib = requireString(aArguments, PARAM_RIGHT_LIBRARY);
    String rightTbl = requireString(aArguments, PARAM_RIGHT_TABLE);
    boolean useOpenRight = optionalBoolean(aArguments, PARAM_USE_OPEN_RIGHT, false);
    // An empty join list is rejected explicitly below, so the merge is never called without keys.
    List<String> joinCols = optionalStringList(aArguments, PARAM_JOIN_COLUMNS);
    if (joinCols.isEmpty()) {
      throw new ToolException("'" + PARAM_JOIN_COLUMNS + "' must not be empty.");
    }

    // Join columns are compared case-insensitively for duplicates.
    Set<String> dedup = new HashSet<>();
    // Example: ["ID", "id"] fails on the second entry, because both lower-case to "id" under
    // Locale.ROOT.
    for (String c : joinCols) {
      if (!dedup.add(c.toLowerCase(Locale.ROOT))) {
        throw new ToolException("Duplicate column " + c + " in '" + PARAM_JOIN_COLUMNS + "'.");
      }
    }

    IDataTableRef right;
    // The open-tab path keeps that tab's current filter; the other path reads the whole library
    // member.
    if (useOpenRight) {
      right = aContext.findOpenTable(rightLib, rightTbl);
      if (right == null) {
        throw new ToolException(
            "Right table " + rightLib + "/" + rightTbl + " is not open. Open it"
                + " via loadTable first, or set " + PARAM_USE_OPEN_RIGHT
                + "=false to use the full library table.");
      }
    } else {
      // A read failure is rethrown as a ToolException that names library/table and keeps the
      // IOException as cause.
      ILibraryMemberRef mem = requireMember(aContext, rightLib, rightTbl);
      try {
        right = loadMember(mem);
      } catch (IOException ex) {
        throw new ToolException("Failed to read right table " + rightLib + "/"
            + rightTbl + ": " + ex.getMessage(), ex);
      }
    }

    // Validate join columns early so the error names the missing column rather than
    // failing inside the manager.
    for (String c : joinCols) {
      // A negative index means the column is absent; the error lists the available columns of
      // whichever table lacks it.
      if (base.getMetaData().getColumnIndex(c) < 0) {
        throw new ToolException("Join column " + c + " not found on base. "
            + renderColumnCandidates(base));
      }
      if (right.getMetaData().getColumnIndex(c) < 0) {
        throw new ToolException("Join column " + c + " not found on right. "
            + renderColumnCandidates(right));
      }
    }

    IDataTableRef merged;
    try {
      // The manager works on arrays, so the join list is copied into one. Its
      // UnsupportedOperationException is turned into a tool error below.
      merged = base.getManager().mergeKeyTable(base, right, joinCols.toArray(new String[0]), null);
    } catch (IOException ex) {
      throw new ToolException("Merge failed: " + ex.getMessage(), ex);
    } catch (UnsupportedOperationException ex) {
      throw new ToolException("Merge not supported by this manager.", ex);
    }

    // mr supplies the list of merged columns that becomes 'addedColumns' in the response.
    AgentUiBridge.MergeResult mr =
        aContext.ui().applyMergedToBase(base, merged);

    List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);
    // Read the tab's table after the merge has been applied, so the description reflects the
    // merged view.
    IDataTableRef current = aContext.ui().currentTable(base);
    AgentUiBridge.TabDescription desc = focusAndDescribe(aContext, current);
    TabEntryJsonBuilder.TabUiInfo ui =
        new TabEntryJsonBuilder.TabUiInfo(
            desc.libraryName(), desc.focused(), desc.sqlQuery(),
            desc.hiddenColumns(), desc.pinnedColumns());
    ObjectNode out =
        TabEntryJsonBuilder.build(aContext, current, ui,
            TabEntryJsonBuilder.Options.mutationResult()
                .withColumnFields(fields),
            MAPPER);

    // Echoes the request (right table, useOpenRight, join columns) and adds the merged columns;
    // addedCount is the size of that same list.
    ObjectNode merge = out.putObject("merge");
    merge.put(PARAM_RIGHT_LIBRARY, rightLib);
    merge.put(PARAM_RIGHT_TABLE, rightTbl);
    merge.put(PARAM_USE_OPEN_RIGHT, useOpenRight);
    ArrayNode jc = merge.putArray(PARAM_JOIN_COLUMNS);
    joinCols.forEach(jc::add);
    ArrayNode ac = merge.putArray("addedColumns");
    mr.mergedColumns().forEach(ac::add);
    merge.put("addedCount", mr.mergedColumns().size());

    return toJson(out);
  }
}
