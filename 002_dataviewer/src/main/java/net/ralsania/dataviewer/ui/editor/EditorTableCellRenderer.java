/*
 * Paints data-editor cells by letting the base renderer build the component, then asking the
 * model's EditLayer whether the cell's real row is added or deleted, its column added, and the
 * cell edited. One renderer instance serves every cell, so that state sits in fields that
 * getTableCellRendererComponent must fill before paintComponent and getToolTipText read them.
 * Tints come from look-and-feel colours loaded in updateUI, deleted rows get a strike-through
 * line, and the tooltip adds edit-state lines to the base tooltip, inside its HTML when it has
 * any.
 */
package net.ralsania.dataviewer.ui.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;

import javax.swing.JTable;
import javax.swing.UIManager;

import net.ralsania.datatable.edit.AddedColumn;
import net.ralsania.datatable.edit.CellEdit;
import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ui.tableview.IUiTable;
import net.ralsania.dataviewer.ui.tableview.IUiTableModel;
import net.ralsania.dataviewer.ui.tableview.UiTableCellRenderer;

import org.jspecify.annotations.Nullable;

/**
 * Cell renderer for the data editor: tints edited cells, added columns and added rows, strikes
 * through deleted rows and explains the edit state in the tooltip.
 */
public class EditorTableCellRenderer extends UiTableCellRenderer {
    private static final long serialVersionUID = 4830212872185198340L;

    private static final String MSG_EMPTY = "(empty)";

    private Color editBg;
    private Color editBgAlt;
    private Color addedBg;
    private Color addedBgAlt;
    private Color deletedFg;

    // Per-cell state captured in getTableCellRendererComponent, read in paintComponent/getToolTipText.
    private boolean rowDeleted;
    private boolean rowAdded;
    private boolean cellEdited;
    private boolean columnAdded;
    private boolean selected;
    private transient @Nullable CellEdit currentEdit;
    private transient @Nullable IDataValue addedColumnDefault;

    @Override
    public void updateUI() {
        super.updateUI();
        // UIManager.getColor returns null for a key the look and feel does not define; only the
        // added-row branch below checks for that before tinting.
        editBg = UIManager.getColor("Diff.changedBackground");
        editBgAlt = UIManager.getColor("Diff.changedBackgroundAlt");
        addedBg = UIManager.getColor("Diff.addedBackground");
        addedBgAlt = UIManager.getColor("Diff.addedBackgroundAlt");
        deletedFg = UIManager.getColor("Diff.removedForeground");
    }

    @Override
    public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus,
            int aRow, int aColumn) {
        Component c = super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn);
        // Every flag is reset on each call, because the shared component would otherwise carry the
        // previous cell's state into this one.
        this.rowDeleted = false;
        this.rowAdded = false;
        this.cellEdited = false;
        this.columnAdded = false;
        this.selected = aIsSelected;
        this.currentEdit = null;
        this.addedColumnDefault = null;

        IUiTable ut = (IUiTable) aTable;
        IUiTableModel model = ut.getModel();
        // For a model without an edit layer the flags stay false, so the cell renders and tooltips
        // like a plain table cell.
        if (!(model instanceof EditableAsyncUiTableModel)) {
            return c;
        }
        EditableAsyncUiTableModel edm = (EditableAsyncUiTableModel) model;
        EditLayer layer = edm.getEditLayer();

        // The layer and model work on model indices, so a sorted or reordered view is converted
        // first; aRow stays a view index and is used only for striping.
        int mrow = ut.convertRowIndexToModel(aRow);
        int mcol = ut.convertColumnIndexToModel(aColumn);

        // A negative real row leaves every flag false and the cell unmarked.
        long realRow = edm.getRealRowIndexSync(mrow);
        if (realRow < 0) {
            return c;
        }

        this.rowDeleted = layer.isRowDeleted(realRow);
        this.rowAdded = layer.isRowAdded(realRow);
        this.columnAdded = layer.isAddedColumn(mcol);

        // Edits are keyed by the original column name the layer maps this column to, the same key
        // setValueAt in the model uses.
        String origCol = layer.getOriginalColumnNameForViewColumn(mcol);
        this.currentEdit = layer.getCellEdit(realRow, origCol);
        this.cellEdited = currentEdit != null;

        if (this.columnAdded) {
            AddedColumn ac = layer.getAddedColumn(mcol);
            this.addedColumnDefault = (ac != null) ? ac.defaultValue() : null;
        }

        // Selected cells keep the selection background. Column-added or edited tinting wins over
        // the added-row tint; stripes follow the view row, so row 4 gets editBg and row 5
        // editBgAlt.
        if (!aIsSelected) {
            if (this.columnAdded || this.cellEdited) {
                setBackground(aRow % 2 == 0 ? editBg : editBgAlt);
            } else if (this.rowAdded && addedBg != null) {
                // Unedited cells of an added row get the added tint.
                setBackground(aRow % 2 == 0 ? addedBg : addedBgAlt);
            }
        }
        return c;
    }

    @Override
    protected void paintComponent(Graphics aG) {
        // Deleted rows get a strike-through line over the painted cell.
        super.paintComponent(aG);
        if (!rowDeleted) {
            return;
        }
        // Drawing on a copy keeps the colour and stroke changes off the caller's Graphics; the
        // finally block disposes it.
        Graphics2D g2 = (Graphics2D) aG.create();
        try {
            int w = getWidth();
            // On a selected row the line uses the selection foreground so it stays visible against
            // the selection background.
            Color line = selected
                    ? UIManager.getColor("Table.selectionForeground") : deletedFg;
            g2.setColor(line);
            g2.setStroke(new BasicStroke(1.5f));
            double y = strikeThroughY();
            // The line is inset 4 pixels from each side of the cell.
            g2.draw(new Line2D.Double(4, y, w - 4, y));
        } finally {
            g2.dispose();
        }
    }

    @Override
    public @Nullable String getToolTipText(MouseEvent aEvent) {
        String base = super.getToolTipText(aEvent);
        if (!cellEdited && !rowDeleted && !rowAdded && !columnAdded) {
            return base;
        }
        StringBuilder sb = new StringBuilder();
        if (base != null) {
            sb.append(base);
        }
        // An added column always reports its default value; only the label changes, depending on
        // whether the cell has also been edited.
        if (columnAdded) {
            String def = formatAddedDefault();
            if (cellEdited) {
                insertIntoHtml(sb, "Added column — previous value: " + (def != null ? def : MSG_EMPTY));
            } else {
                insertIntoHtml(sb, "Added column — default value: " + (def != null ? def : MSG_EMPTY));
            }
        } else if (cellEdited && currentEdit != null) {
            String orig = formatOriginal(currentEdit);
            insertIntoHtml(sb, "Previous value: " + (orig != null ? orig : MSG_EMPTY));
        }
        if (rowAdded && rowDeleted) {
            insertIntoHtml(sb, "Row added, marked for deletion — will be excluded from export");
        } else if (rowAdded) {
            insertIntoHtml(sb, "Row added");
        } else if (rowDeleted) {
            insertIntoHtml(sb, "Row marked for deletion — will be excluded from export");
        }
        return sb.isEmpty() ? base : sb.toString();
    }

    private @Nullable String formatAddedDefault() {
        if (addedColumnDefault == null) {
            return null;
        }
        return addedColumnDefault.getValueAsString();
    }

    /**
     * A null original makes the caller show "(empty)".
     */
    private @Nullable String formatOriginal(CellEdit aEdit) {
        if (aEdit.originalValue() == null) {
            return null;
        }
        return aEdit.originalValue().getValueAsString();
    }

    /**
     * With a base of "<html>Name</html>", adding "Row added" gives "<html>Name<br>Row
     * added</html>"; a plain base "Name" becomes "Name", a newline, then "Row added". Only the
     * HTML branch escapes the line.
     */
    private static void insertIntoHtml(StringBuilder aBuilder, String aLine) {
        // Insert a line before </html> tag if one exists, else append on a new line.
        String html = aBuilder.toString();
        String closing = "</html>";
        int idx = html.lastIndexOf(closing);
        if (idx >= 0) {
            aBuilder.setLength(idx);
            aBuilder.append("<br>").append(escape(aLine)).append(closing);
        } else {
            if (!aBuilder.isEmpty()) {
                aBuilder.append('\n');
            }
            aBuilder.append(aLine);
        }
    }

    private static String escape(String aText) {
        // Ampersands are replaced first so the ampersands of the entities added next are not
        // escaped again; "a<b" becomes "a&lt;b".
        return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static @Nullable String rawValue(@Nullable DataValueFormatted aDvf) {
        return (aDvf != null) ? aDvf.getFormattedValue() : null;
    }
}
