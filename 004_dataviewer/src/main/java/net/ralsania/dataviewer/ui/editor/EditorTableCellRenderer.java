package net.ralsania.dataviewer.ui.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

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
 * Renders table cells with edit / add-row / delete-row indicators for the editor view.
 * Subclasses {@link UiTableCellRenderer} and adds, based on the
 * {@link EditableAsyncUiTableModel}'s {@link EditLayer}:
 * <ul>
 *   <li>a zebra-striped tint for edited cells and added columns,</li>
 *   <li>otherwise a zebra-striped tint for added rows,</li>
 *   <li>a strike-through line for deleted rows.</li>
 * </ul>
 * Selected cells keep the standard selection background.
 */
public class EditorTableCellRenderer extends UiTableCellRenderer {
  private static final long serialVersionUID = 4830212872185198340L;

  /**
   * Shown in tooltips when the original or default value is null.
   */
  private static final String MSG_EMPTY = "(empty)";
  /**
   * Colors come from UIManager in updateUI, so they follow theme changes; any of them may be null
   * when the look and feel does not define the key.
   */
  private Color editBg;
  private Color editBgAlt;
  private Color addedBg;
  private Color addedBgAlt;
  private Color deletedFg;

  // Per-paint state populated in getTableCellRendererComponent; consumed in paintComponent and the tooltip.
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
    editBg = UIManager.getColor("Diff.changedBackground");
    editBgAlt = UIManager.getColor("Diff.changedBackgroundAlt");
    addedBg = UIManager.getColor("Diff.addedBackground");
    addedBgAlt = UIManager.getColor("Diff.addedBackgroundAlt");
    deletedFg = UIManager.getColor("Diff.removedForeground");
  }

  @Override
  public Component getTableCellRendererComponent(
    JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) {
    Component c = super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn);
    // Renderer instances are shared across cells, so all per-cell state is reset before any early
    // return.
    rowDeleted = false;
    rowAdded = false;
    cellEdited = false;
    columnAdded = false;
    selected = aIsSelected;
    currentEdit = null;
    addedColumnDefault = null;

    // The cast assumes the renderer is installed only on IUiTable tables.
    IUiTable ut = (IUiTable) aTable;
    IUiTableModel model = ut.getModel();
    if (!(model instanceof EditableAsyncUiTableModel edm)) return c;
    EditLayer layer = edm.getEditLayer();
    int mrow = ut.convertRowIndexToModel(aRow);
    int mcol = ut.convertColumnIndexToModel(aColumn);
    long realRow = edm.getRealRowIndexSync(mrow);
    if (realRow < 0) return c;            // defensive

    rowDeleted = layer.isRowDeleted(realRow);
    rowAdded   = layer.isRowAdded(realRow);
    columnAdded = layer.isAddedColumn(mcol);
    String origCol = layer.getOriginalColumnNameForViewColumn(mcol);
    currentEdit = layer.getCellEdit(realRow, origCol);
    cellEdited = currentEdit != null;
    if (columnAdded) {
      AddedColumn ac = layer.getAddedColumn(mcol);
      addedColumnDefault = (ac != null) ? ac.defaultValue() : null;
    }

    // Tint cells unless something else already takes priority (cell-edit / added column).
    // Selection wins outright.
    if (!aIsSelected && !columnAdded && !cellEdited) {
      if (rowAdded && addedBg != null) {
        setBackground(aRow % 2 == 0 ? addedBg : addedBgAlt);
      }
    }
    else if (!aIsSelected && (columnAdded || cellEdited)) {
      // Unlike the added-row branch, this one has no null check on editBg.
      setBackground(aRow % 2 == 0 ? editBg : editBgAlt);
    }
    return c;
  }

  @Override
  protected void paintComponent(Graphics aG) {
    super.paintComponent(aG);
    // The strike-through is drawn over the normal cell, so the text stays readable under the line.
    if (!rowDeleted) return;
    // Draws on a copy of the Graphics, so stroke and color changes do not carry over to later
    // cells.
    Graphics2D g2 = (Graphics2D) aG.create();
    try {
      int w = getWidth();
      int h = getHeight();
      Color line = selected
        ? UIManager.getColor("Table.selectionForeground")
        : deletedFg;
      g2.setColor(line);
      g2.setStroke(new BasicStroke(1.5f));
      int y = h / 2;
      // Inset ~4 px from each edge for visual breathing room.
      g2.drawLine(4, y, w - 4, y);
    }
    finally {
      g2.dispose();
    }
  }

  @Override
  public @Nullable String getToolTipText(MouseEvent aEvent) {
    String base = super.getToolTipText(aEvent);    // keep column metadata annotations intact
    // Depends on the flags set by the last render, so it is correct only for the cell just painted
    // for this mouse position.
    if (!cellEdited && !rowDeleted && !rowAdded && !columnAdded) return base;

    StringBuilder sb = new StringBuilder();
    if (base != null) sb.append(base);

    // Column-add or cell-edit contributes one line, row-add / row-del another;
    // multiple lines stack inside one HTML block.
    if (columnAdded) {
      String def = formatAddedDefault();
      if (cellEdited) {
        insertIntoHtml(sb, "Added column — previous value: "
          + (def != null ? def : MSG_EMPTY));
      }
      else {
        insertIntoHtml(sb, "Added column — default value: "
          + (def != null ? def : MSG_EMPTY));
      }
    }
    else if (cellEdited && currentEdit != null) {
      String orig = formatOriginal(currentEdit);
      insertIntoHtml(sb, "Previous value: "
        + (orig != null ? orig : MSG_EMPTY));
    }
    if (rowAdded && rowDeleted) {
      insertIntoHtml(sb, "Row added, marked for deletion — will be excluded from export");
    }
    else if (rowAdded) {
      insertIntoHtml(sb, "Row added");
    }
    else if (rowDeleted) {
      insertIntoHtml(sb, "Row marked for deletion — will be excluded from export");
    }
    // When there is no base tooltip but a flag is set, sb holds the plain-text lines.
    return sb.isEmpty() ? base : sb.toString();
  }

  private @Nullable String formatAddedDefault() {
    if (addedColumnDefault == null) return null;
    return addedColumnDefault.getValueAsString();
  }

  private @Nullable String formatOriginal(CellEdit aEdit) {
    if (aEdit.originalValue() == null) return null;
    return aEdit.originalValue().getValueAsString();
  }

  /**
   * Inserts {@code aLine} as a new line in the tooltip; if {@code aBuilder} already wraps a
   * full HTML document, the line is added before the final {@code </html>} so the result is
   * still valid HTML. For plain-text tooltips, the line is appended on a fresh line.
   */
  private static void insertIntoHtml(StringBuilder aBuilder, String aLine) {
    // Works only on a whole-document HTML tooltip; other text is treated as plain and joined with
    // newlines.
    String html = aBuilder.toString();
    String closing = "</html>";
    int idx = html.lastIndexOf(closing);
    if (idx >= 0) {
      aBuilder.setLength(idx);
      // The line is escaped only in the HTML path, where a literal '<' or '&' would otherwise be
      // read as markup.
      aBuilder.append("<br>").append(escape(aLine)).append(closing);
    }
    else {
      if (!aBuilder.isEmpty()) aBuilder.append('\n');
      aBuilder.append(aLine);
    }
  }

  private static String escape(String aText) {
    return aText
      .replace("&", "&amp;")
      .replace("<", "&lt;")
      .replace(">", "&gt;");
  }

  @SuppressWarnings("unused")
  private static @Nullable String rawValue(@Nullable DataValueFormatted aDvf) {
    return aDvf != null ? aDvf.getFormattedValue() : null;
  }

}
