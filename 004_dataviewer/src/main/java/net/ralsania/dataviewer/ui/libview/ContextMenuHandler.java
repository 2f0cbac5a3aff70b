package net.ralsania.dataviewer.ui.libview;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;

import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreePath;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.widgets.RalsaniaMenu;

import org.jspecify.annotations.Nullable;

/**
 * Utility code for preparing the context menu of the library tree.
 */
public class ContextMenuHandler implements MouseListener, KeyListener
{
    private static final Logger LOGGER = System.getLogger(ContextMenuHandler.class.getName());

    /**
     * Handle mouse events that might trigger a popup menu.
     *
     * @param aEvent the mouse event
     */
    public void handleMouseEvent(MouseEvent aEvent)
    {
        // Popup triggers arrive on press on some platforms and on release on others, so all three
        // mouse callbacks forward here and only the trigger event goes on.
        if (!aEvent.isPopupTrigger()) {
            return;
        }

        Component cmp = aEvent.getComponent();
        // Events from any other component are ignored and left unconsumed.
        if (cmp instanceof LibraryTree tree) {
            updateSelectionForPopup(tree, aEvent);
            showLibraryTreeContextMenu(tree, aEvent.getPoint());
            aEvent.consume();
        }
    }

    /**
     * Before opening a popup-menu, the clicked row have to also be selected
     * (if it is not already selected).
     * Otherwise, one gets the strange result, that you right-click on an item and
     * a popup-menu for a different item gets opened.
     *
     * @param aTree the tree the popup is opened for
     * @param aEvent the mouse event triggering the popup
     */
    private static void updateSelectionForPopup(LibraryTree aTree, MouseEvent aEvent)
    {
        // A click outside every row, or on a row already selected, keeps the current selection so
        // the menu acts on all of it.
        int row = aTree.rowAtPoint(aEvent.getPoint());
        if (row < 0 || aTree.isRowSelected(row)) {
            return;
        }

        ListSelectionModel sm = aTree.getSelectionModel();
        int mods = aEvent.getModifiersEx();
        // Shift extends from the anchor; with no anchor yet, only the clicked row is selected.
        if ((mods & MouseEvent.SHIFT_DOWN_MASK) != 0) {
            int anchor = sm.getAnchorSelectionIndex();
            if (anchor < 0) {
                anchor = row;
            }
            sm.setSelectionInterval(anchor, row);
        } else if ((mods & MouseEvent.CTRL_DOWN_MASK) != 0) {
            // Ctrl adds the clicked row and keeps the rest of the selection.
            sm.addSelectionInterval(row, row);
        } else {
            sm.setSelectionInterval(row, row);
        }
    }

    /**
     * Handle key events that might trigger a popup menu.
     *
     * @param aE the key event
     */
    public void handleKeyEvent(KeyEvent aE)
    {
        // Reacts only to the release, so one press of the menu key opens one popup.
        if (aE.getID() != KeyEvent.KEY_RELEASED) {
            return;
        }
        // Only the bare context-menu key counts; any modifier held suppresses the popup.
        if (aE.getKeyCode() == KeyEvent.VK_CONTEXT_MENU && aE.getModifiersEx() == 0) {
            Component cmp = aE.getComponent();
            if (cmp instanceof LibraryTree tree) {
                int vcol = tree.getSelectedColumn();
                int vrow = tree.getSelectedRow();
                Rectangle visibleRec = tree.getVisibleRect();
                if (vcol == -1 || vrow == -1) {
                    // No cell selected, show context menu on the top-left corner of the visible area
                    showLibraryTreeContextMenu(tree, visibleRec.getLocation());
                } else {
                    // Uses the lead selected row and column; the cell rectangle includes spacing
                    // because of the true argument.
                    Point p = tree.getCellRect(vrow, vcol, true).getLocation();
                    if (!visibleRec.contains(p)) {
                        // If selected cell that is out of the visible area, popup context menu on top-left corner
                        p = visibleRec.getLocation();
                    }
                    showLibraryTreeContextMenu(tree, p);
                }
                aE.consume();
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent aE)
    {
        handleMouseEvent(aE);
    }

    @Override
    public void mousePressed(MouseEvent aE)
    {
        handleMouseEvent(aE);
    }

    @Override
    public void mouseReleased(MouseEvent aE)
    {
        handleMouseEvent(aE);
    }

    @Override
    public void mouseEntered(MouseEvent aE)
    {
    }

    @Override
    public void mouseExited(MouseEvent aE)
    {
    }

    @Override
    public void keyTyped(KeyEvent aE)
    {
    }

    @Override
    public void keyPressed(KeyEvent aE)
    {
    }

    @Override
    public void keyReleased(KeyEvent aE)
    {
        handleKeyEvent(aE);
    }

    public void showLibraryTreeContextMenu(LibraryTree aTree, Point aPoint)
    {
        // Throws when the tree has no ViewerRootPane to supply the actions.
        ViewerRootPane vrp = (ViewerRootPane) ViewerRootPane.getForOrFirst(aTree)
            .orElseThrow(() -> new IllegalStateException("LibraryTree is not hosted inside a ViewerRootPane"));
        JPopupMenu cm = new JPopupMenu();

        RalsaniaMenu openMenu = new RalsaniaMenu("Open Library");
        openMenu.add(vrp.getAction("openLibraryFile"));
        openMenu.add(vrp.getAction("openLibraryFolder"));
        openMenu.add(vrp.getAction("openLibraryURL"));
        cm.add(openMenu);
        cm.addSeparator();

        IDataTableLibraryRef selectedLib = selectedLibrary(aTree);
        ILibraryMemberRef selectedMember = selectedMember(aTree);
        DataTableColumnMeta selectedColumn = selectedColumn(aTree);
        // The checks run from the most specific selection to the least specific: column, then
        // member, then library. A member selection also resolves a library through its parent
        // path, so the order decides which menu shows.
        if (selectedColumn != null) {
            cm.add(vrp.getAction("openAttachedFormat"));
        } else if (selectedMember != null) {
            cm.add(vrp.getAction("openMember"));
            cm.add(vrp.getAction("openMemberWithProperties"));
            cm.addSeparator();
            cm.add(vrp.getAction("openInEditor"));
            cm.addSeparator();
            if (memberHasFindings(selectedMember)) {
                cm.add(vrp.getAction("showValidationReport"));
            }
            cm.add(vrp.getAction("runCoreCheck"));
        } else if (selectedLib != null) {
            cm.add(vrp.getAction("renameLibrary"));
            cm.add(vrp.getAction("removeLibrary"));
            cm.addSeparator();
            // On an IOException isLocked reports false, so the lock action is offered.
            if (isLocked(selectedLib)) {
                cm.add(vrp.getAction("unlockLibraryInMemory"));
            } else {
                cm.add(vrp.getAction("lockLibraryInMemory"));
            }
            cm.addSeparator();
            cm.add(vrp.getAction("sqlQuery"));
            cm.addSeparator();
            cm.add(vrp.getAction("addValidationReport"));
            // Runs a finding check on every member of the library each time the menu opens.
            if (libraryHasFindings(selectedLib)) {
                cm.add(vrp.getAction("showValidationReport"));
            }
            cm.add(vrp.getAction("runCoreCheck"));
            if (selectedLib.getManager().supportsDefineCheck(selectedLib)) {
                cm.add(vrp.getAction("validateDefine"));
            }
        }

        cm.show(aTree, aPoint.x, aPoint.y);
    }

    /**
     * Get the library reference of the currently selected object or the library containing
     * the selected member. Returns {@code null} if no selection or if the selection does not
     * correspond to a library.
     */
    private static @Nullable IDataTableLibraryRef selectedLibrary(LibraryTree aTree)
    {
        // Walks from the selected node up to the root, returning the nearest library ancestor or
        // the library itself.
        for (TreePath path = selectedPath(aTree); path != null; path = path.getParentPath()) {
            // Every path component is assumed to be a CachingNode; any other node type causes a
            // ClassCastException.
            Object bean = ((CachingNode) path.getLastPathComponent()).getBean();
            if (bean instanceof IDataTableLibraryRef lib) {
                return lib;
            }
        }
        return null;
    }

    /**
     * Get the member reference of the currently selected object. Returns {@code null} if no
     * selection or if the selection does not correspond to a library member.
     */
    private static @Nullable ILibraryMemberRef selectedMember(LibraryTree aTree)
    {
        TreePath path = selectedPath(aTree);
        if (path == null) {
            return null;
        }
        Object bean = ((CachingNode) path.getLastPathComponent()).getBean();
        return bean instanceof ILibraryMemberRef m ? m : null;
    }

    /**
     * Get the column meta data which is selected or {@code null} if no column is selected.
     */
    private static @Nullable DataTableColumnMeta selectedColumn(LibraryTree aTree)
    {
        TreePath path = selectedPath(aTree);
        if (path == null) {
            return null;
        }
        Object bean = ((CachingNode) path.getLastPathComponent()).getBean();
        return bean instanceof DataTableColumnMeta m ? m : null;
    }

    /**
     * Get the selected path or {@code null} if nothing is selected.
     */
    private static @Nullable TreePath selectedPath(LibraryTree aTree)
    {
        int row = aTree.getSelectedRow();
        return row < 0 ? null : aTree.getPathForRow(row);
    }

    private static boolean isLocked(IDataTableLibraryRef aLib)
    {
        try {
            return aLib.getManager().isLibraryMemoryLocked(aLib);
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
            return false;
        }
    }

    private static boolean libraryHasFindings(IDataTableLibraryRef aLib)
    {
        try {
            return aLib.getManager().getLibraryMembers(aLib)
                .anyMatch(ContextMenuHandler::memberHasFindings);
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
            return false;
        }
    }

    private static boolean memberHasFindings(ILibraryMemberRef aMember)
    {
        try {
            return aMember.getManager().hasFinding(aMember);
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
            return false;
        }
    }
}
