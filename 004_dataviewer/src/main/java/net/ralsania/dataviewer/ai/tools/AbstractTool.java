package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import net.ralsania.ai.tool.Tool;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.datatable.condition.ConditionSupport;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.AiFeature;
import net.ralsania.dataviewer.ai.DataClass;
import net.ralsania.dataviewer.ai.PolicyTagged;
import net.ralsania.dataviewer.ai.TabOrigin;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

import org.jspecify.annotations.Nullable;

/**
 * Shared helpers for the viewer-AI tool catalogue.
 *
 * <p>Tools operate on the {@link ViewerAgentContext}, have no
 * per-instance state, and funnel structured errors via {@link ToolException}.</p>
 */
public abstract class AbstractTool implements Tool<ViewerAgentContext>, PolicyTagged {

	/** Shared ObjectMapper. Thread-safe after construction. */
	protected static final ObjectMapper MAPPER = new ObjectMapper();

	// ======================== Argument helpers ========================

	/** Required non-empty string; throws a {@link ToolException} otherwise. */
	protected static String requireString(JsonNode aArgs, String aField) throws ToolException {
		// A number, boolean or empty string is rejected here, so a value such as 5 never gets
		// through as the text "5".
		JsonNode n = aArgs.get(aField);
		if (n == null || n.isNull() || !n.isTextual() || n.asText().isEmpty()) {
			throw new ToolException("Missing required string parameter: " + aField);
		}
		return n.asText();
	}

	/** Returns the string field, or {@code aDefault} if it's absent or explicitly null. */
	protected static @Nullable String optionalString(JsonNode aArgs, String aField, @Nullable String aDefault) {
		JsonNode n = aArgs.get(aField);
		// Only an absent or JSON-null field falls back here. Other node kinds are handed to asText
		// with the same default.
		if (n == null || n.isNull()) {
			return aDefault;
		}
		return n.asText(aDefault);
	}

	/** Non-null variant of {@link #optionalString(JsonNode, String, String)} for call sites with a known non-null default. */
	protected static String optionalStringNonNull(JsonNode aArgs, String aField, String aDefault) {
		JsonNode n = aArgs.get(aField);
		// Same rule as optionalString. Callers rely on the declared non-null default to keep the
		// result non-null.
		if (n == null || n.isNull()) {
			return aDefault;
		}
		return n.asText(aDefault);
	}

	/**
	 * Lenient on purpose: a missing, null or non-numeric field (for example the string "10")
	 * yields the default instead of an error.
	 */
	protected static int optionalInt(JsonNode aArgs, String aField, int aDefault) {
		JsonNode n = aArgs.get(aField);
		if (n == null || n.isNull()) {
			return aDefault;
		}
		// Without this check a textual value would go through asInt parsing rather than falling
		// back to the default.
		if (!n.isNumber()) {
			return aDefault;
		}
		return n.asInt(aDefault);
	}

	protected static boolean optionalBoolean(JsonNode aArgs, String aField, boolean aDefault) {
		JsonNode n = aArgs.get(aField);
		if (n == null || n.isNull()) {
			return aDefault;
		}
		// Non-boolean nodes are left to asBoolean's own conversion, with aDefault as its fallback.
		return n.asBoolean(aDefault);
	}

	/**
	 * Read a JSON string array into an immutable list. Absent or non-array
	 * fields return {@link Collections#emptyList()}.
	 */
	protected static List<String> optionalStringList(JsonNode aArgs, String aField) {
		JsonNode n = aArgs.get(aField);
		// A wrong shape is treated like an absent field. This differs from optionalColumnFields,
		// which throws.
		if (n == null || n.isNull() || !n.isArray()) {
			return Collections.emptyList();
		}
		return StreamSupport.stream(n.spliterator(), false)
				.map(JsonNode::asText)
				.filter(s -> s != null && !s.isEmpty())
				.toList();
	}

	/**
	 * Parse an optional {@code columnFields} argument.
	 *
	 * <ul>
	 *   <li>absent or explicit null &rarr; returns {@code aDefault}.</li>
	 *   <li>wrong shape (non-array) &rarr; {@link ToolException}.</li>
	 *   <li>null or blank entries are skipped.</li>
	 *   <li>unknown names &rarr; {@link ToolException} naming the
	 *       offending value and the allowed list.</li>
	 *   <li>no names left &rarr; {@link ToolException}.</li>
	 * </ul>
	 *
	 * @return parsed list, or {@code aDefault} on absent / null argument.
	 * @throws ToolException on any malformed input as described above.
	 */
	protected static List<String> optionalColumnFields(JsonNode aArgs, List<String> aDefault) throws ToolException {
		JsonNode n = aArgs.get("columnFields");
		if (n == null || n.isNull()) {
			return aDefault;
		}
		if (!n.isArray()) {
			throw new ToolException("'columnFields' must be an array of field names. "
					+ "Allowed: " + String.join(", ", TabEntryJsonBuilder.ALLOWED_COLUMN_FIELDS) + ".");
		}
		List<String> out = new java.util.ArrayList<>();
		for (JsonNode e : n) {
			// Non-text entries are converted with asText. Only null, JSON-null or empty entries
			// are skipped silently.
			String v = (e == null || e.isNull()) ? null : e.asText(null);
			if (v == null || v.isEmpty()) {
				continue;
			}
			// The lookup is case-sensitive, so "Name" is rejected when the allowed entry is
			// "name".
			if (!TabEntryJsonBuilder.ALLOWED_COLUMN_FIELDS.contains(v)) {
				throw new ToolException("Unknown column field: " + v + ". "
						+ "Allowed: " + String.join(", ", TabEntryJsonBuilder.ALLOWED_COLUMN_FIELDS) + ".");
			}
			out.add(v);
		}
		// An array holding only null or empty entries is an error here, not a fallback to
		// aDefault.
		if (out.isEmpty()) {
			throw new ToolException("'columnFields' must contain at least one field name. "
					+ "Allowed: " + String.join(", ", TabEntryJsonBuilder.ALLOWED_COLUMN_FIELDS) + ".");
		}
		return out;
	}

	/** Convenient {@code List<String> -> String[]} conversion used by manager APIs. */
	protected static String[] toArray(List<String> aList) {
		// A null list becomes an empty array, so manager APIs never receive null from this helper.
		return aList == null ? new String[0] : aList.toArray(new String[0]);
	}

	// ======================== Resolution helpers ========================

	/** Resolve a library by name. Throws otherwise. */
	protected static IDataTableLibraryRef requireLibrary(ViewerAgentContext aCtx, @Nullable String aName) throws ToolException {
		IDataTableLibraryRef lib = aCtx.findLibrary(aName);
		if (lib == null) {
			throw new ToolException("Library not found: " + aName);
		}
		return lib;
	}

	/** Resolve an already-open table tab. Throws otherwise. */
	protected static IDataTableRef requireOpenTable(ViewerAgentContext aCtx, @Nullable String aLib, @Nullable String aTable) throws ToolException {
		IDataTableRef ref = aCtx.findOpenTable(aLib, aTable);
		if (ref == null) {
			throw new ToolException("Table not open as a tab: " + aLib + "/" + aTable
					+ ". Call loadTable first.");
		}
		return ref;
	}

	/**
	 * Resolve the target tab for tab-scoped tools.
	 *
	 * <p>Accepts either:</p>
	 * <ul>
	 *   <li>Both {@code library} and {@code table} &rarr; resolve the explicitly
	 *       named tab.</li>
	 *   <li>Neither &rarr; use the currently focused tab; fail if no tab is focused.</li>
	 * </ul>
	 *
	 * <p>Any single-sided specification is a usage error and yields a
	 * {@link ToolException}.</p>
	 */
	protected static IDataTableRef requireOpenTableDc4(ViewerAgentContext aCtx, @Nullable String aLib, @Nullable String aTable) throws ToolException {
		boolean hasLib = aLib != null && !aLib.isEmpty();
		boolean hasTbl = aTable != null && !aTable.isEmpty();
		// Exactly one of the two names given is ambiguous, so it is rejected rather than guessed.
		// Empty strings count as not given.
		if (hasLib != hasTbl) {
			throw new ToolException("Provide both 'library' and 'table' to target a specific tab, or omit both to target the currently focused tab.");
		}
		if (!hasLib) {
			IDataTableRef focused = aCtx.focusedTable();
			if (focused == null) {
				throw new ToolException("No tab specified and no tab is currently focused. Call getOpenTables to see available tabs.");
			}
			return focused;
		}
		// Both names are present, so the tab must already be open. The focused tab is never a
		// fallback here.
		return requireOpenTable(aCtx, aLib, aTable);
	}

	/**
	 * Resolve the target library for library-scoped tools.
	 *
	 * <p>When {@code aLib} is supplied the library is resolved by name.
	 * When omitted, the open library containing the currently focused tab
	 * is used. Throws if neither route yields a library.</p>
	 */
	protected static IDataTableLibraryRef requireLibraryDc4(ViewerAgentContext aCtx, @Nullable String aLib) throws ToolException {
		// An empty name is treated like an omitted one and falls through to the focused tab.
		boolean hasLib = aLib != null && !aLib.isEmpty();
		if (hasLib) {
			return requireLibrary(aCtx, aLib);
		}
		IDataTableRef focused = aCtx.focusedTable();
		if (focused == null) {
			throw new ToolException("No library specified and no tab is currently focused. Call getOpenLibraries to see available libraries.");
		}
		// The focused tab's library is found by member name, so a null here means no open library
		// lists a matching member.
		IDataTableLibraryRef lib = resolveLibraryFor(aCtx, focused);
		if (lib == null) {
			throw new ToolException("No library specified and the focused tab is not backed by any open library. Provide 'library' explicitly.");
		}
		return lib;
	}

	/**
	 * Best-effort resolution of the open library that contains the given
	 * table ref. Returns {@code null} when the ref has no URI or when no
	 * open library has a member of the same name (case-insensitive).
	 * Libraries whose members cannot be listed are skipped.
	 */
	protected static @Nullable IDataTableLibraryRef resolveLibraryFor(ViewerAgentContext aCtx, IDataTableRef aRef) {
		// Without a URI the ref is assumed not to come from a library, so no lookup is tried.
		if (aRef == null || aRef.getUri() == null) {
			return null;
		}
		// The first open library with a matching member wins. Same-named members in later
		// libraries are never considered.
		for (IDataTableLibraryRef lib : aCtx.openLibraries()) {
			try {
				java.util.List<? extends net.ralsania.datatable.manager.ILibraryMemberRef> members =
						lib.getManager().getLibraryMembers(lib).toList();
				for (net.ralsania.datatable.manager.ILibraryMemberRef m : members) {
					// The comparison ignores case, for example "SALES" matches a member named
					// "sales".
					if (aRef.getName() != null && aRef.getName().equalsIgnoreCase(m.getName())) {
						return lib;
					}
				}
			} catch (Exception ignore) {
				// skip unreachable library
			}
		}
		return null;
	}

	/** Fetch a member reference from a library by name. Throws if it does not exist. */
	protected static ILibraryMemberRef requireMember(ViewerAgentContext aCtx, @Nullable String aLib, @Nullable String aTable) throws ToolException {
		try {
			ILibraryMemberRef m = aCtx.findMember(aLib, aTable);
			if (m == null) {
				throw new ToolException("Table not found: " + aLib + "/" + aTable);
			}
			return m;
		} catch (ToolException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ToolException("Failed to look up table " + aTable + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Assert every column name in {@code aCols} exists on the table's metadata.
	 * Throws a structured {@link ToolException} naming the offending column and
	 * listing available columns. Null or empty names are skipped.
	 */
	protected static void requireColumnsExist(IDataTableRef aRef, java.util.Collection<String> aCols) throws ToolException {
		if (aCols == null || aCols.isEmpty()) {
			return;
		}
		net.ralsania.datatable.DataTableMeta meta = aRef.getMetaData();
		for (String c : aCols) {
			// Blank names are ignored rather than reported, so the caller must reject them
			// separately if they matter.
			if (c == null || c.isEmpty()) {
				continue;
			}
			if (meta.getColumnIndex(c) < 0) {
				throw new ToolException("Column not found: " + c + ". " + renderColumnCandidates(aRef));
			}
		}
	}

	/**
	 * Render the available columns of {@code aRef} as a compact
	 * "Available columns: ..." line, capping at 10 entries plus a count
	 * tail.
	 */
	protected static String renderColumnCandidates(IDataTableRef aRef) {
		net.ralsania.datatable.DataTableMeta meta = aRef.getMetaData();
		int total = meta.getColumnCount();
		// At most 10 names are listed. For example, 25 columns give 10 names plus "(plus 15
		// more)".
		int shown = Math.min(10, total);
		StringBuilder sb = new StringBuilder("Available columns: ");
		for (int i = 0; i < shown; i++) {
			if (i > 0) sb.append(", ");
			sb.append(meta.getColumn(i).getName());
		}
		if (total > shown) {
			sb.append(", \u2026 (plus ").append(total - shown).append(" more)");
		}
		return sb.toString();
	}

	// ======================== Mutation helpers ========================

	/**
	 * Focus the target tab and return its description. Used by mutation
	 * tools to echo the resulting tab back to the agent.
	 */
	protected static AgentUiBridge.TabDescription focusAndDescribe(ViewerAgentContext aCtx, IDataTableRef aRef) throws ToolException {
		// The tab is focused first so that the description reflects the tab after it gains focus.
		aCtx.ui().focusTable(aRef);
		return aCtx.ui().describeTab(aRef);
	}

	// ======================== Policy helpers ========================

	/** Feature of each built-in tool that declares none itself, by tool name. */
	private static final Map<String, AiFeature> FEATURES = new HashMap<>();

	/** Data class of each built-in tool that declares none itself, by tool name. */
	private static final Map<String, DataClass> DATA_CLASSES = new HashMap<>();

	static {
		tag(AiFeature.NAVIGATE, DataClass.META, "getOpenLibraries", "getOpenTables", "getLibraryMembers",
				"getTableSchema", "getSortOrder", "getVisibleColumns", "getPinnedColumns", "getByGroupColumns",
				"focusColumn", "focusRow", "loadTable", "sortTable", "setColumnVisibility", "setPinnedColumns",
				"setByGroupEnd", "closeTable", "listExamples");
		tag(AiFeature.NAVIGATE, DataClass.VALUES, "getTableDimensions");
		tag(AiFeature.FILTER, DataClass.META, "setFilter", "memorizeFilter", "applyMemorizedFilter",
				"deleteMemorizedFilter");
		tag(AiFeature.FILTER, DataClass.VALUES, "getFilterState", "getFilteredRowCount", "getMemorizedFilters");
		tag(AiFeature.FIND, DataClass.VALUES, "findInTable");
		tag(AiFeature.SAMPLE, DataClass.VALUES, "getSampleData");
		tag(AiFeature.SQL, DataClass.META, "createSqlTable");
		tag(AiFeature.SQL, DataClass.VALUES, "executeSql");
		tag(AiFeature.STATISTICS, DataClass.META, "createFrequencyTable", "createDescriptiveTable");
		tag(AiFeature.STATISTICS, DataClass.STATS, "getFrequencyTable", "getDescriptiveStats");
		tag(AiFeature.DERIVE, DataClass.META, "mergeSupplementals", "mergeSupplementalsDm", "createTransposeTable",
				"createCompareTable");
		tag(AiFeature.DERIVE, DataClass.VALUES, "analyzeTransposeKey");
		tag(AiFeature.CHARTS, DataClass.META, "createChart", "changeChart");
		tag(AiFeature.VALIDATION, DataClass.META, "loadValidationReport");
		tag(AiFeature.VALIDATION, DataClass.VALUES, "getValidationFindings");
	}

	private static void tag(AiFeature aFeature, DataClass aDataClass, String... aToolNames) {
		for (String n : aToolNames) {
			FEATURES.put(n, aFeature);
			DATA_CLASSES.put(n, aDataClass);
		}
	}

	/** The tool's feature, none for a tool not listed above; an {@link net.ralsania.dataviewer.ai.AiPolicy} denies a tool without one. */
	@Override
	public @Nullable AiFeature feature() {
		return FEATURES.get(getDefinition().name());
	}

	/** The class of data the tool exposes, none for a tool not listed above. */
	@Override
	public @Nullable DataClass dataClass() {
		return DATA_CLASSES.get(getDefinition().name());
	}

	/** Whether the session's data access policy is below ALL. */
	protected static boolean restricted(ViewerAgentContext aCtx) {
		return aCtx.policy().restricted();
	}

	/**
	 * Under a restricted policy a summary covers ONE variable of an unfiltered table opened from a library:
	 * several variables, by-variables, a temporary filter, a filtered table or one of another origin are refused.
	 */
	protected static void requireStatisticsScope(ViewerAgentContext aCtx, IDataTableRef aRef, List<String> aVars,
			List<String> aByVars, boolean aFilterArg) throws ToolException {
		if (restricted(aCtx) && (aVars.size() > 1 || !aByVars.isEmpty() || aFilterArg
				|| ConditionSupport.isRealCondition(aRef.getMetaData().getCondition())
				|| aCtx.origin(aRef) != TabOrigin.LIBRARY)) {
			throw new ToolException("At the data access level " + aCtx.policy().level().name()
					+ " only ONE variable of an unfiltered data set opened from a library may be summarized,"
					+ " with no byVariables and no filter.");
		}
	}

	/** Opens a library member as a table (not as a tab). */
	protected static IDataTableRef loadMember(ILibraryMemberRef aMember) throws java.io.IOException {
		return aMember.getManager().getDataTableRef(aMember, null, null);
	}

	/** Writes the row count of a derived table; a restricted policy never discloses it. */
	protected static void putDerivedCount(ViewerAgentContext aCtx, ObjectNode aOut, String aField, long aCount) {
		if (!restricted(aCtx)) {
			aOut.put(aField, aCount);
		}
	}

	/** Writes the finding count and the per-member findings of a validation report. */
	protected static void putValidationSummary(ViewerAgentContext aCtx, ObjectNode aOut, long aTotal, List<String> aMemberFindings) {
		aOut.put("totalFindingCount", aTotal);
		com.fasterxml.jackson.databind.node.ArrayNode members = aOut.putArray("memberFindings");
		aMemberFindings.forEach(members::add);
	}

	// ======================== JSON builders ========================

	protected ObjectNode newObj() {
		return MAPPER.createObjectNode();
	}

	protected com.fasterxml.jackson.databind.node.ArrayNode newArr() {
		return MAPPER.createArrayNode();
	}

	protected String toJson(JsonNode aNode) throws ToolException {
		try {
			return MAPPER.writeValueAsString(aNode);
		} catch (java.io.IOException ex) {
			throw new ToolException("Failed to encode JSON: " + ex.getMessage(), ex);
		}
	}
}
