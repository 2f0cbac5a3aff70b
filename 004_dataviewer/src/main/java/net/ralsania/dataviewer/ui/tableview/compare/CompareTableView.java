package net.ralsania.dataviewer.ui.tableview.compare;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

import net.ralsania.datatable.compare.CompareConfig;
import net.ralsania.datatable.compare.RowStatus;
import net.ralsania.datatable.condition.ConditionOperator;
import net.ralsania.datatable.condition.ConditionSimple;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.tableview.AsyncUiTableModel;
import net.ralsania.dataviewer.ui.tableview.IUiTable;
import net.ralsania.dataviewer.ui.tableview.TableView;
import net.ralsania.dataviewer.ui.tableview.UiTable2;

import org.jspecify.annotations.Nullable;

/**
 * {@link TableView} subclass that hosts a merged compare-table model
 * ({@link MergedCompareTableModel}) and overlays a banner/toolbar with summary statistics and
 * "show differences only" / "next difference" navigation controls.
 *
 * <p>Filtering goes through the controller's condition by injecting a condition on the special
 * {@code _STATUS} pseudo-column.
 */
public class CompareTableView extends TableView {

  private static final long serialVersionUID = 1L;

  /**
   * Creates a compare view.
   *
   * @param aCompareTable the compare-table reference
   * @param aConfig the original compare configuration
   * @throws IOException if the table view cannot be created
   */
  public CompareTableView(IDataTableRef aCompareTable, CompareConfig aConfig) throws IOException {
    super(aCompareTable, aConfig);
    installBanner();
  }

  @Override
  protected IUiTable createUiTable(IDataTableRef aTable, @Nullable Object aOptions)
      throws IOException {
    // Throws NullPointerException when no option is given and ClassCastException when the option
    // is not a CompareConfig, so this view only works with a compare configuration.
    CompareConfig cfg =
        Objects.requireNonNull(
            (CompareConfig) aOptions, "CompareTableView requires a CompareConfig option");
    // The merged model wraps the plain async model, and the UiTable2 wrapper is the table the rest
    // of this view works with.
    AsyncUiTableModel inner = new AsyncUiTableModel(aTable);
    MergedCompareTableModel merged = new MergedCompareTableModel(inner, cfg);
    CompareUiTable uiTable = new CompareUiTable(merged);
    return new UiTable2(uiTable);
  }

  @Override
  public boolean isSqlPaneAvailable() {
    return false;
  }

  private MergedCompareTableModel getMergedModel() {
    // Assumes the table's model is the MergedCompareTableModel built in createUiTable; any other
    // model makes this cast fail.
    return (MergedCompareTableModel) getTable().getModel();
  }

  /** Builds and installs the banner panel + the toolbar panels above the table. */
  private void installBanner() {
    MergedCompareTableModel model = getMergedModel();
    // Counts are taken once when the banner is built, so the summary label keeps these numbers
    // even after the differences-only filter is switched on or off.
    Map<RowStatus, Long> counts = model.countRowsByStatus();

    JPanel banner = new JPanel(new BorderLayout());
    banner.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, getSeparatorColor()));

    // Left: title label.
    String tableName = (model.getMetaData() != null) ? model.getMetaData().getName() : null;
    // A null or blank table name falls back to the fixed title.
    String titleText = (tableName != null && !tableName.isBlank()) ? tableName : "Comparison";
    JLabel title = new JLabel(titleText);
    title.setHorizontalAlignment(JLabel.LEFT);
    title.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    banner.add(title, BorderLayout.WEST);

    // Right: summary counts.
    JLabel summary = new JLabel(buildSummaryHtml(counts));
    summary.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    banner.add(summary, BorderLayout.EAST);

    // Toolbar under the banner: differences-only toggle + next/prev diff.
    JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));

    // The toggle's selected state is the only record of whether the filter is active.
    JToggleButton diffsOnly = new JToggleButton("Show differences only");
    diffsOnly.setToolTipText("Filter to rows whose status is not EQUAL");
    diffsOnly.addActionListener(
        event -> {
          boolean sel = diffsOnly.isSelected();
          applyDifferencesOnlyFilter(sel);
        });
    toolbar.add(diffsOnly);
    toolbar.add(Box.createHorizontalStrut(8));

    JButton prev = new JButton("Previous difference");
    prev.setToolTipText("Move selection to the previous non-EQUAL row");
    prev.addActionListener(event -> jumpToNextDifference(false));
    toolbar.add(prev);

    JButton next = new JButton("Next difference");
    next.setToolTipText("Move selection to the next non-EQUAL row");
    next.addActionListener(event -> jumpToNextDifference(true));
    toolbar.add(next);

    // Wrap banner + toolbar into a single panel anchored to the north of the TableView.
    JPanel composite = new JPanel();
    composite.setLayout(new BoxLayout(composite, BoxLayout.Y_AXIS));
    composite.add(banner);
    composite.add(toolbar);
    // The composite draws the one bottom separator between the toolbar and the table.
    composite.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, getSeparatorColor()));

    // The composite paints the bottom separator; clear the banner's own border so the
    // separator isn't painted between banner and toolbar as well.
    banner.setBorder(BorderFactory.createEmptyBorder());

    // The banner and toolbar stay above the table in the view's NORTH slot.
    add(composite, BorderLayout.NORTH);
    revalidate();
  }

  private String buildSummaryHtml(Map<RowStatus, Long> aCounts) {
    // A status missing from the map is shown as 0, so an empty map gives all-zero counts.
    long equal = aCounts.getOrDefault(RowStatus.EQUAL, 0L);
    long modified = aCounts.getOrDefault(RowStatus.MODIFIED, 0L);
    long onlyA = aCounts.getOrDefault(RowStatus.ONLY_IN_A, 0L);
    long onlyB = aCounts.getOrDefault(RowStatus.ONLY_IN_B, 0L);

    String removedHex = toHex(resolveRemovedFg());
    String addedHex = toHex(resolveAddedBg());

    // The html wrapper lets the JLabel render the coloured spans.
    StringBuilder sb = new StringBuilder("<html>");
    sb.append("equal: ").append(equal);
    sb.append(" \u00b7 modified: ").append(modified);
    sb.append(" \u00b7 <span style='background-color:")
        .append(addedHex)
        .append("'>only-in-A: ")
        .append(onlyA)
        .append("</span>");
    sb.append(" \u00b7 <span style='color:")
        .append(removedHex)
        .append("'>only-in-B: ")
        .append(onlyB)
        .append("</span>");
    sb.append("</html>");
    return sb.toString();
  }

  /** Sets or clears the {@code _STATUS <> 'EQUAL'} condition on the controller. */
  private void applyDifferencesOnlyFilter(boolean aEnable) {
    if (aEnable) {
      // Replaces whatever condition the controller had, and switching the toggle off clears the
      // condition completely, not just this one.
      ConditionSimple cond =
          ConditionSimple.builder()
              .column("_STATUS")
              .operator(ConditionOperator.NE)
              .valueString(RowStatus.EQUAL.name())
              .build();
      getController().setCondition(cond);
    } else {
      getController().setCondition(null);
    }
  }

  /**
   * Moves the selection to the next (or previous) row in the view whose status is not {@link
   * RowStatus#EQUAL}. Converts the view row index to the model index. Wraps around neither
   * end — stops when it hits an end.
   */
  private void jumpToNextDifference(boolean aForward) {
    IUiTable t = getTable();
    MergedCompareTableModel model = getMergedModel();
    int viewRowCount = t.getRowCount();
    // An empty view has nothing to navigate to.
    if (viewRowCount <= 0) {
      return;
    }
    int from = t.getSelectedRow();
    // With no selection, the start is placed just outside the range so the first step lands on row
    // 0 going forward or on the last row going back.
    if (from < 0) {
      from = aForward ? -1 : viewRowCount;
    }
    int step = aForward ? 1 : -1;
    // Stops at either end without wrapping, and leaves the selection unchanged when no difference
    // is found.
    for (int i = from + step; i >= 0 && i < viewRowCount; i += step) {
      // Status is looked up by model index because sorting or filtering can make view order differ
      // from model order.
      int modelRow = t.convertRowIndexToModel(i);
      RowStatus rs = model.getRowStatus(modelRow);
      // Rows with a null status are skipped like EQUAL rows.
      if (rs != null && rs != RowStatus.EQUAL) {
        t.setRowSelectionInterval(i, i);
        t.scrollCellToVisible(i, 0);
        return;
      }
    }
  }

  private static Color getSeparatorColor() {
    Color c = UIManager.getColor("Separator.foreground");
    // Falls back to gray when the look-and-feel defines no separator colour.
    return (c != null) ? c : Color.GRAY;
  }

  private static Color resolveRemovedFg() {
    // A theme-supplied colour wins, and the fixed colours apply only when the key is absent.
    Color c = UIManager.getColor("Diff.removedForeground");
    if (c != null) {
      return c;
    }
    return UIHelper.isDarkTheme() ? new Color(0xFF, 0x6B, 0x6B) : new Color(0xB0, 0x00, 0x20);
  }

  private static Color resolveAddedBg() {
    Color c = UIManager.getColor("Diff.addedBackground");
    if (c != null) {
      return c;
    }
    return UIHelper.isDarkTheme() ? new Color(0x2D, 0x4A, 0x2D) : new Color(0xC8, 0xE6, 0xC8);
  }

  private static String toHex(Color aColor) {
    // Alpha is dropped. For example, Color(0xB0, 0x00, 0x20) gives "#B00020".
    return String.format(
        "#%02X%02X%02X", aColor.getRed(), aColor.getGreen(), aColor.getBlue());
  }
}
