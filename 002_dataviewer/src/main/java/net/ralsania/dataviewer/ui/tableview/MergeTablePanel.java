package net.ralsania.dataviewer.ui.tableview;

import java.awt.BorderLayout;
import java.net.URI;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.dataviewer.ui.widgets.ColumnInputField;
import net.ralsania.dataviewer.ui.widgets.TableSelectionPanel;

import org.jspecify.annotations.Nullable;

/**
 * Panel used to select the table to merge with and on which columns.
 */
public final class MergeTablePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final TableSelectionPanel fTableSelectionPanel;

	private final ColumnInputField fByColumnsField;

	/**
	 * Constructor.
	 *
	 * @param aTableMeta The meta data of the current table.
	 */
	public MergeTablePanel(DataTableMeta aTableMeta) {
		// The vertical gap of 8 separates the table selection from the by-columns input below it.
		setLayout(new BorderLayout(0, 8));

		fTableSelectionPanel = new TableSelectionPanel();
		fTableSelectionPanel.setBorder(BorderFactory.createTitledBorder("Select table to merge"));
		add(fTableSelectionPanel, BorderLayout.CENTER);

		fByColumnsField = new ColumnInputField();
		// Only columns of the current table can be picked as by columns; the list is taken once
		// here and is not refreshed if the meta data changes later.
		fByColumnsField.setAvailableColumns(aTableMeta.getAllColumns().toList());
		// Each column may be chosen once, and several columns are allowed so that the merge can
		// use a composite key.
		fByColumnsField.setUniqueColumns(true);
		fByColumnsField.setSingleColumn(false);

		JPanel lBottomPanel = new JPanel(new BorderLayout(4, 0));
		lBottomPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		lBottomPanel.add(new JLabel("Merge by columns:"), BorderLayout.NORTH);
		lBottomPanel.add(fByColumnsField, BorderLayout.CENTER);
		add(lBottomPanel, BorderLayout.SOUTH);
	}

	/**
	 * Populate the table selection with the currently open tables and the libraries.
	 * 
	 * @param aViewContainers The view containers (i.e. tabs) currently open.
	 * @param aLibraryRefs The libraries currently open.
	 */
	public void populate(Collection<UiViewContainer> aViewContainers, List<IDataTableLibraryRef> aLibraryRefs) {
		fTableSelectionPanel.populate(aViewContainers, aLibraryRefs);
	}

	/**
	 * Get the selected table to merge.
	 * 
	 * @return The selection's result.
	 */
	public TableSelectionPanel.@Nullable Result getTableSelectionResult() {
		return fTableSelectionPanel.getResult();
	}

	/**
	 * Get the columns to merge by.
	 * 
	 * @return The by columns.
	 */
	public String[] getByColumns() {
		// Returns the names in the order the field gives them, which becomes the key order of the
		// merge.
		return fByColumnsField.getColumnNames().toArray(String[]::new);
	}

	/**
	 * Set the by columns.
	 * 
	 * @param aByColumns The by columns.
	 */
	public void setByColumns(List<String> aByColumns) {
		fByColumnsField.setColumnNames(aByColumns);
	}

	/**
	 * Pre-select the given member within the given library.
	 * 
	 * @param aLibrary The library to select.
	 * @param aMember The member to select.
	 */
	public void selectLibraryMember(IDataTableLibraryRef aLibrary, @Nullable ILibraryMemberRef aMember) {
		fTableSelectionPanel.selectLibraryMember(aLibrary, aMember);
	}

	/**
	 * Pre-select the given file.
	 * 
	 * @param aFile The file.
	 */
	public void selectFile(Path aFile) {
		fTableSelectionPanel.selectFile(aFile);
	}

	/**
	 * Pre-select the given URI.
	 * 
	 * @param aUri The URI.
	 */
	public void selectUri(URI aUri) {
		fTableSelectionPanel.selectUri(aUri);
	}
}
