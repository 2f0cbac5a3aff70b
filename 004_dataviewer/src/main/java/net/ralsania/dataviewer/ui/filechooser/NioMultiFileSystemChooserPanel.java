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
 * A file chooser panel that wraps multiple {@link NioFileChooserPanel} instances,
 * one per file system. A combo box selects which file system to browse.
 */
public class NioMultiFileSystemChooserPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JComboBox<FileSystemEntry> fsCombo;
	private final CardLayout panelCardLayout = new CardLayout();
	private final JPanel panelContainer = new JPanel(panelCardLayout);
	/**
	 * Keyed by display name, so entries with duplicate names overwrite each other's panel; the
	 * insertion order matches the combo order.
	 */
	private final transient Map<String, NioFileChooserPanel> panels = new LinkedHashMap<>();
	private NioFileChooserPanel currentPanel;
	private NioFileChooserPanel.SelectionMode selectionMode = NioFileChooserPanel.SelectionMode.FILES_ONLY;

	/**
	 * Create a multi-file-system chooser with the given file system entries.
	 *
	 * @param aEntries The file system entries to offer in the combo box. Must not be null or empty.
	 * @param aFilters The initial file filters to apply.
	 */
	public NioMultiFileSystemChooserPanel(List<FileSystemEntry> aEntries, List<FileInfo> aFilters) {
		super(new BorderLayout(0, 4));

		// An empty list would leave no first panel to show and no combo item to select.
		if (aEntries == null || aEntries.isEmpty()) {
			throw new IllegalArgumentException("At least one FileSystemEntry is required.");
		}

		// Create one NioFileChooserPanel per file system
		for (FileSystemEntry entry : aEntries) {
			NioFileChooserPanel panel = new NioFileChooserPanel(
					entry.fileSystem(),
					entry.initialDirectory(),
					aFilters,
					entry.iconProvider());
			
			// Each panel is told its file system name; what it does with the name is decided by
			// the panel.
			panel.setFileSystemName(entry.name());
			
			
			String key = entry.name();
			panels.put(key, panel);
			// The same key is used as the card name, so the combo's selection finds both the panel
			// and its card.
			panelContainer.add(panel, key);
		}

		// Default to displaying first panel
		currentPanel = panels.values().iterator().next();

		// Create the file system combo box
		fsCombo = new JComboBox<>(aEntries.toArray(FileSystemEntry[]::new));
		fsCombo.setRenderer(new FileSystemEntryRenderer());
		// Selecting index 0 before the listener is added fires no file system change during
		// construction.
		fsCombo.setSelectedIndex(0);
		fsCombo.addActionListener(e -> onFileSystemChanged());

		// Top panel with combo
		JPanel topPanel = new JPanel(new BorderLayout(4, 0));
		topPanel.add(new JLabel("File system:"), BorderLayout.WEST);
		topPanel.add(fsCombo, BorderLayout.CENTER);

		add(topPanel, BorderLayout.NORTH);
		add(panelContainer, BorderLayout.CENTER);

		// Show first panel
		panelCardLayout.show(panelContainer, aEntries.get(0).name());
	}

	// ########################################
	// ## Public Methods - propagated to all panels
	// ########################################

	public void setSelectionMode(NioFileChooserPanel.SelectionMode aMode) {
		// Remembered so that showOpenDialog can pick the title without asking a panel.
		selectionMode = aMode;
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

	public void setPathFilters(List<PathFilter> aFilters) {
		for (NioFileChooserPanel panel : panels.values()) {
			panel.setPathFilters(aFilters);
		}
	}

	public void setDisplayMode(FileDisplayMode aMode) {
		for (NioFileChooserPanel panel : panels.values()) {
			panel.setDisplayMode(aMode);
		}
	}

	// ########################################
	// ## Public Methods - delegated to current panel
	// ########################################

	public @Nullable Path getSelectedPath() {
		// All getters read only the visible panel; selections made in other file systems are
		// ignored.
		return currentPanel.getSelectedPath();
	}

	public List<Path> getSelectedPaths() {
		return currentPanel.getSelectedPaths();
	}

	public PathFilter getSelectedFilter() {
		return currentPanel.getSelectedFilter();
	}

	public @Nullable Path getCurrentDirectory() {
		return currentPanel.getCurrentDirectory();
	}

	public FileSystemEntry getSelectedFileSystemEntry() {
		return (FileSystemEntry) fsCombo.getSelectedItem();
	}

	public NioFileChooserPanel getCurrentPanel() {
		return currentPanel;
	}

	// ########################################
	// ## Public Methods - Dialog Support
	// ########################################

	/**
	 * Show an open file dialog.
	 *
	 * @param aParent the parent component
	 * @return The result: {@link JFileChooser#APPROVE_OPTION} or {@link JFileChooser#CANCEL_OPTION}.
	 */
	public int showOpenDialog(Component aParent) {
		String title = (selectionMode == NioFileChooserPanel.SelectionMode.DIRECTORIES_ONLY) ? "Select Directory" : "Open File";
		return showDialog(aParent, title);
	}

	/**
	 * Show a save file dialog.
	 *
	 * @param aParent the parent component
	 * @return The result: {@link JFileChooser#APPROVE_OPTION} or {@link JFileChooser#CANCEL_OPTION}.
	 */
	public int showSaveDialog(Component aParent) {
		return showDialog(aParent, "Save File");
	}

	/**
	 * Show a file chooser dialog.
	 *
	 * @param aParent the parent component
	 * @param aTitle the dialog title
	 * @return The result: {@link JFileChooser#APPROVE_OPTION} or {@link JFileChooser#CANCEL_OPTION}.
	 */
	public int showDialog(Component aParent, String aTitle) {
		// Set preferred size
		setPreferredSize(new Dimension(700, 500));

		SimpleDialog dlg = new SimpleDialog(aParent, this, SimpleDialog.DialogOption.OK_CANCEL);
		dlg.setTitle(aTitle);
		dlg.pack();
		dlg.lockAsMinimumSize();

		// Add approve listener to each panel
		for (NioFileChooserPanel panel : panels.values()) {		
			// Listeners are added on every call, so repeated dialogs on the same instance pile up
			// approve listeners on each panel.
			panel.addPropertyChangeListener("approve", aEvent -> dlg.doResult(SimpleDialog.ResultOption.OK));
		}		

		SimpleDialog.ResultOption result = dlg.askUser();

		// OK with nothing selected in the current panel is reported as a cancel.
		return ((result == SimpleDialog.ResultOption.OK) && (getSelectedPath() != null)) ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION;
	}

	// ########################################
	// ## Private Methods
	// ########################################

	private void onFileSystemChanged() {

		FileSystemEntry entry = (FileSystemEntry) fsCombo.getSelectedItem();
		if (entry == null) {
			return;
		}

		String key = entry.name();
		NioFileChooserPanel panel = panels.get(key);
		// Re-selecting the same file system keeps the current panel and its state.
		if (panel != null && panel != currentPanel) {
			currentPanel = panel;
			panelCardLayout.show(panelContainer, key);
		}
	}

	// ########################################
	// ## Inner Classes
	// ########################################

	private static class FileSystemEntryRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> aList, Object aValue, int aIndex, boolean aIsSelected, boolean aCellHasFocus) {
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
