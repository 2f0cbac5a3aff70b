package net.ralsania.dataviewer.ui.dictionary;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.ralsania.datatable.dictionary.DictionaryInstallation;
import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.dictionary.InstallRequest;
import net.ralsania.datatable.dictionary.Options;
import net.ralsania.datatable.dictionary.Tier;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.DefaultIconProvider;
import net.ralsania.dataviewer.ui.filechooser.NioFileChooserPanel;
import net.ralsania.dataviewer.ui.widgets.WrappedText;

import org.jspecify.annotations.Nullable;

/**
 * The body of the dictionary-manager window: the notes, the table of dictionaries, the per-row folders and the options. The window around it supplies the buttons; the form reports through {@link #setReadinessListener(Runnable)} whenever it may have become installable or stopped being so.
 */
public final class DictionaryManagerForm extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final System.Logger LOGGER = System.getLogger(DictionaryManagerForm.class.getName());

	private final transient DictionaryTableModel model;
	private final transient List<DictionaryType> types;
	private final transient JCheckBox setDefault;
	private final transient JCheckBox skipInstalled;
	private final transient JCheckBox dryRun;
	private final transient JButton chooseFolder;
	private final transient JButton clearFolder;
	private final transient JTable table;
	private final transient JLabel summaryLabel = new JLabel();

	/** Shown above the table. */
	public static final String NOTES = """
			Applies to this machine only. A library opened through a remote manager uses the dictionaries installed on that server.

			The default store sits in your profile folder, which may be cloud-synced (OneDrive and similar). Licensed terminology would then be copied there too. Choose another location if you do not want that.

			To remove a dictionary, delete its <store>/<type>/<version> folder and its entry in selected-versions.json.\
			""";

	private final transient Function<Path, Map<String, String>> installedReader;

	/** Reads what each dictionary has actually installed; until it is wired, the column shows nothing. */
	private transient Function<Path, CompletableFuture<Map<String, List<DictionaryInstallation>>>> installationsReader = path -> CompletableFuture.completedFuture(Map.of());

	/** The store the table was last filled from, so that only a change of store reads again. */
	private transient @Nullable Path installationsStore;

	/** Bumped per request, so that an answer from an earlier store cannot arrive under the current one. */
	private int installationsGeneration;

	/** Whether a read is under way; OK waits for it. */
	private boolean installationsPending;

	private transient @Nullable Runnable readinessListener;

	private transient @Nullable Path store;

	public DictionaryManagerForm(List<DictionaryType> aTypes, Map<String, String> aInstalled, Path aStore,
			FileSystem aFileSystem, Function<Path, Map<String, String>> aInstalledReader) {
		super(new BorderLayout(8, 8));
		model = new DictionaryTableModel(aTypes, aInstalled);
		// Copies the types so that the list types() hands out cannot change under the form.
		types = List.copyOf(aTypes);
		installedReader = aInstalledReader;
		store = aStore;

		setDefault = new JCheckBox("Make each newly installed version the default for runs", true);
		skipInstalled = new JCheckBox("Skip dictionaries already installed");
		skipInstalled.setToolTipText(
				"<html>Leaves an already-installed version untouched.<br>"
						+ "For a dictionary installed from a folder this is decided per <i>version</i>, so a newer release "
						+ "still installs.<br>For a downloaded one it is decided per <i>dictionary</i> — nothing is re-fetched — "
						+ "so untick it to refresh MED-RT, UNII or Neoplasm.</html>");
		dryRun = new JCheckBox("Dry run (validate and report only, write nothing)");
		chooseFolder = new JButton("Choose folder…");
		clearFolder = new JButton("Clear folder");
		table = new JTable(model);

		build(aFileSystem);
		// Sets the button states and tells no listener yet, since none can be registered before
		// the constructor returns.
		updateButtons();
	}

	private void build(FileSystem aFileSystem) {
		JPanel notes = new JPanel(new BorderLayout(0, 6));
		summaryLabel.setText(summaryText());
		notes.add(summaryLabel, BorderLayout.NORTH);
		notes.add(WrappedText.label(NOTES), BorderLayout.CENTER);
		add(notes, BorderLayout.NORTH);

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowSelectionAllowed(true);
		// The check column is narrow.
		table.getColumnModel().getColumn(0).setMaxWidth(28);
		table.getSelectionModel().addListSelectionListener(event -> updateButtons());
		// Model changes such as a new folder or a tick can change readiness, so they also reach
		// the readiness listener.
		model.addTableModelListener(event -> updateButtons());

		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(860, 200));
		add(scroll, BorderLayout.CENTER);

		JPanel bottom = new JPanel(new BorderLayout(6, 4));
		JPanel rowButtons = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 2));
		chooseFolder.addActionListener(event -> chooseFolderForSelectedRow(aFileSystem));
		clearFolder.addActionListener(event -> clearFolderForSelectedRow());
		rowButtons.add(chooseFolder);
		rowButtons.add(clearFolder);
		rowButtons.add(WrappedText.label(
				"LOINC needs a free account; MedDRA, WHODrug and SNOMED CT are supplied under your own licence. "
						+ "These four are installed from a folder you choose.",
				60));
		bottom.add(rowButtons, BorderLayout.NORTH);

		JPanel switches = new JPanel(new GridLayout(0, 1));
		switches.add(setDefault);
		switches.add(skipInstalled);
		switches.add(dryRun);
		bottom.add(switches, BorderLayout.CENTER);

		add(bottom, BorderLayout.SOUTH);
		setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
	}

	/**
	 * Fills the "Installations" column and sets the reader used when the store changes.
	 *
	 * @param aInitial the current store's installations as they stand now
	 * @param aReader reads the installations of a store
	 */
	public void setInstallations(Map<String, List<DictionaryInstallation>> aInitial, Function<Path, CompletableFuture<Map<String, List<DictionaryInstallation>>>> aReader) {
		installationsReader = aReader;
		// The initial map belongs to the current store; recording it stops refreshInstalledColumn
		// from reading that store again.
		installationsStore = store;
		model.setInstallations(aInitial);
		updateButtons();
	}

	/** Called whenever the form may have become installable or stopped being so, for the OK button of its window. */
	public void setReadinessListener(@Nullable Runnable aListener) {
		readinessListener = aListener;
	}

	/** Changes the store in use and refreshes what the table shows of it. */
	public void setStore(@Nullable Path aStore) {
		store = aStore;
		refreshInstalledColumn();
	}

	public @Nullable Path getStore() {
		return store;
	}

	/** Re-reads what the store has installed; the installations are read again only when the store changed. */
	public void refreshInstalledColumn() {
		Path current = store;
		// The installed versions are read synchronously on every refresh; only the installations
		// are read in the background.
		model.setInstalled(current == null ? Map.of() : installedReader.apply(current));
		if(!Objects.equals(current, installationsStore)) {
			installationsStore = current;
			// Captured by the callback, so the callback can tell whether a newer request has
			// replaced its own.
			int generation = ++installationsGeneration;
			model.setInstallations(Map.of()); // do not show the old store while the new one is read
			// OK is held back only while a real read is running; a null store starts none.
			installationsPending = current != null;
			if(current != null) {
				// Handled on the AWT executor, so the model and the pending flag are only touched
				// on the event thread.
				installationsReader.apply(current).handleAsync((read, ex) -> {
					if(generation != installationsGeneration) {
						return null; // a newer store has been chosen; this answer is for one already left
					}
					// Cleared even when the read fails, so a failure does not keep OK disabled for
					// good.
					installationsPending = false;
					if(ex != null) {
						LOGGER.log(System.Logger.Level.WARNING, "could not read the installations of " + current, ex);
					} else if(current.equals(installationsStore)) {
						model.setInstallations(read);
					}
					updateButtons();
					return null;
				}, AWTExecutor.E).exceptionally(ex -> {
					LOGGER.log(System.Logger.Level.WARNING, "could not show the installations of " + current, ex);
					return null;
				});
			}
		}
		// The summary is refreshed even when the store did not change, because the installed
		// versions were read again.
		summaryLabel.setText(summaryText());
		updateButtons();
	}

	public List<DictionaryType> types() {
		return types;
	}

	/** The model holding the rows and their chosen folders. */
	public DictionaryTableModel tableModel() {
		return model;
	}

	/**
	 * Lets the operator pick a folder for the selected row, with a chooser bound to {@code aFileSystem}.
	 */
	private void chooseFolderForSelectedRow(FileSystem aFileSystem) {
		int row = selectedModelRow();
		if(row < 0) {
			return;
		}
		// Opens at the row's current folder when one is set.
		Path chosen = chooseDirectory(aFileSystem, model.getLocalPath(row));
		if(chosen != null) {
			model.setLocalPath(row, chosen);
		}
	}

	private void clearFolderForSelectedRow() {
		int row = selectedModelRow();
		if(row >= 0) {
			model.setLocalPath(row, null);
		}
	}

	/** The selected row in model order, or {@code -1}. */
	private int selectedModelRow() {
		int row = table.getSelectedRow();
		// Converts to model order, so the right row is still edited when the table's view is
		// sorted.
		return row < 0 ? -1 : table.convertRowIndexToModel(row);
	}

	private @Nullable Path chooseDirectory(FileSystem aFileSystem, @Nullable Path aStartAt) {
		NioFileChooserPanel chooser = new NioFileChooserPanel(aFileSystem, null, Collections.emptyList(), new DefaultIconProvider());
		chooser.setSelectionMode(NioFileChooserPanel.SelectionMode.DIRECTORIES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		if(aStartAt != null && Files.isDirectory(aStartAt)) {
			chooser.navigateTo(aStartAt);
		}
		Component root = SwingUtilities.getWindowAncestor(this);
		// 0 means the selection was approved.
		if(chooser.showOpenDialog(root != null ? root : this) != 0) {
			return null;
		}
		Path selected = chooser.getSelectedPath();
		// The rest of the installation works on this machine's file system.
		return selected == null ? null : DictionaryStoreSelection.onDefaultProvider(selected);
	}

	private String summaryText() {
		return model.installedSummary() + " · provenance is recorded in SOURCES.md in the store";
	}

	private void updateButtons() {
		int modelRow = selectedModelRow();
		chooseFolder.setEnabled(modelRow >= 0);
		// Clear is offered only when the row actually has a folder to clear.
		clearFolder.setEnabled(modelRow >= 0 && model.getLocalPath(modelRow) != null);
		// The window's OK button is not this component's to enable.
		if(readinessListener != null) {
			readinessListener.run();
		}
	}

	/**
	 * Why the window's OK must stay off, or {@code null} when an installation can start.
	 */
	public @Nullable String installUnavailableReason() {
		// Checked first, so OK stays off until the store being read has answered, even when ticks
		// are present.
		if(installationsPending) {
			return "Reading the store's installations…";
		}
		if(!model.hasInstallableSelection()) {
			return "Tick a dictionary that can be installed first.";
		}
		return null;
	}

	/** Whether OK may start an installation. */
	public boolean canInstall() {
		return installUnavailableReason() == null;
	}

	public List<InstallRequest> requests(boolean aSkipInstalled) {
		return model.requests(aSkipInstalled);
	}

	/** The dictionary types the model marks for installing again. */
	public Set<String> reinstallTypes() {
		return model.reinstallTypes();
	}

	public Options getOptions() {
		return new Options(setDefault.isSelected(), skipInstalled.isSelected(), dryRun.isSelected());
	}

	/** {@code true} when the dictionary is installed from a local folder rather than downloaded. */
	public static boolean needsFolder(DictionaryType aType) {
		// Every tier except DOWNLOAD takes a folder, so any new tier needs a folder by default.
		return aType.tier() != Tier.DOWNLOAD;
	}

}
