/*
 * Shows a lazily loaded library tree in a tree table and turns keyboard, mouse and selection input
 * into actions on the enclosing ViewerRootPane. The constructor wires the key bindings, listeners,
 * renderer and drag support, and addNotify adds the root pane's SQL accelerator once a root pane
 * can be found. Expansion by the user refreshes a node's children through LibraryTreeModel, while
 * expandAndLoad expands without that refresh and hands back the model's loading future instead.
 * Selecting column nodes selects and scrolls the matching columns in visible TableViews whose
 * table URI equals the parent member's URI. A custom TreeTableHacker reads JXTreeTable's private
 * renderer field by reflection so that clicks on the expand handle reach the tree renderer.
 */
package net.ralsania.dataviewer.ui.libview;

import com.jgoodies.common.base.Objects;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.manager.IFormatRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.ActionEnabler;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.adapters.MouseAdapterEx;
import net.ralsania.dataviewer.ui.adapters.TreeExpansionAdapter;
import net.ralsania.dataviewer.ui.tableview.ReportHighlightBus;
import net.ralsania.dataviewer.ui.tableview.TableView;

import org.jdesktop.swingx.JXTree;
import org.jdesktop.swingx.JXTreeTable;
import org.jspecify.annotations.Nullable;

/**
 * Viewer data tree.
 * 
 */
public final class LibraryTree extends JXTreeTable {
	private static final long serialVersionUID = -4353019240676582900L;

	private static final System.Logger LOGGER = System.getLogger(LibraryTree.class.getName());

	/**
	 * Set only after the SQL accelerator has been bound, so later addNotify calls skip the lookup;
	 * while it is false, every addNotify tries again.
	 */
	private boolean sqlAcceleratorBound;

	public LibraryTree() {
		super(new LibraryTreeModel());
		setToolTipText("");
		setTreeCellRenderer(new LibraryTreeCellRenderer());

		InputMap im = getInputMap(JComponent.WHEN_FOCUSED);
		ActionMap am = getActionMap();
		// The menu shortcut mask is Ctrl or Cmd depending on the platform, so one binding serves
		// both.
		int menuMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		// Enter → open with defaults (no properties dialog)
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openSelectedBean");
		// Ctrl/Cmd+Enter → open with properties
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, menuMask), "openSelectedBeanWithProperties");
		// Left/Right arrows move out of / into nodes
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "goOut");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "goInto");

		// Remove the default find binding
		am.remove("find");

		// One handler is registered as both mouse and key listener, so the context menu can be
		// opened either way.
		ContextMenuHandler cmh = new ContextMenuHandler();
		addMouseListener(cmh);
		addKeyListener(cmh);

		// These action keys must match the strings put into the input map above, or the key
		// strokes do nothing.
		am.put("openSelectedBean", new SimpleAction().setRunnable(this::openSelectedBean));
		am.put("openSelectedBeanWithProperties", new SimpleAction().setRunnable(this::openSelectedBeanWithProperties));
		am.put("goInto", new SimpleAction().setRunnable(this::actionGoInto));
		am.put("goOut", new SimpleAction().setRunnable(this::actionGoOut));

		MouseAdapterEx ma = new MouseAdapterEx();
		ma.setMouseClicked(this::treeMouseClicked);
		addMouseListener(ma);

		// Any highlight change on the global report bus repaints the whole tree so that
		// highlighted nodes refresh.
		ReportHighlightBus.getInstance().addGlobalListener(this::repaint);

		TreeExpansionAdapter tea = new TreeExpansionAdapter();
		tea.setTreeExpanded(this::handleTreeExpanded);
		addTreeExpansionListener(tea);
		addTreeSelectionListener(this::treeSelectionChanged);

		setDragEnabled(true);
		setTransferHandler(new LibraryTreeTransferHandler());

		// `toggleClickCount = 0` disables double click toggle
		// see BasicTreeUI.constructor, mouseListener.mouseClicked
		setToggleClickCount(0);
	}

	@Override
	public void addNotify() {
		super.addNotify();

		if (sqlAcceleratorBound) {
			return;
		}
		// If no root pane is found or it has no "sqlQuery" action, nothing is bound and the flag
		// stays false for the next attempt.
		ViewerRootPane.getForOrFirst(this).ifPresent(vrp -> {
			Action sql = vrp.getAction("sqlQuery");
			if (sql == null) {
				return;
			}
			Object ks = sql.getValue(Action.ACCELERATOR_KEY);
			// Only an accelerator that is a KeyStroke is bound; any other value leaves the flag
			// unset.
			if (ks instanceof KeyStroke keyStroke) {
				getInputMap(WHEN_FOCUSED).put(keyStroke, "sqlQuery");
				getActionMap().put("sqlQuery", sql);
				sqlAcceleratorBound = true;
			}
		});
	}

	/**
	 * Paths being expanded by expandAndLoad; handleTreeExpanded skips them so that no second
	 * refresh of the children starts.
	 */
	private final transient Set<TreePath> selfLoadingPaths = new HashSet<>();
	/**
	 * Cached reflective handle to JXTreeTable's private renderer field, looked up on first use.
	 */
	private transient @Nullable Field fieldTreeTableCellRenderer;

	public CompletableFuture<Void> expandAndLoad(TreePath aPath) {
		// The expansion listener runs synchronously inside expandPath, so the path must be in the
		// set before that call and is removed in finally even if expansion throws.
		selfLoadingPaths.add(aPath);
		try {
			expandPath(aPath);
		} finally {
			selfLoadingPaths.remove(aPath);
		}
		// Returns the model's future for listing this node's children; the last path component
		// must be a CachingNode.
		return ((LibraryTreeModel) getTreeTableModel()).listChildNodes((CachingNode) aPath.getLastPathComponent());
	}

	private void handleTreeExpanded(TreeExpansionEvent aEvent) {
		if (selfLoadingPaths.contains(aEvent.getPath())) {
			return;
		}
		Object lpc = aEvent.getPath().getLastPathComponent();
		// Only CachingNode paths are refreshed; other node types are expanded without reloading.
		if (lpc instanceof CachingNode cn) {
			((LibraryTreeModel) getTreeTableModel()).updateChildNodes(cn);
		}
	}

	private void actionGoInto() {
		int row = getSelectedRow();
		if (row >= 0) {
			TreePath path = getPathForRow(row);
			if (isExpanded(row)) {
				// For example, if row 3 is expanded and row 4's parent path equals row 3's path,
				// row 4 becomes selected. If row 3 is expanded but has no children, row 4 is a
				// sibling and nothing moves.
				if (getRowCount() > row + 1 && path.equals(getPathForRow(row + 1).getParentPath())) {
					setRowSelectionInterval(row + 1, row + 1);
					scrollRowToVisible(row + 1);
				}
			} else {
				expandPath(path);
			}
		}
	}

	private void actionGoOut() {
		int row = getSelectedRow();
		if (row >= 0) {
			// Collapses an expanded row; otherwise selects the parent row, if the parent has a
			// visible row.
			if (isExpanded(row)) {
				collapsePath(getPathForRow(row));
			} else {
				TreePath parent = getPathForRow(row).getParentPath();
				if (parent != null) {
					int parentRow = getRowForPath(parent);
					if (parentRow >= 0) {
						setRowSelectionInterval(parentRow, parentRow);
						scrollRowToVisible(parentRow);
					}
				}
			}
		}
	}

	void treeMouseClicked(MouseEvent aE) {
		// Only a left double click with a root pane available opens anything, and only on the
		// hierarchical column.
		if (SwingUtilities.isLeftMouseButton(aE) && aE.getClickCount() == 2) {
			Optional<ViewerRootPane> ovrp = ViewerRootPane.getForOrFirst(this);
			if (ovrp.isEmpty()) {
				return;
			}

			int col = columnAtPoint(aE.getPoint());
			if (!isHierarchical(col)) {
				return;
			}

			TreePath tp = getPathForLocation(aE.getX(), aE.getY());
			if (tp == null) {
				return;
			}

			// ignore double clicks on the indent / expand handle area
			int depth = tp.getPathCount() - 1;
			if (!isRootVisible()) {
				--depth;
			}
			TreeCellRenderer tcr = getTreeCellRenderer();
			// The renderer may be wrapped in a DelegatingRenderer; it is unwrapped before the cast
			// to LibraryTreeCellRenderer.
			if (tcr instanceof JXTree.DelegatingRenderer dgr) {
				tcr = dgr.getDelegateRenderer();
			}
			int indent = ((LibraryTreeCellRenderer) tcr).getOpenIcon().getIconWidth();
			int handleEnd = depth * indent + indent;
			int vrow = getRowForPath(tp);
			Rectangle rec = getCellRect(vrow, 0, true);
			if (rec.x + handleEnd > aE.getX()) {
				return;
			}

			CachingNode node = (CachingNode) tp.getLastPathComponent();
			Object bean = node.getBean();
			int mods = aE.getModifiersEx();
			// Holding Ctrl or Meta sets forceDialog, and revealMember receives its negation as the
			// use-defaults flag.
			boolean forceDialog = (mods & InputEvent.CTRL_DOWN_MASK) != 0 || (mods & InputEvent.META_DOWN_MASK) != 0;
			if (bean instanceof ILibraryMemberRef lm) {
				ovrp.get().revealMember(lm, List.of(), !forceDialog);
			} else if (bean instanceof DataTableColumnMeta column && node.getParent() != null
					&& node.getParent().getBean() instanceof ILibraryMemberRef lm) {
				ovrp.get().revealMember(lm, selectedColumnNames(lm, column.getName()), !forceDialog);
			} else if (bean instanceof IFormatRef vfmt) {
				ovrp.get().addTable(vfmt);
			}
		}
	}

	/**
	 * Collects names of columns selected in the tree for sub tree of the given member.
	 * The given column name comes last in result.
	 * 
	 * @param aMember subtree parent 
	 * @param aLead lead column
	 * @return result
	 */
	private List<String> selectedColumnNames(ILibraryMemberRef aMember, String aLead) {
		String uri = aMember.getUri();
		List<String> names = new ArrayList<>();
		// Keeps selected column nodes whose parent member has the same URI, skipping the lead so
		// it appears only once. For selected A, B and C with lead C, the result is [A, B, C].
		for (int row : getSelectedRows()) {
			TreePath p = getPathForRow(row);
			if (p != null && p.getLastPathComponent() instanceof CachingNode n && n.getBean() instanceof DataTableColumnMeta c
					&& n.getParent() != null && n.getParent().getBean() instanceof ILibraryMemberRef m && (Objects.equals(uri, m.getUri())
							&& !c.getName().equals(aLead))) {
				names.add(c.getName());
			}
		}
		names.add(aLead);
		return names;
	}

	void treeSelectionChanged(TreeSelectionEvent aE) {
		// The ActionEnabler is touched before column syncing so that actions depending on the
		// selection are updated.
		ActionEnabler.touch(this);
		// Sync selected columns to the visible TableViews of their members
		List<CachingNode> colNodes = Arrays.stream(getSelectedRows())
				.mapToObj(this::getPathForRow)
				.filter(java.util.Objects::nonNull)
				.map(TreePath::getLastPathComponent)
				.map(CachingNode.class::cast)
				.filter(n -> n.getBean() instanceof DataTableColumnMeta)
				.toList();
		// Collects the URIs of members owning selected columns; only tables with one of these URIs
		// are synced below.
		List<String> memberUris = colNodes.stream()
				.map(CachingNode::getParent)
				.filter(java.util.Objects::nonNull)
				.map(CachingNode::getBean)
				.filter(ILibraryMemberRef.class::isInstance)
				.distinct()
				.map(b -> ((ILibraryMemberRef) b).getUri())
				.toList();
		Stream<TableView> tblViews = ViewerRootPane.visibleTableViews(ViewerRootPane
				.getForOrFirst(this)
				.map(ViewerRootPane::getSelectedViews)
				.orElse(Stream.empty()))
				.filter(v -> {
					URI tblUri = v.getDataTableMeta().getTableURI();
					String uriStr = tblUri != null ? tblUri.toString() : null;
					return tblUri != null && memberUris.contains(uriStr);
				});
		tblViews.forEach(tv -> {
			DataTableMeta dtblm = tv.getDataTableMeta();
			URI tblURI = dtblm.getTableURI();
			String uriStr = tblURI != null ? tblURI.toString() : null;
			// For each matching view, the selected columns are narrowed to that view's table URI
			// and mapped to its columns by name; names the table lacks give null and are dropped.
			List<DataTableColumnMeta> cols = Arrays.stream(getSelectedRows())
					.mapToObj(this::getPathForRow)
					.filter(java.util.Objects::nonNull)
					.map(TreePath::getLastPathComponent)
					.map(CachingNode.class::cast)
					.filter(n -> n.getBean() instanceof DataTableColumnMeta)
					.filter(n -> n.getParent() != null)
					.filter(n -> java.util.Objects.requireNonNull(n.getParent()).getBean() instanceof ILibraryMemberRef)
					.filter(n -> Objects.equals(((ILibraryMemberRef) java.util.Objects.requireNonNull(n.getParent()).getBean()).getUri(), uriStr))
					.map(CachingNode::getBean)
					.map(DataTableColumnMeta.class::cast)
					.map(DataTableColumnMeta::getName)
					.map(dtblm::getOptionalColumn)
					.filter(java.util.Objects::nonNull)
					.toList();
			tv.getController().selectColumns(cols);
		});

		// If lead selection has changed to a column that belongs to an open table, scroll that table too
		int leadRow = getSelectionModel().getLeadSelectionIndex();
		// The lead row is the row most recently added to the selection; -1 means there is none.
		TreePath leadPath = leadRow >= 0 ? getPathForRow(leadRow) : null;
		if (leadPath != null && leadPath.getLastPathComponent() instanceof CachingNode leadNode
				&& leadNode.getBean() instanceof DataTableColumnMeta leadColMeta
				&& leadNode.getParent() != null
				&& leadNode.getParent().getBean() instanceof ILibraryMemberRef leadMember) {
			String leadMemberUri = leadMember.getUri();
			// Only the first visible view showing the lead column's member is scrolled.
			ViewerRootPane.visibleTableViews(ViewerRootPane.getForOrFirst(this)
					.map(ViewerRootPane::getSelectedViews)
					.orElse(Stream.empty()))
					.filter(v -> {
						URI tblUri = v.getDataTableMeta().getTableURI();
						return tblUri != null && leadMemberUri != null && leadMemberUri.equals(tblUri.toString());
					})
					.findFirst()
					.ifPresent(tv -> {
						DataTableColumnMeta col = tv.getDataTableMeta().getOptionalColumn(leadColMeta.getName());
						if (col != null) {
							tv.getController().scrollColumnToVisible(col.getIndex());
						}
					});
		}
	}

	void openSelectedBean() {
		// Default entry point (Enter): preferDefaults = true
		openSelectedBean(true);
	}

	void openSelectedBeanWithProperties() {
		// Secondary (Ctrl/Cmd+Enter): preferDefaults = false
		openSelectedBean(false);
	}

	/**
	 * Uses the first selected row only. Member nodes open as tables and format nodes are added;
	 * column nodes and other beans are ignored here.
	 */
	private void openSelectedBean(boolean aPreferDefaults) {
		Optional<ViewerRootPane> ovrp = ViewerRootPane.getForOrFirst(this);
		if (ovrp.isEmpty()) {
			return;
		}
		int vrow = getSelectedRow();
		if (vrow < 0) {
			return;
		}
		TreePath tp = getPathForRow(vrow);
		Object bean = ((CachingNode) tp.getLastPathComponent()).getBean();
		if (bean instanceof ILibraryMemberRef lm) {
			ovrp.get().addTable(lm, null, aPreferDefaults);
		} else if (bean instanceof IFormatRef vfmt) {
			ovrp.get().addTable(vfmt);
		}
	}

	/**
	 * @return hacker object
	 */
	@Override
	protected TreeTableHacker createTreeTableHacker() {
		// JXTreeTable uses the returned hacker to decide which mouse events go to the tree
		// renderer.
		return new TreeTableHackerExt6();
	}

	/**
	 * @return the {@link JXTreeTable#renderer}
	 */
	public @Nullable JXTree getInternalRenderer() {
		// The field is looked up and made accessible once, then reused. On any exception the error
		// is logged and null is returned, so callers use the default handling.
		try {
			if (fieldTreeTableCellRenderer == null) {
				fieldTreeTableCellRenderer = JXTreeTable.class.getDeclaredField("renderer");
				fieldTreeTableCellRenderer.setAccessible(true);
			}
			return (JXTree) fieldTreeTableCellRenderer.get(this);
		} catch (Exception ex) {
			LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Customize handling of the mouse click on the handle
	 *
	 */
	class TreeTableHackerExt6 extends TreeTableHackerExt5 {
		/**
		 * Builds the event for the tree renderer only when the click is on a non-leaf row's expand
		 * handle in the hierarchical column; otherwise it returns null.
		 */
		@Override
		protected @Nullable MouseEvent getEventForTreeRenderer(MouseEvent aEvent) {
			JXTree renderer = getInternalRenderer();
			if (renderer == null) {
				// Without the internal renderer, the inherited handling is used.
				return super.getEventForTreeRenderer(aEvent);
			}

			Point pt = aEvent.getPoint();

			// to translate the position, we find the target column
			// and the cells row bounds
			int col = columnAtPoint(pt);
			if (col < 0 || !isHierarchical(col)) {
				return null;
			}
			int row = rowAtPoint(pt);
			if (row < 0) {
				return null;
			}
			// check that not leaf
			TreePath path = getPathForRow(row);
			Object node = path.getLastPathComponent();
			// Leaves have no expand handle, so clicks on them produce no event.
			if (getTreeTableModel().isLeaf(node)) {
				return null;
			}

			// make the event local to the cell, and X relative to the
			// tree handle's left edge
			Rectangle cellBounds = getCellRect(row, col, false);
			// x is made relative to the cell so it can be compared with the renderer's row bounds.
			int x = aEvent.getX() - cellBounds.x;
			// find the row bounds in the renderer
			Rectangle nb = renderer.getRowBounds(row);
			int thw = getTreeHandleWidth();
			// In left to right layout the click must lie left of the node and within the handle
			// width of it; a negative width drops the limit. For nb.x = 40 and width 20, x from 21
			// to 39 qualifies. Right to left layout mirrors this on the right edge.
			if (getComponentOrientation().isLeftToRight() ? (x < nb.x)
					&& ((thw < 0)
							|| (x > nb.x - thw))
					: (x > nb.x + nb.width)
							&& ((thw < 0)
									|| (x < nb.x
											+ nb.width + thw))) {
				int modifiers = aEvent.getModifiers();
				// The new event targets the renderer with the cell-local x, the original y and
				// click count, and is never a popup trigger.
				return new MouseEvent(renderer, aEvent.getID(), aEvent.getWhen(), modifiers,
						x, aEvent.getY(), aEvent.getXOnScreen(),
						aEvent.getYOnScreen(), aEvent.getClickCount(), false,
						aEvent.getButton());
			}
			return null;
		}

	}
}// LibraryTree
