package net.ralsania.dataviewer.ui.metadatacache;

import java.awt.BorderLayout;
import java.awt.Component;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.ralsania.datatable.metadatacache.SeedRequest;
import net.ralsania.dataviewer.ui.DefaultIconProvider;
import net.ralsania.dataviewer.ui.filechooser.NioFileChooserPanel;
import net.ralsania.dataviewer.ui.widgets.WrappedText;

import org.jspecify.annotations.Nullable;

/**
 * The parameter form for seeding the metadata store: the repository tag or branch, an optional local
 * source folder, and the refresh and dry-run switches.
 *
 * <p>Commits into a {@link net.ralsania.datatable.metadatacache.SeedRequest} on demand.
 */
public final class MetadataCacheForm {

	/**
	 * The notes shown with the form: what the work means, the download size, and the limits of abort.
	 */
	public static final String NOTES = """
			Seeds or re-seeds the metadata store: one zip with the CDISC standards and \
			controlled terminology that validation reads, so validation metadata resolves offline \
			without an API key.

			The data comes from the CDISC rules engine repository (github.com/cdisc-org/cdisc-rules-engine, \
			resources/cache): a download of about 82 MB, temporarily about 420 MB on disk. There is no \
			progress display, and a download in progress cannot be stopped. Abort takes effect only after \
			the download, but before the store is replaced. An existing store is only ever replaced whole, \
			never left partial.

			Applies to this machine only. A library opened through a remote manager uses the store on that \
			server.""";

	/**
	 * How {@link #addTo} places the form's widgets: the notes block, then labelled controls whose hint
	 * rows sit directly under their field.
	 */
	public interface Rows {

		/** Adds the form's own description block; the host styles it as a note. */
		void note(String aText);

		/** A labelled control, laid out across the parameter rows. */
		void labelled(String aLabel, JComponent aField);

		/** An unlabelled widget (a hint, a one-off read-out) directly under the {@link #labelled} row above. */
		void underFields(JComponent aComponent);
	}

	/**
	 * The default ref matches the pin named in refHint; keep the two strings in step.
	 */
	private final JTextField refField = new JTextField("v0.17.1", 14);
	private final JTextField localSourceField = new JTextField("", 40);
	private final JButton browse = new JButton("Browse…");
	private final JPanel localSource = new JPanel(new BorderLayout(6, 0));
	private final JCheckBox refresh = new JCheckBox("Refresh everything (ignore what the store already holds)");
	private final JCheckBox dryRun = new JCheckBox("Dry run (resolve and report only, write nothing)");
	private final JLabel refHint = WrappedText.label(
			"The tested pin is v0.17.1; change it to move ahead of a release.");

	/**
	 *
	 * @param aFileSystem the file system the local source folder is browsed on
	 */
	public MetadataCacheForm(FileSystem aFileSystem) {
		// The tooltip text is HTML so that the line break takes effect; Swing renders tooltips
		// that start with <html> as markup.
		refresh.setToolTipText("<html>Without this, content the existing store already provided is carried forward instead of re-fetched<br>"
				+ "— re-running never silently rewrites content a run already validated against.</html>");
		// Dry run is only honoured as far as the engine applies it; the download cost still comes
		// before the replacement step it suppresses.
		dryRun.setToolTipText("<html>The download still happens — only the final store replacement is suppressed.</html>");
		refHint.setName("metadataCache.refHint");
		localSourceField.setToolTipText("<html>For a machine without internet access: a copy of the repository's resources/cache folder.<br>"
				+ "Leave blank to download.</html>");
		// Browses the given file system for the local source folder, starting at the folder already entered.
		browse.addActionListener(event -> {
			// The chooser opens at the folder already typed in; an empty or unparsable field gives
			// null, and the chooser keeps its own starting point.
			Path chosen = chooseDirectory(aFileSystem, MetadataCacheSelection.parse(localSourceField.getText()));
			if (chosen != null) {
				// The chosen path is already mapped onto the default file system, so the text
				// always names a path that Path.of in request can parse back.
				localSourceField.setText(chosen.toString());
			}
		});
		// The panel is not opaque, so the host form's background shows through around the field
		// and the button.
		localSource.setOpaque(false);
		localSource.add(localSourceField, BorderLayout.CENTER);
		localSource.add(browse, BorderLayout.EAST);
	}

	/**
	 * Places the form into {@code aRows} — the notes block, the labelled controls, and the hint rows under them.
	 */
	public void addTo(Rows aRows) {
		// The order matters: each underFields row sits under the labelled row added last, so the
		// hints must follow their own field.
		aRows.note(NOTES);
		aRows.labelled("Repository tag or branch", refField);
		aRows.underFields(refHint);
		aRows.labelled("Seed from a local folder", localSource);
		// This short hint is a new label on every call, so calling addTo twice does not move one
		// shared component between containers.
		aRows.underFields(new JLabel("Air-gapped; blank = download."));
		aRows.underFields(refresh);
		aRows.underFields(dryRun);
	}

	/** Lets the user pick a directory, starting at {@code aStartAt} when it exists; {@code null} if cancelled. */
	private @Nullable Path chooseDirectory(FileSystem aFileSystem, @Nullable Path aStartAt) {
		NioFileChooserPanel chooser = new NioFileChooserPanel(aFileSystem, null, Collections.emptyList(),
				new DefaultIconProvider());
		chooser.setSelectionMode(NioFileChooserPanel.SelectionMode.DIRECTORIES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		// A path that is typed in but missing, or that is a file, is ignored, so the chooser never
		// navigates to something that is not a directory.
		if (aStartAt != null && Files.isDirectory(aStartAt)) {
			chooser.navigateTo(aStartAt);
		}
		// The dialog is parented to the enclosing window when the button has one; before the form
		// is shown, the button itself serves as the parent.
		Component root = SwingUtilities.getWindowAncestor(browse);
		// Any result other than 0, the approve result, counts as cancelled.
		if (chooser.showOpenDialog(root != null ? root : browse) != 0) {
			return null;
		}
		Path selected = chooser.getSelectedPath();
		// The chooser may browse a non-default file system; the result is rebuilt on the default
		// one, because the engine works on local paths.
		return selected == null ? null : MetadataCacheSelection.onDefaultProvider(selected);
	}

	/**
	 * Commits the form into an engine request aimed at {@code aTarget}; a local source folder, when
	 * entered, takes precedence over the download.
	 */
	public SeedRequest request(Path aTarget) {
		// A non-blank, parsable local folder always wins, and then the ref field is ignored
		// altogether; an invalid path silently falls back to downloading.
		Path localSource = MetadataCacheSelection.parse(localSourceField.getText());
		if (localSource != null) {
			return SeedRequest.fromLocalDirectory(aTarget, localSource, refresh.isSelected(), dryRun.isSelected());
		}
		// The ref is trimmed but not checked, so an empty ref is passed on as it is.
		return SeedRequest.download(aTarget, refField.getText().trim(), refresh.isSelected(), dryRun.isSelected());
	}

	/** Whether the run about to start is a dry run. */
	public boolean isDryRun() {
		return dryRun.isSelected();
	}

	/**
	 * The dry-run checkbox itself, so other controls can share its state.
	 */
	public JCheckBox dryRunSwitch() {
		// The same instance is returned rather than a copy, so listeners and selection changes
		// made through it act on this form's state.
		return dryRun;
	}
}
