package net.ralsania.dataviewer.ui.tableview;

import java.util.List;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.table.TableColumn;

/**
 * Stateless helpers for computing how much horizontal space is available for pinning columns on a
 * {@link TableView}.
 */
final class PinSpaceCalculator {

  /**
   * Minimum width the main set must keep when the pinned set is being carved out.
   */
  static final int MIN_MAIN_RESERVE_PX = 60;

  private PinSpaceCalculator() {
  }

  /**
   * Returns the budget for the pinned set in pixels, or {@code -1} if the scroll pane is missing
   * or not yet laid out (zero or negative width).
   */
  static int budgetForPinned(JScrollPane aScrollPane, int aRowNumberHeaderWidth) {

    if (aScrollPane == null) {
      return -1;
    }
    int total = aScrollPane.getWidth();
    if (total <= 0) {
      return -1;
    }
    int vsbW = 0;
    JScrollBar vsb = aScrollPane.getVerticalScrollBar();
    if (vsb != null && vsb.isVisible()) {
      vsbW = vsb.getWidth();
    }
    // Example: width 800, row header 40, visible scroll bar 15 gives 800-40-15-60 = 685 px for
    // pinned columns.
    int budget = total - aRowNumberHeaderWidth - vsbW - MIN_MAIN_RESERVE_PX;
    // Clamped at 0, so a narrow but laid-out pane gives 0, which is different from -1 for a pane
    // not yet laid out.
    return Math.max(budget, 0);
  }

  /** Sums the widths of the supplied columns. */
  static int sumWidths(List<TableColumn> aCols) {

    // Uses current widths, so the result changes as the user resizes columns.
    int sum = 0;
    for (TableColumn tc : aCols) {
      sum += tc.getWidth();
    }
    return sum;
  }
}
