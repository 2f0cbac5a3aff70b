/*
 * Implements the openExample agent tool: it opens an example dataset chosen by group and name,
 * then reports which table tabs and libraries appeared. execute loads the example catalogue
 * through ExamplesSupport.loadOrNull and finds the entry with findExample, matching names
 * case-insensitively. Before asking the UI to open it, execute records the URIs of all open tables
 * and libraries. Afterwards it reports every table or library whose URI is missing from that
 * record, so the snapshot must be taken before openExample is called. Tables are described with
 * the shared tab-entry JSON; libraries get name, label, uri and a member count.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.AiFeature;
import net.ralsania.dataviewer.ai.DataClass;
import net.ralsania.dataviewer.ai.ViewerAgentContext;
import net.ralsania.dataviewer.ui.beans.Example;
import net.ralsania.dataviewer.ui.beans.Examples;
import net.ralsania.dataviewer.ui.beans.ExamplesGroup;

/**
 * {@code openExample}: open an example dataset listed in {@code examples.json} in the
 * application directory, and report the table tabs and libraries that newly opened.
 */
public final class OpenExampleTool extends AbstractTool {

  /**
   * Used only to log failures while counting library members, which do not fail the tool.
   */
  private static final System.Logger LOGGER = System.getLogger(OpenExampleTool.class.getName());

  @Override
  public AiFeature feature() {
    return AiFeature.NAVIGATE;
  }

  @Override
  public DataClass dataClass() {
    return DataClass.META;
  }

  /**
   * Column-metadata fields used for each opened tab when 'columnFields' is omitted.
   */
  private static final List<String> DEFAULT_FIELDS = List.of("name", "type");

  private static final String PARAM_GROUP = "group";

  @Override
  public ToolDefinition getDefinition() {
    ObjectNode schema = JsonSchemas.object();

    JsonSchemas.property(schema, PARAM_GROUP, JsonSchemas.stringSchema(),
        "Group name (matches the 'name' of an ExamplesGroup from listExamples).");
    JsonSchemas.property(schema, "name", JsonSchemas.stringSchema(),
        "Example name (matches the 'name' of an Example from listExamples).");
    JsonSchemas.property(schema, "columnFields", JsonSchemas.stringArray(),
        "Optional A-28 field selector for each opened entry's 'columnFields' /"
            + " 'columnRows' block. Allowed: name, label, type, nativeType,"
            + " length, displayFormat. Default [name, type].");

    JsonSchemas.required(schema,
        new String[] { PARAM_GROUP, "name" });

    return new ToolDefinition("openExample",
        "Open one of the bundled example datasets (see listExamples). Reports"
            + " each new table tab and/or library that opened. Both 'opened'"
            + " and 'openedLibraries' may be empty if the URI was already"
            + " open. Opened entries include a column schema block (default"
            + " fields: name, type).", schema, false);
  }

  @Override
  public String execute(JsonNode aArguments, ViewerAgentContext aContext)
      throws ToolException {
    String groupName = requireString(aArguments, PARAM_GROUP);
    String exampleName = requireString(aArguments, "name");
    List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);

    Examples examples;
    try {
      // A null result and a catalogue without groups both produce the same "no examples available"
      // error.
      examples = ExamplesSupport.loadOrNull();
    } catch (IOException ex) {
      throw new ToolException("Failed to read examples.json: " + ex.getMessage(), ex);
    }
    if (examples == null || examples.getGroups() == null) {
      throw new ToolException(
          "No examples available — examples.json is not present in the application directory.");
    }
    // Throws, with a list of the available names, when the group or the example is unknown.
    Example target = findExample(examples, groupName, exampleName);

    // Snapshot the open URIs so the newly opened tabs and libraries can be reported.
    Set<String> libBefore = uriSet(aContext.openLibraries());
    // Tables without a URI are left out of the snapshot, so they cannot be matched later.
    Set<String> tabBefore = new HashSet<>();
    for (IDataTableRef r : aContext.openTables()) {
      if (r.getUri() != null) {
        tabBefore.add(r.getUri());
      }
    }

    aContext.ui().openExample(target);

    ObjectNode out = newObj();
    out.put(PARAM_GROUP, groupName);
    out.put("name", exampleName);

    ArrayNode opened = out.putArray("opened");
    for (IDataTableRef ref : aContext.openTables()) {
      // A table is skipped only if its URI is non-null and was already open; a table with a null
      // URI is therefore always reported as newly opened.
      if (ref.getUri() != null && tabBefore.contains(ref.getUri())) {
        continue;
      }
      AgentUiBridge.TabDescription desc = aContext.ui().describeTab(ref);
      TabEntryJsonBuilder.TabUiInfo ui =
          new TabEntryJsonBuilder.TabUiInfo(
              desc.libraryName(), desc.focused(), desc.sqlQuery(),
              desc.hiddenColumns(), desc.pinnedColumns());
      opened.add(TabEntryJsonBuilder.build(aContext, ref, ui,
          TabEntryJsonBuilder.Options.mutationResult()
              .withColumnFields(fields),
          MAPPER));
    }

    ArrayNode openedLibs = out.putArray("openedLibraries");
    for (IDataTableLibraryRef lib : aContext.openLibraries()) {
      // Same rule as for tables: a library with a null URI is always listed as new.
      if (lib.getUri() != null && libBefore.contains(lib.getUri())) {
        continue;
      }
      ObjectNode l = openedLibs.addObject();
      l.put("name", lib.getName());
      l.put("label", lib.getLabel());
      l.put("uri", lib.getUri());
      // Member count; -1 when it cannot be determined.
      int memberCount = -1;
      try {
        // The member count is narrowed from long to int. Any exception is logged, and the value
        // stays -1 so the entry is still reported.
        memberCount = (int) lib.getManager().getLibraryMembers(lib).count();
      } catch (Exception ex) {
        LOGGER.log(System.Logger.Level.WARNING, "failed to count library members for " + lib.getUri(), ex);
      }
      l.put("memberCount", memberCount);
    }

    return toJson(out);
  }

  /*--------------------------------------*/
  /* Private helpers                      */
  /*--------------------------------------*/

  private static Example findExample(Examples aExamples, String aGroup, String aName)
      throws ToolException {
    // Guards against missing groups itself, independently of the caller's check.
    ExamplesGroup[] groups = aExamples.getGroups();
    if (groups == null) {
      throw new ToolException("No example groups are available.");
    }
    ExamplesGroup match = null;
    for (ExamplesGroup g : groups) {
      // Matching ignores case, and the first group that matches wins.
      if (g.getName().equalsIgnoreCase(aGroup)) {
        match = g;
        break;
      }
    }
    if (match == null) {
      StringBuilder sb = new StringBuilder("Unknown example group: ").append(aGroup)
          .append(". Available groups: ");
      // The list of names is capped at ten; with 13 groups it shows the first ten, then "… (plus 3
      // more)".
      int shown = Math.min(10, groups.length);
      for (int i = 0; i < shown; i++) {
        if (i > 0) {
          sb.append(", ");
        }
        sb.append(groups[i].getName());
      }
      if (groups.length > shown) {
        sb.append(", … (plus ").append(groups.length - shown).append(" more)");
      }
      throw new ToolException(sb.toString());
    }

    // A group without an examples array falls through to the error below, with no names listed.
    Example[] items = match.getExamples();
    if (items != null) {
      for (Example ex : items) {
        if (ex.getName().equalsIgnoreCase(aName)) {
          return ex;
        }
      }
    }
    StringBuilder sb = new StringBuilder("Unknown example: ").append(aName)
        .append(" in group ").append(aGroup).append(". Available examples: ");
    if (items != null) {
      int shown = Math.min(10, items.length);
      for (int i = 0; i < shown; i++) {
        if (i > 0) {
          sb.append(", ");
        }
        sb.append(items[i].getName());
      }
      if (items.length > shown) {
        sb.append(", … (plus ").append(items.length - shown).append(" more)");
      }
    }
    throw new ToolException(sb.toString());
  }

  /**
   * Collects the non-null URIs of the given libraries; this is the library snapshot that execute
   * compares against after opening.
   */
  private static Set<String> uriSet(List<IDataTableLibraryRef> aLibs) {
    Set<String> out = new HashSet<>();
    for (IDataTableLibraryRef l : aLibs) {
      if (l.getUri() != null) {
        out.add(l.getUri());
      }
    }
    return out;
  }
}
