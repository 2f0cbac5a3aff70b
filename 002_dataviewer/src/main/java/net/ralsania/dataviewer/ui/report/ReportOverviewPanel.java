package net.ralsania.dataviewer.ui.report;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.ralsania.datatable.report.ReportProperty;
import net.ralsania.datatable.report.ValidationRunInfo;
import net.ralsania.datatable.report.ValidationRunSummary;
import net.ralsania.dataviewer.ui.HtmlBuilder;

import org.jspecify.annotations.Nullable;

/**
 * Read-only overview of a {@link ValidationRunSummary}: the run (what was validated, by which
 * engine, and when), its standard / rule configuration, any run properties, and the notes the
 * manager attached.
 *
 * <p>
 * The overview also lists what the format does not report, so the absence is visible rather
 * than left to guesswork.
 */
public final class ReportOverviewPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * One line per capability the format may lack, keyed by the capability key of the summary.
	 */
	private static final List<Map.Entry<String, String>> UNREPORTED = List.of(
			Map.entry("REPORTS_RUN_INFO", "This format does not report run information."),
			Map.entry("REPORTS_RULES", "This format does not report the rules of the run."),
			Map.entry("RULE_UNIVERSE_COMPLETE", "This format does not report every rule of the run,"
					+ " only the rules with findings."),
			Map.entry("REPORTS_SKIPS", "This format does not report skipped rules."),
			Map.entry("REPORTS_ERRORS", "This format does not report rule execution errors."),
			Map.entry("REPORTS_RULE_SEVERITY", "This format does not report rule severities."),
			Map.entry("REPORTS_RULE_CATEGORY", "This format does not report rule categories."),
			Map.entry("REPORTS_EXECUTION_COUNTS",
					"This format does not report per-rule execution counts."),
			Map.entry("REPORTS_DATASETS", "This format does not report the data sets of the run."));

	/** Shown when the summary carries no run information. */
	static final String NO_RUN_INFO = "This format reports no run information.";

	/**
	 * @param aSummary the non-{@code null} run summary to display.
	 */
	public ReportOverviewPanel(ValidationRunSummary aSummary) {
		super(new BorderLayout());
		// The HTML is built once here; the panel never refreshes, so a changed summary needs a new
		// panel.
		JEditorPane text = new JEditorPane("text/html", html(aSummary));
		text.setEditable(false);
		// Without this the scroll pane would open at the caret after loading, which can be the end
		// of a long document.
		text.setCaretPosition(0);
		// Use the component's font and colours instead of the HTML defaults.
		text.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
		add(new JScrollPane(text), BorderLayout.CENTER);
	}

	/**
	 * The "not reported" sentences for every capability missing from {@code aSummary}'s format.
	 */
	static List<String> unreportedLines(ValidationRunSummary aSummary) {
		List<String> out = new ArrayList<>();
		for (Map.Entry<String, String> e : UNREPORTED) {
			// A capability the summary has drops its line, so a format that reports everything
			// gets no "Not reported" section at all.
			if (!aSummary.has(e.getKey())) {
				out.add(e.getValue());
			}
		}
		return out;
	}

	/**
	 * The overview as an HTML document.
	 */
	static String html(ValidationRunSummary aSummary) {
		HtmlBuilder hb = new HtmlBuilder().append("<html><body>");
		hb.h2("Run");
		ValidationRunInfo info = aSummary.getRunInfo();
		// A missing run block still gets the "Run" heading, followed by a sentence instead of
		// fields.
		if (info == null) {
			hb.p(NO_RUN_INFO);
		} else {
			runInfo(hb, info);
			if (!info.getProperties().isEmpty()) {
				hb.h2("Run properties");
				hb.table();
				for (ReportProperty p : info.getProperties()) {
					String label = p.getLabel();
					// A blank or absent label falls back to the property key, so every row has a
					// name cell.
					hb.tr()
							.td(label != null && !label.isBlank() ? label : p.getKey())
							.td(orBlank(p.getValue()))
							.endTr();
				}
				hb.endTable();
			}
			if (!info.getNotes().isEmpty()) {
				hb.h2("Notes");
				for (String note : info.getNotes()) {
					hb.p(note);
				}
			}
		}
		// Checked even when run info is absent, since capabilities come from the summary itself,
		// not from the run block.
		List<String> unreported = unreportedLines(aSummary);
		if (!unreported.isEmpty()) {
			hb.h2("Not reported by this format");
			for (String line : unreported) {
				hb.p(line);
			}
		}
		return hb.append("</body></html>").toString();
	}

	/**
	 * The fixed identification / configuration block of the Overview.
	 */
	private static void runInfo(HtmlBuilder aHb, ValidationRunInfo aInfo) {
		field(aHb, "Format", aInfo.getFormat());
		field(aHb, "Source", aInfo.getSource());
		field(aHb, "Engine", joined(aInfo.getEngineName(), aInfo.getEngineVersion()));
		field(aHb, "Generated", aInfo.getGeneratedAt());
		String runtime = aInfo.getRuntimeText();
		// The preformatted text wins; seconds are used only when the text is null or blank, e.g.
		// 12 gives "12 s".
		if ((runtime == null || runtime.isBlank()) && aInfo.getRuntimeSeconds() != null) {
			runtime = aInfo.getRuntimeSeconds() + " s";
		}
		field(aHb, "Runtime", runtime);
		field(aHb, "Standard", joined(aInfo.getStandard(), aInfo.getVersion()));
		field(aHb, "Sub-standard", aInfo.getSubStandard());
		// An empty package list passes null so the row is skipped rather than shown empty.
		field(aHb, "CT packages", aInfo.getCtPackages().isEmpty()
				? null
				: String.join(", ", aInfo.getCtPackages()));
		field(aHb, "Define-XML version", aInfo.getDefineXmlVersion());
		field(aHb, "Use case", aInfo.getUseCase());
		field(aHb, "Issue limit per rule", aInfo.getIssueLimitPerRule());
		field(aHb, "Issue limit per data set", aInfo.getIssueLimitPerDataset());
	}

	/**
	 * Appends {@code label: value}, skipping absent values.
	 */
	private static void field(HtmlBuilder aHb, String aName, @Nullable String aValue) {
		// Blank counts as absent, so whitespace-only values never produce a row.
		if (aValue != null && !aValue.isBlank()) {
			aHb.info(aName, aValue);
		}
	}

	/**
	 * {@code first second}, dropping an absent half.
	 */
	private static @Nullable String joined(@Nullable String aFirst, @Nullable String aSecond) {
		boolean first = aFirst != null && !aFirst.isBlank();
		boolean second = aSecond != null && !aSecond.isBlank();
		if (first && second) {
			return aFirst + " " + aSecond;
		}
		// Both blank gives null, which field then skips; e.g. ("Engine", null) gives "Engine".
		return first ? aFirst : second ? aSecond : null;
	}

	private static String orBlank(@Nullable String aValue) {
		return aValue != null ? aValue : "";
	}
}
