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

import lombok.Generated;
import lombok.Getter;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.condition.ConcatOperator;
import net.ralsania.datatable.condition.ConditionBuilder;
import net.ralsania.datatable.condition.ConditionIn;
import net.ralsania.datatable.condition.ConditionOperator;
import net.ralsania.datatable.condition.ConditionParser;
import net.ralsania.datatable.condition.ConditionPruner;
import net.ralsania.datatable.condition.ConditionSimple;
import net.ralsania.datatable.condition.ConditionStacked;
import net.ralsania.datatable.condition.ConditionTrue;
import net.ralsania.datatable.condition.FilterByInSupport;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.condition.PruneResult;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.DataValueVariable;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.AbstractView;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.adapters.MouseAdapterEx;
import net.ralsania.dataviewer.ui.beans.MemorizedFilters;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Editor for building and modifying a {@link ICondition} filter tree visually.
 *
 * <p><b>Node model.</b> A condition tree ({@link ConditionTreeNode} nodes under a
 * {@link ConditionTreeModel}) consists of two kinds of nodes:
 * <ul>
 *     <li><b>Stack nodes</b>: have children, no condition, and an {@link ConcatOperator stack operator}
 *         (AND/OR) plus a {@code negated} flag that denotes the overall negation of the whole stack
 *         (for the tree root this is the filter negation).</li>
 *     <li><b>Condition leaves</b>: hold an {@link ICondition} and have no children.</li>
 * </ul>
 * All mutations go through {@link ConditionTreeModel} and fire the appropriate
 * {@code DefaultTreeModel} change events.</p>
 *
 * <p><b>Drag &amp; drop.</b> The condition tree drags/drops {@link ICondition} objects via a
 * custom {@link DataFlavor}. Stack creation/merging is delegated to {@link ConditionBuilder}.
 * The source tree exposes {@link ConditionMutableTreeNode} entries that carry the full sub-condition
 * (a leaf or an entire {@link ConditionStacked}) next to their display text.</p>
 */
public final class ConditionEditorPanel extends JPanel {

    @Generated
    private static final System.Logger LOGGER = System.getLogger(ConditionEditorPanel.class.getName());

    private static final long serialVersionUID = -3442512314621498904L;

    private static final DataFlavor CONDITION_FLAVOR;

    static {
        try {
            CONDITION_FLAVOR = new DataFlavor(
                    "application/x-java-jvm-local-objectref;class=net.ralsania.datatable.condition.ICondition");
        } catch (ClassNotFoundException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Getter
    private final JTree conditionTree;

    @Getter
    private final ConditionTreeModel model;

    @Getter
    private final transient TableViewController controller;

    /** Set once the panel is removed from its ancestor; pending async results are then discarded. */
    private volatile boolean aborted;

    static class ConditionTreeModel extends DefaultTreeModel {

        private static final long serialVersionUID = 133325548522299125L;

        ConditionTreeModel(TreeNode aRoot) {
            super(aRoot);
        }

        private TreeNode[] getNodePath(TreeNode aNode) {
            int cnt = 0;
            TreeNode p;
            for (p = aNode; p != null; p = p.getParent()) {
                cnt++;
            }
            TreeNode[] res = new TreeNode[cnt];
            int idx = cnt - 1;
            for (p = aNode; p != null; p = p.getParent()) {
                res[idx--] = p;
            }
            return res;
        }

        void removeNode(ConditionTreeNode aNode) {
            ConditionTreeNode p = (ConditionTreeNode) aNode.getParent();
            if (p != null && p.childs != null) {
                int idx = p.childs.indexOf(aNode);
                if (idx >= 0) {
                    ArrayList<ConditionTreeNode> newChilds = new ArrayList<>(p.childs);
                    newChilds.remove(idx);
                    p.childs = newChilds;
                    Object[] path = getNodePath(p);
                    int[] cidxs = { idx };
                    Object[] childs = { aNode };
                    fireTreeNodesRemoved(this, path, cidxs, childs);
                }
            } else if (aNode.childs != null && !aNode.childs.isEmpty()) {
                // node is root => remove all children
                List<ConditionTreeNode> oldChilds = aNode.childs;

                int n = oldChilds.size();
                int[] cidxs = new int[n];
                Object[] removedChilds = new Object[n];
                
                for (int i = 0; i < n; i++) {
                    cidxs[i] = i;
                    removedChilds[i] = oldChilds.get(i);
                }
                aNode.childs = new ArrayList<>();
                Object[] path = getNodePath(aNode);
                fireTreeNodesRemoved(this, path, cidxs, removedChilds);
            }
        }

        void replaceChild(ConditionTreeNode aNode, ConditionTreeNode aNewNode) {
            ConditionTreeNode p = (ConditionTreeNode) aNode.getParent();
            if (p == null) {
                if (aNewNode.childs == null) {
                    aNewNode = new ConditionTreeNode(null, ConditionStacked.builder()
                        .operator(ConcatOperator.AND)
                        .addConditions(aNewNode.getCondition())
                        .build());
                }
                setRoot(aNewNode);
            } else if (p.childs != null) {
                int idx = p.childs.indexOf(aNode);
                if (idx >= 0) {
                    p.childs.set(idx, aNewNode);
                    fireTreeStructureChanged(this, getPathToRoot(p), null, null);
                }
            }
        }

        void addCondition(ConditionTreeNode aNode, ICondition aCondition) {
            // Merge the new condition into the target's stack, built without negation; the node
            // keeps its own negated flag.
            ConditionBuilder cb = new ConditionBuilder(aNode.buildStack(false));
            cb.mergeConditions(aNode.stackOp, true, aCondition);
            ICondition merged = cb.getCondition();
            if (merged instanceof ConditionStacked cs && cs.getOperator() == aNode.stackOp) {
                // Merged into a stack with the target's operator → absorb its children.
                aNode.childs = new ArrayList<>(cs.getConditionsAsStream()
                    .map(c -> new ConditionTreeNode(aNode, c))
                    .toList());
            } else {
                // Merged stays a leaf or has a different operator → wrap as single child.
                aNode.childs = new ArrayList<>();
                aNode.childs.add(new ConditionTreeNode(aNode, merged));
            }
            fireTreeStructureChanged(this, getPathToRoot(aNode), null, null);
        }
    }

    static class ConditionTreeNode implements TreeNode {

        @Nullable
        private final TreeNode parent;

        @Nullable
        private List<ConditionTreeNode> childs;

        @NonNull
        private final ConcatOperator stackOp;

        private final boolean negated;

        @Nullable
        private final ICondition condition;

        ConditionTreeNode(@Nullable TreeNode aParent, @Nullable ICondition aCondition) {
            parent = aParent;

            if (aCondition == null) {
                childs = new ArrayList<>();
                stackOp = ConcatOperator.AND;
                negated = false;
                condition = null;
            } else if (aCondition instanceof ConditionStacked cs) {
                childs = new ArrayList<>(cs.getConditionsAsStream()
                    .map(c -> new ConditionTreeNode(this, c))
                    .toList());
                stackOp = cs.getOperator();
                negated = cs.isNegated();
                condition = null;
            } else {
                childs = null;
                stackOp = ConcatOperator.AND;
                negated = false;
                condition = aCondition;
            }
        }

        @Nullable
        ICondition getCondition() {
            if (condition != null) {
                return condition;
            }
            return buildStack(negated);
        }

        @Nullable
        ICondition buildStack(boolean aNegated) {
            if (condition != null) {
                return condition;
            }
            var kids = childs;
            if (CDT.isEmptyOrNull(kids) || kids == null) {
                return ConditionStacked.builder()
                    .operator(stackOp)
                    .negated(aNegated)
                    .conditions()
                    .build();
            }
            List<ICondition> childConds = new ArrayList<>();
            for (var kid : kids) {
                ICondition cc = kid.getCondition();
                if (cc != null) {
                    childConds.add(cc);
                }
            }
            if (!childConds.isEmpty()) {
                return ConditionStacked
                    .builder()
                        .operator(stackOp)
                        .negated(aNegated)
                        .setConditions(childConds)
                        .build();
            }
            return null;
        }

        @Override
        public TreeNode getChildAt(int aChildIndex) {
            return java.util.Objects.requireNonNull(childs, "leaf node has no children").get(aChildIndex);
        }

        @Override
        public int getChildCount() {
            return childs != null ? childs.size() : 0;
        }

        @Override
        @Nullable
        public TreeNode getParent() {
            return parent;
        }

        @Override
        public int getIndex(TreeNode aNode) {
            if (childs == null) {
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
            return childs == null;
        }

        @Override
        public Enumeration<? extends TreeNode> children() {
            if (childs == null) {
                return Collections.emptyEnumeration();
            }
            return Collections.enumeration(childs);
        }

        @Override
        public String toString() {
            if (condition != null) {
                return condition.toString();
            } else if (stackOp != null) {
                return negated ? "NOT " + stackOp : stackOp.toString();
            }
            return "<unknown>";
        }
    }
    
    public ConditionEditorPanel(TableViewController aController) {
        controller = aController;
        ICondition cond = controller.getCondition();
        if (Objects.equals(cond, ConditionTrue.TRUE)) {
            cond = null;
        }
        if (cond != null) {
            if (!(cond instanceof ConditionStacked)) {
                cond = ConditionStacked
                    .builder()
                        .operator(ConcatOperator.AND)
                        .addConditions(cond)
                        .build();
            }
        } else {
            // empty filter => empty AND stack
            cond = ConditionStacked
                .builder()
                    .operator(ConcatOperator.AND)
                    .conditions()
                    .build();
        }
        model = new ConditionTreeModel(new ConditionTreeNode(null, cond));
        conditionTree = new JTree(model);
        conditionTree.setShowsRootHandles(true);
        
        JScrollPane scp = new JScrollPane(conditionTree);
        scp.setMinimumSize(new Dimension(300, 200));
        conditionTree.setDropMode(DropMode.ON);
        conditionTree.setTransferHandler(new ConditionDropHandler());
        MouseAdapterEx mae = new MouseAdapterEx();
        mae.setMouseClicked(this::handleMouseClicked);
        conditionTree.addMouseListener(mae);
        conditionTree.addTreeWillExpandListener(new TreeWillExpandListener() {
            
            @Override
            public void treeWillExpand(TreeExpansionEvent aEvent) throws ExpandVetoException {
            }
            
            @Override
            public void treeWillCollapse(TreeExpansionEvent aEvent) throws ExpandVetoException {
                throw new ExpandVetoException(aEvent);
            }
        });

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
            .setIconName("filter-edit")
            .setAcceleratorKey(KeyEvent.VK_E, 0)
            .setToolTip("Edit the selected Condition. For EQ/NE/IN/NOT_IN leafs this opens a value-selection dialog; otherwise the text editor.")
            .setRunnable(this::editCondition);
        SimpleAction editConditionText = new SimpleAction()
            .setActionCommandKey("editConditionText")
            .setName("Edit as Text")
            .setIconName("editor")
            .setAcceleratorKey(KeyEvent.VK_E, KeyEvent.SHIFT_DOWN_MASK)
            .setToolTip("Edit the selected Condition as free-form text.")
            .setRunnable(this::editConditionAsText);
        SimpleAction removeCondition = new SimpleAction()
            .setActionCommandKey("removeCondition")
            .setName("Remove Condition")
            .setIconName("remove")
            .setAcceleratorKey(KeyEvent.VK_DELETE, 0)
            .setToolTip("Remove the selected Condition")
            .setRunnable(this::removeCondition);

        registerActions(addCondition, editCondition, editConditionText, removeCondition);
        
        JButton btnAdd = new JButton(editCondition);
        JButton btnEdit = new JButton(addCondition);
        JButton btnEditText = new JButton(editConditionText);
        JButton btnDelete = new JButton(removeCondition);

        btnAdd.setHideActionText(true);
        btnEdit.setHideActionText(true);
        btnDelete.setHideActionText(true);
        btnEditText.setHideActionText(true);

        JPanel editPairPanel = new JPanel(new GridLayout(1, 2, 0, 0));
        editPairPanel.add(btnAdd);
        editPairPanel.add(btnEditText);

        JPanel editorPanel = new JPanel();
        
        FormLayout layout = new FormLayout(
            "4dlu, fill:min:grow, 2dlu, pref, 2dlu",
            "8dlu, fill:min:grow, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, fill:min:grow, 2dlu, pref, 2dlu"
        );
        var fb = FormBuilder.create().layout(layout).panel(editorPanel);
        fb.add(scp).xywh(2, 2, 1, 9);
        fb.add(editPairPanel).xy(4, 4);
        fb.add(btnDelete).xy(4, 6);
        fb.add(btnEdit).xy(4, 8);

        JTree sourceTree = createSourceTree();
        JScrollPane sourceScp = new JScrollPane(sourceTree);
        sourceScp.setMinimumSize(new Dimension(180, 200));

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sourceScp, editorPanel);
        splitPane.setResizeWeight(0.3);
        splitPane.setDividerLocation(220);

        FormLayout outerLayout = new FormLayout(
            "fill:min:grow",
            "fill:min:grow"
        );
        var outerFb = FormBuilder.create().layout(outerLayout).panel(this);
        outerFb.add(splitPane).xy(1, 1);
        
        setPreferredSize(new Dimension(700, 400));

        addAncestorListener(new AncestorListener() {

            @Override
            public void ancestorAdded(AncestorEvent aEvent) {
                // nop
            }

            @Override
            public void ancestorRemoved(AncestorEvent aEvent) {
                // as soon as we have no component we should abort all async actions
                aborted = true;
            }

            @Override
            public void ancestorMoved(AncestorEvent aEvent) {
                // nop
            }
        });
    }
    

    private void registerActions(Action... aActions) {
        InputMap im = conditionTree.getInputMap();
        ActionMap am = conditionTree.getActionMap();
        for (Action a : aActions) {
            Object key = a.getValue(Action.ACTION_COMMAND_KEY);
            KeyStroke ks = (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
            if (key != null && ks != null) {
                im.put(ks, key);
                am.put(key, a);
            }
        }
    }

    
    private JTree createSourceTree() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Open Tables");

        ViewerRootPane.getFirst().ifPresent(vrp -> {
            for (UiViewContainer tc : vrp.getContainers().toList()) {
                for (int i = 0; i < tc.getTabCount(); i++) {
                    Component c = tc.getComponentAt(i);
                    String title = tc.getTitleAt(i);
                    // Table views open within this tab; the view being edited is skipped.
                    for (TableView tv : ViewerRootPane.tableViewsOf(c instanceof AbstractView v ? v : null).toList()) {
                        if (tv == controller.getView()) {
                            continue;
                        }
                        ICondition tableCond = tv.getController().getCondition();
                        if (tableCond == null || ConditionTrue.TRUE.equals(tableCond)) {
                            continue;
                        }
                        String name = (tv == c) ? title : (title + " — " + tv.getDataTableMeta().getName());
                        Icon tabIcon = tv.getViewIcon();
                        DefaultMutableTreeNode tableNode = createNamedConditionNode(name, tabIcon, tableCond);
                        root.add(tableNode);
                    }
                }
            }
        });

        Icon memorizedIcon = IconRegistry.getInstance().getIconForName("filter-memorized");
        MemorizedFilters mf = AppConfig.get().getMemorizedFilters();
        mf.stream().forEach(filter -> {
            DefaultMutableTreeNode filterNode = createNamedConditionNode(filter.getName(), memorizedIcon, filter.getCondition());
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
            public Component getTreeCellRendererComponent(JTree aTree, Object aValue, boolean aSel,
                    boolean aExpanded, boolean aLeaf, int aRow, boolean aHasFocus) {
                super.getTreeCellRendererComponent(aTree, aValue, aSel, aExpanded, aLeaf, aRow, aHasFocus);
                if (aValue instanceof ConditionMutableTreeNode cmtn && cmtn.getIcon() != null) {
                    setIcon(cmtn.getIcon());
                }
                return this;
            }
        });

        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }

        return tree;
    }


    private void addConditionNodes(DefaultMutableTreeNode aParent, ICondition aCondition) {
        if (aCondition instanceof ConditionStacked cs) {
            DefaultMutableTreeNode stackNode = new ConditionMutableTreeNode(
                cs, cs.getOperator().toString());
            cs.getConditionsAsStream().forEach(c -> addConditionNodes(stackNode, c));
            aParent.add(stackNode);
        } else {
            aParent.add(new ConditionMutableTreeNode(aCondition, aCondition.toString()));
        }
    }


    private DefaultMutableTreeNode createNamedConditionNode(String aName, Icon aIcon, ICondition aCondition) {
        if (aCondition instanceof ConditionStacked cs) {
            String label = aName + " (" + cs.getOperator() + ")";
            DefaultMutableTreeNode node = new ConditionMutableTreeNode(cs, label, aIcon);
            cs.getConditionsAsStream().forEach(c -> addConditionNodes(node, c));
            return node;
        } else {
            DefaultMutableTreeNode node = new ConditionMutableTreeNode(aCondition, aName, aIcon);
            addConditionNodes(node, aCondition);
            return node;
        }
    }

    private static class ConditionMutableTreeNode extends DefaultMutableTreeNode {

        private static final long serialVersionUID = 1L;

        private final transient ICondition condition;
        @Nullable
        private final transient Icon icon;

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

        @Nullable
        Icon getIcon() {
            return icon;
        }
    }


    private static final class ConditionDragHandler extends TransferHandler {

        private static final long serialVersionUID = 1L;

        @Override
        public int getSourceActions(JComponent aComponent) {
            return TransferHandler.COPY;
        }

        @Override
        @Nullable
        protected Transferable createTransferable(JComponent aComponent) {
            JTree tree = (JTree) aComponent;
            TreePath path = tree.getSelectionPath();
            if (path == null) return null;

            Object node = path.getLastPathComponent();
            if (node instanceof ConditionMutableTreeNode cmtn) {
                return new ConditionTransferable(cmtn.getCondition());
            }
            return null;
        }
    }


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
            if (!isDataFlavorSupported(aFlavor)) {
                throw new UnsupportedFlavorException(aFlavor);
            }
            return condition;
        }
    }


    private final class ConditionDropHandler extends TransferHandler {

        private static final long serialVersionUID = 1L;

        @Override
        public boolean canImport(TransferSupport aSupport) {
            return aSupport.isDataFlavorSupported(CONDITION_FLAVOR);
        }

        @Override
        public boolean importData(TransferSupport aSupport) {
            if (!canImport(aSupport)) return false;

            try {
                ICondition cond = (ICondition) aSupport.getTransferable()
                    .getTransferData(CONDITION_FLAVOR);
                
                ConditionTreeNode target = null;
                if (aSupport.isDrop()) {
                    JTree.DropLocation dl = (JTree.DropLocation) aSupport.getDropLocation();
                    TreePath dropPath = dl.getPath();
                    if (dropPath != null) {
                        target = (ConditionTreeNode) dropPath.getLastPathComponent();
                    }
                }

                if (target == null) {
                    TreePath sel = conditionTree.getSelectionPath();
                    if (sel != null) {
                        target = (ConditionTreeNode) sel.getLastPathComponent();
                    }
                }

                if (target == null) {
                    target = (ConditionTreeNode) model.getRoot();
                }

                if (target.childs == null) {
                    target = (ConditionTreeNode) target.getParent();
                }

                if (target == null) {
                    target = (ConditionTreeNode) model.getRoot();
                }

                PruneResult pruned = pruneForTable(cond, controller.getTableMeta());
                cond = pruned.kept();
                if (!pruned.complete()) {
                    // parts of the dragged condition do not fit this table
                    ViewerRootPane.getFor(ConditionEditorPanel.this).ifPresent(vrp -> 
                        vrp.setStatusText(NotificationSeverity.WARNING, "Dropped from the dragged condition: " + PruneReport.describe(pruned)));
                }
                if (cond == null) {
                    return false;
                }
                model.addCondition(target, cond);
                return true;
            } catch (Exception e) {
                // refuse the drop on any failure instead of erroring out
                return false;
            }
        }
    }

    @Nullable
    public ICondition getCondition() {
        return collapseSingleChildStacks(((ConditionTreeNode)model.getRoot()).getCondition());
    }


    /**
     * Recursively replaces every {@link ConditionStacked} node that ended up with exactly one
     * child by that child, dropping the stack between itself and the child. Applied to the
     * built condition before returning it to the caller so intermediate single-child stacks
     * don't leak into the applied filter.
     *
     * <p>A negated single-child stack collapses to its child with {@link ICondition#negate()}
     * applied, so the stack's negation is kept.</p>
     *
     * @param aCond condition (may be {@code null})
     * @return normalized condition (may be {@code null})
     */
    @Nullable
    static ICondition collapseSingleChildStacks(@Nullable ICondition aCond) {
        if (aCond instanceof ConditionStacked cs) {
            List<ICondition> collapsed = cs.getConditionsAsStream()
                .map(ConditionEditorPanel::collapseSingleChildStacks)
                .toList();
            if (collapsed.size() == 1) {
                ICondition only = collapsed.get(0);
                return cs.isNegated() ? only.negate() : only;
            }
            return ConditionStacked.builder()
                .operator(cs.getOperator())
                .negated(cs.isNegated())
                .setConditions(collapsed)
                .build();
        }
        return aCond;
    }


    /**
     * Whether a leaf condition can be edited via the value-selection dialog: it must be an
     * EQ/NE {@link ConditionSimple} or a {@link ConditionIn}, its column must exist in the target
     * {@link DataTableMeta} and its values must be concrete (no {@link DataValueVariable}).
     *
     * @param aCond leaf condition (any op)
     * @param aMeta target table meta
     * @return {@code true} when value-selection applies
     */
    static boolean isValueSelectable(@Nullable ICondition aCond, DataTableMeta aMeta) {
        if (aCond == null || aMeta == null) {
            return false;
        }
        String col;
        if (aCond instanceof ConditionSimple cs) {
            ConditionOperator op = cs.getOperator();
            if (op != ConditionOperator.EQ && op != ConditionOperator.NE) {
                return false;
            }
            if (cs.getValue() instanceof DataValueVariable) {
                return false;
            }
            col = cs.getColumn();
        } else if (aCond instanceof ConditionIn ci) {
            for (IDataValue v : ci.getValues()) {
                if (v instanceof DataValueVariable) {
                    return false;
                }
            }
            col = ci.getColumn();
        } else {
            return false;
        }
        return aMeta.getColumnIndex(col) >= 0;
    }


    /**
     * Builds a result condition from a value selection for a given column. The shape is picked
     * from the selection size and negation flag so the editor keeps its canonical leaves:
     * a single selected value with {@code aNegated == false} → {@code EQ column value}; a single
     * selected value with {@code aNegated == true} → {@code NE column value}; any other size →
     * {@code IN}/{@code NOT IN} via {@link ConditionIn}.
     *
     * @param aColumn column name
     * @param aSelected selected values (≥ 1)
     * @param aNegated whether the selection is negated ({@code NOT IN} / {@code NE})
     * @return leaf branching on the selection shape
     */
    static ICondition buildResultLeaf(String aColumn, IDataValue[] aSelected, boolean aNegated) {
        if (aSelected.length == 1) {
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
     * Extracts the AND-context for a leaf within the full condition tree — i.e. the
     * AND-conjunction of the siblings of all effectively-AND stacks along the path from
     * {@code aRoot} to {@code aLeaf}.
     *
     * <p>Used as the value-selection base for an editable EQ/NE/IN/NOT_IN leaf: it never
     * contains the leaf itself. Returns {@code null} when {@code aRoot} is {@code null} or is the
     * leaf itself.</p>
     *
     * <p>Operator-aware semantics: a NOT at a {@link ConditionStacked} ancestor on the path
     * flips the <em>effective</em> operator of the ancestors below it (De Morgan's laws). An
     * ancestor with effective AND contributes its (possibly negated) non-path children to the
     * context; an ancestor with effective OR contributes nothing.</p>
     *
     * <p>Examples:</p>
     * <pre>
     *   ROOT(AND) → [A, B]           value-select on A → B
     *   ROOT(OR)  → [A, B]           value-select on A → null   (no sibling context)
     *   ROOT(AND) → [X, NOT Y, A]    value-select on A → X AND NOT Y
     *   ROOT(AND NEGATED) → [A, B]   value-select on A → null   (effective OR)
     * </pre>
     *
     * @param aRoot root filter condition (may be {@code null} = "no filter")
     * @param aLeaf leaf condition to locate
     * @return AND-context for the leaf, {@code null} when there is none, or {@code aRoot} when
     *         the leaf is absent in the tree
     */
    @Nullable
    static ICondition andContextOf(@Nullable ICondition aRoot, @Nullable ICondition aLeaf) {
        if (aRoot == null || aRoot == aLeaf) {
            return null;
        }
        List<ICondition> path = new ArrayList<>();
        if (!pathTo(aRoot, aLeaf, path)) {
            return aRoot;
        }
        // path = [..., stack_chain..., leaf]; path[i] is a ConditionStacked iff i < path.size() - 1
        List<ICondition> context = new ArrayList<>();
        boolean parity = false;
        for (int i = 0; i < path.size() - 1 && path.get(i) instanceof ConditionStacked cs; i++) {
            parity ^= cs.isNegated();
            boolean isAnd = (cs.getOperator() == ConcatOperator.AND);
            boolean effectiveAnd = isAnd != parity;
            if (effectiveAnd) {
                ICondition onPath = path.get(i + 1);
                boolean skipped = false;
                for (ICondition child : cs.getConditions()) {
                    if (!skipped && child == onPath) {
                        skipped = true;
                    } else {
                        context.add(parity ? child.negate() : child);
                    }
                }
            }
        }
        if (context.isEmpty()) {
            return null;
        }
        if (context.size() == 1) {
            return context.get(0);
        }
        return ConditionStacked.builder()
            .operator(ConcatOperator.AND)
            .setConditions(context)
            .build();
    }


    /**
     * Reference-equality DFS collecting the root-to-leaf path. Fills {@code aPath} with the
     * nodes from {@code aNode} down to {@code aLeaf} (inclusive) and returns {@code true} on
     * the first hit; returns {@code false} (with {@code aPath} restored) when {@code aLeaf}
     * is not in the subtree.
     */
    private static boolean pathTo(ICondition aNode, @Nullable ICondition aLeaf, List<ICondition> aPath) {
        aPath.add(aNode);
        if (aNode == aLeaf) {
            return true;
        }
        if (aNode instanceof ConditionStacked cs) {
            for (ICondition child : cs.getConditions()) {
                if (pathTo(child, aLeaf, aPath)) {
                    return true;
                }
            }
        }
        aPath.remove(aPath.size() - 1);
        return false;
    }


    /**
     * Returns the leaf's AND-context within the condition built from {@code aRoot}. Thin
     * convenience over {@link #andContextOf(ICondition, ICondition)} used by
     * {@link #editConditionByValueSelection(ConditionTreeNode, ICondition)}.
     *
     * @param aRoot tree root (typically {@link ConditionTreeModel#getRoot()})
     * @param aLeaf actual leaf object referenced by the selected tree node
     * @return AND-context for the leaf — see {@link #andContextOf}
     */
    @Nullable
    static ICondition valueSelectionBase(ConditionTreeNode aRoot, @Nullable ICondition aLeaf) {
        return andContextOf(aRoot.getCondition(), aLeaf);
    }


    /**
     * Reads the column of an editable leaf (EQ/NE {@link ConditionSimple} or {@link ConditionIn}).
     * Returns {@code null} for any other shape.
     */
    @Nullable
    private static String leafColumn(@Nullable ICondition aCond) {
        if (aCond instanceof ConditionSimple cs) {
            return cs.getColumn();
        }
        if (aCond instanceof ConditionIn ci) {
            return ci.getColumn();
        }
        return null;
    }


    /**
     * Returns the leaf's concrete selected values for pre-check. An EQ leaf yields a
     * single-element list, an IN leaf yields all elements. Returns an empty list for any other
     * shape.
     */
    private static List<IDataValue> leafValues(@Nullable ICondition aCond) {
        if (aCond instanceof ConditionSimple cs) {
            return List.of(cs.getValue());
        }
        if (aCond instanceof ConditionIn ci) {
            return List.of(ci.getValues());
        }
        return List.of();
    }


    /**
     * Whether the leaf is in the NOT (negated) variant: NE for EQ/NE leaves, NOT-IN for
     * IN leaves. Drives the starting negation state of the selection dialog so the meaning of
     * the current selection (included vs. excluded) is preserved.
     */
    private static boolean leafNegated(@Nullable ICondition aCond) {
        if (aCond instanceof ConditionSimple cs) {
            return cs.getOperator() == ConditionOperator.NE;
        }
        return aCond instanceof ConditionIn ci && ci.isNegated();
    }


    private void handleMouseClicked(MouseEvent aE) {
        if (SwingUtilities.isLeftMouseButton(aE) && (aE.getClickCount() == 2)) {
            editCondition();
        }
    }

    private void addCondition() {
        String valStr = JOptionPane.showInputDialog(
            ViewerRootPane.getFor(controller.getView()).orElse(null), 
            "Enter custom condition.", 
            "Enter Condition (Custom)", 
            JOptionPane.PLAIN_MESSAGE);
        if (valStr == null) {
            return;
        }
        ConditionParser cp = new ConditionParser(controller.getTableMeta());
        ICondition cond = cp.parse(valStr);
        if (cond == null) {
            JOptionPane.showMessageDialog(ViewerRootPane.getFor(controller.getView()).orElse(null),
                cp.getError(), "Enter Condition (Custom)", JOptionPane.ERROR_MESSAGE);
            return;
        }
        TreePath tp = conditionTree.getSelectionPath();
        ConditionTreeNode cn;
        if (tp != null) {
            cn = (ConditionTreeNode) tp.getLastPathComponent();
        } else {
            cn = (ConditionTreeNode) model.getRoot();
        }
        if (cn.childs == null) {
            cn = (ConditionTreeNode) cn.getParent();
        }
        if (cn != null) {
            model.addCondition(cn, cond);
        }
    }
    

    private void removeCondition() {
        TreePath tp = conditionTree.getSelectionPath();
        if (tp == null) {
            return;
        }
        ConditionTreeNode cn = (ConditionTreeNode) tp.getLastPathComponent();
        model.removeNode(cn);
    }

    /**
     * Smart "Edit Condition": for editable leaves (EQ/NE/IN/NOT_IN on a column present in
     * the target table with no variables) opens the value-selection dialog
     * via {@link #editConditionByValueSelection(ConditionTreeNode, ICondition)}; for all other
     * leaves and stack nodes falls back to the free-form text editor via {@link #editConditionByText(ConditionTreeNode)}.
     */
    private void editCondition() {
        TreePath tp = conditionTree.getSelectionPath();
        if (tp == null) {
            return;
        }
        ConditionTreeNode cn = (ConditionTreeNode) tp.getLastPathComponent();
        ICondition leafCond = cn.getCondition();
        if (cn.isLeaf() && isValueSelectable(leafCond, controller.getTableMeta())) {
            editConditionByValueSelection(cn, leafCond);
        } else {
            editConditionByText(cn);
        }
    }


    /**
     * Explicit free-form fallback: always opens {@link ConditionTextPanel} regardless of the
     * leaf shape. Available as the separate action {@code "Edit as Text"} and via
     * {@code Shift+E}, so the parser-syntax UI is reachable even for selectable leaves.
     */
    private void editConditionAsText() {
        TreePath tp = conditionTree.getSelectionPath();
        if (tp == null) {
            return;
        }
        ConditionTreeNode cn = (ConditionTreeNode) tp.getLastPathComponent();
        editConditionByText(cn);
    }

    private void editConditionByText(ConditionTreeNode aNode) {
        ConditionTextPanel ctp = new ConditionTextPanel(controller, aNode.getCondition());
        int res = ctp.showAsDialog(this, "Edit Condition");
        if (res != 1) {
            return;
        }
        ICondition cond = ctp.getCondition();
        if (cond == null) {
            return;
        }
        ConditionTreeNode cn2 = new ConditionTreeNode(aNode.getParent(), cond);
        model.replaceChild(aNode, cn2);
    }

    /**
     * Replaces the leaf with one built from a frequency table selection. The parent node is looked
     * up from {@code aNode} (always the live model node). Falls back to the text editor when no
     * root pane or data table is available.
     */
    private void editConditionByValueSelection(ConditionTreeNode aNode, @Nullable ICondition aLeafCond) {
        String column = leafColumn(aLeafCond);
        if (column == null) {
            editConditionByText(aNode);
            return;
        }
        List<IDataValue> preSelected = leafValues(aLeafCond);
        boolean preNegated = leafNegated(aLeafCond);
        // AND-context of the leaf within the complete current filter tree
        ICondition base = valueSelectionBase((ConditionTreeNode) model.getRoot(), aLeafCond);

        ViewerRootPane vrp = ViewerRootPane.getFor(controller.getView()).orElse(null);
        IDataTableRef dtbl = controller.getDataTable();
        if (vrp == null || dtbl == null) {
            editConditionByText(aNode);
            return;
        }
        vrp.setBusy(true);
        AsyncSupport.fireAndForget(
            CompletableFuture.supplyAsync(() -> {
                try {
                    // wrap IOException so it can pass through the future
                    return new FilterByInSupport(dtbl, column, base, preSelected, preNegated);
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }, vrp.getExecutor()
        ).thenAcceptAsync(sup -> showValueSelectionDialog(aNode, sup), AWTExecutor.E)
            .exceptionallyAsync(this::handleAsyncError, AWTExecutor.E)
            .whenCompleteAsync((v, e) -> vrp.setBusy(false), AWTExecutor.E));
    }


    /**
     * Opens {@link ValueSelectionDialogPanel} with the frequency table from {@code aSupport}, applies
     * the selection result on confirmation. No-op when the user cancels or when the panel
     * has been removed from its ancestor.
     *
     * @param aNode node being replaced
     * @param aSupport frequency table + metadata for preselection
     */
    private void showValueSelectionDialog(ConditionTreeNode aNode, FilterByInSupport aSupport) {
        if (aborted) {
            // panel is dead
            return;
        }
        ValueSelectionDialogPanel selPanel = new ValueSelectionDialogPanel(aSupport.getFrequencyTable(), aSupport.getSourceRowCount());
        selPanel.setPreSelectedValues(aSupport.getPreSelectedValues());
        selPanel.setPreSelectedNegated(aSupport.isPreSelectedNegated());
        SimpleDialog dlg = new SimpleDialog(this, selPanel, SimpleDialog.DialogOption.OK_CANCEL);
        selPanel.setConfirmAction(() -> dlg.doResult(SimpleDialog.ResultOption.OK));
        dlg.setTitle("Choose Values of " + aSupport.getFrequencyColumnName());
        dlg.pack();
        dlg.setLocationRelativeTo(ConditionEditorPanel.this);
        SimpleDialog.ResultOption res = dlg.askUser();
        if (res != SimpleDialog.ResultOption.OK) {
            return;
        }
        IDataValue[] selected = selPanel.getSelectedValues();
        if (selected == null || selected.length == 0) {
            // nothing selected — no change
            return;
        }
        String leafCol = leafColumn(aNode.getCondition());
        if (leafCol == null) {
            return;
        }
        ICondition newLeaf = buildResultLeaf(leafCol, selected, selPanel.isNegated());
        ConditionTreeNode replacement = new ConditionTreeNode(aNode.getParent(), newLeaf);
        model.replaceChild(aNode, replacement);
    }


    private Void handleAsyncError(Throwable aEx) {
        // keep failure non-blocking: log only, no dialog (user can retry with the "Edit as Text" editor).
        LOGGER.log(System.Logger.Level.ERROR, "Value-selection setup failed", aEx);
        return null;
    }

    /**
     * Prunes {@code aCondition} against {@code aTarget}. Pure helper without panel state.
     *
     * @param aCondition pruneable condition
     * @param aTarget target table descriptor
     * @return prune outcome
     */
    static PruneResult pruneForTable(ICondition aCondition, DataTableMeta aTarget) {
        return ConditionPruner.forTable(aTarget).prune(aCondition);
    }
}
