package net.ralsania.dataviewer.ui.databricks;

import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.provider.databricks.TableInfo;
import net.ralsania.dataviewer.ui.AWTExecutor;

import org.jspecify.annotations.Nullable;

/**
 * The catalog tree: catalog &rarr; schema &rarr; table.
 * <ul>
 * <li>Schemas and tables are loaded lazily on expansion.</li>
 * <li>The filter prunes the schema level, by name.</li>
 * </ul>
 * The panel only observes the tree and reports selection changes via
 * {@link #addSelectionListener(Runnable)}; it never opens anything itself.
 */
public final class CatalogBrowserPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final System.Logger LOGGER = System.getLogger(CatalogBrowserPanel.class.getName());

    private final transient CatalogSource source;
    private final transient Executor executor;

    private final CatalogTreeModel model = new CatalogTreeModel();
    private final JTree tree = new JTree(model);
    private final JTextField filterField = new JTextField(24);
    private final JLabel statusLabel = new JLabel(" ");

    private final transient List<Runnable> selectionListeners = new ArrayList<>();


    /**
     * The constructor. The first level (catalogs) is already known and builds the
     * tree.
     *
     * @param aSource     the UC listing.
     * @param aExecutor   the executor the listings run on.
     * @param aWorkspace  the connected workspace, shown for orientation.
     * @param aCatalogs   the catalogs to show.
     */
    public CatalogBrowserPanel(CatalogSource aSource, Executor aExecutor, String aWorkspace,
            List<String> aCatalogs) {

        super(new BorderLayout(5, 5));

        source = aSource;
        executor = aExecutor;

        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new Renderer());
        ToolTipManager.sharedInstance().registerComponent(tree);

        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent aEvent) {
                // Returning from this listener lets the expansion proceed at once; the node shows
                // its loading entry until the listing arrives. A null request is ignored in
                // requestLoad.
                requestLoad(model.loadRequestFor(aEvent.getPath().getLastPathComponent()));
            }
            @Override
            public void treeWillCollapse(TreeExpansionEvent aEvent) {
            }
        });

        // Listeners run on every selection change, including a cleared selection, so they have to
        // query getSelectedSchema themselves.
        tree.addTreeSelectionListener(event -> selectionListeners.forEach(Runnable::run));

        filterField.setToolTipText("Show only schemas whose name contains this text");
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent aE) { filterChanged(); }
            @Override
            public void removeUpdate(DocumentEvent aE) { filterChanged(); }
            @Override
            public void changedUpdate(DocumentEvent aE) { filterChanged(); }
        });

        JPanel north = new JPanel();
        FormBuilder.create()
            .layout(new FormLayout("pref, 4dlu, fill:pref:grow", "pref, 3dlu, pref"))
            .panel(north)
            .add(new JLabel("Workspace:")).xy(1, 1)
            .add(new JLabel(aWorkspace)).xy(3, 1)
            .add(new JLabel("Filter schemas:")).xy(1, 3)
            .add(filterField).xy(3, 3)
            .build();
        add(north, BorderLayout.NORTH);

        var sp = new JScrollPane(tree);
        sp.setPreferredSize(new Dimension(520, 420));
        add(sp, BorderLayout.CENTER);
        add(statusLabel, BorderLayout.SOUTH);

        model.setCatalogs(aCatalogs);
        statusLabel.setText(aCatalogs.isEmpty()
                ? "Your account sees no catalog in this workspace."
                : "Select a schema to open it as a library.");
    }


    /**
     * @return the tree model.
     */
    CatalogTreeModel getModel() {
        return model;
    }


    /**
     * @return the tree.
     */
    JTree getTree() {
        return tree;
    }


    /**
     * @return the filter field.
     */
    JTextField getFilterField() {
        return filterField;
    }


    /**
     * Registers a listener notified whenever the tree selection changes.
     *
     * @param aListener the listener.
     */
    public void addSelectionListener(Runnable aListener) {
        selectionListeners.add(aListener);
    }


    /**
     * @return the selected schema, when a schema node or a node below it is selected.
     */
    public Optional<CatalogTreeModel.SchemaEntry> getSelectedSchema() {
        return CatalogTreeModel.schemaOf(tree.getSelectionPath());
    }


    private void filterChanged() {
        // The model strips and lower-cases the text and rebuilds only when the normalized filter
        // differs, so typing a space does not rebuild the tree.
        model.setFilter(filterField.getText());
        // without a filter, schema lists load on expansion, but a name
        // filter has to see the schemas of every catalog at once
        if (!model.getFilter().isEmpty()) {
            // pendingCatalogLoads marks each returned request in flight, so repeated keystrokes
            // never request the same catalog twice.
            model.pendingCatalogLoads().forEach(this::requestLoad);
            expandCatalogs();
        }
    }


    private void expandCatalogs() {
        for (var catalog : model.visibleCatalogs()) {
            var node = model.catalogNode(catalog);
            if (node != null) {
                tree.expandPath(new TreePath(node.getPath()));
            }
        }
    }


    /**
     * Runs a listing request on the executor; the result is applied back to the
     * model on the event dispatch thread.
     */
    private void requestLoad(CatalogTreeModel.@Nullable LoadRequest aRequest) {

        if (aRequest == null) {
            return;
        }

        var schema = aRequest.schema();
        var catalog = aRequest.catalog();

        // A schema of null means a catalog's schema listing; the label then names only the
        // catalog, e.g. "Listing main…" versus "Listing main.sales…".
        statusLabel.setText("Listing " + (schema == null ? catalog : catalog + "." + schema) + "\u2026");

        if (schema == null) {
            AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> call(() -> source.listSchemas(catalog)), executor)
                    .whenCompleteAsync((list, ex) -> {
                        if (ex != null) {
                            model.setSchemasFailed(catalog, failureText(ex));
                        }
                        else {
                            model.setSchemas(catalog, list);
                            if (!model.getFilter().isEmpty()) {
                                // A filtered tree is rebuilt when the schemas arrive, which
                                // collapses the catalogs, so they are expanded again.
                                expandCatalogs();
                            }
                        }
                        // The status is cleared by whichever listing finishes, even when others
                        // are still running.
                        statusLabel.setText(" ");
                    }, AWTExecutor.E));
        }
        else {
            AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> call(() -> source.listTables(catalog, schema)), executor)
                    .whenCompleteAsync((List<TableInfo> list, @Nullable Throwable ex) -> {
                        if (ex != null) {
                            model.setTablesFailed(catalog, schema, failureText(ex));
                        }
                        else {
                            model.setTables(catalog, schema, list);
                        }
                        statusLabel.setText(" ");
                    }, AWTExecutor.E));
        }
    }


    /** A listing call where the checked exception must not leak out of the future. */
    static <T> T call(Listing<T> aListing) {
        try {
            return aListing.list();
        }
        catch (IOException ioe) {
            // Wrapping in CompletionException keeps the IOException as the cause; failureText
            // unwraps it for the message.
            throw new CompletionException(ioe);
        }
    }


    /**
     * A human readable text for a failed listing.
     *
     * @param aEx the failure of {@link CompletableFuture#whenCompleteAsync}.
     * @return the text.
     */
    static String failureText(Throwable aEx) {
        LOGGER.log(System.Logger.Level.WARNING, "Listing the catalog failed: " + aEx.getMessage(), aEx);
        return DatabricksErrorMapper.map(aEx)
                .map(m -> m.title() + ": " + firstLine(m.message()))
                .orElseGet(() -> {
                    // Only one level of CompletionException is unwrapped; a null message falls
                    // back to the exception's class name.
                    var c = aEx instanceof CompletionException && aEx.getCause() != null ? aEx.getCause() : aEx;
                    return "Failed: " + (c.getMessage() != null ? c.getMessage() : c.getClass().getSimpleName());
                });
    }


    private static String firstLine(String aText) {
        int nl = aText.indexOf('\n');
        // Only the first line of a mapped message is shown, so a multi-line error stays on one
        // tree row.
        return nl < 0 ? aText : aText.substring(0, nl);
    }


    /** A listing that may throw an IOException. */
    @FunctionalInterface
    interface Listing<T> {
        T list() throws IOException;
    }


    /**
     * The renderer; sets tooltips and disables the entries that cannot be opened.
     */
    private static final class Renderer extends DefaultTreeCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTreeCellRendererComponent(JTree aTree, Object aValue, boolean aSel,
                boolean aExpanded, boolean aLeaf, int aRow, boolean aHasFocus) {

            super.getTreeCellRendererComponent(aTree, aValue, aSel, aExpanded, aLeaf, aRow, aHasFocus);
            // A renderer component is reused for every cell, so state set for one cell is reset
            // before the next.
            setEnabled(true);
            setToolTipText(null);

            var user = aValue instanceof DefaultMutableTreeNode n ? n.getUserObject() : aValue;

            switch (user) {
                case CatalogTreeModel.TableEntry t -> {
                    // a table that cannot be opened is shown disabled, with the
                    // reason as tooltip
                    var reason = t.notOpenableReason();
                    if (reason != null) {
                        setEnabled(false);
                        setToolTipText("Cannot be opened: " + reason);
                    }
                    else {
                        var comment = t.table().comment();
                        setToolTipText(comment != null && !comment.isBlank()
                                ? t.table().fullName() + " \u2014 " + comment
                                : t.table().fullName());
                    }
                }
                case CatalogTreeModel.MessageEntry m -> {
                    if (m.error()) {
                        var err = UIManager.getColor("Component.error.focusedBorderColor");
                        // The error color is skipped on a selected row so the selection foreground
                        // stays readable; when the look and feel defines no such color the default
                        // is kept.
                        if (err != null && !aSel) {
                            setForeground(err);
                        }
                        setToolTipText(m.text());
                    }
                    else {
                        // An informational message such as the loading entry is shown disabled.
                        setEnabled(false);
                    }
                }
                case CatalogTreeModel.SchemaEntry s -> setToolTipText(s.catalog() + "." + s.name());
                case CatalogTreeModel.CatalogEntry c -> setToolTipText("Catalog " + c.name());
                case null, default -> {
                    // root or unknown user object
                }
            }
            return this;
        }
    }

}
