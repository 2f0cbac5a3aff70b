/*
 * Collects the settings for comparing the current table with another one: a table picker on top,
 * and below it an options grid for key-column matching and a numeric tolerance. The key-column
 * field offers the current table's columns and stays disabled until the checkbox is ticked. The
 * getters return the raw widget states, from which the caller builds the comparison.
 */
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

public final class CompareTablePanel extends JPanel {

  private static final long serialVersionUID = 1L;

  private final TableSelectionPanel tableSelectionPanel;

  private final ColumnInputField keyColumnsField;

  private final JCheckBox keyBasedCheckBox;

  private final JTextField toleranceField;

  public CompareTablePanel(DataTableMeta aTableMeta) {
    super(new BorderLayout(0, 8));

    tableSelectionPanel = new TableSelectionPanel();
    tableSelectionPanel.setBorder(BorderFactory.createTitledBorder("Select table to compare with"));
    add(tableSelectionPanel, BorderLayout.CENTER);

    JPanel optionsPanel = new JPanel(new GridBagLayout());
    optionsPanel.setBorder(BorderFactory.createTitledBorder("Options"));

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(2, 4, 2, 4);
    gbc.anchor = GridBagConstraints.WEST;

    keyColumnsField = new ColumnInputField();
    // Only the current table's columns are offered; each may be picked once, and several may be
    // picked.
    keyColumnsField.setAvailableColumns(aTableMeta.getAllColumns().toList());
    keyColumnsField.setUniqueColumns(true);
    keyColumnsField.setSingleColumn(false);
    // Starts disabled to match the unticked checkbox, and the checkbox listener keeps the two in
    // step afterwards.
    keyColumnsField.setEnabled(false);

    // Row 0 holds the checkbox across both grid columns. Rows 1 and 2 put a label in column 0 and
    // a field in column 1, where the field stretches through horizontal fill and weightx 1.
    // Because the one constraints object is reused, fill and weightx are reset before each label.
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 2;
    keyBasedCheckBox = new JCheckBox("Match rows by key columns");
    keyBasedCheckBox.setSelected(false);
    keyBasedCheckBox.addActionListener(e -> keyColumnsField.setEnabled(keyBasedCheckBox.isSelected()));
    optionsPanel.add(keyBasedCheckBox, gbc);

    gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbc.fill = GridBagConstraints.NONE;
    optionsPanel.add(new JLabel("Key columns:"), gbc);
    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    optionsPanel.add(keyColumnsField, gbc);

    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0.0;
    optionsPanel.add(new JLabel("Numeric tolerance:"), gbc);
    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    toleranceField = new JTextField("", 10);
    optionsPanel.add(toleranceField, gbc);

    add(optionsPanel, BorderLayout.SOUTH);
  }

  /**
   * Forwards the candidate open views and libraries to the table picker.
   */
  public void populate(Collection<UiViewContainer> aViewContainers,
                       List<IDataTableLibraryRef> aLibraryRefs) {
    tableSelectionPanel.populate(aViewContainers, aLibraryRefs);
  }

  public TableSelectionPanel.@Nullable Result getTableSelectionResult() {
    return tableSelectionPanel.getResult();
  }

  public boolean isKeyBasedMatching() {
    return keyBasedCheckBox.isSelected();
  }

  /**
   * Returns the field's column names whether or not the checkbox is ticked.
   */
  public String[] getKeyColumns() {
    return keyColumnsField.getColumnNames().toArray(String[]::new);
  }

  /**
   * Surrounding whitespace is trimmed, and blank text yields null for no tolerance. Otherwise the
   * text goes through Double.valueOf: "0.01" gives 0.01, while non-numeric text such as "abc"
   * throws NumberFormatException to the caller.
   */
  @Nullable
  public Double getNumericTolerance() {
    String text = toleranceField.getText().trim();

    if (text.isEmpty()) {
      return null;
    }

    return Double.valueOf(text);
  }

}
