package net.ralsania.dataviewer.ui.propertypanel.editors;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import net.ralsania.datatable.io.LabeledOption;

import org.jspecify.annotations.Nullable;

/**
 * Modal multi-select with a "✓ Value" table: a filter field plus an in-table
 * sorter, a "✓" toggle column, Select-All / Select-None buttons, OK/Cancel,
 * a fit-the-content window, and parent-centered placement. The dialog only
 * sets a boolean per value.
 *
 * <p>When {@code aOrdered} is {@code true}, the dialog hides the filter and
 * the column-header sort and shows up/down buttons in the panel header
 * instead. Rows then render with the {@code aOrderedFirst} values first, and
 * OK returns the (possibly reordered) values in that order.
 */
public final class CheckboxOptionPickerDialog {

    private CheckboxOptionPickerDialog() {
    }

    /**
     * Shows the modal dialog.
     *
     * @param aParent owner window (used for centering); may be {@code null}
     * @param aTitle dialog title
     * @param aUniverse the full option set; may be empty (renders an empty list)
     * @param aPreselected values to check initially
     * @param aAllowEmptySelection whether OK may be enabled with nothing checked
     * @return the selected values in row order, or {@link Optional#empty()}
     *         when the user cancelled
     */
    public static Optional<List<String>> show(Window aParent, String aTitle,
                                               List<LabeledOption> aUniverse,
                                               Set<String> aPreselected,
                                               boolean aAllowEmptySelection) {
        return show(aParent, aTitle, aUniverse, aPreselected, aAllowEmptySelection,
                false, List.of());
    }

    /**
     * Ordered-aware overload. See the class javadoc for the ordered variant.
     *
     * @param aOrdered when {@code true}, rows render in {@code aOrderedFirst}
     *        priority, the filter / column-sort are disabled, and the header
     *        gains up/down buttons that drive manual reorder
     * @param aOrderedFirst priority ordering for ordered mode; values not in
     *        this list keep their {@code aUniverse} ordering and follow it
     * @see #show(Window, String, List, Set, boolean)
     */
    public static Optional<List<String>> show(Window aParent, String aTitle,
                                               List<LabeledOption> aUniverse,
                                               Set<String> aPreselected,
                                               boolean aAllowEmptySelection,
                                               boolean aOrdered,
                                               List<String> aOrderedFirst) {
        // A null universe renders as an empty list; aOrderedFirst is ignored unless ordered mode
        // is on.
        var universe = order(
                aUniverse != null ? aUniverse : List.of(),
                aOrdered ? aOrderedFirst : List.of());
        var preselected = aPreselected != null ? aPreselected : Set.<String>of();

        // Values parallel to the model rows; the displayed label and the
        // value can differ.
        var rowValues = new ArrayList<String>(universe.size());
        var rows = new Object[universe.size()][2];
        for (var i = 0; i < universe.size(); i++) {
            var opt = universe.get(i);
            var v = opt.value();
            rowValues.add(v);
            rows[i][0] = preselected.contains(v);
            rows[i][1] = opt.displayLabel();
        }

        var model = new DefaultTableModel(rows, new Object[]{"✓", "Value"}) {
            private static final long serialVersionUID = 1L;

            @Override
            public Class<?> getColumnClass(int aColumnIndex) {
                return aColumnIndex == 0 ? Boolean.class : String.class;
            }

            @Override
            public boolean isCellEditable(int aRow, int aCol) {
                return aCol == 0;
            }
        };

        var table = new JTable(model) {
            private static final long serialVersionUID = 1L;

            @Override
            public @Nullable String getToolTipText(MouseEvent aEvent) {
                var row = rowAtPoint(aEvent.getPoint());
                var col = columnAtPoint(aEvent.getPoint());
                if (row < 0 || col != 1) {
                    return super.getToolTipText(aEvent);
                }
                // Labels can exceed the column width; reveal the full text.
                var v = getValueAt(row, col);
                return v != null ? v.toString() : null;
            }
        };
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        // Tighten the ✓ column to two glyphs plus padding.
        var tickWidth = table.getTableHeader().getFontMetrics(table.getTableHeader().getFont()).charWidth('✓');
        // Example: a 7-pixel tick gives 7 * 2 + 10 = 24 pixels, fixed as min, max and preferred
        // width.
        var selectWidth = tickWidth * 2 + 10;
        var selectCol = table.getColumnModel().getColumn(0);
        selectCol.setMinWidth(selectWidth);
        selectCol.setMaxWidth(selectWidth);
        selectCol.setPreferredWidth(selectWidth);

        // Sortable only when not in ordered mode, so manual reorder isn't
        // visually overridden.
        var sorter = new TableRowSorter<>(model);
        if (!aOrdered) {
            table.setRowSorter(sorter);
        }

        var filterField = new JTextField();
        filterField.setToolTipText("Filter (case-insensitive substring match)");
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent aE) {
                apply();
            }

            @Override
            public void removeUpdate(DocumentEvent aE) {
                apply();
            }

            @Override
            public void changedUpdate(DocumentEvent aE) {
                apply();
            }

            private void apply() {
                var text = filterField.getText();
                if (text == null || text.isEmpty()) {
                    sorter.setRowFilter(null);
                } else {
                    // The text is quoted so regex characters match literally; (?i) makes it
                    // case-insensitive; column 1 filters on the label, not the value.
                    sorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(text), 1));
                }
            }
        });

        var sp = new JScrollPane(table);
        sp.setPreferredSize(new Dimension(380, 260));

        var okBtn = new JButton("OK");
        var cancelBtn = new JButton("Cancel");

        Runnable refreshOk = () -> {
            if (aAllowEmptySelection) {
                okBtn.setEnabled(true);
                return;
            }
            // Counts model rows, so checked rows hidden by the filter still enable OK.
            var checked = 0;
            for (var i = 0; i < model.getRowCount(); i++) {
                if (Boolean.TRUE.equals(model.getValueAt(i, 0))) {
                    checked++;
                }
            }
            okBtn.setEnabled(checked > 0);
        };
        refreshOk.run();
        model.addTableModelListener(aEvent -> refreshOk.run());

        var selectAllBtn = new JButton("Select All");
        var selectNoneBtn = new JButton("Select None");
        selectAllBtn.addActionListener(aEvent -> {
            var viewRows = table.getRowCount();
            for (var viewRow = 0; viewRow < viewRows; viewRow++) {
                // Only rows visible under the current filter change; view indexes are converted
                // because sorting reorders them.
                var modelRow = table.convertRowIndexToModel(viewRow);
                model.setValueAt(true, modelRow, 0);
            }
        });
        selectNoneBtn.addActionListener(aEvent -> {
            var viewRows = table.getRowCount();
            for (var viewRow = 0; viewRow < viewRows; viewRow++) {
                var modelRow = table.convertRowIndexToModel(viewRow);
                model.setValueAt(false, modelRow, 0);
            }
        });

        var topButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        topButtons.add(selectAllBtn);
        topButtons.add(selectNoneBtn);

        if (aOrdered) {
            var upBtn = new JButton("▲");
            upBtn.setToolTipText("Move the selected entry up (earlier = higher precedence)");
            var downBtn = new JButton("▼");
            downBtn.setToolTipText("Move the selected entry down");
            upBtn.addActionListener(aEvent -> moveRow(table, model, rowValues, -1));
            downBtn.addActionListener(aEvent -> moveRow(table, model, rowValues, +1));
            topButtons.add(upBtn);
            topButtons.add(downBtn);
        }

        // Ordered mode hides the filter row.
        var filterPanel = new JPanel(new BorderLayout(6, 0));
        filterPanel.add(new JLabel("Filter:"), BorderLayout.WEST);
        filterPanel.add(filterField, BorderLayout.CENTER);
        var header = new JPanel(new BorderLayout(0, 6));
        if (!aOrdered) {
            header.add(filterPanel, BorderLayout.NORTH);
        }
        header.add(topButtons, BorderLayout.SOUTH);

        var content = new JPanel(new BorderLayout(0, 6));
        content.add(header, BorderLayout.NORTH);
        content.add(sp, BorderLayout.CENTER);
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));

        var dialog = new JDialog(aParent, aTitle, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setLayout(new BorderLayout());
        dialog.add(content, BorderLayout.CENTER);
        var footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));
        footer.add(okBtn);
        footer.add(cancelBtn);
        dialog.add(footer, BorderLayout.SOUTH);

        var result = new boolean[]{ false };
        okBtn.addActionListener(aEvent -> {
            // Commits a checkbox edit in progress so the last click is counted in the result.
            if (table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            result[0] = true;
            dialog.dispose();
        });
        cancelBtn.addActionListener(aEvent -> dialog.dispose());
        dialog.getRootPane().setDefaultButton(okBtn);

        dialog.pack();
        dialog.setLocationRelativeTo(aParent);
        // Blocks here until the modal dialog is disposed; closing the window without OK leaves
        // result false.
        dialog.setVisible(true);

        if (!result[0]) {
            return Optional.empty();
        }
        var selected = new ArrayList<String>();
        // Model order, not view sort order, so the result follows the universe or manual reorder.
        for (var i = 0; i < model.getRowCount(); i++) {
            if (Boolean.TRUE.equals(model.getValueAt(i, 0))) {
                selected.add(rowValues.get(i));
            }
        }
        return Optional.of(selected);
    }

    /**
     * Reorders the universe so values named in {@code aFirst} (in that order)
     * occupy the leading rows; values not in {@code aFirst} keep their
     * relative order behind them.
     */
    static List<LabeledOption> order(List<LabeledOption> aUniverse, List<String> aFirst) {
        if (aFirst == null || aFirst.isEmpty()) {
            return aUniverse;
        }
        var out = new ArrayList<LabeledOption>(aUniverse.size());
        for (var name : aFirst) {
            for (var opt : aUniverse) {
                // Duplicates in aFirst are added once; names not present in the universe are
                // ignored.
                if (opt.value().equals(name) && !out.contains(opt)) {
                    out.add(opt);
                }
            }
        }
        for (var opt : aUniverse) {
            // contains uses LabeledOption equality, so equal options in the universe appear only
            // once.
            if (!out.contains(opt)) {
                out.add(opt);
            }
        }
        return out;
    }

    /**
     * Moves the selected row by {@code aDelta} (-1 = up, +1 = down). Updates the
     * table model, the parallel rowValues list, and re-selects the moved row.
     */
    static void moveRow(JTable aTable, DefaultTableModel aModel, List<String> aRowValues, int aDelta) {
        // Uses the view index directly; this is valid only because ordered mode installs no
        // sorter, so view and model rows coincide.
        var row = aTable.getSelectedRow();
        if (row < 0) {
            return;
        }
        var target = row + aDelta;
        if (target < 0 || target >= aModel.getRowCount()) {
            return;
        }
        // Stops editing first so an in-progress tick is not written into the row's new position.
        if (aTable.isEditing()) {
            aTable.getCellEditor().stopCellEditing();
        }
        aModel.moveRow(row, row, target);
        // Mirrors the model move so the row's value travels with its label.
        aRowValues.add(target, aRowValues.remove(row));
        aTable.setRowSelectionInterval(target, target);
        aTable.scrollRectToVisible(aTable.getCellRect(target, 0, true));
    }
}
