/*
 * Turns popup mouse gestures and the context-menu key on one panel table of a composite table into
 * calls on a ContextMenuPresenter. Each case maps the local view column to a model column through
 * the panel table, then to a global view column through the composite. It also looks up the
 * column's metadata from the composite's model, using -1 and null when no column applies. Cell
 * requests carry the row and are consumed; header requests carry only the column.
 */
package net.ralsania.dataviewer.ui.tableview;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTable;

import net.ralsania.datatable.DataTableColumnMeta;

/**
 * Listener on a {@link JTable} (and its {@link UITableHeader}) that forwards popup
 * triggers and the context-menu key to the {@link ContextMenuPresenter} — once for
 * cell clicks, once for header clicks, with global view column indices.
 */
public class ContextMenuHandler implements MouseListener, KeyListener {

    private final JTable target;
    private final IUiTable composite;
    private final ContextMenuPresenter presenter;

    public ContextMenuHandler(JTable aTarget, IUiTable aComposite, ContextMenuPresenter aPresenter) {
        this.target = aTarget;
        this.composite = aComposite;
        this.presenter = aPresenter;
    }

    private void handleMouseEvent(MouseEvent aEvent) {
        if (!aEvent.isPopupTrigger()) {
            return;
        }
        Component cmp = aEvent.getComponent();
        Point p = aEvent.getPoint();
        if (cmp == this.target) {
            int localCol = this.target.columnAtPoint(p);
            int vRow = this.target.rowAtPoint(p);
            // globale View-Column-Index aus dem Maus-Punkt
            int mCol = localCol >= 0 ? this.target.convertColumnIndexToModel(localCol) : -1;
            int globalCol = mCol >= 0 ? this.composite.convertColumnIndexToView(mCol) : -1;
            DataTableColumnMeta col = (mCol >= 0) ? this.composite.getModel().getColumn(mCol) : null;
            this.presenter.showCellContextMenu(this.composite, this.target, p, globalCol, vRow, col);
            aEvent.consume();
        } else if (cmp instanceof UITableHeader th) {
            // Header: col = global View-Index via X-Position
            int localCol = this.target.columnAtPoint(new Point(p.x, 0));
            int mCol = localCol >= 0 ? this.target.convertColumnIndexToModel(localCol) : -1;
            int globalCol = mCol >= 0 ? this.composite.convertColumnIndexToView(mCol) : -1;
            DataTableColumnMeta col = (mCol >= 0) ? this.composite.getModel().getColumn(mCol) : null;
            this.presenter.showHeaderContextMenu(this.composite, th, p, globalCol, col);
        }
    }

    private void handleKeyEvent(KeyEvent aE) {
        // Only the key's release acts, and only with no modifier held.
        if (aE.getID() != KeyEvent.KEY_RELEASED) {
            return;
        }
        if (aE.getKeyCode() == KeyEvent.VK_CONTEXT_MENU && aE.getModifiersEx() == 0) {
            int localCol = this.target.getSelectedColumn();
            int vRow = this.target.getSelectedRow();
            Rectangle visibleRec = this.target.getVisibleRect();
            Point at;
            // The menu goes to the top-left corner of the selected cell if that corner is in view.
            // Otherwise it goes to the top-left of the visible area, which is also used when no
            // cell is selected.
            if (localCol >= 0 && vRow >= 0) {
                at = this.target.getCellRect(vRow, localCol, true).getLocation();
                if (!visibleRec.contains(at)) {
                    at = visibleRec.getLocation();
                }
            } else {
                at = visibleRec.getLocation();
            }
            int mCol = localCol >= 0 ? this.target.convertColumnIndexToModel(localCol) : -1;
            int globalCol = mCol >= 0 ? this.composite.convertColumnIndexToView(mCol) : -1;
            DataTableColumnMeta col = (mCol >= 0) ? this.composite.getModel().getColumn(mCol) : null;
            this.presenter.showCellContextMenu(this.composite, this.target, at, globalCol, vRow, col);
            aE.consume();
        }
    }

    @Override
    public void mouseClicked(MouseEvent aE) {
        // Pressed, released and clicked all route here because platforms differ on which of them
        // carries the popup trigger; the check inside returns early for the others.
        handleMouseEvent(aE);
    }

    @Override
    public void mousePressed(MouseEvent aE) {
        handleMouseEvent(aE);
    }

    @Override
    public void mouseReleased(MouseEvent aE) {
        handleMouseEvent(aE);
    }

    @Override
    public void mouseEntered(MouseEvent aE) {
        // Nothing to do
    }

    @Override
    public void mouseExited(MouseEvent aE) {
        // Nothing to do
    }

    @Override
    public void keyTyped(KeyEvent aE) {
        // Nothing to do
    }

    @Override
    public void keyPressed(KeyEvent aE) {
        // Nothing to do
    }

    @Override
    public void keyReleased(KeyEvent aE) {
        handleKeyEvent(aE);
    }
}
