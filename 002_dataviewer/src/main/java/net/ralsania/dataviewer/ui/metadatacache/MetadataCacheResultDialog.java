package net.ralsania.dataviewer.ui.metadatacache;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.ralsania.datatable.metadatacache.SeedOutcome;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;
import net.ralsania.dataviewer.ui.widgets.WrappedText;

import org.jspecify.annotations.Nullable;

/**
 * The result dialog for a seed run: head text, scrollable warnings, one OK.
 */
public final class MetadataCacheResultDialog {

	/** Shown after a completed run that was neither aborted nor a dry run. */
	private static final String READY_SENTENCE = "The new metadata is used immediately — validation runs and "
			+ "the Metadata Products picker both read the store's current contents.";

	/**
	 * The head text of the result dialog: the store path, the outcome summary, and what the outcome
	 * means for the store.
	 */
	static String headText(SeedOutcome aOutcome, Path aTarget, boolean aDryRun) {
		StringBuilder sb = new StringBuilder("Metadata store: ").append(aTarget)
				.append("\n\n").append(aOutcome.summary());
		// An aborted run that was not a dry run still leaves the location switched, so the text
		// says so; an aborted dry run gets the summary only.
		if (aOutcome.aborted() && !aDryRun) {
			sb.append("\n\nThis session's store location was already switched to the target, and "
					+ "that choice was remembered for future sessions; the store file itself was not written.");
		}
		// The ready sentence appears only when the store was actually replaced, meaning the run
		// was neither aborted nor a dry run.
		if (!aOutcome.aborted() && !aDryRun) {
			sb.append("\n\n").append(READY_SENTENCE);
		}
		return sb.toString();
	}

	private MetadataCacheResultDialog() {
	}

	/**
	 * Shows the result: the head text, then the warnings — verbatim, one bullet each — in a scrollable
	 * area, then an {@code OK}-only button bar.
	 */
	public static void show(@Nullable Component aParent, SeedOutcome aOutcome, Path aTarget, boolean aDryRun) {
		JPanel panel = new JPanel(new BorderLayout(8, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(WrappedText.label(headText(aOutcome, aTarget, aDryRun)),
				BorderLayout.NORTH);
		// Without warnings, the center region stays empty and the dialog shrinks to the head text.
		if (!aOutcome.warnings().isEmpty()) {
			// The first bullet is prepended by hand and the join adds the rest, so two warnings
			// read "• a\n• b".
			JTextArea warnings = new JTextArea("• " + String.join("\n• ", aOutcome.warnings()));
			warnings.setEditable(false);
			warnings.setLineWrap(true);
			warnings.setWrapStyleWord(true);
			JScrollPane scroll = new JScrollPane(warnings);
			// The fixed preferred size keeps a long warning list from growing the dialog past the
			// screen; the list scrolls instead.
			scroll.setPreferredSize(new Dimension(640, 200));
			JPanel warningsPanel = new JPanel(new BorderLayout(4, 4));
			warningsPanel.add(new JLabel("Warnings (verbatim, per entry):"), BorderLayout.NORTH);
			warningsPanel.add(scroll, BorderLayout.CENTER);
			panel.add(warningsPanel, BorderLayout.CENTER);
		}
		SimpleDialog dialog = new SimpleDialog(aParent, panel, SimpleDialog.DialogOption.OK);
		dialog.setTitle("Metadata cache update results");
		// Locking the packed size as the minimum keeps the head text and the button from being
		// squeezed out of view.
		dialog.lockAsMinimumSize();
		dialog.askUser();
	}
}
