package net.ralsania.dataviewer.ui.metadatacache;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.ralsania.datatable.metadatacache.SeedRequest;
import net.ralsania.dataviewer.ui.DefaultIconProvider;
import net.ralsania.dataviewer.ui.filechooser.NioFileChooserPanel;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jspecify.annotations.Nullable;

/**
 * Collects what seeding the CDISC Library metadata cache needs: where to put it,
 * where to get it, and whether existing entries may be rewritten.
 * <p>
 * Directories are chosen through {@link NioFileChooserPanel}; a typed path is
 * accepted as well.
 */
public final class MetadataCacheDialog extends SimpleDialog {

	private static final long serialVersionUID = 1L;

	private final transient JTextField targetField;
	private final transient JTextField refField;
	private final transient JTextField localSourceField;
	private final transient JCheckBox overwriteExisting;
	private final transient JCheckBox dryRun;

	/**
	 * Creates the dialog with the default cache location prefilled.
	 *
	 * @param aParent        the parent component
	 * @param aInitialTarget the cache location prefilled in the target field
	 * @param aFileSystem    the file system the directory chooser browses
	 */
	public MetadataCacheDialog(@Nullable Component aParent, Path aInitialTarget, FileSystem aFileSystem) {
		// Delegates so the content panel exists before super needs it and build can fill it
		// afterwards.
		this(aParent, new JPanel(new BorderLayout(8, 8)), aInitialTarget, aFileSystem);
	}

	/** The content panel is created before {@code super} so that {@link #build} can fill it afterwards. */
	private MetadataCacheDialog(@Nullable Component aParent, JPanel aContent, Path aInitialTarget,
			FileSystem aFileSystem) {
		super(aParent, aContent, DialogOption.OK_CANCEL);
		targetField = new JTextField(aInitialTarget.toString(), 40);
		// The ref defaults to the pin the label below calls tested; keep the two in step.
		refField = new JTextField("v0.17.1", 14);
		localSourceField = new JTextField("", 40);
		overwriteExisting = new JCheckBox("Overwrite entries already in the cache");
		overwriteExisting.setToolTipText("<html>Without this, entries already present are left untouched<br>"
				+ "\u2014 re-running never silently rewrites a cache a run already validated against.</html>");
		dryRun = new JCheckBox("Dry run (resolve and report only, write nothing)");
		dryRun.setToolTipText("<html>The download still happens \u2014 only the writes are suppressed.</html>");

		// build needs the fields created above, and updateButtons must run before pack so OK
		// starts in the right state for the prefilled target.
		build(aContent, aFileSystem);
		setTitle("Update Metadata Cache");
		updateButtons();
		pack();
		setLocationRelativeTo(aParent);
		// Called after pack so the minimum is the packed size with all notes laid out.
		lockAsMinimumSize();
	}

	private void build(JPanel aContent, FileSystem aFileSystem) {
		aContent.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JPanel top = new JPanel(new BorderLayout(6, 4));
		top.add(pathRow("Cache directory:", targetField, aFileSystem), BorderLayout.NORTH);
		JPanel notes = new JPanel(new GridLayout(0, 1));
		notes.add(new JLabel(
				"Seeds the CDISC Library metadata cache from the Python engine's repository (github.com/cdisc-org/cdisc-rules-engine, resources/cache), so validation metadata resolves offline without an API key."));
		notes.add(new JLabel(
				"Downloads one \u2248 82 MB archive and temporarily extracts about 420 MB. The engine reports no progress, and a transfer in progress cannot be stopped \u2014 Abort takes effect after the download, before any cache entries are written."));
		notes.add(new JLabel("Applies to this machine. A library opened through a remote manager uses the cache on that server."));
		top.add(notes, BorderLayout.CENTER);
		aContent.add(top, BorderLayout.NORTH);

		JPanel middle = new JPanel(new GridLayout(0, 1, 0, 4));
		JPanel refRow = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 0));
		refRow.add(new JLabel("Repository tag or branch:"));
		refRow.add(refField);
		refRow.add(new JLabel("\u2014 the tested pin is v0.17.1; change it to move ahead of a release."));
		middle.add(refRow);
		middle.add(pathRow("Seed from a local folder instead (air-gapped) \u2014 a copy of resources/cache; leave blank to download:", localSourceField, aFileSystem));
		aContent.add(middle, BorderLayout.CENTER);

		JPanel switches = new JPanel(new GridLayout(0, 1));
		switches.add(overwriteExisting);
		switches.add(dryRun);
		aContent.add(switches, BorderLayout.SOUTH);

		// OK enablement follows every edit of the target field; the local-source field has no such
		// listener because a blank source is valid.
		targetField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent aEvent) {
				updateButtons();
			}

			@Override
			public void removeUpdate(DocumentEvent aEvent) {
				updateButtons();
			}

			@Override
			public void changedUpdate(DocumentEvent aEvent) {
				updateButtons();
			}
		});
	}

	/**
	 * One labelled path field with a Browse button.
	 *
	 * @param aLabel the row caption
	 * @param aField the editable location text
	 * @param aFileSystem the file system the chooser browses
	 * @return the assembled row
	 */
	private JPanel pathRow(String aLabel, JTextField aField, FileSystem aFileSystem) {
		JPanel row = new JPanel(new BorderLayout(6, 0));
		row.add(new JLabel(aLabel), BorderLayout.WEST);
		row.add(aField, BorderLayout.CENTER);
		JButton browse = new JButton("Browse\u2026");
		browse.addActionListener(event -> {
			// The chooser starts at whatever the field currently holds, when that parses and is a
			// directory.
			Path chosen = chooseDirectory(aFileSystem, MetadataCacheSelection.parse(aField.getText()));
			if (chosen != null) {
				// setText already fires the document listener for the target field; the explicit
				// call covers the other path fields too.
				aField.setText(chosen.toString());
				updateButtons();
			}
		});
		row.add(browse, BorderLayout.EAST);
		return row;
	}

	/**
	 * Opens a directory-only chooser, starting at {@code aStartAt} when it names a
	 * directory.
	 *
	 * @param aFileSystem the file system the chooser browses
	 * @param aStartAt    the directory to start from, or {@code null} for the default
	 * @return the choice on the default file system, or {@code null} when cancelled
	 */
	private @Nullable Path chooseDirectory(FileSystem aFileSystem, @Nullable Path aStartAt) {
		NioFileChooserPanel chooser = new NioFileChooserPanel(aFileSystem, null, Collections.emptyList(),
				new DefaultIconProvider());
		chooser.setSelectionMode(NioFileChooserPanel.SelectionMode.DIRECTORIES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		if (aStartAt != null && Files.isDirectory(aStartAt)) {
			chooser.navigateTo(aStartAt);
		}
		Component root = SwingUtilities.getWindowAncestor(this);
		// Any result other than 0 counts as cancel; the top window is preferred as owner so the
		// chooser centres over it.
		if (chooser.showOpenDialog(root != null ? root : this) != 0) {
			return null;
		}
		Path selected = chooser.getSelectedPath();
		// The chooser may browse another file system; the result is rebuilt on the default one so
		// parse and later file access agree.
		return selected == null ? null : MetadataCacheSelection.onDefaultProvider(selected);
	}

	/** OK requires a target location that parses. */
	private void updateButtons() {
		setOkEnabled(MetadataCacheSelection.parse(targetField.getText()) != null);
	}

	public @Nullable Path getSelectedTarget() {
		return MetadataCacheSelection.parse(targetField.getText());
	}

	/**
	 * Builds the seed request for the given target: from the local folder when
	 * one is entered, otherwise a download of the entered repository ref.
	 *
	 * @param aTarget the target cache directory
	 * @return the request
	 */
	public SeedRequest request(Path aTarget) {
		// A non-blank local folder overrides the download, and the ref field is then ignored.
		Path localSource = MetadataCacheSelection.parse(localSourceField.getText());
		if (localSource != null) {
			return SeedRequest.fromLocalDirectory(aTarget, localSource, overwriteExisting.isSelected(),
					dryRun.isSelected());
		}
		// The ref is trimmed but not checked; a blank ref is passed through as given.
		return SeedRequest.download(aTarget, refField.getText().trim(), overwriteExisting.isSelected(),
				dryRun.isSelected());
	}

	public boolean isDryRun() {
		return dryRun.isSelected();
	}
}
