package net.ralsania.dataviewer.ui.dictionary;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.dictionary.InstallRequest;
import net.ralsania.datatable.dictionary.Options;
import net.ralsania.datatable.dictionary.Tier;
import net.ralsania.dataviewer.ui.DefaultIconProvider;
import net.ralsania.dataviewer.ui.filechooser.NioFileChooserPanel;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jspecify.annotations.Nullable;

/**
 * The dictionary manager: one row per dictionary with an include check box, the dictionary's source, the installed version and the local folder it is installed from (or "download").
 *
 * <p>The dialog only collects choices - it never installs anything itself. The caller turns the include boxes into {@link InstallRequest}s via {@link #requests(boolean)} and reads the
 * switches via {@link #getOptions()}.
 *
 * <p>Which dictionaries need a user-supplied folder is derived from the catalog ({@link DictionaryType#tier()}).
 */
public final class DictionaryManagerDialog extends SimpleDialog {
	private static final long serialVersionUID = 1L;

	private final transient DictionaryTableModel model;
	private final transient JTextField storeField;
	private final transient JCheckBox setDefault;
	private final transient JCheckBox skipInstalled;
	private final transient JCheckBox dryRun;
	private final transient JButton chooseFolder;
	private final transient JButton clearFolder;
	private final transient JTable table;
	private final transient JLabel summaryLabel = new JLabel();
	private final transient Function<Path, Map<String, String>> installedReader;

	public DictionaryManagerDialog(final @Nullable Component parent, final List<DictionaryType> types, final Map<String, String> installed, final Path store, final FileSystem fileSystem,
	final Function<Path, Map<String, String>> installedReader) {
		// The content panel and model are built here so the private constructor can hand the panel
		// to the superclass first and keep the model as a field.
		this(parent, new JPanel(new BorderLayout(8, 8)), new DictionaryTableModel(types, installed), store, fileSystem, installedReader);
	}

	private DictionaryManagerDialog(final @Nullable Component parent, final JPanel content, final DictionaryTableModel model, final Path store, final FileSystem fileSystem,
	final Function<Path, Map<String, String>> installedReader) {
		super(parent, content, DialogOption.OK_CANCEL);
		this.model = model;
		this.installedReader = installedReader;
		this.storeField = new JTextField(store.toString(), 40);
		this.setDefault = new JCheckBox("Make each newly installed version the default for runs", true);
		this.skipInstalled = new JCheckBox("Skip dictionaries already installed");
		this.skipInstalled.setToolTipText("<html>Leaves an already-installed version untouched.<br>For a dictionary installed from a folder this is decided per <i>version</i>, so a newer release still installs.<br>"
				+ "For a downloaded one it is decided per <i>dictionary</i> — nothing is re-fetched — so untick it to refresh MED-RT, UNII or Neoplasm.</html>");
		this.dryRun = new JCheckBox("Dry run (validate and report only, write nothing)");
		this.chooseFolder = new JButton("Choose folder…");
		this.clearFolder = new JButton("Clear folder");
		this.table = new JTable(model);

		// Building needs every field assigned above, and must run before pack so the preferred
		// sizes are known.
		build(content, fileSystem);

		setTitle("Manage CDISC Dictionaries");
		// Sets OK and the row buttons for the initial state: no selection and no ticks, so all
		// start disabled unless the model says otherwise.
		updateButtons();
		pack();
		setLocationRelativeTo(parent);
		// Runs after pack so the packed size becomes the lower bound.
		lockAsMinimumSize();
	}

	private void build(final JPanel content, final FileSystem fileSystem) {
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// --- store location row ---
		final JPanel top = new JPanel(new BorderLayout(6, 4));
		final JPanel storeRow = new JPanel(new BorderLayout(6, 0));
		storeRow.add(new JLabel("Store location:"), BorderLayout.WEST);
		storeRow.add(storeField, BorderLayout.CENTER);
		// The installed column and its summary answer a question about the store that is being
		// typed, not the one the dialog was opened with - so a location with nothing installed at
		// it says so instead of carrying the old location's list.
		storeField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				refreshInstalledColumn();
			}
		});
		final JButton browse = new JButton("Browse…");
		browse.addActionListener(e -> browseForStore(fileSystem));
		storeRow.add(browse, BorderLayout.EAST);
		top.add(storeRow, BorderLayout.NORTH);

		final JPanel notes = new JPanel(new GridLayout(0, 1));
		summaryLabel.setText(summaryText());
		notes.add(summaryLabel);
		notes.add(new JLabel("Applies to this machine. A library opened through a remote manager uses the dictionaries installed on that server."));
		notes.add(new JLabel("The store may sit in a cloud-synced profile folder (OneDrive and similar). Licensed terminology would then be copied there — choose another location if that is not wanted."));
		notes.add(new JLabel("Removing a dictionary is a manual step: delete its <store>/<type>/<version> folder and its entry in selected-versions.json."));
		top.add(notes, BorderLayout.CENTER);
		content.add(top, BorderLayout.NORTH);

		// --- the catalog ---
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowSelectionAllowed(true);
		table.getColumnModel().getColumn(DictionaryTableModel.COL_INCLUDE).setMaxWidth(28);
		table.getSelectionModel().addListSelectionListener(e -> updateButtons());
		// Ticks and folder changes alter whether OK can do anything.
		model.addTableModelListener(e -> updateButtons());
		final JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(860, 200));
		content.add(scroll, BorderLayout.CENTER);

		// --- selection controls and options ---
		final JPanel bottom = new JPanel(new BorderLayout(6, 4));
		final JPanel rowButtons = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 2));
		chooseFolder.addActionListener(e -> chooseFolderForSelectedRow(fileSystem));
		clearFolder.addActionListener(e -> clearFolderForSelectedRow());
		rowButtons.add(chooseFolder);
		rowButtons.add(clearFolder);
		rowButtons.add(new JLabel("— LOINC needs a free account; MedDRA, WHODrug and SNOMED CT are supplied under your own licence, so those four are installed from a folder."));
		bottom.add(rowButtons, BorderLayout.NORTH);

		final JPanel switches = new JPanel(new GridLayout(0, 1));
		switches.add(setDefault);
		switches.add(skipInstalled);
		switches.add(dryRun);
		bottom.add(switches, BorderLayout.CENTER);
		content.add(bottom, BorderLayout.SOUTH);
	}

	private void browseForStore(final FileSystem fileSystem) {
		// The current text may not parse; a null start simply opens the chooser without
		// navigating.
		final Path chosen = chooseDirectory(fileSystem, DictionaryStoreSelection.parse(storeField.getText()));
		if (chosen != null) {
			storeField.setText(chosen.toString());
			refreshInstalledColumn();
		}
	}

	private void refreshInstalledColumn() {
		final Path store = DictionaryStoreSelection.parse(storeField.getText());
		// An unparsable location shows nothing installed rather than the previous store's list.
		model.setInstalled(store == null ? Map.of() : installedReader.apply(store));
		summaryLabel.setText(summaryText());
		updateButtons();
	}

	private void chooseFolderForSelectedRow(final FileSystem fileSystem) {
		// Does nothing when no row is selected; the button is disabled then, but the guard also
		// covers a stale event.
		final int row = selectedModelRow();
		if (row < 0) {
			return;
		}
		final Path chosen = chooseDirectory(fileSystem, model.getLocalPath(row));
		if (chosen != null) {
			// Setting a folder also ticks the row in the model.
			model.setLocalPath(row, chosen);
		}
	}

	private void clearFolderForSelectedRow() {
		final int row = selectedModelRow();
		if (row >= 0) {
			model.setLocalPath(row, null);
		}
	}

	/** The selection translated from view to model coordinates (the table may be sorted). */
	private int selectedModelRow() {
		final int viewRow = table.getSelectedRow();
		return viewRow < 0 ? -1 : table.convertRowIndexToModel(viewRow);
	}

	/** Directory-only, single selection; {@code null} when the user cancels. */
	private @Nullable Path chooseDirectory(final FileSystem fileSystem, final @Nullable Path startAt) {
		final NioFileChooserPanel chooser = new NioFileChooserPanel(fileSystem, null, Collections.emptyList(), new DefaultIconProvider());
		chooser.setSelectionMode(NioFileChooserPanel.SelectionMode.DIRECTORIES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		// Navigates only to an existing directory; a stale or missing path leaves the chooser at
		// its default location.
		if (startAt != null && Files.isDirectory(startAt)) {
			chooser.navigateTo(startAt);
		}
		final java.awt.Window windowAncestor = SwingUtilities.getWindowAncestor(this);
		// Parents the chooser to the owning window when there is one, falling back to this dialog.
		if (chooser.showOpenDialog(windowAncestor != null ? windowAncestor : this) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		final Path selected = chooser.getSelectedPath();
		// The chosen path is converted onto the default provider before it is stored or shown.
		return selected == null ? null : DictionaryStoreSelection.onDefaultProvider(selected);
	}

	private String summaryText() {
		return model.installedSummary() + " · provenance is recorded in SOURCES.md in the store";
	}

	private void updateButtons() {
		final int modelRow = selectedModelRow();
		// OK is only usable when at least one ticked row is installable.
		setOkEnabled(model.hasInstallableSelection());
		chooseFolder.setEnabled(modelRow >= 0);
		// Clearing is offered only when the selected row actually has a folder.
		clearFolder.setEnabled(modelRow >= 0 && model.getLocalPath(modelRow) != null);
	}

	/** The confirmed selection as install requests, carrying each chosen folder (or none for downloads). */
	public List<InstallRequest> requests(final boolean skipInstalled) {
		// Delegates to the model; the flag is taken as a parameter rather than read from the check
		// box here.
		return model.requests(skipInstalled);
	}

	public @Nullable Path getSelectedStore() {
		return DictionaryStoreSelection.parse(storeField.getText());
	}

	public Options getOptions() {
		return new Options(setDefault.isSelected(), skipInstalled.isSelected(), dryRun.isSelected());
	}

	/** Whether a dictionary is installed from a user-supplied folder rather than downloaded - derived from the catalog. */
	public static boolean needsFolder(final DictionaryType type) {
		// Every tier other than download counts as needing a folder, including any tier added
		// later.
		return type.tier() != Tier.DOWNLOAD;
	}
}
