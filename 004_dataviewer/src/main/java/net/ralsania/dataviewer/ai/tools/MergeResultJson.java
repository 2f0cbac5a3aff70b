package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

/**
 * Shared serialization of a {@link AgentUiBridge.MergeResult} into a merge tool's
 * response tree, so the merge tools report the merge outcome identically.
 *
 * <ul>
 *   <li><b>{@code mergeErrors}</b> — one entry per flagged merged column, so a
 *       problematic join is never read as a clean success. Under a restricted
 *       policy each entry is clipped to the column name, while an unrestricted
 *       caller still sees the full message.</li>
 *   <li><b>{@code skippedQualifiers}</b> — the SUPPxx qualifiers not merged.</li>
 * </ul>
 */
final class MergeResultJson {

	private MergeResultJson() {}

	/** Writes {@code mergeErrors} and {@code skippedQualifiers} into the merge node. */
	static void putErrorsAndSkipped(ViewerAgentContext aCtx, ObjectNode aMerge,
			AgentUiBridge.MergeResult aResult, DataTableMeta aMergedMeta) {
		putErrors(aCtx, aMerge, aResult);
		ArrayNode skipped = aMerge.putArray("skippedQualifiers");
		// Comma-separated qualifier names recorded on the merged table's metadata.
		Object value = aMergedMeta.getMetaData("SUPP_SKIPPED_QNAMS");
		if (value != null) {
			// The -1 limit keeps empty trailing pieces; those and blank pieces are dropped below,
			// so "A,,B," yields A and B.
			for (String qnam : value.toString().split(",", -1)) {
				if (!qnam.isBlank()) {
					skipped.add(qnam.trim());
				}
			}
		}
	}

	/** Writes just {@code mergeErrors}. */
	static void putErrors(ViewerAgentContext aCtx, ObjectNode aMerge, AgentUiBridge.MergeResult aResult) {
		ArrayNode errors = aMerge.putArray("mergeErrors");
		boolean restricted = aCtx.policy().restricted();
		for (String e : aResult.mergeErrors()) {
			// Each entry is "<merged column>: <join issue>"; under a restricted
			// policy only the merged column name is reported.
			int sep = e.indexOf(": ");
			// An entry without the separator is reported whole even when restricted. For example
			// "QVAL: duplicate subject" becomes "QVAL".
			errors.add(restricted && sep >= 0 ? e.substring(0, sep) : e);
		}
	}
}
