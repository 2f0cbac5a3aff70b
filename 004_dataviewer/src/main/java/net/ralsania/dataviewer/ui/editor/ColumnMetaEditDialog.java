package net.ralsania.dataviewer.ui.editor;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.edit.ColumnMetaEdit;
import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.dataviewer.ui.tableview.IUiTableModel;
import net.ralsania.dataviewer.ui.tableview.TableViewController;

/**
 * Modal dialog that lets the user edit the Name / Label / Format metadata of a
 * column of the editable data table.
 *
 * <p>The dialog does not refuse to open for a synthetic column, but it has no
 * special handling for that case.
 *
 * <p>The {@code Type} field is read-only.
 */
public final class ColumnMetaEditDialog {

    private ColumnMetaEditDialog() {
        // Utility class
    }

    /**
     * Shows the metadata edit dialog for the given model column of the given view
     * and applies the result to the view via the {@link EditLayer}.
     *
     * @param aView        the editor view containing the column to edit.
     * @param aModelColumn view-coordinate column index of the column to edit.
     * @return {@code true} if the user clicked OK and the metadata was applied,
     *         {@code false} if the user cancelled the dialog or the index is out of range.
     */
    public static boolean show(DataEditorView aView, int aModelColumn) {
        TableViewController ctrl = aView.getController();
        DataTableMeta meta = aView.getDataTableMeta();
        // The range is checked before any lookup, so a stale index returns false without showing
        // the dialog.
        if (aModelColumn < 0 || aModelColumn >= meta.getColumnCount()) {
            return false;
        }
        DataTableColumnMeta col = meta.getColumn(aModelColumn);
        EditLayer layer = aView.getEditLayer();
        // Edits are keyed by the original column name, not by the visible name or the view index.
        String origName = layer.getOriginalColumnNameForViewColumn(aModelColumn);

        // Seed the input fields from the existing edit (if any), otherwise from the
        // current meta of the view column.
        ColumnMetaEdit currentEdit = layer.getColumnMetaEdit(origName);
        // A field left null in the existing edit falls back to the column's current meta value.
        String currentName = currentEdit != null && currentEdit.newName() != null ? currentEdit.newName() : col.getName();
        String currentLabel = currentEdit != null && currentEdit.newLabel() != null ? currentEdit.newLabel() : col.getLabel();
        String currentFormat = currentEdit != null && currentEdit.newDisplayFormat() != null
                ? currentEdit.newDisplayFormat()
                : col.getDisplayFormat();

        JTextField nameField = new JTextField(currentName != null ? currentName : "", 20);
        JTextField labelField = new JTextField(currentLabel != null ? currentLabel : "", 30);
        JTextField formatField = new JTextField(currentFormat != null ? currentFormat : "", 20);
        // Read-only fields showing the original name and the type for reference.
        JTextField originalField = new JTextField(origName);
        originalField.setEditable(false);
        JTextField typeField = new JTextField(String.valueOf(col.getType()));
        typeField.setEditable(false);

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        int y = 0;
        c.gridx = 0;
        c.gridy = y;
        panel.add(new JLabel("Original name:"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(originalField, c);
        y++;
        c.gridx = 0;
        c.gridy = y;
        c.weightx = 0;
        panel.add(new JLabel("Name:"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(nameField, c);
        y++;
        c.gridx = 0;
        c.gridy = y;
        c.weightx = 0;
        panel.add(new JLabel("Label:"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(labelField, c);
        y++;
        c.gridx = 0;
        c.gridy = y;
        c.weightx = 0;
        panel.add(new JLabel("Format:"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(formatField, c);
        y++;
        c.gridx = 0;
        c.gridy = y;
        c.weightx = 0;
        panel.add(new JLabel("Type:"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(typeField, c);

        JPanel wrap = new JPanel(new BorderLayout());
        wrap.add(panel, BorderLayout.CENTER);

        // Loop until the user provides a valid name (or cancels). The Name field has
        // the same constraints as the AddColumnDialog: non-empty and no collision with
        // any other column name in the meta.
        String newName;
        String newLabel;
        while (true) {
            int res = JOptionPane.showConfirmDialog(aView, wrap, "Edit Column Metadata",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (res != JOptionPane.OK_OPTION) {
                return false;
            }
            newName = nameField.getText().trim();
            // The label is not trimmed, unlike the name and the format.
            newLabel = labelField.getText();
            if (newName.isEmpty()) {
                JOptionPane.showMessageDialog(aView, "Name must not be empty.",
                        "Invalid name", JOptionPane.WARNING_MESSAGE);
                continue;
            }
            // Collision check uses the visible name, which may or may not equal the
            // original name. If the user is keeping the original name unchanged, the
            // existing column at this index does not count as a collision.
            int collision = meta.getColumnIndex(newName);
            // Finding the column's own index is allowed, so OK with the name unchanged is not a
            // collision.
            if (collision < 0 || collision == aModelColumn) {
                break;
            }
            JOptionPane.showMessageDialog(aView,
                    "A column with the name '" + newName + "' already exists.",
                    "Name collision", JOptionPane.WARNING_MESSAGE);
        }

        // Apply changes to the EditLayer and update view column headers.
        String storedName = newName.equals(origName) ? null : newName;
        String storedLabel = newLabel;
        if (storedLabel != null && storedLabel.isEmpty()) {
            storedLabel = null;
        }
        // A label equal to the source is dropped only when no earlier edit overrode it; otherwise
        // clearing it here would revert the earlier edit.
        if (storedLabel != null && storedLabel.equals(col.getLabel())
                && (currentEdit == null || currentEdit.newLabel() == null)) {
            // No change vs. source - keep null so the edit layer treats it as a no-op.
            storedLabel = null;
        }
        // Display format: an empty field is treated as null; a text equal to the
        // column's display format is also treated as null unless an earlier edit
        // already set the format.
        String newFormat = formatField.getText().trim();
        String storedFormat = newFormat;
        if (storedFormat.isEmpty()) {
            storedFormat = null;
        }
        String sourceFormat = col.getDisplayFormat();
        if (storedFormat != null && storedFormat.equals(sourceFormat)
                && (currentEdit == null || currentEdit.newDisplayFormat() == null)) {
            storedFormat = null;
        }

        // Snapshot pre-edit state so the undo/redo record can restore everything together.
        ColumnMetaEdit prevEdit = currentEdit;
        // All three fields null means no meta edit, and the snapshot records null to match.
        ColumnMetaEdit nextEdit = (storedName == null && storedLabel == null && storedFormat == null)
                ? null
                : new ColumnMetaEdit(storedName, storedLabel, storedFormat);
        IUiTableModel model = ctrl.getTableModel();
        // Condition and order are read before the layer changes, so undo can restore the
        // pre-rename state.
        ICondition prevCond = model.getCondition();
        DataTableOrder prevOrder = model.getOrder();
        layer.setColumnMetaEdit(origName, storedName, storedLabel, storedFormat);
        // Propagate the rename to any condition/order set on the view, so the
        // name-based lookup keeps working after the rename.
        String oldVisibleName = col.getName();
        String newVisibleName = storedName != null ? storedName : origName;
        ICondition newCond = prevCond;
        DataTableOrder newOrder = prevOrder;
        // Rewriting only happens when the visible name changes; label or format edits leave the
        // condition and order as they are.
        if (!oldVisibleName.equals(newVisibleName)) {
            newCond = RenameColumnSupport.renameColumn(prevCond, oldVisibleName, newVisibleName);
            newOrder = RenameColumnSupport.renameColumn(prevOrder, oldVisibleName, newVisibleName);
            // The rename helpers return the same instance when nothing matched, so the reference
            // comparison skips a needless reapply.
            if (newCond != prevCond || newOrder != prevOrder) {
                aView.applyConditionAndOrder(newCond, newOrder);
            }
        }
        // Register a single undoable edit that snapshots the metadata edit plus the
        // condition and order. Undo restores all three together.
        aView.addUndoableEdit(new ColumnMetaEditUndoableEdit(aView, layer, origName,
                new ColumnMetaEditUndoableEdit.Snapshot(prevEdit, prevCond, prevOrder),
                new ColumnMetaEditUndoableEdit.Snapshot(nextEdit, newCond, newOrder)));
        ctrl.repaintTable();
        return true;
    }

}
