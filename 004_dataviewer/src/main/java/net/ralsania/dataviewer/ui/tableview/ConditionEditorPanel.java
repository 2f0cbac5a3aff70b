/*
 * Provides a Swing panel for editing a table filter as a tree of conditions. The left side lists
 * conditions from other open table tabs and from memorized filters, and they can be dragged into
 * the editor. The right side shows a JTree over ConditionTreeModel, whose ConditionTreeNode
 * objects keep leaf conditions and rebuild stacked conditions on demand. Key-bound actions add,
 * edit or remove nodes, and each change swaps nodes in the model and fires tree events.
 * getCondition turns the node tree back into an ICondition. Value-selection editing first builds
 * its data on a background executor, then shows its dialog through AWTExecutor.E.
 */
package net.ralsania.dataviewer.ui.tableview;

import com.jgoodies.common.base.Objects;
import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import lombok.Getter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.condition.ConcatOperator;
import net.ralsania.datatable.condition.ConditionBuilder;
import net.ralsania.datatable.condition.ConditionIn;
import net.ralsania.datatable.condition.ConditionOperator;
import net.ralsania.datatable.condition.ConditionParser;
import net.ralsania.datatable.condition.ConditionSimple;
import net.ralsania.datatable.condition.ConditionStacked;
import net.ralsania.datatable.condition.ConditionTrue;
import net.ralsania.datatable.condition.FilterByInSupport;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.DataValueVariable;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.adapters.MouseAdapterEx;
import net.ralsania.dataviewer.ui.beans.MemorizedFilters;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jspecify.annotations.Nullable;

public class ConditionEditorPanel extends JPanel {

	private static final System.Logger LOGGER = System.getLogger(ConditionEditorPanel.class.getName());

	private static final long serialVersionUID = -3442512314621498904L;

	/**
	 * Uses the JVM-local object reference MIME type, so a dragged ICondition is handed over as the
	 * same object reference inside this JVM rather than being serialized.
	 */
	private static final DataFlavor CONDITION_FLAVOR;

	static {
		try {
			CONDITION_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref;class=net.ralsania.datatable.condition.ICondition");
		}
		catch(ClassNotFoundException ex) {
			// A ClassNotFoundException here makes the class fail to initialize; later uses of the
			// class then fail instead of running without a flavor.
			throw new ExceptionInInitializerError(ex);
		}
	}

	@Getter
	private JTree conditionTree;

	@Getter
	private ConditionTreeModel model;

	@Getter
	private transient TableViewController controller;

	private JTree sourceTree;

	/**
	 * Set by the ancestor listener once the panel leaves its window, and never reset afterwards.
	 * It is volatile so that write is visible to whatever thread runs showValueSelectionDialog.
	 */
	private volatile boolean aborted;

	/**
	 * The root of the editor tree must always be a stack node with a child list. A TRUE or null
	 * condition becomes an empty AND stack, and any single non-stacked condition is wrapped in an
	 * AND stack. Without this, addCondition and drops onto the root would have no child list to
	 * add to.
	 */
	public ConditionEditorPanel(TableViewController aController) {
		controller = aController;
		ICondition cond = controller.getCondition();
		if(Objects.equals(cond, ConditionTrue.TRUE)) {
			cond = null;
		}
		if(cond == null) {
			cond = ConditionStacked.builder()
					.operator(ConcatOperator.AND)
					.conditions()
					.build();
		}
		else if(!(cond instanceof ConditionStacked)) {
			cond = ConditionStacked.builder()
					.operator(ConcatOperator.AND)
					.addConditions(cond)
					.build();
		}
		// The ConditionTreeNode constructor walks nested stacks recursively, so the whole tree of
		// nodes exists before the JTree sees the model.
		model = new ConditionTreeModel(new ConditionTreeNode(null, cond));

		conditionTree = new JTree(model);
		conditionTree.setShowsRootHandles(true);
		JScrollPane scp = new JScrollPane(conditionTree);
		scp.setMinimumSize(new Dimension(300, 200));

		// With DropMode.ON the drop location is the path of an existing node, and
		// ConditionDropHandler uses that node as its target.
		conditionTree.setDropMode(DropMode.ON);
		conditionTree.setTransferHandler(new ConditionDropHandler());

		MouseAdapterEx mae = new MouseAdapterEx();
		mae.setMouseClicked(this::handleMouseClicked);
		conditionTree.addMouseListener(mae);

		conditionTree.addTreeWillExpandListener(new TreeWillExpandListener() {
			@Override
			public void treeWillExpand(TreeExpansionEvent aEvent) throws ExpandVetoException {
				// OK
			}

			// Every collapse is vetoed, so a branch stays open once it has been expanded;
			// expanding is still allowed.
			@Override
			public void treeWillCollapse(TreeExpansionEvent aEvent) throws ExpandVetoException {
				throw new ExpandVetoException(aEvent);
			}
		});

		// Each accelerator is added only to the tree's own input map in registerActions, so the
		// keys work only while the condition tree has focus.
		SimpleAction addCondition = new SimpleAction()
				.setActionCommandKey("addCondition")
				.setName("Add Condition")
				.setIconName("add")
				.setAcceleratorKey(KeyEvent.VK_PLUS, 0)
				.setToolTip("Add a new Condition at the selected position.")
				.setRunnable(this::addCondition);

		SimpleAction editCondition = new SimpleAction()
				.setActionCommandKey("editCondition")
				.setName("Edit Condition")
				.setIconName("filter_edit")
				.setAcceleratorKey(KeyEvent.VK_E, 0)
				.setToolTip("Edit the selected Condition. For EQ/NE/IN/NOT_IN leafs this opens a value-selection dialog; otherwise the text editor.")
				.setRunnable(this::editCondition);

		SimpleAction editConditionText = new SimpleAction()
				.setActionCommandKey("editConditionText")
				.setName("Edit as Text")
				.setIconName("editor")
				.setAcceleratorKey(KeyEvent.VK_E, InputEvent.SHIFT_DOWN_MASK)
				.setToolTip("Edit the selected Condition as free-form text.")
				.setRunnable(this::editConditionAsText);

		SimpleAction removeCondition = new SimpleAction()
				.setActionCommandKey("removeCondition")
				.setName("Remove Condition")
				.setIconName("remove")
				.setAcceleratorKey(KeyEvent.VK_DELETE, 0)
				.setToolTip("Remove the selected Condition")
				.setRunnable(this::removeCondition);

		registerActions(
				addCondition,
				editCondition,
				editConditionText,
				removeCondition);

		// btnAdd and btnEditText hold the two edit actions and sit side by side in editPairPanel.
		// btnEdit holds the add action and btnDelete holds the remove action.
		JButton btnAdd = new JButton(editCondition);
		JButton btnEdit = new JButton(addCondition);
		JButton btnEditText = new JButton(editConditionText);
		JButton btnDelete = new JButton(removeCondition);
		btnAdd.setHideActionText(true);
		btnEdit.setHideActionText(true);
		btnDelete.setHideActionText(true);
		btnEditText.setHideActionText(true);

		// Group the two edit modes visually.
		JPanel editPairPanel = new JPanel(new GridLayout(1, 2, 0, 0));
		editPairPanel.add(btnAdd);
		editPairPanel.add(btnEditText);

		JPanel editorPanel = new JPanel();
		// The tree sits in column 2 and the buttons in column 4. The odd rows 4, 6 and 8 hold the
		// buttons, and the two growing rows 2 and 10 take any extra height.
		FormLayout layout = new FormLayout(
				"4dlu, fill:min:grow, 2dlu, pref, 2dlu",
				"8dlu, fill:min:grow, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, fill:min:grow, 2dlu, pref, 2dlu");
		FormBuilder fb = FormBuilder.create().layout(layout).panel(editorPanel);
		// xywh(2, 2, 1, 9) spans rows 2 through 10, so the tree covers both growing rows and the
		// button rows between them.
		fb.add(scp).xywh(2, 2, 1, 9);
		fb.add(editPairPanel).xy(4, 4);
		fb.add(btnDelete).xy(4, 6);
		fb.add(btnEdit).xy(4, 8);

		sourceTree = createSourceTree();
		JScrollPane sourceScp = new JScrollPane(sourceTree);
		sourceScp.setMinimumSize(new Dimension(180, 200));

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sourceScp, editorPanel);
		// A resize weight of 0.3 gives 30 percent of any extra width to the source tree and the
		// rest to the editor.
		splitPane.setResizeWeight(0.3);
		splitPane.setDividerLocation(220);

		FormLayout outerLayout = new FormLayout("fill:min:grow", "fill:min:grow");
		FormBuilder outerFb = FormBuilder.create().layout(outerLayout).panel(this);
		outerFb.add(splitPane).xy(1, 1);
		setPreferredSize(new Dimension(700, 400));

		addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorAdded(AncestorEvent aEvent) {
				// ok
			}

			@Override
			public void ancestorRemoved(AncestorEvent aEvent) {
				// When the panel is removed, for example because its dialog closed, a
				// value-selection task that finishes later sees this flag and shows nothing.
				aborted = true;
			}

			@Override
			public void ancestorMoved(AncestorEvent aEvent) {
				// ok
			}
		});
	}

	/**
	 * Each action's accelerator is mapped to its command key in the tree's InputMap, and that key
	 * is mapped to the action in its ActionMap. An action missing either value is skipped and gets
	 * no key binding.
	 */
	private void registerActions(Action ... aActions) {
		InputMap im = conditionTree.getInputMap();
		ActionMap am = conditionTree.getActionMap();
		for(Action a : aActions) {
			Object key = a.getValue(Action.ACTION_COMMAND_KEY);
			KeyStroke ks = (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
			if((key == null) || (ks == null)) {
				continue;
			}
			im.put(ks, key);
			am.put(key, a);
		}
	}

	/**
	 * Collects tab conditions from every container of the first ViewerRootPane, skipping this
	 * panel's own view and any table whose condition is null or TRUE. Memorized filters are then
	 * appended, and both kinds become children of a hidden root.
	 */
	private JTree createSourceTree() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Open Tables");
		ViewerRootPane.getFirst().ifPresent(vrp -> {
			for(UiViewContainer tc : vrp.getContainers().toList()) {
				for(int i = 0; i < tc.getTabCount(); i++) {
					Component c = tc.getComponentAt(i);
					if(!(c instanceof TableView tv) || (tv == controller.getView())) {
						continue;
					}
					ICondition tableCond = tv.getController().getCondition();
					if((tableCond == null) || ConditionTrue.TRUE.equals(tableCond)) {
						continue;
					}
					String name = tc.getTitleAt(i);
					Icon tabIcon = tv.getViewIcon();
					DefaultMutableTreeNode tableNode = createNamedConditionNode(name, tabIcon, tableCond);
					root.add(tableNode);
				}
			}
		});

		Icon memorizedIcon = IconRegistry.getInstance().getIconForName("filter-memorized");
		MemorizedFilters mf = AppConfig.get().getMemorizedFilters();
		mf.stream().forEach(filter -> {
			DefaultMutableTreeNode filterNode = createNamedConditionNode(
					filter.getName(),
					memorizedIcon,
					filter.getCondition());
			root.add(filterNode);
		});

		JTree tree = new JTree(new DefaultTreeModel(root));
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setDragEnabled(true);
		tree.setTransferHandler(new ConditionDragHandler());
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTreeCellRendererComponent(JTree aTree, Object aValue,
					boolean aSel, boolean aExpanded, boolean aLeaf, int aRow, boolean aHasFocus) {
				super.getTreeCellRendererComponent(aTree, aValue, aSel, aExpanded, aLeaf, aRow, aHasFocus);
				// A source node with its own icon (a tab icon or the memorized-filter icon)
				// overrides the default folder or leaf icon; all other nodes keep the default.
				if(aValue instanceof ConditionMutableTreeNode cmtn && cmtn.getIcon() != null) {
					setIcon(cmtn.getIcon());
				}
				return this;
			}
		});

		// getRowCount is read again on each pass and grows as rows expand. Children revealed below
		// row i are therefore reached later in the same loop, and every level ends up expanded.
		for(int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}

		return tree;
	}

	/**
	 * Builds the draggable display nodes recursively. A stack becomes a node labeled by its
	 * operator with one child per member, and any other condition becomes a leaf labeled by its
	 * toString. Every node keeps its own condition, so any subtree can be dragged on its own.
	 */
	private void addConditionNodes(DefaultMutableTreeNode aParent, ICondition aCondition) {
		if(aCondition instanceof ConditionStacked cs) {
			DefaultMutableTreeNode stackNode = new ConditionMutableTreeNode(cs, cs.getOperator().toString());
			cs.getConditionsAsStream().forEach(
					child -> addConditionNodes(stackNode, child));
			aParent.add(stackNode);
		}
		else {
			aParent.add(new ConditionMutableTreeNode(aCondition, aCondition.toString()));
		}
	}

	/**
	 * For a stack, the top node is labeled with the name plus the operator, for example "Orders
	 * (AND)", and holds the whole stack. For a single condition, the top node is labeled only with
	 * the name, and one child leaf shows the condition text.
	 */
	private DefaultMutableTreeNode createNamedConditionNode(String aName, Icon aIcon, ICondition aCondition) {
		if(aCondition instanceof ConditionStacked cs) {
			String label = aName + " (" + cs.getOperator() + ")";
			DefaultMutableTreeNode node = new ConditionMutableTreeNode(cs, label, aIcon);
			cs.getConditionsAsStream().forEach(
					child -> addConditionNodes(node, child));
			return node;
		}
		else {
			DefaultMutableTreeNode node = new ConditionMutableTreeNode(aCondition, aName, aIcon);
			addConditionNodes(node, aCondition);
			return node;
		}
	}

	private void handleMouseClicked(MouseEvent aE) {
		// A left double-click runs the same path as the edit action, which edits whatever node is
		// currently selected.
		if(SwingUtilities.isLeftMouseButton(aE) && (aE.getClickCount() == 2)) {
			editCondition();
		}
	}

	/**
	 * The root holds no condition of its own, so this rebuilds a stack from the current child
	 * nodes and then flattens one-member stacks. An empty editor yields an empty stack with the
	 * root's operator.
	 */
	public @Nullable ICondition getCondition() {
		return collapseSingleChildStacks(
				((ConditionTreeNode)model.getRoot()).getCondition());
	}

	/**
	 * Recursively collapses ConditionStacked nodes that have exactly one child.
	 * A stack with one child is semantically equivalent to that child alone.
	 *
	 * @param aCond the condition to normalize (may be {@code null})
	 * @return the normalized condition or {@code null}
	 */
	static @Nullable ICondition collapseSingleChildStacks(@Nullable ICondition aCond) {
		// Children are collapsed first, then the stack itself. For example, AND[OR[a]] becomes
		// AND[a] and then a. AND[a, b] stays a two-member stack, and an empty stack is rebuilt as
		// an empty stack.
		if(aCond instanceof ConditionStacked cs) {
			List<ICondition> collapsed = cs.getConditionsAsStream()
					.map(ConditionEditorPanel::collapseSingleChildStacks)
					.toList();
			if(collapsed.size() == 1) {
				return collapsed.get(0);
			}
			return ConditionStacked.builder()
					.operator(cs.getOperator())
					.setConditions(collapsed)
					.build();
		}
		else {
			return aCond;
		}
	}

	/**
	 * Returns {@code true} when the given condition leaf can be opened in the value-selector dialog,
	 * i.e. when it is a column-based EQ/NE/IN/NOT_IN leaf with no unresolved variables.
	 *
	 * @param aCond the condition (may be {@code null})
	 * @param aMeta the table meta-data used to verify the column name
	 * @return {@code true} for eligible leaves
	 */
	static boolean isValueSelectable(@Nullable ICondition aCond, DataTableMeta aMeta) {
		// A ConditionIn qualifies whether it is negated or not. A ConditionSimple qualifies only
		// with EQ or NE. A variable value in either kind disqualifies it, because the dialog
		// offers concrete values only.
		if((aCond == null) || (aMeta == null)) {
			return false;
		}
		String col;
		if(aCond instanceof ConditionSimple cs) {
			ConditionOperator op = cs.getOperator();
			if((op != ConditionOperator.EQ) && (op != ConditionOperator.NE)) {
				return false;
			}
			if(cs.getValue() instanceof DataValueVariable) {
				return false;
			}
			col = cs.getColumn();
		}
		else if(aCond instanceof ConditionIn ci) {
			for(IDataValue v : ci.getValues()) {
				if(v instanceof DataValueVariable) {
					return false;
				}
			}
			col = ci.getColumn();
		}
		else {
			return false;
		}
		// A column name that the table meta does not know gives a negative index, so a leaf on
		// such a column falls back to text editing.
		return aMeta.getColumnIndex(col) >= 0;
	}

	/**
	 * Builds a condition leaf from the user's dialog selection.
	 *
	 * @param aColumn    the column name
	 * @param aSelected  at least one selected value
	 * @param aNegated   {@code true} for "not in" semantics
	 * @return the resolved condition
	 */
	static ICondition buildResultLeaf(String aColumn, IDataValue[] aSelected, boolean aNegated) {
		// Callers pass a non-empty array. One value gives a simple leaf, for example [A] with
		// negation gives "col NE A". Two or more values give an IN leaf, for example [A, B] with
		// negation gives a negated IN over both values.
		if(aSelected.length == 1) {
			ConditionOperator op = aNegated ? ConditionOperator.NE : ConditionOperator.EQ;
			return ConditionSimple.builder()
					.column(aColumn)
					.operator(op)
					.value(aSelected[0])
					.build();
		}
		return ConditionIn.builder()
				.column(aColumn)
				.values(aSelected)
				.negated(aNegated)
				.build();
	}

	/**
	 * Strips the given condition from the root condition tree.
	 * Used to produce the "rest" condition for the value-selection dialog.
	 *
	 * @param aRoot    the root condition (may be {@code null})
	 * @param aRemove  the exact leaf instance to strip
	 * @return the remaining condition or {@code null} when nothing remains
	 */
	static @Nullable ICondition stripCondition(@Nullable ICondition aRoot, @Nullable ICondition aRemove) {
		// Matching uses ==, not equals, so only that exact instance is removed and equal copies
		// elsewhere stay. Stacks left with no members disappear, but stacks are not collapsed. For
		// example, stripping b from AND[a, OR[b]] yields AND[a].
		if((aRoot == null) || (aRoot == aRemove)) {
			return null;
		}
		if(aRoot instanceof ConditionStacked cs) {
			List<ICondition> kept = new ArrayList<>();
			cs.getConditionsAsStream().forEach(c -> {
				ICondition r = stripCondition(c, aRemove);
				if(r != null) {
					kept.add(r);
				}
			});
			if(kept.isEmpty()) {
				return null;
			}
			return ConditionStacked.builder()
					.operator(cs.getOperator())
					.setConditions(kept)
					.build();
		}
		return aRoot;
	}

	/**
	 * Returns null for anything other than a simple or IN leaf; editConditionByValueSelection uses
	 * that null to fall back to text editing.
	 */
	private static @Nullable String leafColumn(@Nullable ICondition aCond) {
		if(aCond instanceof ConditionSimple cs) {
			return cs.getColumn();
		}
		if(aCond instanceof ConditionIn ci) {
			return ci.getColumn();
		}
		return null;
	}

	private static List<IDataValue> leafValues(@Nullable ICondition aCond) {
		if(aCond instanceof ConditionSimple cs) {
			return java.util.List.of(cs.getValue());
		}
		if(aCond instanceof ConditionIn ci) {
			return java.util.List.of(ci.getValues());
		}
		return java.util.List.of();
	}

	private static boolean leafNegated(@Nullable ICondition aCond) {
		if(aCond instanceof ConditionSimple cs) {
			return cs.getOperator() == ConditionOperator.NE;
		}
		if(aCond instanceof ConditionIn ci) {
			return ci.isNegated();
		}
		return false;
	}

	/**
	 * Cancelling the input dialog, or input that the parser turns into null, leaves the tree
	 * unchanged. The new condition goes into the selected node, or into the root when nothing is
	 * selected.
	 */
	private void addCondition() {
		String valStr = (String)JOptionPane.showInputDialog(
				ViewerRootPane.getFor(controller.getView()).orElse(null),
				"Enter custom condition.",
				"Enter Condition (Custom)",
				JOptionPane.PLAIN_MESSAGE);
		if(valStr == null) {
			return;
		}

		ConditionParser cp = new ConditionParser(controller.getTableMeta());
		ICondition cond = cp.parse(valStr);
		if(cond == null) {
			return;
		}

		ConditionTreeNode cn = null;
		TreePath tp = conditionTree.getSelectionPath();
		if(tp != null) {
			cn = (ConditionTreeNode)tp.getLastPathComponent();
		}
		else {
			cn = (ConditionTreeNode)model.getRoot();
		}
		// Leaf nodes have no child list, so the condition is merged into the leaf's enclosing
		// stack instead.
		if(cn.childs == null) {
			cn = (ConditionTreeNode) cn.getParent();
		}
		if(cn != null) {
			model.addCondition(cn, cond);
		}
	}

	/**
	 * Removing the root does not drop the root itself. ConditionTreeModel.removeNode instead
	 * empties all of its children.
	 */
	private void removeCondition() {
		TreePath tp = conditionTree.getSelectionPath();
		if(tp == null) {
			return;
		}
		ConditionTreeNode cn = (ConditionTreeNode)tp.getLastPathComponent();
		model.removeNode(cn);
	}

	private void editCondition() {
		TreePath tp = conditionTree.getSelectionPath();
		if(tp == null) {
			return;
		}
		ConditionTreeNode cn = (ConditionTreeNode)tp.getLastPathComponent();
		ICondition leafCond = cn.getCondition();
		// Only leaves can use the value dialog. Stack nodes and leaves that fail isValueSelectable
		// always open the text editor.
		if(cn.isLeaf() && isValueSelectable(leafCond, controller.getTableMeta())) {
			editConditionByValueSelection(cn, leafCond);
			return;
		}
		editConditionByText(cn);
	}

	private void editConditionAsText() {
		TreePath tp = conditionTree.getSelectionPath();
		if(tp == null) {
			return;
		}
		ConditionTreeNode cn = (ConditionTreeNode)tp.getLastPathComponent();
		editConditionByText(cn);
	}

	private void editConditionByText(ConditionTreeNode aNode) {
		ConditionTextPanel ctp = new ConditionTextPanel(controller, aNode.getCondition());

		// Only a result of 1 counts as confirmation; any other result, or a null parsed condition,
		// keeps the node as it was.
		int res = ctp.showAsDialog(this, "Edit Condition");
		if(res != 1) {
			return;
		}
		ICondition cond = ctp.getCondition();
		if(cond == null) {
			return;
		}

		// The replacement takes the old node's parent so its getParent and the event path stay
		// correct. For the root the parent is null, and replaceChild then installs it as the new
		// root.
		ConditionTreeNode cn2 = new ConditionTreeNode(aNode.getParent(), cond);
		model.replaceChild(aNode, cn2);
	}

	private void editConditionByValueSelection(ConditionTreeNode aNode, @Nullable ICondition aLeafCond) {
		String column = leafColumn(aLeafCond);
		if(column == null) {
			editConditionByText(aNode);
			return;
		}
		List<IDataValue> preSelected = leafValues(aLeafCond);
		boolean preNegated = leafNegated(aLeafCond);

		// Remove only this leaf from the condition tree; other conditions are intact.
		ICondition rootCond = ((ConditionTreeNode)model.getRoot()).getCondition();
		ICondition base = stripCondition(rootCond, aLeafCond);

		ViewerRootPane vrp = (ViewerRootPane)ViewerRootPane
				.getFor(controller.getView())
				.orElse(null);
		IDataTableRef dtbl = controller.getDataTable();

		// FilterByInSupport is built on the root pane's executor, with IOException wrapped so it
		// can cross the future. The dialog is then shown on AWTExecutor.E. Any failure in either
		// step goes to handleAsyncError, and the busy state is cleared at the end whatever the
		// outcome.
		if(vrp != null && dtbl != null) {
			vrp.setBusy(true);
			AsyncSupport.fireAndForget(
					CompletableFuture.supplyAsync(() -> {
						try {
							return new FilterByInSupport(
									dtbl, column, base,
									preSelected, preNegated);
						}
						catch(IOException ex) {
							throw new UncheckedIOException(ex);
						}
					}, vrp.getExecutor())
					.thenAcceptAsync(sup ->
							showValueSelectionDialog(aNode, sup), AWTExecutor.E)
					.exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
					.whenCompleteAsync((v, e) -> vrp.setBusy(false), AWTExecutor.E));
			return;
		}
		// Fallback: no root pane or no data table — use text editing directly.
		editConditionByText(aNode);
	}

	private void showValueSelectionDialog(ConditionTreeNode aNode, FilterByInSupport aSupport) {
		// The panel may have closed while the background work ran; if so, the result is dropped.
		if(aborted) {
			return;
		}
		ValueSelectionDialogPanel selPanel = new ValueSelectionDialogPanel(
				aSupport.getFrequencyTable(),
				aSupport.getSourceRowCount());
		selPanel.setPreSelectedValues(aSupport.getPreSelectedValues());
		selPanel.setPreSelectedNegated(aSupport.isPreSelectedNegated());

		SimpleDialog dlg = new SimpleDialog(this, selPanel, SimpleDialog.DialogOption.OK_CANCEL);
		// The panel's confirm action closes the dialog with OK, so confirming inside the selection
		// panel acts like the OK button.
		selPanel.setConfirmAction(() -> dlg.doResult(SimpleDialog.ResultOption.OK));
		dlg.setTitle("Choose Values of " + aSupport.getFrequencyColumnName());
		dlg.pack();
		dlg.setLocationRelativeTo(this);

		SimpleDialog.ResultOption res = dlg.askUser();
		if(res != SimpleDialog.ResultOption.OK) {
			return;
		}

		IDataValue[] selected = selPanel.getSelectedValues();
		if((selected == null) || (selected.length == 0)) {
			return;
		}

		// The column is read again from the node. A node that no longer holds a simple or IN leaf
		// is left as it is.
		String leafCol = leafColumn(aNode.getCondition());
		if(leafCol == null) {
			return;
		}

		ICondition newLeaf = buildResultLeaf(leafCol, selected, selPanel.isNegated());
		ConditionTreeNode replacement = new ConditionTreeNode(aNode.getParent(), newLeaf);
		// If the node has left its parent's list since the dialog opened, replaceChild finds no
		// index and changes nothing.
		model.replaceChild(aNode, replacement);
	}

	/**
	 * Logging and returning null turns the failure into a normal completion, so the chain
	 * continues to the busy reset.
	 */
	private @Nullable Void handleAsyncError(Throwable aEx) {
		LOGGER.log(System.Logger.Level.ERROR, "Value-selection setup failed", aEx);
		return null;
	}

	/**
	 * Changes ConditionTreeNode children directly and then fires the matching DefaultTreeModel
	 * events, which the JTree needs to repaint correctly.
	 */
	private static class ConditionTreeModel extends DefaultTreeModel {
		private static final long serialVersionUID = 133325548522299125L;

		ConditionTreeModel(TreeNode aRoot) {
			super(aRoot);
		}

		/**
		 * First counts the depth, then fills the array from the end, so index 0 is the root. For
		 * example, a node two levels below the root gives [root, stack, node].
		 */
		private TreeNode[] getNodePath(TreeNode aNode) {
			int cnt = 0;
			for(TreeNode p = aNode; p != null; p = p.getParent()) {
				cnt++;
			}
			TreeNode[] res = new TreeNode[cnt];
			int idx = cnt - 1;
			for(TreeNode p = aNode; p != null; p = p.getParent()) {
				res[idx--] = p;
			}
			return res;
		}

		/**
		 * For a node with a parent, the parent's list is replaced by a copy without the node, and
		 * one removal at the old index is fired. For the root, every child is dropped and indexes
		 * 0 to n-1 are reported. A parentless leaf, or a root with no children, is ignored.
		 */
		void removeNode(ConditionTreeNode aNode) {
			ConditionTreeNode p = (ConditionTreeNode) aNode.getParent();
			if((p != null) && (p.childs != null)) {
				int idx = p.childs.indexOf(aNode);
				if(idx >= 0) {
					ArrayList<ConditionTreeNode> newChilds = new ArrayList<>(p.childs);
					newChilds.remove(idx);
					p.childs = newChilds;
					Object[] path = getNodePath(p);
					int[] cidxs = { idx };
					Object[] childs = { aNode };
					fireTreeNodesRemoved(this, path, cidxs, childs);
				}
			}
			else if((aNode.childs != null) && !aNode.childs.isEmpty()) {
				List<ConditionTreeNode> oldChilds = aNode.childs;
				int n = oldChilds.size();
				int[] cidxs = new int[n];
				Object[] removedChilds = new Object[n];
				for(int i = 0; i < n; i++) {
					cidxs[i] = i;
					removedChilds[i] = oldChilds.get(i);
				}
				aNode.childs = new ArrayList<>();
				Object[] path = getNodePath(aNode);
				fireTreeNodesRemoved(this, path, cidxs, removedChilds);
			}
		}

		/**
		 * Replaces {@code aNode} in its parent's child list (or as root) with {@code aNewNode},
		 * then fires a {@code treeStructureChanged} event for the parent.
		 *
		 * @param aNode        the node to replace
		 * @param aNewNode     the replacement node
		 */
		void replaceChild(ConditionTreeNode aNode, ConditionTreeNode aNewNode) {
			ConditionTreeNode p = (ConditionTreeNode) aNode.getParent();
			if(p == null) {
				// A leaf root would have no child list, so it is wrapped in an AND stack to keep
				// the root a stack. setRoot then notifies listeners itself.
				if(aNewNode.childs == null) {
					aNewNode = new ConditionTreeNode(null, ConditionStacked.builder()
							.operator(ConcatOperator.AND)
							.addConditions(aNewNode.getCondition())
							.build());
				}
				setRoot(aNewNode);
				return;
			}
			if(p.childs == null) {
				return;
			}
			int idx = p.childs.indexOf(aNode);
			if(idx < 0) {
				return;
			}
			p.childs.set(idx, aNewNode);
			// A structure change for the parent redraws its whole subtree, because the replacement
			// may bring a different set of children.
			fireTreeStructureChanged(this, getPathToRoot(p), null, null);
		}

		/**
		 * Merges the new condition into the node's rebuilt condition using the node's own
		 * operator. Every existing child node is replaced by a new object, so old node references
		 * and their selection paths no longer belong to the tree.
		 */
		void addCondition(ConditionTreeNode aNode, ICondition aCondition) {
			ConditionBuilder cb = new ConditionBuilder(aNode.getCondition());
			cb.mergeConditions(aNode.stackOp, true, aCondition);
			ICondition merged = cb.getCondition();
			if((merged instanceof ConditionStacked cs) && (cs.getOperator() == aNode.stackOp)) {
				// Compatible stack — add each direct child as its own node, like the constructor does.
				aNode.childs = new ArrayList<>(
						cs.getConditionsAsStream()
								.map(c -> new ConditionTreeNode(aNode, c))
								.toList());
			}
			else {
				// Incompatible merge — single leaf or foreign stack.
				aNode.childs = new ArrayList<>();
				aNode.childs.add(new ConditionTreeNode(aNode, merged));
			}
			fireTreeStructureChanged(this, getPathToRoot(aNode), null, null);
		}

	}

	/**
	 * A node is a stack when childs is non-null and a leaf when childs is null. Stack nodes store
	 * no condition and rebuild one from their children when asked; leaf nodes store the condition
	 * they were created with.
	 */
	private static class ConditionTreeNode implements TreeNode {

		private final @Nullable TreeNode parent;

		/**
		 * Null marks a leaf, while an empty list marks an empty stack. The model swaps in whole
		 * new lists instead of sharing the old ones.
		 */
		private @Nullable List<ConditionTreeNode> childs;

		/**
		 * The operator used when this stack's condition is rebuilt. Leaves and nodes made from a
		 * null condition get AND.
		 */
		private final ConcatOperator stackOp;

		private final @Nullable ICondition condition;

		/**
		 * A null condition gives an empty AND stack, so a missing condition can still accept new
		 * children.
		 */
		ConditionTreeNode(@Nullable TreeNode aParent, @Nullable ICondition aCondition) {
			parent = aParent;
			if(aCondition == null) {
				childs = new ArrayList<>();
				stackOp = ConcatOperator.AND;
				condition = null;
			}
			else if(aCondition instanceof ConditionStacked cs) {
				// Children are created with this node as parent, so each child's getParent refers
				// back to the node being built.
				childs = new ArrayList<>(cs.getConditionsAsStream()
						.map(c -> new ConditionTreeNode(this, c)).toList());
				stackOp = cs.getOperator();
				condition = null;
			}
			else {
				childs = null;
				stackOp = ConcatOperator.AND;
				condition = aCondition;
			}
		}

		/**
		 * An empty stack returns an empty stack with its operator, not null, so empty groups
		 * survive a rebuild. Null comes only from a stack whose every child yields null.
		 */
		@Nullable
		ICondition getCondition() {
			if(condition != null) {
				return condition;
			}
			List<ConditionTreeNode> kids = childs;
			if(CDT.isEmptyOrNull(kids) || (kids == null)) {
				return ConditionStacked.builder()
						.operator(stackOp)
						.conditions()
						.build();
			}
			List<ICondition> childConds = new ArrayList<>();
			for(int i = 0; i < kids.size(); i++) {
				ICondition cc = kids.get(i).getCondition();
				if(cc != null) {
					childConds.add(cc);
				}
			}
			if(!childConds.isEmpty()) {
				return ConditionStacked.builder()
						.operator(stackOp)
						.setConditions(childConds)
						.build();
			}
			else {
				return null;
			}
		}

		@Override
		public TreeNode getChildAt(int aChildIndex) {
			// Asking a leaf for a child throws a NullPointerException with the given message
			// instead of returning null.
			return java.util.Objects.requireNonNull(childs, "leaf node has no children").get(aChildIndex);
		}

		@Override
		public int getChildCount() {
			return (childs != null) ? childs.size() : 0;
		}

		@Override
		public @Nullable TreeNode getParent() {
			return parent;
		}

		@Override
		public int getIndex(TreeNode aNode) {
			if(childs == null) {
				return -1;
			}
			return childs.indexOf(aNode);
		}

		@Override
		public boolean getAllowsChildren() {
			return childs != null;
		}

		@Override
		public boolean isLeaf() {
			return (childs == null);
		}

		@Override
		public Enumeration<? extends TreeNode> children() {
			if(childs == null) {
				return Collections.emptyEnumeration();
			}
			return Collections.enumeration(childs);
		}

		/**
		 * The tree's default renderer shows this text, so a leaf shows its condition and a stack
		 * shows only its operator.
		 */
		@Override
		public String toString() {
			if(condition != null) {
				return condition.toString();
			}
			else if(stackOp != null) {
				return stackOp.toString();
			}
			else {
				return "<unknown>";
			}
		}

	}

	/**
	 * Node of the source tree whose user object is the label, while the condition and icon are
	 * kept separately for dragging and rendering. Both fields are transient, so serializing the
	 * node drops them.
	 */
	private static class ConditionMutableTreeNode extends DefaultMutableTreeNode {
		private static final long serialVersionUID = 1L;
		private final transient ICondition condition;
		private final transient @Nullable Icon icon;

		ConditionMutableTreeNode(ICondition aCondition, String aDisplayText) {
			this(aCondition, aDisplayText, null);
		}

		ConditionMutableTreeNode(ICondition aCondition, String aDisplayText, @Nullable Icon aIcon) {
			super(aDisplayText);
			condition = aCondition;
			icon = aIcon;
		}

		ICondition getCondition() {
			return condition;
		}

		@Nullable Icon getIcon() {
			return icon;
		}
	}

	/**
	 * Offers only COPY, so dragging never removes anything from the source tree. Only
	 * ConditionMutableTreeNode selections produce a transferable.
	 */
	private static class ConditionDragHandler extends TransferHandler {
		private static final long serialVersionUID = 1L;

		@Override
		public int getSourceActions(JComponent aComponent) {
			return COPY;
		}

		@Override
		protected @Nullable Transferable createTransferable(JComponent aComponent) {
			JTree tree = (JTree) aComponent;
			TreePath path = tree.getSelectionPath();
			if(path == null) {
				return null;
			}
			Object node = path.getLastPathComponent();
			if(node instanceof ConditionMutableTreeNode cmtn) {
				return new ConditionTransferable(cmtn.getCondition());
			}
			return null;
		}
	}

	/**
	 * An inner class rather than a static one, because it needs the panel's tree, model and
	 * controller. It accepts any transfer that offers CONDITION_FLAVOR.
	 */
	private class ConditionDropHandler extends TransferHandler {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean canImport(TransferSupport aSupport) {
			return aSupport.isDataFlavorSupported(CONDITION_FLAVOR);
		}

		@Override
		public boolean importData(TransferSupport aSupport) {
			if(!canImport(aSupport)) {
				return false;
			}
			try {
				ICondition cond = (ICondition) aSupport.getTransferable()
						.getTransferData(CONDITION_FLAVOR);

				// The target is chosen in this order: the drop path, then the selection, then the
				// root. A leaf target is replaced by its parent stack, and a leaf with no parent
				// falls back to the root.
				ConditionTreeNode target = null;
				if(aSupport.isDrop()) {
					JTree.DropLocation dl = (JTree.DropLocation) aSupport.getDropLocation();
					TreePath dropPath = dl.getPath();
					if(dropPath != null) {
						target = (ConditionTreeNode) dropPath.getLastPathComponent();
					}
				}
				if(target == null) {
					TreePath sel = conditionTree.getSelectionPath();
					if(sel != null) {
						target = (ConditionTreeNode) sel.getLastPathComponent();
					}
				}
				if(target == null) {
					target = (ConditionTreeNode) model.getRoot();
				}
				if(target.childs == null) {
					target = (ConditionTreeNode) target.getParent();
				}
				if(target == null) {
					target = (ConditionTreeNode) model.getRoot();
				}

				// The dropped condition is passed through keepConditionsForColumns with this
				// table's column names. If the result is null, the drop is rejected and the tree
				// stays unchanged.
				String[] tableColumns = controller.getTableMeta().getAllColumns()
						.map(DataTableColumnMeta::getName)
						.toArray(String[]::new);
				cond = new ConditionBuilder(cond).keepConditionsForColumns(tableColumns).getCondition();
				if(cond == null) {
					return false;
				}

				model.addCondition(target, cond);
				return true;
			}
			catch(Exception e) {
				return false;
			}
		}
	}

	/**
	 * Carries a single condition under the one local-reference flavor.
	 */
	private static class ConditionTransferable implements Transferable {
		private final ICondition condition;

		ConditionTransferable(ICondition aCondition) {
			condition = aCondition;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { CONDITION_FLAVOR };
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor aFlavor) {
			return CONDITION_FLAVOR.equals(aFlavor);
		}

		@Override
		public Object getTransferData(DataFlavor aFlavor) throws UnsupportedFlavorException {
			if(!isDataFlavorSupported(aFlavor)) {
				throw new UnsupportedFlavorException(aFlavor);
			}
			// Returns the held instance itself, so the drop side receives the same object that the
			// source node holds.
			return condition;
		}
	}

}
