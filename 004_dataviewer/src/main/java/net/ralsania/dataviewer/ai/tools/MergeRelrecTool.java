package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.condition.ConditionSupport;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.RelrecMergeSpec;
import net.ralsania.datatable.merge.MergeStandard;
import net.ralsania.datatable.merge.RelrecLinks;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.AiFeature;
import net.ralsania.dataviewer.ai.DataClass;
import net.ralsania.dataviewer.ai.ViewerAgentContext;
import net.ralsania.dataviewer.ui.tableview.RelrecDialogSupport;

import org.jspecify.annotations.Nullable;

/**
 * {@code mergeRelrec} — the agent-driven counterpart to the RELREC merge dialog.
 * It grows the base tab in place with related-domain columns by following the
 * study's RELREC relationships.
 *
 * <p>This is a LEFT join per relationship: the base is kept whole and the related
 * records' columns are attached. A base record related to several records
 * expands into one row per combination. The caller selects which relationships
 * to merge, or omits the selection to merge every offered relationship.</p>
 *
 * <p>A domain whose relationship rows mix record- and dataset-level joins is
 * skipped; offered and skipped domains both surface in the response.</p>
 */
public final class MergeRelrecTool extends AbstractTool {

	/** Reason reported when the merge produced no new columns (no-op). */
	static final String NOOP_REASON = "no selected relationship contributes a column";

	@Override
	public AiFeature feature() {
		return AiFeature.DERIVE;
	}

	@Override
	public DataClass dataClass() {
		return DataClass.META;
	}

	/** Default A-28 field set: just the column {@code name}s. */
	private static final List<String> DEFAULT_FIELDS = List.of("name");

	@Override
	public ToolDefinition getDefinition() {
		ObjectNode schema = JsonSchemas.object();
		JsonSchemas.property(schema, "library", JsonSchemas.stringSchema(),
				"Library. Omit with 'table' to target the focused tab.");
		JsonSchemas.property(schema, "table", JsonSchemas.stringSchema(),
				"Table. Omit with 'library' to target the focused tab.");
		ObjectNode item = JsonSchemas.object();
		JsonSchemas.property(item, "rdomain", JsonSchemas.stringSchema(),
				"The related domain (RELREC's RDOMAIN) to merge columns from.");
		JsonSchemas.property(item, "relid", JsonSchemas.stringSchema(),
				"Optional RELID to restrict to; omit for every relationship of that domain.");
		JsonSchemas.property(schema, "relationships",
				JsonSchemas.arrayOf(item),
				"The (rdomain, relid?) relationships to merge. Omit or empty for every "
						+ "relationship RELREC offers for the base's domain.");
		JsonSchemas.property(schema, "columnFields",
				JsonSchemas.stringArray(),
				"Optional A-28 field selector for the response's 'columnFields' / "
						+ "'columnRows' block. Allowed: name, label, type, nativeType, length, "
						+ "displayFormat. Default [name].");
		return new ToolDefinition("mergeRelrec",
				"Merge related-domain columns into the base tab in place following the study's "
						+ "RELREC relationships (a LEFT join, the cross product per relationship: a "
						+ "record related to several records expands into one row per combination). "
						+ "Requires STUDYID, DOMAIN and one subject identifier ("
						+ String.join(", ", RelrecLinks.SUBJECT_COLUMNS)
						+ ") on the base and a RELREC dataset beside it. Select by (rdomain, relid?); "
						+ "omit 'relationships' to merge every relationship offered. Reports "
						+ "'offeredDomains', 'skippedMixedDomains', 'mergeErrors' and a no-op. "
						+ "Omit 'library' and 'table' to target the currently focused tab.",
				schema, false);
	}

	@Override
	public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
		String libName = optionalString(aArguments, "library", null);
		String tblName = optionalString(aArguments, "table", null);
		IDataTableRef base = requireOpenTableDc4(aContext, libName, tblName);
		IDataTableManager dtm = base.getManager();

		MergeStandard standard = RelrecDialogSupport.standardOf(base);
		// For a restricted caller with an active filter, the RELREC scan runs on the
		// unfiltered base.
		IDataTableRef domainSource = base;
		// A restricted caller's filter could hide the first row or the RELREC context, so the scan
		// uses a copy rebuilt with no condition and the same sort order.
		if (restricted(aContext) && ConditionSupport.isRealCondition(base.getMetaData().getCondition())) {
			try {
				domainSource = dtm.updateDataTable(base, null, base.getMetaData().getOrder());
			} catch (IOException | UnsupportedOperationException ex) {
				throw new ToolException("RELREC merge needs the unfiltered table: " + ex, ex);
			}
		}
		// The scan always finishes before any selection is resolved or any mutation runs, so an
		// invalid selection leaves the base untouched.
		RelrecDialogSupport.RelrecDomainScan scan = scanRelrec(dtm, domainSource, standard);
		List<RelrecMergeSpec.Item> selection = selectRelationships(aArguments, scan);

		// An empty selection, or a merge that adds no column, is a no-op.
		AgentUiBridge.MergeResult mr = null;
		// An empty selection skips the merge call entirely and falls through to the no-op report.
		if (!selection.isEmpty()) {
			IDataTableRef merged;
			try {
				merged = dtm.mergeRelrecRelationships(base,
						RelrecMergeSpec.builder().relationships(selection).build());
			} catch (IOException ex) {
				throw new ToolException("RELREC merge failed: " + ex.getMessage(), ex);
			} catch (UnsupportedOperationException ex) {
				throw new ToolException("RELREC merge not supported by this manager.", ex);
			}
			// A no-op is detected only by an unchanged column count; a merge that changed rows but
			// added no column is still reported as a no-op.
			boolean noop = merged.getMetaData().getColumnCount()
					== base.getMetaData().getColumnCount();
			// Only a merge that added columns replaces the base in its tab; a no-op leaves the tab
			// as it was.
			mr = noop ? null : aContext.ui().applyMergedToBase(base, merged);
		}

		List<String> fields = optionalColumnFields(aArguments, DEFAULT_FIELDS);
		// The tab may now hold the merged table, so the response describes whatever table the tab
		// currently shows.
		IDataTableRef current = aContext.ui().currentTable(base);
		AgentUiBridge.TabDescription desc = focusAndDescribe(aContext, current);
		TabEntryJsonBuilder.TabUiInfo ui = new TabEntryJsonBuilder.TabUiInfo(
				desc.libraryName(), desc.focused(),
				desc.sqlQuery(),
				desc.hiddenColumns(), desc.pinnedColumns());
		ObjectNode out = TabEntryJsonBuilder.build(aContext, current, ui,
				TabEntryJsonBuilder.Options.mutationResult()
						.withColumnFields(fields),
				MAPPER);
		ObjectNode merge = out.putObject("merge");
		merge.put("kind", "relrec");
		merge.put("standard", standard.name());
		ArrayNode offered = merge.putArray("offeredDomains");
		// Offered and skipped domains are reported even when nothing was merged, so the caller can
		// choose a valid selection.
		scan.selectable().forEach(i -> offered.add(i.getRdomain()));
		ArrayNode mixed = merge.putArray("skippedMixedDomains");
		scan.mixedSkipped().forEach(mixed::add);
		ArrayNode selected = merge.putArray("relationships");
		for (RelrecMergeSpec.Item i : selection) {
			ObjectNode n = selected.addObject();
			n.put("rdomain", i.getRdomain());
			// relid is reported only when set and the caller is unrestricted.
			if (i.getRelid() != null && !restricted(aContext)) {
				n.put("relid", i.getRelid());
			}
		}
		ArrayNode ac = merge.putArray("addedColumns");
		// The no-op branch still writes an empty mergeErrors array, so the response always has the
		// same shape.
		if (mr == null) {
			merge.put("addedCount", 0);
			merge.put("noop", true);
			merge.put("reason", NOOP_REASON);
			merge.putArray("mergeErrors");
		} else {
			mr.mergedColumns().forEach(ac::add);
			merge.put("addedCount", mr.mergedColumns().size());
			// The row count can differ from the base because a record related to several records
			// expands into several rows.
			putDerivedCount(aContext, merge, "rowCount",
					mr.rowCount());
			MergeResultJson.putErrors(aContext, merge, mr);
		}
		return toJson(out);
	}

	/**
	 * Reads the base's {@code DOMAIN} from its first row and scans the RELREC
	 * dataset beside the base for relationships.
	 */
	private static RelrecDialogSupport.RelrecDomainScan scanRelrec(IDataTableManager aDtm,
			IDataTableRef aBase, MergeStandard aStandard) throws ToolException {
		URI baseUri = aBase.getMetaData().getTableURI();
		if (baseUri == null) {
			throw new ToolException("Cannot locate RELREC: the base table has no URI.");
		}
		try {
			IDataTable baseTable = aDtm.getDataTable(aBase);
			// DOMAIN is read from the first row only; the base is assumed to hold a single domain.
			if (baseTable.getColumnIndex("DOMAIN") < 0) {
				throw new ToolException("Cannot merge RELREC: the base table has no DOMAIN column.");
			}
			// The empty-table check comes before reading row 0, so getDataValue is never called on
			// an empty table.
			if (baseTable.getRowCount() <= 0
					|| baseTable.getDataValue(0, "DOMAIN").isMissingOrInvalid()) {
				throw new ToolException("Cannot merge RELREC: the base table is empty or its "
						+ "DOMAIN is blank.");
			}
			String domain = baseTable.getDataValue(0, "DOMAIN").getValueAsString();
			// RELREC is located relative to the base's URI, which is why a base without a URI is
			// rejected above.
			IDataTable relrec = RelrecDialogSupport.loadRelrecBeside(aDtm, baseUri);
			return RelrecDialogSupport.scan(relrec, domain,
					aBase.getMetaData().getName(), aStandard);
		} catch (IOException ex) {
			throw new ToolException("RELREC not available beside " + aBase.getName()
					+ ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Resolves the caller's {@code relationships} selection against the scanned
	 * offered set, or every offered relationship when the selection is empty.
	 *
	 * @throws ToolException if a named relationship is not offered — so a typo or
	 *     a not-offered domain is caught before any mutation, with the offered set
	 *     echoed (and the mixed-domain reason when that skip explains the gap)
	 */
	static List<RelrecMergeSpec.Item> selectRelationships(JsonNode aArguments,
			RelrecDialogSupport.RelrecDomainScan aScan) throws ToolException {
		Set<String> offered = new LinkedHashSet<>();
		for (RelrecMergeSpec.Item i : aScan.selectable()) {
			// Offered domains are upper-cased with the root locale so matching ignores case
			// without locale-dependent case rules.
			offered.add(i.getRdomain().toUpperCase(Locale.ROOT));
		}
		JsonNode arg = aArguments.get("relationships");
		List<RelrecMergeSpec.Item> selection = new ArrayList<>();
		// A missing, null or empty array selects every offered relationship; this is the "merge
		// all" default.
		if (arg == null || arg.isNull() || (arg.isArray() && arg.isEmpty())) {
			selection.addAll(aScan.selectable());
			return selection;
		}
		if (!arg.isArray()) {
			throw new ToolException("'relationships' must be an array of {rdomain, relid?}.");
		}
		for (JsonNode n : arg) {
			// An entry may be a bare string naming the domain or an object with rdomain and
			// optional relid; any other kind is treated as missing.
			String rdomain = n.isObject() ? optionalString(n, "rdomain", null)
					: n.isTextual() ? n.asText() : null;
			if (rdomain == null || rdomain.isBlank()) {
				throw new ToolException("Each entry of 'relationships' needs an 'rdomain'.");
			}
			String upper = rdomain.trim().toUpperCase(Locale.ROOT);
			// An unknown domain rejects the whole selection before any merge runs, rather than
			// being skipped.
			if (!offered.contains(upper)) {
				throw new ToolException(describeNotOffered(upper, aScan));
			}
			@Nullable String relid = n.isObject() ? optionalString(n, "relid", null) : null;
			// The upper-cased domain is stored so later matching is consistent, while relid keeps
			// its case and a blank relid means every relationship.
			selection.add(RelrecMergeSpec.Item.builder()
					.rdomain(upper)
					.relid(relid == null || relid.isBlank() ? null : relid.trim())
					.build());
		}
		return selection;
	}

	/** Explains why a named domain cannot be merged, with the offered domains. */
	private static String describeNotOffered(String aRdomain,
			RelrecDialogSupport.RelrecDomainScan aScan) {
		StringBuilder sb = new StringBuilder("Related domain ").append(aRdomain);
		// The mixed-join reason is given only when the name matches a skipped domain, ignoring
		// case.
		if (aScan.mixedSkipped().stream().anyMatch(d -> d.equalsIgnoreCase(aRdomain))) {
			sb.append(" is skipped: its RELREC links mix record-level and dataset-level "
					+ "joins.");
		} else {
			sb.append(" is not offered by RELREC for this domain.");
		}
		List<String> names = new ArrayList<>();
		aScan.selectable().forEach(i -> names.add(i.getRdomain()));
		// The listed offered domains keep the case reported by the scan, not the upper-cased form
		// used for matching.
		sb.append(names.isEmpty() ? " Nothing is offered."
				: " Offered: " + String.join(", ", names) + ".");
		return sb.toString();
	}
}
