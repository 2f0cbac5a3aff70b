/*
 * Shows a ManageStoredSettingsModel as a single-selection JTable with one row per stored entry,
 * and buttons that remove the selected entry or one of its parts. The inner table model keeps no
 * data of its own and reads every cell from the model's entries on each call. Each edit therefore
 * goes to the model first and is then announced with a fire call, so that the table and any change
 * listeners re-read.
 */
package net.ralsania.dataviewer.ui.stored;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import org.jspecify.annotations.Nullable;

/**
 * Table view over {@link ManageStoredSettingsModel}: one row per stored entry with where it applies, its
 * parts, and an ask-before-applying checkbox, plus remove and per-part remove actions.
 */
public final class ManageStoredSettingsPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Column indexes used by the table model's switches and by the width setup in the constructor;
     * getColumnCount's 3 must agree with them.
     */
    static final int COL_WHERE = 0;
    static final int COL_PARTS = 1;
    static final int COL_ASK = 2;

    private final transient ManageStoredSettingsModel model;
    private final EntriesTableModel tableModel;
    private final JTable table;

    final class EntriesTableModel extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        @Override
        public int getRowCount() {
            return model.entries().size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int aColumn) {
            return switch (aColumn) {
                case COL_WHERE -> "Where";
                case COL_PARTS -> "Parts";
                // Covers COL_ASK, the only other index getColumnCount allows.
                default -> "Ask before applying";
            };
        }

        @Override
        public Class<?> getColumnClass(int aColumn) {
            // A Boolean column class makes JTable render and edit the ask cells as checkboxes.
            return aColumn == COL_ASK ? Boolean.class : String.class;
        }

        @Override
        public @Nullable Object getValueAt(int aRow, int aColumn) {
            // No row sorter is set, so a row index here and a selected row below are both the
            // entry's index in the model.
            StoredTableEntry e = model.entries().get(aRow);
            return switch (aColumn) {
                case COL_WHERE -> ManageStoredSettingsModel.whereText(e);
                case COL_PARTS -> ManageStoredSettingsModel.partsText(e);
                default -> e.isAskBeforeApplying();
            };
        }

        @Override
        public boolean isCellEditable(int aRow, int aColumn) {
            return aColumn == COL_ASK;
        }

        @Override
        public void setValueAt(@Nullable Object aValue, int aRow, int aColumn) {
            if (aColumn == COL_ASK) {
                // Any value other than Boolean.TRUE, including null, clears the flag.
                model.setAsk(aRow, Boolean.TRUE.equals(aValue));
                fireTableRowsUpdated(aRow, aRow);
            }
        }
    }

    /**
     * Creates the panel.
     *
     * @param aModel the working model edited by this panel
     */
    public ManageStoredSettingsPanel(ManageStoredSettingsModel aModel) {
        model = aModel;
        tableModel = new EntriesTableModel();
        table = new JTable(tableModel);
        table.setName("storedSettings.table");
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getColumnModel().getColumn(COL_WHERE).setPreferredWidth(420);
        table.getColumnModel().getColumn(COL_PARTS).setPreferredWidth(160);
        table.getColumnModel().getColumn(COL_ASK).setPreferredWidth(120);
        setLayout(new BorderLayout(0, 6));
        JScrollPane scp = new JScrollPane(table);
        scp.setPreferredSize(new Dimension(760, 260));
        add(scp, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(button("Remove", "storedSettings.remove", () -> {
            int row = table.getSelectedRow();
            // getSelectedRow gives -1 when nothing is selected, so the click does nothing.
            if (row >= 0) {
                model.remove(row);
                // A full data change is fired rather than a single-row event because the row count
                // has changed.
                tableModel.fireTableDataChanged();
            }
        }));
        for (ApplyPlan.Part part : List.of(ApplyPlan.Part.FILTER, ApplyPlan.Part.SORT,
                ApplyPlan.Part.COLUMNS)) {
            // Turns FILTER into "Filter", so the button is labelled "Remove Filter" and named
            // "storedSettings.remove.FILTER".
            String name = part.name().charAt(0) + part.name().substring(1).toLowerCase(Locale.ROOT);
            buttons.add(button("Remove " + name, "storedSettings.remove." + part, () -> {
                int row = table.getSelectedRow();
                if (row >= 0) {
                    // removePart may delete the whole row once its last part is gone, so this also
                    // fires a full data change.
                    model.removePart(row, part);
                    tableModel.fireTableDataChanged();
                }
            }));
        }
        add(buttons, BorderLayout.SOUTH);
    }

    private static JButton button(String aLabel, String aName, Runnable aRun) {
        JButton b = new JButton(aLabel);
        b.setName(aName);
        b.addActionListener(event -> aRun.run());
        return b;
    }

    /** The edited model - its {@link ManageStoredSettingsModel#result() result} holds the edits. */
    public ManageStoredSettingsModel getModel() {
        return model;
    }

    /** Notifies a listener on every table change - entries, parts, checkbox. */
    public void addChangeListener(Runnable aListener) {
        // The listener is attached to the table model, so it runs on every fire call above,
        // refresh included.
        tableModel.addTableModelListener(event -> aListener.run());
    }

    /** Re-reads the model into the table. */
    public void refresh() {
        // Needed after the model is changed outside this panel, for example through add, which
        // fires nothing itself.
        tableModel.fireTableDataChanged();
    }

    JTable getTable() {
        return table;
    }
}
