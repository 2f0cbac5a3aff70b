/*
 * Shows a table's columns in a filterable list, sorted by name ignoring case, and runs a
 * caller-supplied action when the user confirms a selection. The constructor fills the list once
 * from the metadata, and filter text is matched against each column's name and label. A
 * double-click or Enter triggers the confirm action, which can then read the chosen columns
 * through getSelectedColumns.
 */
package net.ralsania.dataviewer.ui.tableview;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;

import org.jspecify.annotations.Nullable;

public class FindColumnPanel extends FilteredListPanel<DataTableColumnMeta> {

  private static final long serialVersionUID = 1L;

  private transient @Nullable Runnable confirmAction;

  public FindColumnPanel(DataTableMeta aMeta) {

    super();

    setRenderer(new ColumnListCellRenderer());
    // Filtering matches either the name or the label; null values are dropped, so a column without
    // a label can still match by its name.
    setValueStringMapper(c -> DefaultListFilter.stream(c.getName(), c.getLabel()).filter(Objects::nonNull));

    // The comparison ignores case, so "age", "Birth", "city" keep that order instead of the
    // uppercase name sorting first.
    aMeta.getAllColumns().sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName())).forEach(this::addElement);

    getItemList().addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Only a left-button double-click confirms, and only while a row is selected; single
        // clicks just change the selection.
        if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
          if (getItemList().getSelectedIndex() >= 0) {
            fireConfirm();
          }
        }
      }
    });

    KeyAdapter ka = new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent aE) {
        if (aE.getKeyCode() == KeyEvent.VK_ENTER && getItemList().getSelectedIndex() >= 0) {
          fireConfirm();
        }
      }
    };
    // The same listener serves both the filter field and the list, so Enter confirms from either
    // one as long as the list has a selection.
    getFilterText().addKeyListener(ka);
    getItemList().addKeyListener(ka);
  }

  /**
   * Sets the action to perform when the user confirms (double-click or Enter).
   *
   * @param aAction the confirm action
   */
  public void setConfirmAction(Runnable aAction) {

    confirmAction = aAction;
  }

  /**
   * Returns the columns currently selected in the list.
   *
   * @return stream of selected columns
   */
  public Stream<DataTableColumnMeta> getSelectedColumns() {

    return getSelectedElements();
  }

  /**
   * Does nothing until setConfirmAction has supplied an action.
   */
  private void fireConfirm() {

    if (confirmAction != null) {
      confirmAction.run();
    }
  }

}
