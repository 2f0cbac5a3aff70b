package net.ralsania.dataviewer.ui.metadatacache;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.ralsania.datatable.metadatacache.SeedOutcome;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jspecify.annotations.Nullable;

/**
 * The completion report for a metadata-cache seed: the summary, the verbatim
 * warnings, and — only for a real run that was not aborted — the restart
 * reminder.
 */
public final class MetadataCacheResultDialog {

	/** The restart reminder shown after a real, completed seed. */
	private static final String RESTART_SENTENCE = "Restart the application before using the new metadata in the CORE-check dialog's "
			+ "Metadata Products picker \u2014 until then it still shows the pre-seed products. "
			+ "Validation runs themselves read the seeded cache immediately.";

	private MetadataCacheResultDialog() {
	}

	/**
	 * Shows the report, modally.
	 *
	 * @param aParent  the parent component
	 * @param aOutcome what the seed did
	 * @param aTarget  where it did it
	 * @param aDryRun  whether it was a dry run
	 */
	public static void show(@Nullable Component aParent, SeedOutcome aOutcome, Path aTarget, boolean aDryRun) {
		JPanel panel = new JPanel(new BorderLayout(8, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JPanel head = new JPanel(new GridLayout(0, 1));
		head.add(new JLabel("Metadata cache: " + aTarget));
		head.add(new JLabel(aOutcome.summary()));
		// An aborted real run still leaves the directory and the switched location behind.
		if (aOutcome.aborted() && !aDryRun) {
			head.add(new JLabel("The target directory was still created, this session's cache location was already switched to it, and that choice was remembered for future sessions."));
		}
		if (!aOutcome.aborted() && !aDryRun) {
			head.add(new JLabel("<html><b>" + RESTART_SENTENCE + "</b></html>"));
		}
		panel.add(head, BorderLayout.NORTH);

		// The warnings area is shown only when there are warnings.
		if (!aOutcome.warnings().isEmpty()) {
			JTextArea warnings = new JTextArea(String.join("\n", aOutcome.warnings()));
			warnings.setEditable(false);
			// Wrapping is off so each warning stays on one line, as entered per entry; the scroll
			// pane handles width.
			warnings.setLineWrap(false);
			JScrollPane scroll = new JScrollPane(warnings);
			// Sets a preferred size only; lockAsMinimumSize then fixes the packed size as the
			// minimum.
			scroll.setPreferredSize(new Dimension(860, 200));
			JPanel warningsPanel = new JPanel(new BorderLayout(4, 4));
			warningsPanel.add(new JLabel("Warnings (verbatim, per entry):"), BorderLayout.NORTH);
			warningsPanel.add(scroll, BorderLayout.CENTER);
			panel.add(warningsPanel, BorderLayout.CENTER);
		}

		SimpleDialog dialog = new SimpleDialog(aParent, panel, SimpleDialog.DialogOption.OK);
		dialog.setTitle("Metadata cache update results");
		dialog.lockAsMinimumSize();
		dialog.askUser();
	}
}
