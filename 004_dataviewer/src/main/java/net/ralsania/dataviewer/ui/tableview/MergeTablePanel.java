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
 * Panel for the Merge Tables dialog combining table selection and merge-by column input.
 */
public class MergeTablePanel extends JPanel {

  private static final long serialVersionUID = 1L;
  private final TableSelectionPanel tableSelectionPanel;
  private final ColumnInputField byColumnsField;

  /**
   * Creates a merge table panel with table selection and column input.
   *
   * @param aTableMeta the current table meta to determine available columns
   */
  public MergeTablePanel(DataTableMeta aTableMeta) {
    // The vertical gap of 8 separates the table selection from the merge-by section below it.
    setLayout(new BorderLayout(0, 8));

    // Top section: Table selection
    tableSelectionPanel = new TableSelectionPanel();
    tableSelectionPanel.setBorder(BorderFactory.createTitledBorder("Select table to merge"));
    // CENTER lets the table selection take the extra height, while the merge-by row in SOUTH keeps
    // its preferred height.
    add(tableSelectionPanel, BorderLayout.CENTER);

    // Bottom section: Merge by columns
    byColumnsField = new ColumnInputField();
    // Offers only the current table's columns, listed when the panel is built; the table selected
    // for merging does not change this list.
    byColumnsField.setAvailableColumns(aTableMeta.getAllColumns().toList());
    // Unique columns stop the same key from being entered twice, which would repeat it among the
    // merge keys.
    byColumnsField.setUniqueColumns(true); // Each column can only be used once
    byColumnsField.setSingleColumn(false); // Allow multiple columns per input

    JPanel bottomPanel = new JPanel(new BorderLayout(4, 0));
    bottomPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    bottomPanel.add(new JLabel("Merge by columns:"), BorderLayout.NORTH);
    bottomPanel.add(byColumnsField, BorderLayout.CENTER);

    add(bottomPanel, BorderLayout.SOUTH);
  }

  /**
   * Populates the table selection panel with available tables.
   *
   * @param aViewContainers UI view containers
   * @param aLibraryRefs library refs
   */
  public void populate(Collection<UiViewContainer> aViewContainers, List<IDataTableLibraryRef> aLibraryRefs) {
    tableSelectionPanel.populate(aViewContainers, aLibraryRefs);
  }

  /**
   * Gets the result from the table selection panel.
   *
   * @return the selected table result, or null if none selected
   */
  public TableSelectionPanel.@Nullable Result getTableSelectionResult() {
    return tableSelectionPanel.getResult();
  }

  /**
   * Gets the merge by columns.
   *
   * @return array of column names to merge by
   */
  public String[] getByColumns() {
    // Returns an empty array when no columns are entered; callers must handle a merge with no
    // keys.
    return byColumnsField.getColumnNames().toArray(String[]::new);
  }

  /**
   * Sets the merge by columns from a list of column names.
   *
   * @param aByColumns list of column names to merge by
   */
  public void setByColumns(List<String> aByColumns) {
    byColumnsField.setColumnNames(aByColumns);
  }

  /**
   * Selects a library member from the table selection panel.
   *
   * @param aLibraryRef the library reference containing the member
   * @param aMemberRef the member reference to select, may be {@code null}
   * @see TableSelectionPanel#selectLibraryMember
   */
  public void selectLibraryMember(IDataTableLibraryRef aLibraryRef, @Nullable ILibraryMemberRef aMemberRef) {
    tableSelectionPanel.selectLibraryMember(aLibraryRef, aMemberRef);
  }

  /**
   * Selects a file from the table selection panel.
   *
   * @param aFile the file path to select
   */
  public void selectFile(Path aFile) {
    tableSelectionPanel.selectFile(aFile);
  }

  /**
   * Selects a URI from the table selection panel.
   *
   * @param aUri the URI to select
   */
  public void selectUri(URI aUri) {
    tableSelectionPanel.selectUri(aUri);
  }
}
