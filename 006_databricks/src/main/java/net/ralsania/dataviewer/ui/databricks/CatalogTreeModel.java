package net.ralsania.dataviewer.ui.databricks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.ralsania.datatable.provider.databricks.TableInfo;

import org.jspecify.annotations.Nullable;

/**
 * The tree model of the catalog &rarr; schema &rarr; table navigation.
 * <p>
 * Pure model logic, free of Swing rendering, so that name filtering and lazy
 * listing can be exercised on their own; the {@link CatalogBrowserPanel}
 * adds a renderer and runs the listings.
 * <p>
 * Without a filter, a catalog's schemas and a schema's tables are requested when
 * the node expands; with a filter, the schema level is pruned by name.
 * A failed listing is reported as a single node below the parent.
 * <p>
 * <b>All</b> access to the model must happen on the event dispatch thread,
 * including applying the listings' outcomes.
 */
public final class CatalogTreeModel extends DefaultTreeModel {

    private static final long serialVersionUID = 1L;

    /** The user object of a node below the root. */
    public sealed interface Entry { }


    /**
     * A catalog.
     *
     * @param name the catalog name.
     */
    public record CatalogEntry(String name) implements Entry {
        @Override
        public String toString() {
            return name;
        }
    }


    /**
     * A schema within a catalog, together with the catalog it belongs to.
     *
     * @param catalog the catalog's name.
     * @param name    the schema name.
     */
    public record SchemaEntry(String catalog, String name) implements Entry {
        @Override
        public String toString() {
            return name;
        }
    }


    /**
     * A table of a schema. It may not be openable; the reason is in the table
     * info itself ({@link TableInfo#notOpenableReason()}).
     *
     * @param table the table.
     */
    public record TableEntry(TableInfo table) implements Entry {
        /**
         * @return why the table cannot be opened; <code>null</code>, when openable.
         */
        public @Nullable String notOpenableReason() {
            return table.notOpenableReason();
        }
        @Override
        public String toString() {
            return table.name();
        }
    }


    /**
     * An informative node below a catalog or a schema, e.g. while loading or when
     * the listing failed.
     *
     * @param text  the text.
     * @param error whether the node is rendered as an error.
     */
    public record MessageEntry(String text, boolean error) implements Entry {
        @Override
        public String toString() {
            return text;
        }
    }


    /** What has to be retrieved for a specific node - the catalog's schemas or a schema's tables. */
    public record LoadRequest(String catalog, @Nullable String schema) {
        String key() {
            // A catalog key is the bare name and a schema key joins both names with a NUL
            // character, so the two kinds cannot collide in the in-flight set unless a name
            // contains NUL.
            return schema == null ? catalog : CatalogTreeModel.key(catalog, schema);
        }
    }


    public static final String LOADING = "Loading\u2026";


    private final transient List<String> catalogs = new ArrayList<>();
    private final transient Map<String, List<String>> schemas = new HashMap<>();
    private final transient Map<String, String> schemaErrors = new HashMap<>();
    private final transient Map<String, List<TableInfo>> tables = new HashMap<>();
    private final transient Map<String, String> tableErrors = new HashMap<>();
    private final transient Set<String> inFlight = new HashSet<>();
    private transient String filter = "";


    /**
     * The constructor. The catalogs are set with {@link #setCatalogs(List)}.
     */
    public CatalogTreeModel() {
        super(new DefaultMutableTreeNode("Unity Catalog"));
    }


    private DefaultMutableTreeNode rootNode() {
        return (DefaultMutableTreeNode) getRoot();
    }


    static String key(String aCatalog, String aSchema) {
        // For example catalog "main" and schema "sales" give "main\0sales", keeping ("a.b", "c")
        // apart from ("a", "b.c").
        return aCatalog + "\0" + aSchema;
    }


    /**
     * Sets the catalogs - typically the outcome of
     * {@link CatalogSource#listCatalogs()} - and resets everything retrieved
     * so far.
     *
     * @param aCatalogs the catalog names.
     */
    public void setCatalogs(List<String> aCatalogs) {
        catalogs.clear();
        catalogs.addAll(aCatalogs);
        schemas.clear();
        schemaErrors.clear();
        tables.clear();
        tableErrors.clear();
        // Clearing the in-flight set lets listings requested before the reset be requested again;
        // a late result of an old request is still applied.
        inFlight.clear();
        rebuild();
    }


    /**
     * The outcome of retrieving a catalog's schemas.
     *
     * @param aCatalog the catalog name.
     * @param aSchemas the schema names.
     */
    public void setSchemas(String aCatalog, List<String> aSchemas) {
        inFlight.remove(aCatalog);
        schemaErrors.remove(aCatalog);
        // The list is copied, so later changes by the caller do not reach the model.
        schemas.put(aCatalog, List.copyOf(aSchemas));
        // Refreshing may rebuild the whole tree when the catalog's visibility under the filter
        // changes.
        refreshCatalog(aCatalog);
    }


    /**
     * The failed retrieval of a catalog's schemas.
     *
     * @param aCatalog the catalog name.
     * @param aMessage why the listing failed.
     */
    public void setSchemasFailed(String aCatalog, String aMessage) {
        inFlight.remove(aCatalog);
        schemaErrors.put(aCatalog, aMessage);
        refreshCatalog(aCatalog);
    }


    /**
     * The outcome of retrieving a schema's tables.
     *
     * @param aCatalog the catalog name.
     * @param aSchema  the schema name.
     * @param aTables  the tables.
     */
    public void setTables(String aCatalog, String aSchema, List<TableInfo> aTables) {
        var key = key(aCatalog, aSchema);
        inFlight.remove(key);
        tableErrors.remove(key);
        tables.put(key, List.copyOf(aTables));
        refreshSchema(aCatalog, aSchema);
    }


    /**
     * The failed retrieval of a schema's tables.
     *
     * @param aCatalog the catalog name.
     * @param aSchema  the schema name.
     * @param aMessage why the listing failed.
     */
    public void setTablesFailed(String aCatalog, String aSchema, String aMessage) {
        var key = key(aCatalog, aSchema);
        inFlight.remove(key);
        tableErrors.put(key, aMessage);
        refreshSchema(aCatalog, aSchema);
    }


    /**
     * Prunes the schema level by name - case insensitively. A catalog whose own
     * name matches shows all its schemas; any other catalog stays visible while its
     * schemas are unknown, and afterwards only when at least one of them matches.
     *
     * @param aNeedle the text, or <code>null</code>.
     */
    public void setFilter(@Nullable String aNeedle) {
        var f = aNeedle == null ? "" : aNeedle.strip().toLowerCase(Locale.ROOT);
        // The tree is rebuilt only on a real change; a rebuild collapses all expanded nodes.
        if (!f.equals(filter)) {
            filter = f;
            rebuild();
        }
    }


    /**
     * @return the active filter; never <code>null</code>.
     */
    public String getFilter() {
        return filter;
    }


    /**
     * @param aNode the node that is about to expand.
     * @return the listing request due to expand the node;
     *         <code>null</code>, when the node is not a catalog or a schema, its
     *         content is already known or has been requested already.
     */
    public @Nullable LoadRequest loadRequestFor(@Nullable Object aNode) {

        var user = aNode instanceof DefaultMutableTreeNode n ? n.getUserObject() : aNode;

        var req = switch (user) {
            case CatalogEntry c when !schemas.containsKey(c.name()) && !schemaErrors.containsKey(c.name()) ->
                    new LoadRequest(c.name(), null);
            case SchemaEntry s when !tables.containsKey(key(s.catalog(), s.name())) && !tableErrors.containsKey(key(s.catalog(), s.name())) ->
                    new LoadRequest(s.catalog(), s.name());
            case null, default -> null;
        };

        // Adding to the in-flight set both checks and reserves the key, so a second expansion
        // before the result arrives yields no request.
        return req == null || !inFlight.add(req.key()) ? null : req;
    }


    /**
     * With an active filter the schema level has to be complete, so the catalogs
     * whose schemas have not been requested yet are requested on a filter change.
     *
     * @return the still pending catalog (schema) listings.
     */
    public List<LoadRequest> pendingCatalogLoads() {
        List<LoadRequest> res = new ArrayList<>();
        for (var c : catalogs) {
            // A fresh entry matches by name, so this reuses the same checks and reservation as an
            // expansion.
            var req = loadRequestFor(new CatalogEntry(c));
            if (req != null) {
                res.add(req);
            }
        }
        return res;
    }


    /**
     * @param aPath a tree path.
     * @return the schema the path points to or is contained in.
     */
    public static Optional<SchemaEntry> schemaOf(@Nullable TreePath aPath) {
        for (var p = aPath; p != null; p = p.getParentPath()) {
            if (p.getLastPathComponent() instanceof DefaultMutableTreeNode n && n.getUserObject() instanceof SchemaEntry s) {
                return Optional.of(s);
            }
        }
        return Optional.empty();
    }


    /**
     * @return the catalogs currently visible in the tree.
     */
    public List<String> visibleCatalogs() {
        List<String> res = new ArrayList<>();
        for (var n : Collections.list(rootNode().children())) {
            // The user object's text is the catalog name, through CatalogEntry.toString.
            res.add(String.valueOf(((DefaultMutableTreeNode) n).getUserObject()));
        }
        return res;
    }


    /**
     * @param aCatalog the catalog name.
     * @return the texts of the nodes currently visible under the catalog.
     */
    public List<String> visibleChildren(String aCatalog) {
        var n = catalogNode(aCatalog);
        List<String> res = new ArrayList<>();
        if (n != null) {
            for (var c : Collections.list(n.children())) {
                res.add(String.valueOf(((DefaultMutableTreeNode) c).getUserObject()));
            }
        }
        return res;
    }


    /**
     * @param aCatalog the catalog name.
     * @param aSchema  the schema name.
     * @return the entries currently visible under the schema - tables as
     *         {@link TableEntry}, messages as {@link MessageEntry}.
     */
    public List<Entry> visibleTables(String aCatalog, String aSchema) {
        var n = schemaNode(aCatalog, aSchema);
        List<Entry> res = new ArrayList<>();
        if (n != null) {
            for (var c : Collections.list(n.children())) {
                // The cast holds because every child below a schema is created with an Entry user
                // object.
                res.add(((Entry) ((DefaultMutableTreeNode) c).getUserObject()));
            }
        }
        return res;
    }


    /**
     * @param aCatalog the catalog name.
     * @return the catalog's node; <code>null</code>, when the catalog currently has no
     *         node, as a result of the active filter.
     */
    public @Nullable DefaultMutableTreeNode catalogNode(String aCatalog) {
        for (var n : Collections.list(rootNode().children())) {
            var dn = (DefaultMutableTreeNode) n;
            if (dn.getUserObject() instanceof CatalogEntry c && c.name().equals(aCatalog)) {
                return dn;
            }
        }
        return null;
    }


    /**
     * @param aCatalog the catalog name.
     * @param aSchema  the schema name.
     * @return the schema's node; <code>null</code>, when the schema currently has no
     *         node.
     */
    public @Nullable DefaultMutableTreeNode schemaNode(String aCatalog, String aSchema) {
        var cn = catalogNode(aCatalog);
        if (cn == null) {
            return null;
        }
        for (var n : Collections.list(cn.children())) {
            var dn = (DefaultMutableTreeNode) n;
            if (dn.getUserObject() instanceof SchemaEntry s && s.name().equals(aSchema)) {
                return dn;
            }
        }
        return null;
    }


    private boolean matches(String aName) {
        // The filter is already lower case, so only the name is lowered; an empty filter matches
        // everything.
        return filter.isEmpty() || aName.toLowerCase(Locale.ROOT).contains(filter);
    }


    // a catalog whose own name does not match the filter stays visible until
    // its schemas are known, then only if one of them matches
    private boolean catalogVisible(String aCatalog) {
        if (filter.isEmpty() || matches(aCatalog)) {
            return true;
        }
        var s = schemas.get(aCatalog);
        // Unknown schemas keep the catalog visible, so the filter can list them; an empty known
        // list hides it.
        return s == null || s.stream().anyMatch(this::matches);
    }


    private void rebuild() {
        var root = rootNode();
        root.removeAllChildren();
        for (var c : catalogs) {
            if (catalogVisible(c)) {
                var cn = new DefaultMutableTreeNode(new CatalogEntry(c));
                fillCatalog(cn, c);
                root.add(cn);
            }
        }
        nodeStructureChanged(root);
    }


    private void refreshCatalog(String aCatalog) {
        var cn = catalogNode(aCatalog);
        if (cn == null || !catalogVisible(aCatalog)) {
            // not shown yet or no longer visible
            rebuild();
            return;
        }
        cn.removeAllChildren();
        fillCatalog(cn, aCatalog);
        nodeStructureChanged(cn);
    }


    private void refreshSchema(String aCatalog, String aSchema) {
        var sn = schemaNode(aCatalog, aSchema);
        if (sn == null) {
            // A schema without a node is filtered out or gone; its tables are kept and shown on
            // the next rebuild.
            return;
        }
        sn.removeAllChildren();
        fillSchema(sn, aCatalog, aSchema);
        nodeStructureChanged(sn);
    }


    private void fillCatalog(DefaultMutableTreeNode aNode, String aCatalog) {

        var error = schemaErrors.get(aCatalog);
        var list = schemas.get(aCatalog);

        // An error takes precedence over a known list.
        if (error != null) {
            // Message nodes are created without children allowed, so they render as leaves.
            aNode.add(new DefaultMutableTreeNode(new MessageEntry(error, true), false));
            return;
        }
        else if (list == null) {
            aNode.add(new DefaultMutableTreeNode(new MessageEntry(LOADING, false), false));
            return;
        }

        // a catalog whose own name matches shows all its schemas,
        // otherwise only the matching ones are shown
        boolean all = matches(aCatalog);

        int added = 0;
        for (var s : list) {
            if (all || matches(s)) {
                var sn = new DefaultMutableTreeNode(new SchemaEntry(aCatalog, s));
                fillSchema(sn, aCatalog, s);
                aNode.add(sn);
                added++;
            }
        }
        if (added == 0) {
            aNode.add(new DefaultMutableTreeNode(
                    new MessageEntry(list.isEmpty() ? "No schemas visible to you" : "No matching schemas", false), false));
        }
    }


    private void fillSchema(DefaultMutableTreeNode aNode, String aCatalog, String aSchema) {

        String key = key(aCatalog, aSchema);
        var error = tableErrors.get(key);
        var list = tables.get(key);

        if (error != null) {
            aNode.add(new DefaultMutableTreeNode(new MessageEntry(error, true), false));
            return;
        }
        else if (list == null) {
            aNode.add(new DefaultMutableTreeNode(new MessageEntry(LOADING, false), false));
            return;
        }

        // tables that cannot be opened are listed as well; the renderer disables them
        if (list.isEmpty()) {
            aNode.add(new DefaultMutableTreeNode(new MessageEntry("No tables visible to you", false), false));
            return;
        }
        for (var t : list) {
            aNode.add(new DefaultMutableTreeNode(new TableEntry(t), false));
        }
    }

}
