package net.ralsania.dataviewer.ui.libview;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreePath;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.dataviewer.ext.ExtensionRegistry;
import net.ralsania.dataviewer.ext.LibraryOpenHook;
import net.ralsania.dataviewer.ui.FeatureGate;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.region.WindowRegistry;
import net.ralsania.dataviewer.ui.widgets.RalsaniaMenu;
import net.ralsania.dataviewer.ui.widgets.RalsaniaPopupMenu;

import org.jspecify.annotations.Nullable;

/**
 * Handles context menu events for the library view tree.
 */
public class ContextMenuHandler implements MouseListener, KeyListener {

    private static final System.Logger LOGGER = System.getLogger(ContextMenuHandler.class.getName());

    /**
     * Processes the mouse event which may allow the dispatcher to issue
     * the context menu, if applicable. The configuration of the context
     * menu depends on the selected object type (library / member).
     */
    public void handleMouseEvent(MouseEvent aEvent) {
        // Platforms raise the popup trigger on press or on release, which is why all three mouse
        // callbacks forward here.
        if (!aEvent.isPopupTrigger())
            return;
        Component cmp = aEvent.getComponent();
        if (cmp instanceof LibraryTree tree) {
            // Move the selection to the right-clicked row before reading it.
            updateSelectionForPopup(tree, aEvent);
            showLibraryTreeContextMenu(tree, aEvent.getPoint());
            // Consuming stops the tree's own handlers from also acting on the popup click.
            aEvent.consume();
        }
    }

    /**
     * Aligns the selection with the right-click target: a click on an unselected
     * row selects it (shift extends the selection, ctrl adds to it), while a click
     * on a selected row keeps the existing selection.
     */
    private static void updateSelectionForPopup(LibraryTree aTree, MouseEvent aEvent) {
        int row = aTree.rowAtPoint(aEvent.getPoint());
        // A right click on an already selected row keeps a multi-row selection intact, and clicks
        // outside any row change nothing.
        if (row < 0 || aTree.isRowSelected(row))
            return;
        ListSelectionModel sm = aTree.getSelectionModel();
        int mods = aEvent.getModifiersEx();
        if ((mods & InputEvent.SHIFT_DOWN_MASK) != 0) {
            int anchor = sm.getAnchorSelectionIndex();
            // Without an anchor, shift-click degrades to selecting just the clicked row.
            if (anchor < 0)
                anchor = row;
            sm.setSelectionInterval(anchor, row);
        } else if ((mods & InputEvent.CTRL_DOWN_MASK) != 0) {
            sm.addSelectionInterval(row, row);
        } else {
            sm.setSelectionInterval(row, row);
        }
    }

    /**
     * Processes the key event which may allow the dispatcher to issue
     * the context menu, if applicable.
     */
    public void handleKeyEvent(KeyEvent aE) {
        // Reacting on release only means a held menu key opens the menu once rather than on every
        // repeat.
        if (aE.getID() != KeyEvent.KEY_RELEASED)
            return;
        // Windows menu key
        if (aE.getKeyCode() == KeyEvent.VK_CONTEXT_MENU && aE.getModifiersEx() == 0) {
            Component cmp = aE.getComponent();
            if (cmp instanceof LibraryTree tree) {
                int vcol = tree.getSelectedColumn();
                int vrow = tree.getSelectedRow();
                Rectangle visibleRec = tree.getVisibleRect();
                Point p;
                // With no selected cell the menu opens at the top-left of the visible area.
                if ((vcol == -1) || (vrow == -1)) {
                    p = visibleRec.getLocation();
                } else {
                    p = tree.getCellRect(vrow, vcol, true).getLocation();
                    // A selected cell scrolled out of view would place the menu off screen, so it
                    // falls back to the visible corner.
                    if (visibleRec.contains(p) == false)
                        p = visibleRec.getLocation();
                }
                showLibraryTreeContextMenu(tree, p);
                aE.consume();
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent aE) {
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
        // Do nothing
    }

    @Override
    public void mouseExited(MouseEvent aE) {
        // Do nothing
    }

    @Override
    public void keyTyped(KeyEvent aE) {
        // Do nothing
    }

    @Override
    public void keyPressed(KeyEvent aE) {
        // Do nothing
    }

    @Override
    public void keyReleased(KeyEvent aE) {
        handleKeyEvent(aE);
    }

    /**
     * Composes the library-view context menu: file-open entries and the actions
     * for the selected column, member or library.
     */
    public void showLibraryTreeContextMenu(LibraryTree aTree, Point aPoint) {
        // The menu's actions all come from the hosting root pane, so a tree outside one cannot
        // show a menu.
        ViewerRootPane vrp = ViewerRootPane.getForOrFirst(aTree)
                .orElseThrow(() -> new IllegalStateException(
                        "LibraryTree is not hosted inside a ViewerRootPane"));
        // Focus moves to the library view first so the actions in the menu apply to it.
        WindowRegistry.get().setFocusTarget(vrp.getLibView());
        RalsaniaPopupMenu cm = new RalsaniaPopupMenu(vrp, vrp.getSelectedTableView(), true);
        // File menu entries with access to opening the library
        RalsaniaMenu openMenu = new RalsaniaMenu("Open Library");
        openMenu.add(vrp.getAction("openLibraryFile"));
        openMenu.add(vrp.getAction("openLibraryFolder"));
        openMenu.add(vrp.getAction("openLibraryURL"));
        for (Action a : vrp.getExtensions().slotActions("file.openLibrary.extensions"))
            openMenu.add(a);
        cm.add(openMenu);
        cm.addSeparator();

        IDataTableLibraryRef selectedLib = selectedLibrary(aTree);
        ILibraryMemberRef selectedMember = selectedMember(aTree);
        DataTableColumnMeta selectedColumn = selectedColumn(aTree);
        // Column beats member beats library: the most specific selected object decides the menu,
        // even though a column also has a library on its path.
        if (selectedColumn != null) {
            cm.add(vrp.getAction("openAttachedFormat"));
        } else if (selectedMember != null) {
            cm.add(vrp.getAction("openMember"));
            cm.add(vrp.getAction("openMemberWithProperties"));
            cm.addSeparator();
            // add actions for that specific member
            cm.add(vrp.getAction("openInEditor"));
            cm.addSeparator();
            // The validation report entry appears only when the member's manager supports the
            // feature; the core check entry is always offered.
            if (FeatureGate.isSupported(selectedMember.getManager(), Feature.VALIDATION_REPORTS))
                cm.add(vrp.getAction("showValidationReport"));
            cm.add(vrp.getAction("runCoreCheck"));
        } else if (selectedLib != null) {
            // add actions for that specific library
            cm.add(vrp.getAction("renameLibrary"));
            cm.add(vrp.getAction("removeLibrary"));
            // Refresh only when a library-open hook offers it for this library
            if (offersRefresh(vrp, selectedLib))
                cm.add(vrp.getAction("refreshLibrary"));
            cm.addSeparator();
            // Lock / Unlock
            IDataTableManager libManager = selectedLib.getManager();
            if (FeatureGate.isSupported(libManager, Feature.LIBRARY_MEMORY_LOCK)) {
                // Lock and unlock are mutually exclusive entries chosen from the current lock
                // state.
                if (isLocked(selectedLib)) {
                    cm.add(vrp.getAction("unlockLibraryInMemory"));
                } else {
                    cm.add(vrp.getAction("lockLibraryInMemory"));
                }
            }
            cm.addSeparator();
            // query entry is library specific
            cm.add(vrp.getAction("sqlQuery"));
            cm.addSeparator();
            // Validation controls for the library
            cm.add(vrp.getAction("addValidationReport"));
            if (FeatureGate.isSupported(libManager, Feature.VALIDATION_REPORTS))
                cm.add(vrp.getAction("showValidationReport"));
            cm.add(vrp.getAction("runCoreCheck"));
            // Define validation needs both the feature flag and the manager's per-library
            // confirmation.
            if (FeatureGate.isSupported(libManager, Feature.DEFINE_CHECK)
                    && libManager.supportsDefineCheck(selectedLib))
                cm.add(vrp.getAction("validateDefine"));
        }
        cm.show(aTree, aPoint.x, aPoint.y);
    }

    /** The library the current selection belongs to (the nearest library on its path), or null. */
    @Nullable
    private static IDataTableLibraryRef selectedLibrary(LibraryTree aTree) {
        // Walks from the selected node up to the root, so a member or column selection still
        // yields its enclosing library.
        for (TreePath path = selectedPath(aTree); path != null; path = path.getParentPath()) {
            Object bean = ((CachingNode) path.getLastPathComponent()).getBean();
            if (bean instanceof IDataTableLibraryRef lib)
                return lib;
        }
        return null;
    }

    /** The member the current selection belongs to, or null. */
    @Nullable
    private static ILibraryMemberRef selectedMember(LibraryTree aTree) {
        TreePath path = selectedPath(aTree);
        if (path == null)
            return null;
        Object bean = ((CachingNode) path.getLastPathComponent()).getBean();
        return bean instanceof ILibraryMemberRef m ? m : null;
    }

    /** The column the current selection belongs to, or null. */
    @Nullable
    private static DataTableColumnMeta selectedColumn(LibraryTree aTree) {
        TreePath path = selectedPath(aTree);
        if (path == null)
            return null;
        Object bean = ((CachingNode) path.getLastPathComponent()).getBean();
        return bean instanceof DataTableColumnMeta m ? m : null;
    }

    @Nullable
    private static TreePath selectedPath(LibraryTree aTree) {
        int row = aTree.getSelectedRow();
        // Only the lead selected row is considered; other rows of a multi-selection do not affect
        // the menu.
        return row < 0 ? null : aTree.getPathForRow(row);
    }

    /** Whether {@code aLib} is locked in memory; an unreadable lock state counts as unlocked. */
    private static boolean isLocked(IDataTableLibraryRef aLib) {
        try {
            return aLib.getManager().isLibraryMemoryLocked(aLib);
        } catch (IOException ex) {
            LOGGER.log(System.Logger.Level.WARNING, ex.getMessage(), ex);
            // Treating a failed read as unlocked means the menu then offers lock rather than
            // unlock.
            return false;
        }
    }

    /** Whether any registered library-open hook offers a refresh for {@code aLibrary}. */
    private static boolean offersRefresh(ViewerRootPane aPane, IDataTableLibraryRef aLibrary) {
        for (LibraryOpenHook h : aPane.getExtensions().libraryHooks()) {
            // The first hook that answers yes is enough; later hooks are not asked.
            if (ExtensionRegistry.hookAnswers(() -> h.offersRefresh(aLibrary)))
                return true;
        }
        return false;
    }

}
