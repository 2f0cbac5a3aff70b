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

/**
 * A panel that displays all {@code Column} (variables) definitions in all members.
 * 
 */
public final class FindColumnPanel extends FilteredListPanel<DataTableColumnMeta> {
  private static final long serialVersionUID = 1L;

  private transient @Nullable Runnable confirmAction;

  /**
   * Creates an instance.
   *
   * @param aMeta
   *          the data.
   */
  public FindColumnPanel(DataTableMeta aMeta) {
    setRenderer(new ColumnListCellRenderer());
    // Both name and label can be searched; a null label is dropped before matching.
    setValueStringMapper(c -> DefaultListFilter.stream(
        c.getName(), c.getLabel())
        .filter(Objects::nonNull));
    aMeta.getAllColumns()
        .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName()))
        .forEach(this::addElement);
    getItemList().addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A double click confirms only when a list item is selected.
        if (SwingUtilities.isLeftMouseButton(e) &&
            e.getClickCount() == 2 &&
            getItemList().getSelectedIndex() >= 0) {
          fireConfirm();
        }
      }
    });

    KeyAdapter ka = new KeyAdapter() {

      @Override
      public void keyPressed(KeyEvent aE) {
        if (aE.getKeyCode() == KeyEvent.VK_ENTER &&
            getItemList().getSelectedIndex() >= 0) {
          fireConfirm();
        }
      }
    };
    // The same listener on both the filter field and the list lets Enter confirm from either.
    getFilterText().addKeyListener(ka);
    getItemList().addKeyListener(ka);
  }

  /**
   * Sets the action to be performed if the selected column should be used (e.g. by double click on
   * the list item or by pressing Enter).
   * 
   * @param aAction
   *          the confirm action.
   */
  public void setConfirmAction(Runnable aAction) {
    confirmAction = aAction;
  }

  /**
   * Returns a stream of all selected columns.
   *
   * @return the stream of all selected columns.
   */
  public Stream<DataTableColumnMeta> getSelectedColumns() {
    return getSelectedElements();
  }

  private void fireConfirm() {
    // Nothing happens while no action is set.
    if (confirmAction != null) {
      confirmAction.run();
    }
  }
}
