/*
 * Renders each table column in a list as its name, a dash and its label, side by side. The label
 * gets its own colour when unselected, and the lead selection entry gets a dashed border. A single
 * panel instance is reused for every cell, so each call resets all colours, borders and texts, and
 * the tooltip reflects whichever column was rendered last.
 */
package net.ralsania.dataviewer.ui.tableview;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.Serializable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.UIHelper;

public final class ColumnListCellRenderer extends JPanel implements ListCellRenderer<DataTableColumnMeta>, Serializable {

  private static final long serialVersionUID = 4074682117258791077L;

  /**
   * Holds the last rendered column so the tooltip can be built from it.
   */
  private transient DataTableColumnMeta column;

  private final JLabel lblName;

  private final JLabel lblLabel;

  public ColumnListCellRenderer() {
    super();

    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

    lblName = new JLabel();
    add(lblName);

    add(new JLabel(" - "));

    lblLabel = new JLabel();
    add(lblLabel);
  }

  @Override
  public void updateUI() {
    super.updateUI();
    // Sets a default border on look-and-feel changes; each render call replaces it with its own
    // border.
    setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 10));
  }

  @Override
  public String getToolTipText(MouseEvent aEvent) {
    return new ToolTipBuilder().append(column).build();
  }

  @Override
  public Component getListCellRendererComponent(JList<? extends DataTableColumnMeta> aList,
      DataTableColumnMeta aValue, int aIndex,
      boolean aIsSelected, boolean aCellHasFocus) {

    this.setComponentOrientation(aList.getComponentOrientation());

    if (aIsSelected) {
      // Render selected entries
      this.setBackground(aList.getSelectionBackground());
      this.setForeground(aList.getSelectionForeground());

      this.lblName.setForeground(aList.getSelectionForeground());
      this.lblLabel.setForeground(aList.getSelectionForeground());
    } else {
      // Render unselected entries
      this.setBackground(aList.getBackground());
      this.setForeground(aList.getForeground());

      this.lblName.setForeground(aList.getForeground());
      // Unselected labels use the helper's label colour to set them apart from the name.
      this.lblLabel.setForeground(UIHelper.getLabelTextColor());
    }

    // Mark the lead selection entry with a dashed border
    int leadIndex = aList.getSelectionModel().getLeadSelectionIndex();

    if (aIndex == leadIndex) {
      this.setBorder(BorderFactory.createDashedBorder(null, 2f, 1f));
    } else {
      this.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    }

    column = aValue;

    if (aValue != null) {
      lblName.setText(column.getName());
      lblLabel.setText(column.getLabel());
    } else {
      // A null entry shows a placeholder name and an empty label.
      lblName.setText("<null>");
      lblLabel.setText("");
    }

    return this;
  }

}
