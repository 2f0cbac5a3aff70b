package net.ralsania.dataviewer.ui.tableview;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.io.Serial;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import lombok.Getter;

import net.ralsania.dataviewer.ui.adapters.MouseAdapterEx;
import net.ralsania.dataviewer.ui.adapters.TableColumnModelAdapterEx;

import org.jspecify.annotations.Nullable;

public final class UITableHeader extends JTableHeader {

    @Serial
    private static final long serialVersionUID = 7402958437629176582L;

    private static final System.Logger LOGGER = System.getLogger(UITableHeader.class.getName());

    /**
     * Cached per-column measurements, keyed by header value. Two columns that share one header
     * value also share one entry.
     */
    private transient final Map<Object, TableColumnProperties> columnProperties = new HashMap<>();

    /**
     * Nesting depth of startColumnUpdate/endColumnUpdate calls; while it is above zero, height
     * recalculation is suppressed.
     */
    private final AtomicInteger inColumnUpdate = new AtomicInteger(0);

    /**
     * A value of -1 means no drop line is drawn; any non-negative x paints a vertical marker at
     * that position.
     */
    private int dropLineX = -1;

    public UITableHeader(TableColumnModel aColumnModel) {
        super(aColumnModel);

        MouseAdapterEx mae = new MouseAdapterEx();
        mae.setMouseClicked(this::handleMouseClicked);
        addMouseListener(mae);

        TableColumnModelAdapterEx tcmae = new TableColumnModelAdapterEx();
        tcmae.setColumnMoved(this::handleColumnMoved);
        tcmae.setColumnRemoved(this::handleColumnRemoved);
        tcmae.setColumnAdded(this::handleColumnAdded);
        tcmae.setColumnMarginChanged(this::handleColumnMargineChanged);
        getColumnModel().addColumnModelListener(tcmae);
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // super.updateUI() runs during the JTableHeader constructor, before the field
        // initialisers, so the map can still be null here.
        if (columnProperties != null)
            columnProperties.clear();
        updateHeaderHeight();
    }

    public void setDropLineX(int aX) {
        if (dropLineX == aX)
            return;
        dropLineX = aX;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics aG) {
        super.paintComponent(aG);
        if (dropLineX < 0)
            return;

        // Drawing on a copy of the Graphics keeps the colour and stroke changes away from the
        // caller's context.
        Graphics2D g2 = (Graphics2D) aG.create();
        try {
            g2.setColor(new Color(224, 57, 57));
            Stroke prev = g2.getStroke();
            g2.setStroke(new BasicStroke(2f));
            g2.drawLine(dropLineX, 0, dropLineX, getHeight());
            g2.setStroke(prev);
        } finally {
            g2.dispose();
        }
    }

    /**
     * Provides information to the header that the next calls will update the
     * columns. This is needed to eliminate unnecessary recalculations of column
     * properties.
     */
    public void startColumnUpdate() {
        inColumnUpdate.incrementAndGet();
    }

    public boolean isColumnUpdate() {
        return inColumnUpdate != null && inColumnUpdate.get() > 0;
    }

    /**
     * Indicates that the column update is finished. The header height get
     * re-calculated.
     */
    public void endColumnUpdate() {
        // Only the outermost end triggers a recalculation; unbalanced extra calls drive the count
        // below zero and also trigger one.
        int res = inColumnUpdate.decrementAndGet();
        if (res <= 0)
            updateHeaderHeight();
    }

    void onHeaderDisplayModeChanged() {
        if (columnProperties != null)
            columnProperties.clear();
        updateHeaderHeight();
    }

    private void handleMouseClicked(MouseEvent aE) {
        if (!getTable().hasFocus())
            getTable().requestFocus();

        if (!SwingUtilities.isLeftMouseButton(aE))
            return;

        var csm = table.getColumnModel().getSelectionModel();
        int column = columnAtPoint(aE.getPoint());
        if (column < 0)
            return;

        // Clicks at the column border area do not change the selection
        var rec = getHeaderRect(column);
        // A click within 5 px of the right edge belongs to the border; a double-click there
        // auto-sizes this column.
        if (rec.x + rec.width < aE.getX() + 5) {
            // Auto-size of this column requested
            if (aE.getClickCount() == 2)
                ((IUiTable) table).autoSizeColumn(column, false);
            return;
        } else if (column > 0 && rec.x > aE.getX() - 5) {
            // Auto-size of the previous column requested
            if (aE.getClickCount() == 2)
                ((IUiTable) table).autoSizeColumn(column - 1, false);
            return;
        }

        // select all rows
        if (table.getRowCount() > 0)
            table.setRowSelectionInterval(0, table.getRowCount() - 1);

        // Modify the selection for the columns
        if (aE.isControlDown()) {
            if (table.isColumnSelected(column))
                csm.removeSelectionInterval(column, column);
            else
                csm.addSelectionInterval(column, column);
        } else if (aE.isShiftDown()) {
            if (table instanceof UiTable ut && ut.isCompositeSubtable())
                return; // Do not allow multiple column selections on composite sub-tables
            // Shift extends the selection from the lead index, as in a list; this can be -1 if
            // nothing was selected before.
            int lsi = csm.getLeadSelectionIndex();
            csm.setSelectionInterval(lsi, column);
        } else {
            csm.setSelectionInterval(column, column);
        }
    }

    private void handleColumnMoved(TableColumnModelEvent aEvent) {
        if (columnProperties != null)
            columnProperties.values().stream()
                    .filter(p -> p.getViewIndex() == aEvent.getFromIndex())
                    .forEach(p -> p.viewIndex = aEvent.getToIndex());
    }

    private void handleColumnRemoved(TableColumnModelEvent aEvent) {
        // During a bulk update the entries are kept, because the same columns are usually re-added
        // and cleanColumnProperties drops any leftovers.
        if (!isColumnUpdate())
            // Remove the column properties from the header when a physical column was removed from the model
            columnProperties.values().stream()
                    .filter(p -> p.getViewIndex() == aEvent.getFromIndex())
                    .findAny().map(TableColumnProperties::getHeaderValue)
                    .ifPresent(columnProperties::remove);
    }

    private void handleColumnAdded(TableColumnModelEvent aEvent) {
        updateHeaderHeight();
    }

    private void handleColumnMargineChanged(ChangeEvent aEvent) {
        updateHeaderHeight();
    }

    private void recalculateColumnProperties(int aColumnIndex) {
        long start = System.currentTimeMillis();
        TableColumn c = getColumnModel().getColumn(aColumnIndex);
        Object headerVal = c.getHeaderValue();

        // If the matching column properties exists and up to date - we can skip
        // the remaining code and return immediately
        var oldProps = columnProperties.get(headerVal);
        // Identity comparison on the header value; a width change alone makes the entry stale and
        // forces the renderer to measure again.
        if (oldProps != null && oldProps.headerValue == headerVal && oldProps.width == c.getWidth()) {
            oldProps.viewIndex = aColumnIndex;
            return;
        }

        TableCellRenderer renderer = c.getHeaderRenderer();
        if (renderer == null)
            renderer = getDefaultRenderer();
        // Row -1 tells the renderer this is a header cell; only its preferred height is used.
        Component comp = renderer.getTableCellRendererComponent(table, headerVal, false, false, -1, aColumnIndex);
        long end = System.currentTimeMillis();
        LOGGER.log(System.Logger.Level.TRACE, "Re-calculated column properties for column {0} in {1}.", aColumnIndex,
                Long.valueOf(end - start));

        // Calculate and store new properties of the column
        var tcp = new TableColumnProperties();
        tcp.headerValue = headerVal;
        tcp.viewIndex = aColumnIndex;
        tcp.height = comp.getPreferredSize().height;
        tcp.width = c.getWidth();
        columnProperties.put(headerVal, tcp);
    }

    private boolean isColumnPropertiesValid(int aColumnIndex) {
        var tcm = getColumnModel();
        if (tcm == null)
            return true;
        TableColumn c = tcm.getColumn(aColumnIndex);
        Object headerVal = c.getHeaderValue();
        var tcp = columnProperties.get(headerVal);
        if (tcp == null)
            return false;
        if (tcp.headerValue != headerVal)
            return false;
        // Compare if up-to-date
        return tcp.width == c.getWidth() && tcp.viewIndex == aColumnIndex;
    }

    /**
     * Remove the info for columns which no longer exists in the column model.
     */
    private void cleanColumnProperties() {
        var tcm = getColumnModel();
        Set<Object> cols = new HashSet<>();
        cols.addAll(IntStream.range(0, tcm.getColumnCount())
                .mapToObj(tcm::getColumn)
                .map(TableColumn::getHeaderValue).toList());
        List<Object> outdatedCols = columnProperties.keySet().stream()
                .filter(c -> !cols.contains(c)).toList();
        outdatedCols.forEach(columnProperties::remove);
    }

    private void updateColumnProperties() {
        var tcm = getColumnModel();
        if (tcm == null)
            // No column model attached, we can leave
            return;
        if (columnProperties == null)
            // This happens probably because updateUI was triggered during
            // construction. We can leave.
            return;
        // Remove all outdated TableColumnProperties if their headerValue does
        // not exists in the column model anymore.
        cleanColumnProperties();
        // Check for new and outdated columns
        IntStream.range(0, tcm.getColumnCount())
                .filter(i -> !isColumnPropertiesValid(i))
                .forEach(this::recalculateColumnProperties);
    }

    void updateHeaderHeight() {
        if (isColumnUpdate())
            // Heights are calculated only once - after the column update: This
            // is a sign that the re-calculation is not needed (because the
            // column sizing function will call the method after the column
            // changes).
            return;
        JTable table = getTable();
        if (table == null)
            return;

        // Update the column properties (if needed). After checking column
        // properties we can estimate the required header height.
        updateColumnProperties();
        // The header height should now be calculated and can be set on the
        // preferred size of the header panel.
        var omax = columnProperties.values().stream()
                .mapToInt(TableColumnProperties::getHeight).max();
        if (omax.isPresent()) {
            // Adds 10 px padding above the tallest header renderer, e.g. a tallest renderer of 18
            // gives a header height of 28.
            int maxHeight = omax.getAsInt() + 10;
            // The height is set only when at least one column is cached; the preferred width
            // follows the total width of the columns.
            setPreferredSize(new Dimension(getColumnModel().getTotalColumnWidth(), maxHeight));
            revalidate();
            repaint();
        }
    }

    private static final class TableColumnProperties {

        @Getter
        private @Nullable Object headerValue;

        @Getter
        private int width = 0;

        @Getter
        private int height = 0;

        @Getter
        private int viewIndex = -1;
    }
}
