package net.ralsania.dataviewer.ui.tableview;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.dataviewer.ui.widgets.ColumnInputField;
import net.ralsania.dataviewer.ui.widgets.TableSelectionPanel;

import org.jspecify.annotations.Nullable;

/**
 * Panel for configuring a table comparison operation.
 */
public class CompareTablePanel extends JPanel
{
  private static final long serialVersionUID = 1L;

  private final TableSelectionPanel tableSelectionPanel;
  private final ColumnInputField keyColumnsField;
  private final JCheckBox keyBasedCheckBox;
  private final JTextField toleranceField;

  /**
   * Creates a new CompareTablePanel.
   *
   * @param aTableMeta meta data of the table whose columns can be used as key
   *                   columns
   */
  public CompareTablePanel(DataTableMeta aTableMeta)
  {
    super();
    this.setLayout(new BorderLayout(0, 8));

    // Table selection panel
    this.tableSelectionPanel = new TableSelectionPanel();
    this.tableSelectionPanel.setBorder(
      BorderFactory.createTitledBorder("Select table to compare with"));
    this.add(this.tableSelectionPanel, BorderLayout.CENTER);

    // Options panel
    JPanel optionsPanel = new JPanel(new GridBagLayout());
    optionsPanel.setBorder(BorderFactory.createTitledBorder("Options"));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(2, 4, 2, 4);
    gbc.anchor = GridBagConstraints.WEST;

    // Key columns field
    this.keyColumnsField = new ColumnInputField();
    this.keyColumnsField.setAvailableColumns(
      aTableMeta.getAllColumns().toList());
    this.keyColumnsField.setUniqueColumns(true);
    this.keyColumnsField.setSingleColumn(false);
    // The field stays disabled until the key-based checkbox is ticked; the listener below keeps
    // the two in step.
    this.keyColumnsField.setEnabled(false);

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 2;
    this.keyBasedCheckBox = new JCheckBox("Match rows by key columns");
    this.keyBasedCheckBox.setSelected(false);
    // The field's enabled state simply mirrors the checkbox on every action event.
    this.keyBasedCheckBox.addActionListener(e ->
      this.keyColumnsField.setEnabled(this.keyBasedCheckBox.isSelected()));
    optionsPanel.add(this.keyBasedCheckBox, gbc);

    gbc.gridy = 1;
    gbc.gridwidth = 1;
    // gridwidth is set back to 1 after the checkbox row, which spans both columns.
    gbc.fill = GridBagConstraints.NONE;
    optionsPanel.add(new JLabel("Key columns:"), gbc);
    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    optionsPanel.add(this.keyColumnsField, gbc);

    // Numeric tolerance
    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0;
    optionsPanel.add(new JLabel("Numeric tolerance:"), gbc);
    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    // The default text "0" means an exact match, and it is also what getNumericTolerance returns
    // for input it cannot parse.
    this.toleranceField = new JTextField("0", 10);
    optionsPanel.add(this.toleranceField, gbc);

    this.add(optionsPanel, BorderLayout.SOUTH);
  }

  /**
   * Populates the table selection list.
   *
   * @param aViewContainers collection of open view containers
   * @param aLibraryRefs list of library refs
   */
  public void populate(Collection<UiViewContainer> aViewContainers,
    List<IDataTableLibraryRef> aLibraryRefs)
  {
    this.tableSelectionPanel.populate(aViewContainers, aLibraryRefs);
  }

  /**
   * Gets the selected table source.
   *
   * @return result, or null if nothing is selected
   */
  public TableSelectionPanel.@Nullable Result getTableSelectionResult()
  {
    return this.tableSelectionPanel.getResult();
  }

  /**
   * Whether the comparison should be performed based on key columns.
   *
   * @return true if key-based matching is active
   */
  public boolean isKeyBasedMatching()
  {
    return this.keyBasedCheckBox.isSelected();
  }

  /**
   * Gets the user-specified key columns.
   *
   * @return array of key column names
   */
  public String[] getKeyColumns()
  {
    // An empty array is returned when no key columns were entered.
    return this.keyColumnsField.getColumnNames().toArray(String[]::new);
  }

  /**
   * Gets the numeric tolerance value.
   *
   * @return the tolerance, or 0 if the field is not parseable
   */
  public double getNumericTolerance()
  {
    try
    {
      // The text is trimmed so that surrounding spaces do not cause a parse failure. Negative
      // values and text such as "NaN" or "Infinity" parse and are passed on unchanged.
      return Double.parseDouble(this.toleranceField.getText().trim());
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }
}
