package net.ralsania.dataviewer.ui.databricks;

import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.io.Serial;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;

import net.ralsania.datatable.provider.databricks.DeltaSnapshotInfo;

import org.jspecify.annotations.Nullable;

/**
 * Form for the Databricks read options: a pinned {@link DeltaSnapshotInfo version} (defaulting to
 * the latest), an optional row limit, and the columns to read &mdash; a {@link JList}
 * of the table's columns in table order with all of them <em>selected</em> by default. Columns whose
 * type cannot be shown are disabled and cannot be selected. The parsed {@link DatabricksOpenOptions}
 * come from {@link #readOptions()}.
 *
 * <ul>
 *   <li>an empty column selection is rejected with a message that tells whether any column of the
 *       table can be shown at all</li>
 *   <li>disabled columns carry their reason in the tool tip
 *       ({@link DeltaSnapshotInfo.Column#unshowableReason()})</li>
 * </ul>
 */
public final class DatabricksOpenOptionsPanel extends JPanel {

  @Serial
  private static final long serialVersionUID = 1L;

  private final JSpinner versionSpinner;
  private final JTextField limitField = new JTextField(10);
  private final JList<String> columnList;
  private final transient List<String> allColumns;
  /** Per column (aligned with {@link #allColumns}): why it cannot be shown, {@code null} if it can. */
  private final transient List<@Nullable String> unshowable;

  /**
   * @param aTableName the table being opened (shown for context)
   * @param aLatest the table's latest-version facts (drive the version range and the defaults)
   * @param aVersion the pinned version to default to (clamped to the latest), or {@code null}
   * @param aLimit the row limit to default to, or {@code null} for all rows
   * @param aColumns the columns to default-select, or an empty list for all columns
   */
  public DatabricksOpenOptionsPanel(
      String aTableName,
      DeltaSnapshotInfo aLatest,
      @Nullable Long aVersion,
      @Nullable Long aLimit,
      List<String> aColumns
  ) {
    // Names come from the same column list as the reasons, so allColumns, unshowable and the list
    // rows share one index.
    allColumns = aLatest.columns().stream().map(DeltaSnapshotInfo.Column::name).toList();
    unshowable = new ArrayList<>();
    // blocked[i] is true exactly when unshowable.get(i) is non-null; the selection model keeps its
    // own copy of this array.
    boolean[] blocked = new boolean[allColumns.size()];
    for (int i = 0; i < blocked.length; i++) {
      String reason = aLatest.columns().get(i).unshowableReason();
      unshowable.add(reason);
      blocked[i] = reason != null;
    }

    long latest = aLatest.version();
    // A pinned version beyond the latest is lowered to the latest, e.g. 12 with latest 9 gives 9,
    // so the spinner's initial value always lies in 0..latest.
    long initial = aVersion == null ? latest : Math.min(aVersion, latest);
    // Every bound is a Long, so the spinner steps and returns Long values; mixing in an Integer
    // bound would make the comparisons inside SpinnerNumberModel fail.
    versionSpinner = new JSpinner(new SpinnerNumberModel(
        Long.valueOf(initial), Long.valueOf(0L), Long.valueOf(latest), Long.valueOf(1L)));
    versionSpinner.setToolTipText("The Delta version (snapshot) to read; " + latest + " is the latest.");

    limitField.setText(aLimit == null ? "" : Long.toString(aLimit));
    limitField.setToolTipText("Read at most this many rows; leave empty for all rows.");

    columnList = new JList<>(allColumns.toArray(String[]::new));
    // The model is installed before selectColumns, so even the default selection skips blocked
    // columns.
    columnList.setSelectionModel(new ShowableSelectionModel(blocked));
    columnList.setCellRenderer(new ColumnRenderer(unshowable));
    columnList.setVisibleRowCount(10);
    // An empty aColumns selects every showable column, which is the default the class comment
    // describes.
    selectColumns(aColumns);

    JScrollPane colScroll = new JScrollPane(columnList);
    colScroll.setPreferredSize(new Dimension(260, 200));

    JButton all = new JButton("All");
    // An empty list means "all", so this reselects every showable column and drops any manual
    // choice.
    all.addActionListener(e -> selectColumns(List.of()));

    NumberFormat nf = NumberFormat.getIntegerInstance(Locale.getDefault());
    Long rows = aLatest.rowCount();
    // With rows 1234567, 3 files and 52428800 bytes in an English locale this reads "1,234,567
    // rows, 3 file(s), 52,428,800 bytes"; a null row count reads "unknown".
    String summary =
        "Latest version %d: %s rows, %d file(s), %s bytes (Parquet)".formatted(
            latest,
            rows == null ? "unknown" : nf.format(rows),
            aLatest.fileCount(),
            nf.format(aLatest.sizeInBytes())
    );

    FormBuilder.create()
        .layout(
            new FormLayout(
                "pref, 4dlu, fill:pref:grow, 4dlu, pref",
                "pref, 3dlu, pref, 6dlu, pref, 3dlu, pref, 3dlu, top:pref"
            )
        )
        .panel(this)
        .add(new JLabel("Table:"))
        .xy(1, 1)
        .add(new JLabel(aTableName))
        .xyw(3, 1, 3)
        .add(new JLabel(summary))
        .xyw(3, 3, 3)
        .add(new JLabel("Version:"))
        .xy(1, 5)
        .add(versionSpinner)
        .xy(3, 5)
        .add(new JLabel("Row limit:"))
        .xy(1, 7)
        .add(limitField)
        .xy(3, 7)
        .add(new JLabel("Columns:"))
        .xy(1, 9)
        .add(colScroll)
        .xy(3, 9)
        .add(all)
        .xy(5, 9)
        .build();
  }

  /** Selects the showable subset of {@code aColumns}; an empty subset selects every showable column. */
  private void selectColumns(List<String> aColumns) {
    List<String> wanted = DatabricksOpenOptions.normaliseColumns(aColumns, allColumns);
    if (wanted.isEmpty()) {
      if (!allColumns.isEmpty()) {
        // Selecting the full range is safe even with blocked rows because the selection model
        // removes them again.
        columnList.setSelectionInterval(0, allColumns.size() - 1);
      }
      return;
    }
    columnList.clearSelection();
    for (int i = 0; i < allColumns.size(); i++) {
      // Looping over allColumns rather than wanted keeps table order and ignores duplicates in
      // wanted.
      if (wanted.contains(allColumns.get(i))) {
        columnList.addSelectionInterval(i, i);
      }
    }
  }

  /**
   * @return the chosen options
   * @throws IllegalArgumentException if the row limit is invalid, or an empty column
   *        selection is made while there are columns to choose from
   */
  public DatabricksOpenOptions readOptions() {
    long version = ((Number) versionSpinner.getValue()).longValue();
    Long limit = DatabricksOpenOptions.parseLimit(limitField.getText());
    List<String> cols = columnList.getSelectedValuesList();
    // A table with no columns yields an empty selection here without an error.
    if (cols.isEmpty() && !allColumns.isEmpty()) {
      // the message depends on whether any column can be shown at all
      throw new IllegalArgumentException(
          unshowable.contains(null)
              ? "Select at least one column."
              : "No column of this table can be shown in the data browser."
      );
    }
    // cols keeps the list's order, which is table order.
    return new DatabricksOpenOptions(version, limit, cols);
  }

  /** The reason {@code aIndex}'s column cannot be shown, or {@code null}. */
  @Nullable String unshowableReason(int aIndex) {
    return unshowable.get(aIndex);
  }

  /** Every column in the table, showable or not. */
  public List<String> getAllColumns() {
    return List.copyOf(allColumns);
  }

  /** The row-limit field. */
  JTextField getLimitField() {
    return limitField;
  }

  /** The column picker. */
  JList<String> getColumnList() {
    return columnList;
  }

  /**
   * A multi-interval selection model that can never select a blocked (unshowable) column: every
   * set or add of a selection interval drops the blocked rows again.
   */
  private static final class ShowableSelectionModel extends DefaultListSelectionModel {

    @Serial
    private static final long serialVersionUID = 1L;

    private final boolean[] blocked;

    ShowableSelectionModel(boolean[] aBlocked) {
      // The copy keeps later changes to the caller's array from affecting which rows are blocked.
      blocked = aBlocked.clone();
      setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    @Override
    public void setSelectionInterval(int aIndex0, int aIndex1) {
      // the selection and the removal of blocked rows reach listeners as one change
      boolean adjusting = getValueIsAdjusting();
      // Listeners see one event after the blocked rows are gone, not an intermediate selection
      // containing them; the caller's adjusting flag is restored afterwards.
      setValueIsAdjusting(true);
      super.setSelectionInterval(aIndex0, aIndex1);
      dropBlocked(aIndex0, aIndex1);
      setValueIsAdjusting(adjusting);
    }

    @Override
    public void addSelectionInterval(int aIndex0, int aIndex1) {
      boolean adjusting = getValueIsAdjusting();
      // Same single-event handling as setSelectionInterval.
      setValueIsAdjusting(true);
      super.addSelectionInterval(aIndex0, aIndex1);
      dropBlocked(aIndex0, aIndex1);
      setValueIsAdjusting(adjusting);
    }

    private void dropBlocked(int aIndex0, int aIndex1) {
      // The range is clamped to the blocked array and may be given in either order, e.g. (7, 2)
      // checks 2..7, and -1 or a too-large index is not read.
      int to = Math.min(Math.max(aIndex0, aIndex1), blocked.length - 1);
      for (int i = Math.max(0, Math.min(aIndex0, aIndex1)); i <= to; i++) {
        if (blocked[i]) {
          super.removeSelectionInterval(i, i);
        }
      }
    }
  }

  /** Marks blocked columns in the label and shows the reason in the cell's tool tip. */
  private static final class ColumnRenderer extends DefaultListCellRenderer {

    @Serial
    private static final long serialVersionUID = 1L;

    private final transient List<@Nullable String> reasons;

    ColumnRenderer(List<@Nullable String> aReasons) {
      reasons = aReasons;
    }

    @Override
    public Component getListCellRendererComponent(
        JList<?> aList,
        Object aValue,
        int aIndex,
        boolean aSelected,
        boolean aFocused
    ) {
      // An index outside the reasons list renders as a normal, showable cell.
      String reason = aIndex >= 0 && aIndex < reasons.size() ? reasons.get(aIndex) : null;
      super.getListCellRendererComponent(
          aList,
          reason == null ? aValue : aValue + " (cannot be shown)",
          aIndex,
          aSelected && reason == null, // a blocked cell never renders as selected
          aFocused
      );
      // A disabled label is greyed out; the tool tip is null for showable columns, so they show
      // none.
      setEnabled(reason == null);
      setToolTipText(reason);
      return this;
    }
  }
}
