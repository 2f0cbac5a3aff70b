package net.ralsania.dataviewer.ui.tableview;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.ralsania.datatable.condition.PruneResult;

/**
 * Renders a {@link PruneResult} (the condition parts that were dropped) into report lines and a one-line
 * description. Stateless.
 */
public final class PruneReport {
	private PruneReport() {
		// Prevent instantiation
	}

	/**
	 * Renders the report as one line per dropped part (e.g. for a dialog).
	 *
	 * @param aResult Result of the condition pruning.
	 * @return The report lines (empty, if nothing was dropped).
	 */
	public static List<String> lines(PruneResult aResult) {
		List<String> lLines = new ArrayList<>();
		for (PruneResult.Dropped lDropped : aResult.dropped()) {
			lLines.add(line(lDropped));
		}
		return lLines;
	}

	/**
	 * Renders the report as one single line (e.g. for a status bar).
	 *
	 * @param aResult Result of the condition pruning.
	 * @return The one-line description.
	 */
	public static String describe(PruneResult aResult) {
		return String.join("; ", lines(aResult));
	}

	/**
	 * Renders one dropped part as a report line.
	 *
	 * @param aDropped The dropped part.
	 * @return The report line, e.g. "A lost B (column X missing)".
	 */
	public static String line(PruneResult.Dropped aDropped) {
		// A partial drop names both the part and the elements it lost; String.valueOf keeps null
		// from failing, while the full-drop branch calls toString and needs a non-null part.
		String lPart = aDropped.partial() ? String.valueOf(aDropped.part()) + " lost " + String.valueOf(aDropped.elements())
				: aDropped.part().toString();
		return lPart + " (" + reason(aDropped) + ")";
	}

	/**
	 * Renders the reason of one dropped part.
	 *
	 * @param aDropped The dropped part.
	 * @return The reason, e.g. "column X missing".
	 */
	public static String reason(PruneResult.Dropped aDropped) {
		// The switch has no default, so a new reason constant must get its own case here or this
		// stops compiling.
		return switch (aDropped.reason()) {
			// Singular or plural wording follows the number of columns, e.g. one column gives
			// "column X missing" and two give "columns X, Y missing".
			case MISSING_COLUMN -> (aDropped.columns().size() == 1 ? "column " : "columns ")
					+ String.join(", ", aDropped.columns()) + " missing";
			case TYPE_MISMATCH -> "does not compare on "
					+ String.join(", ", aDropped.columns()) + " of this table";
			case ROW_SELECTION -> "a row selection of another table";
			case GROUP -> "its NOT group lost a part";
		};
	}

	/**
	 * Collects the names of all columns named by the dropped parts.
	 *
	 * @param aResult Result of the condition pruning.
	 * @return The column names.
	 */
	public static Set<String> columns(PruneResult aResult) {
		// A linked set drops duplicate names across dropped parts but keeps the order in which
		// they first appear.
		Set<String> lColumns = new LinkedHashSet<>();
		for (PruneResult.Dropped lDropped : aResult.dropped()) {
			lColumns.addAll(lDropped.columns());
		}
		return lColumns;
	}
}
