package net.ralsania.dataviewer.ui.report;

import java.io.IOException;

import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.report.ReportPart;
import net.ralsania.datatable.report.ValidationRunSummary;
import net.ralsania.dataviewer.ui.FeatureGate;

import org.jspecify.annotations.Nullable;

/**
 * The tables of a report view (findings, rules and data sets) together with the run summary
 * and their library, produced by {@link #fetch} and consumed by {@link ValidationReportView}.
 *
 * <p>
 * {@link #fetch} checks the manager's capability, pulls every part the summary advertises, and
 * returns {@code null} when there is no report. A failing part fetch propagates; the tables
 * fetched before it are released first. The caller must {@link #release} the tables on every
 * path that does not wrap them in a view.
 *
 * @param library          the library the report lives in.
 * @param detailsSupported {@code true} when details beyond the findings are available
 *                         (decides the Overview tab's presence).
 * @param summary          the run summary, or {@code null} without detail support.
 * @param findings         the findings table.
 * @param rules            the rules part, or {@code null}.
 * @param datasets         the data-sets part, or {@code null}.
 */
public record ReportViewParts(IDataTableLibraryRef library,
		boolean detailsSupported,
		@Nullable ValidationRunSummary summary,
		IDataTableRef findings,
		@Nullable IDataTableRef rules,
		@Nullable IDataTableRef datasets) {

	private static final System.Logger LOGGER = System.getLogger(ReportViewParts.class.getName());

	/**
	 * Fetches the parts of the report of {@code aLibrary}.
	 *
	 * @param aLibrary the library that may own a report.
	 * @return the parts, or {@code null} when there is no report.
	 * @throws IOException if a summary-advertised part fails to fetch; every part fetched up to
	 *                     that point is released before the exception propagates.
	 */
	public static @Nullable ReportViewParts fetch(IDataTableLibraryRef aLibrary) throws IOException {
		IDataTableManager manager = aLibrary.getManager();
		// The two branches differ in failure handling: the baseline path swallows fetch errors as
		// "no report", the detail path lets them propagate.
		if (!FeatureGate.isSupported(manager, Feature.VALIDATION_REPORT_DETAILS)) {
			// Baseline manager: a findings-only table. A failure here counts as "there is no
			// report".
			IDataTableRef findings;
			try {
				findings = manager.getReportAsTable(aLibrary);
			} catch (IOException | UnsupportedOperationException e) {
				return null;
			}
			return new ReportViewParts(aLibrary, false, null, findings, null, null);
		}
		// Detail manager: only the parts the summary advertises are fetched, and those must
		// resolve.
		ValidationRunSummary summary = manager.getReportSummary(aLibrary);
		if (summary == null) {
			return null;
		}
		// Fetched outside the try, so a failure here has nothing to release yet and propagates
		// directly.
		IDataTableRef findings = manager.getReportAsTable(aLibrary);
		IDataTableRef rules = null;
		try {
			// Assigned inside the try but declared outside it, so the catch can release a rules
			// table already fetched when the data-sets fetch fails.
			rules = summary.has("REPORTS_RULES")
					? manager.getReportPartAsTable(aLibrary, ReportPart.RULES)
					: null;
			IDataTableRef datasets = summary.has("REPORTS_DATASETS")
					? manager.getReportPartAsTable(aLibrary, ReportPart.DATASETS)
					: null;
			return new ReportViewParts(aLibrary, true, summary, findings, rules, datasets);
		} catch (IOException | RuntimeException ex) {
			// Datasets is not released here: it is only assigned when the record is built, which
			// cannot fail afterwards.
			release(manager, findings, rules);
			throw ex;
		}
	}

	/**
	 * Releases every table reference of this bundle.
	 */
	public void release() {
		// Null parts are skipped by the static helper, so calling this with missing parts is fine.
		release(library.getManager(), findings, rules, datasets);
	}

	/**
	 * Releases the given references on behalf of a view that failed to be constructed.
	 *
	 * @param aRefs the references to release (may be {@code null} entries).
	 */
	public void release(@Nullable IDataTableRef... aRefs) {
		// Routes through the library's manager, the same one that produced the references in
		// fetch.
		release(library.getManager(), aRefs);
	}

	private static void release(IDataTableManager aManager, @Nullable IDataTableRef... aRefs) {
		for (IDataTableRef ref : aRefs) {
			if (ref != null) {
				try {
					aManager.releaseDataTableRef(ref);
				} catch (RuntimeException ex) {
					LOGGER.log(System.Logger.Level.DEBUG, "The report reference could not be released.", ex);
				}
			}
		}
	}
}
