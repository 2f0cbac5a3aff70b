package net.ralsania.dataviewer.ui.filechooser;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jspecify.annotations.Nullable;

/**
 * A file chooser panel that supports browsing multiple NIO file systems.
 *
 * <p>The panel displays a combo box at the top allowing the user to switch between
 * file systems. Each file system gets its own {@link NioFileChooserPanel} instance
 * to maintain independent navigation state.</p>
 */
public final class NioMultiFileSystemChooserPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JComboBox<FileSystemEntry> fsCombo;
	private final CardLayout panelCardLayout;
	private final JPanel panelContainer;
	private final transient Map<String, NioFileChooserPanel> panels;
	private NioFileChooserPanel currentPanel;
	private NioFileChooserPanel.SelectionMode selectionMode;

	/**
	 * Constructs a multi-file-system file chooser panel.
	 *
	 * @param aEntries the file system entries to browse (must not be null or empty)
	 * @param aFilters the file-type filters
	 * @throws IllegalArgumentException if {@code aEntries} is null or empty
	 */
	public NioMultiFileSystemChooserPanel(List<FileSystemEntry> aEntries, List<FileInfo> aFilters) {
		super(new BorderLayout(0, 4));

		this.panelCardLayout = new CardLayout();
		this.panelContainer = new JPanel(panelCardLayout);
		this.panels = new LinkedHashMap<>();
		this.selectionMode = NioFileChooserPanel.SelectionMode.FILES_ONLY;

		// The check comes after the layout objects are built, but before anything reads from
		// aEntries.
		if (aEntries == null || aEntries.isEmpty()) {
			throw new IllegalArgumentException("At least one FileSystemEntry is required.");
		}

		// Create a NioFileChooserPanel for each entry
		for (FileSystemEntry entry : aEntries) {
			NioFileChooserPanel panel = new NioFileChooserPanel(
					entry.fileSystem(), entry.initialDirectory(), aFilters, entry.iconProvider());
			panel.setFileSystemName(entry.name());
			String key = entry.name();
			// Panels are keyed by entry name, so entries with the same name overwrite each other
			// here, while each one still shows in the combo box.
			panels.put(key, panel);
			panelContainer.add(panel, key);
		}

		// Set the first panel as current
		currentPanel = panels.values().iterator().next();

		// Build the combo box
		fsCombo = new JComboBox<>(aEntries.toArray(FileSystemEntry[]::new));
		fsCombo.setRenderer(new FileSystemEntryRenderer());
		// Selecting index 0 before adding the listener means onFileSystemChanged does not run
		// during construction.
		fsCombo.setSelectedIndex(0);
		fsCombo.addActionListener(e -> onFileSystemChanged());

		// Layout
		JPanel topPanel = new JPanel(new BorderLayout(4, 0));
		topPanel.add(new JLabel("File system:"), BorderLayout.WEST);
		topPanel.add(fsCombo, BorderLayout.CENTER);

		add(topPanel, BorderLayout.NORTH);
		add(panelContainer, BorderLayout.CENTER);

		panelCardLayout.show(panelContainer, aEntries.get(0).name());
	}

	// -------------------------------------------------------------------------
	// Configuration (applied to all panels)
	// -------------------------------------------------------------------------

	public void setSelectionMode(NioFileChooserPanel.SelectionMode aMode) {
		// The mode is stored here because showOpenDialog chooses its title from it.
		this.selectionMode = aMode;
		for (NioFileChooserPanel panel : panels.values()) {
			panel.setSelectionMode(aMode);
		}
	}

	public void setMultiSelectionEnabled(boolean aEnabled) {
		for (NioFileChooserPanel panel : panels.values()) {
			panel.setMultiSelectionEnabled(aEnabled);
		}
	}

	public void setConfirmOverwrite(boolean aConfirm) {
		for (NioFileChooserPanel panel : panels.values()) {
			panel.setConfirmOverwrite(aConfirm);
		}
	}

	public void setFilters(List<FileInfo> aFilters) {
		for (NioFileChooserPanel panel : panels.values()) {
			panel.setFilters(aFilters);
		}
	}

	public void setFilters(List<FileInfo> aFilters, boolean aAddCombinedFilter) {
		for (NioFileChooserPanel panel : panels.values()) {
			panel.setFilters(aFilters, aAddCombinedFilter);
		}
	}

	/**
	 * Replaces the active file-type filter set with NIO-native {@link PathFilter}
	 * instances in all sub-panels.
	 *
	 * @param aFilters the new filters
	 */
	public void setPathFilters(List<PathFilter> aFilters) {
		for (NioFileChooserPanel panel : panels.values()) {
			panel.setPathFilters(aFilters);
		}
	}

	/**
	 * Switches the file listing of all sub-panels to the given display mode.
	 *
	 * @param aMode the display mode
	 */
	public void setDisplayMode(FileDisplayMode aMode) {
		for (NioFileChooserPanel panel : panels.values()) {
			panel.setDisplayMode(aMode);
		}
	}

	// -------------------------------------------------------------------------
	// Result (delegates to the active panel)
	// -------------------------------------------------------------------------

	@Nullable
	public Path getSelectedPath() {
		return currentPanel.getSelectedPath();
	}

	public List<Path> getSelectedPaths() {
		return currentPanel.getSelectedPaths();
	}

	public PathFilter getSelectedFilter() {
		return currentPanel.getSelectedFilter();
	}

	@Nullable
	public Path getCurrentDirectory() {
		return currentPanel.getCurrentDirectory();
	}

	/**
	 * Returns the currently selected file system entry.
	 */
	public FileSystemEntry getSelectedFileSystemEntry() {
		return (FileSystemEntry) fsCombo.getSelectedItem();
	}

	/**
	 * Returns the currently active file chooser panel.
	 */
	public NioFileChooserPanel getCurrentPanel() {
		return currentPanel;
	}

	// -------------------------------------------------------------------------
	// Dialog helpers
	// -------------------------------------------------------------------------

	public int showOpenDialog(Component aParent) {
		String title = (selectionMode == NioFileChooserPanel.SelectionMode.DIRECTORIES_ONLY)
				? "Select Directory" : "Open File";
		return showDialog(aParent, title);
	}

	public int showSaveDialog(Component aParent) {
		return showDialog(aParent, "Save File");
	}

	public int showDialog(Component aParent, String aTitle) {
		// The preferred size is reset on every call, so a size the user chose in an earlier dialog
		// is not kept.
		setPreferredSize(new Dimension(700, 500));

		SimpleDialog dlg = new SimpleDialog(aParent, this, SimpleDialog.DialogOption.OK_CANCEL);
		dlg.setTitle(aTitle);
		dlg.pack();
		dlg.lockAsMinimumSize();

		// Hook approve from all panels
		for (NioFileChooserPanel panel : panels.values()) {
			// Each call adds another listener to every panel, so showing the dialog again stacks
			// up listeners.
			panel.addPropertyChangeListener("approve", e -> dlg.doResult(SimpleDialog.ResultOption.OK));
		}

		SimpleDialog.ResultOption result = dlg.askUser();

		// An OK with nothing selected in the active panel still counts as cancel.
		if (result == SimpleDialog.ResultOption.OK && getSelectedPath() != null) {
			return JFileChooser.APPROVE_OPTION;
		}
		return JFileChooser.CANCEL_OPTION;
	}

	// -------------------------------------------------------------------------
	// Internal
	// -------------------------------------------------------------------------

	private void onFileSystemChanged() {
		FileSystemEntry entry = (FileSystemEntry) fsCombo.getSelectedItem();
		if (entry == null) return;

		String key = entry.name();
		NioFileChooserPanel panel = panels.get(key);
		// Comparing against the current panel skips redundant card switches when the same entry is
		// selected again.
		if (panel != null && panel != currentPanel) {
			currentPanel = panel;
			panelCardLayout.show(panelContainer, key);
		}
	}

	/**
	 * Cell renderer for the file system combo box.
	 */
	private static final class FileSystemEntryRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> aList, Object aValue,
				int aIndex, boolean aIsSelected, boolean aCellHasFocus) {
			// The superclass sets the selection colors and a default text, and the entry's own
			// name, icon and tooltip then replace that text.
			super.getListCellRendererComponent(aList, aValue, aIndex, aIsSelected, aCellHasFocus);
			if (aValue instanceof FileSystemEntry entry) {
				setText(entry.name());
				setIcon(entry.icon());
				setToolTipText(entry.toolTip());
			}
			return this;
		}
	}
}
