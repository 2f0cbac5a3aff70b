package net.ralsania.dataviewer.ui.settings;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import lombok.Generated;

import net.ralsania.dataviewer.ui.AbstractView;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.region.RegionRole;
import net.ralsania.dataviewer.ui.widgets.MenuButton;

import org.jspecify.annotations.Nullable;

/**
 * The Settings view: a filterable navigation tree of settings groups on the left and the selected
 * group's {@link SettingsPage page} on the right. The bottom bar carries the group's action buttons,
 * a <em>Save</em> button (every dirty group at once) and a {@link MenuButton} whose main action drops
 * every pending change and whose flyout offers <em>Reset Group to Default</em> and <em>Reset All to
 * Default</em> (both confirmed first, both pending until saved).
 *
 * <p>While unsaved changes exist the view title and the affected tree nodes carry a dirty mark. A
 * save that does not complete, or a reset that skips read-only entries, is reported in a banner
 * atop the page.</p>
 */
public final class SettingsView extends AbstractView {

    /** The {@link #viewKind settings view kind}. */
    public static final String KIND = "settings";

    /** The view's base title — also the component name. */
    public static final String TITLE = "Settings";

    /** Appended to {@link #getViewTitle() the title} while unsaved changes exist. */
    public static final String DIRTY_MARK = " *";

    /** Label of the reset button's main action. */
    public static final String RESET_CHANGES = "Reset changes";

    /** Label of the group reset action, also the title of its confirmation. */
    public static final String RESET_GROUP = "Reset Group to Default";

    /** Label of the reset-all action, also the title of its confirmation. */
    public static final String RESET_ALL = "Reset All to Default";

    /** Label of the Save button. */
    public static final String SAVE = "Save";

    @Generated
    private static final System.Logger LOGGER = System.getLogger(SettingsView.class.getName());

    private static final long serialVersionUID = 1L;

    /**
     * Client property marking an action button as placed on the page
     * ({@link net.ralsania.dataviewer.ui.settings.SettingsPage#placeAction page-placed}) instead of in
     * the bottom bar.
     */
    private static final String ON_PAGE = "settings.action.onPage";

    /** The runtime model. */
    private final transient SettingsModel model;

    /** The navigation tree (groups only). */
    private final JTree tree;

    private final DefaultTreeModel treeModel;

    /** The tree filter. */
    private final JTextField filter = new JTextField();

    /** The right side: one scrolled card per built page ({@link #openPages}). */
    private final JPanel pages = new JPanel(new CardLayout());

    /** The selected group's label atop its page. */
    private final JPanel banner = new JPanel();

    /** The selected group's title atop its page. */
    private final JLabel pageTitle = new JLabel();

    /** The bottom action bar — the selected group's action buttons, rebuilt per page switch. */
    private final JPanel actionBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));

    private final JButton saveButton;

    /** <em>Reset changes</em> as the main button + the two default resets in its flyout. */
    private final MenuButton resetButton;

    private final SimpleAction resetChanges;

    private final SimpleAction resetGroup;

    private final SimpleAction resetAll;

    /** Built pages by group id, kept until the view closes. */
    private final transient java.util.Map<String, SettingsPage> openPages = new java.util.LinkedHashMap<>();

    /** Per-group action buttons (page switches rebuild the bottom bar from here). */
    private final transient java.util.Map<String, List<JButton>> actionButtons = new java.util.LinkedHashMap<>();

    /** User interaction — replaceable ({@link #setPrompter}). */
    private transient SettingsPrompter prompter = SettingsPrompter.DIALOGS;

    /** The selected node (null until the first selection). */
    private transient SettingsModel.@Nullable Node selected;

    /** A {@link PageRequest} consumed by the next page shown. */
    private transient @Nullable PageRequest pendingRequest;

    /** The last dirty state the view published (flips fire a title change). */
    private boolean lastDirty;

    /**
     * Opens the view over the production model — the registered view factory (see
     * {@link SettingsViewSupport#install()}).
     */
    public SettingsView() {
        this(productionModel());
    }

    /**
     * The production {@link SettingsModel}: the live {@link AppConfig#get() app config}, the first
     * {@link ViewerRootPane} (null when there is none) and the groups collected for them; saving
     * writes the app config.
     */
    private static SettingsModel productionModel() {
        ViewerRootPane pane = ViewerRootPane.getFirst().orElse(null);
        SettingsContext ctx = new SettingsContext(AppConfig.get(), pane, SettingsContext.EDT);
        return new SettingsModel(ctx, SettingsGroups.collect(ctx, pane != null ? pane.getExtensions() : null),
                () -> AppConfig.get().trySave());
    }

    /**
     * Opens the view over the given model: builds the navigation tree, the page area and the bottom
     * bar, binds the save shortcut and selects the first group.
     */
    public SettingsView(final SettingsModel settingsModel) {
        super(new BorderLayout());

        this.model = Objects.requireNonNull(settingsModel, "model");
        setName(TITLE);

        treeModel = new DefaultTreeModel(buildTree(null));
        tree = new JTree(treeModel);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new GroupRenderer());
        tree.addTreeSelectionListener(e -> selectionChanged());
        expandAll();

        final JPanel left = new JPanel(new BorderLayout(0, 4));
        filter.setToolTipText("Filter the groups by title or by a setting's label");
        filter.putClientProperty("JTextField.placeholderText", "Filter");
        filter.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent event) {
                applyFilter();
            }

            @Override
            public void removeUpdate(final DocumentEvent event) {
                applyFilter();
            }

            @Override
            public void changedUpdate(final DocumentEvent event) {
                applyFilter();
            }
        });
        left.add(filter, BorderLayout.NORTH);
        final JScrollPane treeScroll = new JScrollPane(tree);
        treeScroll.setPreferredSize(new Dimension(220, 300));
        left.add(treeScroll, BorderLayout.CENTER);

        final JPanel right = new JPanel(new BorderLayout(0, 6));
        right.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        pageTitle.setFont(pageTitle.getFont().deriveFont(Font.BOLD, pageTitle.getFont().getSize2D() + 2));
        final JPanel top = new JPanel(new BorderLayout(0, 4));
        top.add(pageTitle, BorderLayout.NORTH);
        banner.setLayout(new BoxLayout(banner, BoxLayout.Y_AXIS));
        banner.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(UIManager.getColor("Component.warningFocusColor") != null
                        ? UIManager.getColor("Component.warningFocusColor")
                        : Color.ORANGE),
                BorderFactory.createEmptyBorder(4, 6, 4, 6)));
        banner.setVisible(false);
        top.add(banner, BorderLayout.CENTER);
        right.add(top, BorderLayout.NORTH);
        right.add(pages, BorderLayout.CENTER);

        resetChanges = new SimpleAction().setName(RESET_CHANGES)
                .setToolTip("Drops every unsaved change (back to the last saved state).").setRunnable(this::resetChanges);
        resetGroup = new SimpleAction().setName(RESET_GROUP).setToolTip(
                "The selected group and its sub-groups back to the defaults of the first start - pending until you Save.")
                .setRunnable(this::resetGroupToDefault);
        resetAll = new SimpleAction().setName(RESET_ALL).setToolTip(
                "Every preference back to the defaults of the first start - pending until you Save; user data, stores and keys are left untouched.")
                .setRunnable(this::resetAllToDefault);
        resetButton = new MenuButton(resetChanges, List.of(resetGroup, resetAll),
                "Reset: changes, the selected group, or everything");
        saveButton = new JButton(new SimpleAction().setName(SAVE).setToolTip("Saves every changed group at once.")
                .setRunnable(this::save));
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(resetButton);
        buttons.add(saveButton);

        final JPanel bottom = new JPanel(new BorderLayout());
        bottom.setBorder(BorderFactory.createEmptyBorder(4, 8, 6, 8));
        bottom.add(actionBar, BorderLayout.WEST);
        bottom.add(buttons, BorderLayout.EAST);

        final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
        split.setResizeWeight(0.0);
        split.setDividerLocation(230);
        add(split, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);

        // menu-shortcut + S saves while the focus is inside the view
        final KeyStroke saveKey = KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(saveKey, "settings.save");
        getActionMap().put("settings.save", new SimpleAction().setRunnable(this::save));

        model.addDirtyListener(this::dirtyChanged);
        dirtyChanged();

        final List<SettingsModel.Node> roots = model.roots();
        if (!roots.isEmpty()) {
            select(roots.get(0).id(), null);
        }
    }

    @Override
    public String viewKind() {
        return KIND;
    }

    @Override
    public RegionRole preferredRole() {
        return RegionRole.EDITOR;
    }

    /** Never persisted in the layout. */
    @Override
    public boolean isPersistentInLayout() {
        return false;
    }

    @Override
    public String getViewTitle() {
        return TITLE + (model.isDirty() ? DIRTY_MARK : "");
    }

    @Override
    public javax.swing.@Nullable Icon getIcon() {
        return IconRegistry.getInstance().getIconForName("menu");
    }

    /** The underlying model. */
    public SettingsModel model() {
        return model;
    }

    /** The navigation tree. */
    public JTree tree() {
        return tree;
    }

    /** The filter field. */
    public JTextField filterField() {
        return filter;
    }

    /** The Save button (the same save is bound to menu-shortcut + S). */
    public JButton saveButton() {
        return saveButton;
    }

    /** The reset flyout split button (main action: reset changes). */
    public MenuButton resetButton() {
        return resetButton;
    }

    /**
     * The current banner lines (incomplete-save and reset reports) — empty while the banner is
     * hidden.
     */
    public List<String> bannerLines() {
        final List<String> lines = new java.util.ArrayList<>();
        for (Component c : banner.getComponents()) {
            if (c instanceof JLabel l) {
                lines.add(l.getText());
            }
        }
        return banner.isVisible() ? lines : List.of();
    }

    /** The selected group's node (null before the first selection). */
    public SettingsModel.@Nullable Node selectedNode() {
        return selected;
    }

    /** The built page of a group, or null if it was never opened. */
    public @Nullable SettingsPage page(final String groupId) {
        return openPages.get(groupId);
    }

    /** Replaces the user interaction. */
    public void setPrompter(final SettingsPrompter newPrompter) {
        this.prompter = Objects.requireNonNull(newPrompter, "prompter");
    }

    /** Whether any group has unsaved changes. */
    public boolean isDirty() {
        return model.isDirty();
    }

    // ------------------------------------------------------------------------
    // Navigation tree & filter
    // ------------------------------------------------------------------------

    private DefaultMutableTreeNode buildTree(final java.util.@Nullable Set<SettingsModel.Node> shown) {
        final DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
        for (SettingsModel.Node n : model.roots()) {
            addNode(root, n, shown);
        }
        return root;
    }

    private static void addNode(final DefaultMutableTreeNode parent, final SettingsModel.Node node,
            final java.util.@Nullable Set<SettingsModel.Node> shown) {
        if (shown != null && !shown.contains(node)) {
            return;
        }
        final DefaultMutableTreeNode tn = new DefaultMutableTreeNode(node);
        parent.add(tn);
        for (SettingsModel.Node c : node.children()) {
            addNode(tn, c, shown);
        }
    }

    private void expandAll() {
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    /**
     * Rebuilds the tree from the filter text (a blank filter shows every group); the selected node
     * is selected again when it still matches.
     */
    private void applyFilter() {
        final java.util.Set<SettingsModel.Node> shown = model.matching(filter.getText());
        final SettingsModel.Node keep = selected;
        treeModel.setRoot(buildTree(filter.getText().isBlank() ? null : shown));
        expandAll();
        if (keep != null && shown.contains(keep)) {
            selectInTree(keep);
        }
    }

    private @Nullable TreePath pathOf(final SettingsModel.Node node) {
        final DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
        final Enumeration<?> e = root.depthFirstEnumeration();
        while (e.hasMoreElements()) {
            final DefaultMutableTreeNode tn = (DefaultMutableTreeNode) e.nextElement();
            if (tn.getUserObject() == node) {
                return new TreePath(tn.getPath());
            }
        }
        return null;
    }

    private void selectInTree(final SettingsModel.Node node) {
        final TreePath path = pathOf(node);
        if (path != null) {
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
        }
    }

    private void selectionChanged() {
        final TreePath path = tree.getSelectionPath();
        final Object last = path != null ? path.getLastPathComponent() : null;
        if (last instanceof DefaultMutableTreeNode tn && tn.getUserObject() instanceof SettingsModel.Node n) {
            showNode(n);
        }
    }

    /**
     * Selects a group with an optional {@link PageRequest}, handed to the group's page when it is
     * shown. Unknown or null ids fall back to the current, then the first group. A target hidden by
     * the filter clears the filter.
     */
    public void select(final @Nullable String groupId, final @Nullable PageRequest request) {
        SettingsModel.Node n = model.node(groupId);
        if (groupId != null && n == null) {
            LOGGER.log(System.Logger.Level.WARNING, "Settings: no group ''{0}''", groupId);
        }
        if (n == null) {
            n = selected;
        }
        if (n == null && !model.roots().isEmpty()) {
            n = model.roots().get(0);
        }
        if (n == null) {
            return;
        }
        if (pathOf(n) == null && !filter.getText().isBlank()) {
            filter.setText(""); // the target is outside the filtered tree
        }
        pendingRequest = request;
        if (n == selected) {
            showNode(n);
        } else {
            selectInTree(n);
        }
    }

    private void showNode(final SettingsModel.Node node) {
        // the page being left is told so
        if (selected != null && selected != node) {
            final SettingsPage leaving = openPages.get(selected.id());
            if (leaving != null) {
                leaving.left();
            }
        }
        selected = node;
        pageTitle.setText(node.group().title());
        SettingsPage page = openPages.get(node.id());
        if (page == null) {
            final RuntimeException failed = node.failure();
            try {
                // failed groups and pages that throw while building degrade to an error page
                page = failed != null ? new ErrorPage(failed)
                        : node.group().createPage(model.context(), node.fields());
            } catch (RuntimeException | LinkageError ex) {
                LOGGER.log(System.Logger.Level.ERROR,
                        "Settings: the page of " + node.id() + " failed to build", ex);
                page = new ErrorPage(SettingsModel.asFailure(ex));
            }
            openPages.put(node.id(), page);
            pages.add(PageHost.scrollPane(page), node.id());
            buildActionButtons(node, page);
        }
        ((CardLayout) pages.getLayout()).show(pages, node.id());
        showActionButtons(node);
        final PageRequest request = pendingRequest;
        pendingRequest = null;
        if (request != null) {
            page.accept(request);
        }
        updateActions();
    }

    private void buildActionButtons(final SettingsModel.Node node, final SettingsPage page) {
        final List<JButton> buttons = new java.util.ArrayList<>();
        for (final SettingsAction a : node.group().actions()) {
            final JButton b = new JButton(a.label());
            b.putClientProperty("settings.action", a);
            b.addActionListener(e -> a.run().run());
            boolean onPage;
            try {
                onPage = page.placeAction(a, b);
            } catch (RuntimeException | LinkageError ex) {
                LOGGER.log(System.Logger.Level.ERROR,
                        "Settings: " + node.id() + " failed to place " + a.id(), ex);
                onPage = false; // falls back to the bottom bar below
            }
            b.putClientProperty(ON_PAGE, onPage);
            buttons.add(b);
        }
        actionButtons.put(node.id(), buttons);
    }

    private void showActionButtons(final SettingsModel.Node node) {
        actionBar.removeAll();
        for (final JButton b : actionButtons.getOrDefault(node.id(), List.of())) {
            // page-placed buttons hang on the page
            if (!Boolean.TRUE.equals(b.getClientProperty(ON_PAGE))) {
                actionBar.add(b);
            }
        }
        actionBar.revalidate();
        actionBar.repaint();
    }

    /**
     * Re-evaluates the selected group's action buttons: an action with an unavailability reason is
     * disabled with that reason as tooltip; otherwise every action is disabled ("Save first") while
     * the group or any of its descendants has unsaved changes.
     */
    public void updateActions() {
        final SettingsModel.Node n = selected;
        if (n == null) {
            return;
        }
        final boolean dirty = n.withDescendants().stream().anyMatch(SettingsModel.Node::isDirty);
        for (final JButton b : actionButtons.getOrDefault(n.id(), List.of())) {
            final SettingsAction a = (SettingsAction) b.getClientProperty("settings.action");
            final String unavailable = a.unavailableReason().get();
            if (unavailable != null) {
                b.setEnabled(false);
                b.setToolTipText(unavailable);
                continue;
            }
            if (dirty) {
                b.setEnabled(false);
                b.setToolTipText("Save first");
                continue;
            }
            b.setEnabled(true);
            b.setToolTipText(a.toolTip());
        }
    }

    /** The selected group's action buttons. */
    public List<JButton> actionButtons() {
        return selected == null ? List.of() : actionButtons.getOrDefault(selected.id(), List.of());
    }

    // ------------------------------------------------------------------------
    // Dirty state & commands
    // ------------------------------------------------------------------------

    private void dirtyChanged() {
        final boolean dirty = model.isDirty();
        saveButton.setEnabled(dirty);
        resetChanges.setEnabled(dirty);
        if (dirty != lastDirty) {
            lastDirty = dirty;
            fireTitleChanged();
        }
        // the node dirty marks
        tree.repaint();
        updateActions();
    }

    /**
     * Shows the banner with the given lines (warning-iconed {@code JLabel}s under a warning-tinted
     * frame), replacing the previous content — an empty list hides the banner.
     */
    private void showBanner(final List<String> lines) {
        banner.removeAll();
        for (String line : lines) {
            final JLabel l = new JLabel(line);
            l.setIcon(IconRegistry.getInstance().getIconForName("emblem-warning"));
            banner.add(l);
        }
        banner.setVisible(!lines.isEmpty());
        banner.revalidate();
        banner.repaint();
    }

    /**
     * Saves every dirty group at once ({@link SettingsModel#save}): the banner is hidden on a
     * complete save and lists the result's lines otherwise.
     */
    public SaveResult save() {
        final SaveResult result = model.save(openPages::get);
        final List<String> lines = new java.util.ArrayList<>();
        if (!result.isComplete()) {
            lines.add("Not everything was saved:");
            lines.addAll(result.lines());
        }
        showBanner(lines);
        dirtyChanged();
        return result;
    }

    /** Drops every pending change ({@link SettingsModel#revert()}) and hides the banner. */
    public void resetChanges() {
        model.revert();
        showBanner(List.of());
        dirtyChanged();
    }

    /**
     * Resets the selected group to its defaults, pending until saved. When the model describes
     * what the reset covers, the user confirms that first; entries skipped as read-only are reported
     * in the banner.
     */
    public void resetGroupToDefault() {
        final SettingsModel.Node n = selected;
        if (n == null) {
            return;
        }
        final List<String> what = model.describeGroupReset(n);
        if (!what.isEmpty()) {
            final java.util.List<String> lines = new java.util.ArrayList<>();
            lines.add("Reset \"" + n.group().title() + "\" to its defaults?");
            lines.addAll(what);
            if (!prompter.confirm(this, RESET_GROUP, lines)) {
                return;
            }
        }
        showResetReport(model.resetGroupToDefault(n));
    }

    /** As {@link #resetGroupToDefault}, for every preference — always confirmed first. */
    public void resetAllToDefault() {
        final List<String> lines = new java.util.ArrayList<>();
        lines.add("Reset every preference to the defaults of the first start?");
        lines.add("The change is pending until you Save.");
        final List<String> untouched = model.untouchedByResetAll();
        if (!untouched.isEmpty()) {
            lines.add("Left untouched: " + String.join(", ", untouched) + ".");
        }
        if (!prompter.confirm(this, RESET_ALL, lines)) {
            return;
        }
        showResetReport(model.resetAllToDefault());
    }

    private void showResetReport(final ResetReport report) {
        final java.util.List<String> lines = new java.util.ArrayList<>();
        if (!report.skipped().isEmpty()) {
            lines.add("Not reset (read-only):");
            lines.addAll(report.skipped());
        }
        showBanner(lines);
        dirtyChanged();
    }

    /**
     * Resolves a dirty view before it closes or the app exits: the user can save (when the save did
     * not complete, the view is shown again via {@link SettingsViewSupport#show(String, PageRequest)}
     * and the close/exit stops), discard, or cancel. False only when the close/exit must not proceed.
     *
     * @param goOn
     *            the action waiting on the answer (e.g. "close", "exit")
     */
    boolean resolveUnsaved(final String goOn) {
        if (!model.isDirty()) {
            return true;
        }
        return switch (prompter.askUnsaved(this, TITLE, "The settings have unsaved changes.", goOn)) {
            case SAVE -> {
                if (save().isComplete()) {
                    yield true;
                }
                SettingsViewSupport.show(null, null); // the user can finish the save
                yield false;
            }
            case DISCARD -> {
                resetChanges();
                yield true;
            }
            case CANCEL -> false;
        };
    }

    @Override
    public boolean confirmClose() {
        return resolveUnsaved("close");
    }

    @Override
    public void close() {
        for (final SettingsPage page : openPages.values()) {
            page.left();
            page.dispose();
        }
        openPages.clear();
        actionButtons.clear();
        pages.removeAll();
        actionBar.removeAll();
        pageTitle.setText("");
        showBanner(List.of());
        selected = null;
        tree.clearSelection();
    }

    public JComponent focusTarget() {
        return tree;
    }

    /** Group names in the tree + the dirty marks on pending groups and subtrees. */
    private static final class GroupRenderer extends DefaultTreeCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected,
                final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            setIcon(null);
            if (value instanceof DefaultMutableTreeNode tn && tn.getUserObject() instanceof SettingsModel.Node n) {
                setText(n.group().title() + (n.isDirtyDeep() ? DIRTY_MARK : ""));
                setToolTipText(n.hasUserData() ? "User data" : "Preferences");
            }
            return this;
        }
    }

    // ------------------------------------------------------------------------
    // Shared page rendering
    // ------------------------------------------------------------------------

    /**
     * Hosts a {@link SettingsPage} in an inset frame inside a scroll pane: the page follows the
     * viewport width while the viewport is at least as wide as the page's minimum, and — for pages
     * that {@link SettingsPage#fillsHeight() fill the height} — the viewport height likewise;
     * otherwise the page scrolls.
     */
    static final class PageHost extends JPanel implements javax.swing.Scrollable {

        private static final long serialVersionUID = 1L;

        /** The empty border around the page. */
        static final int INSET = 8;

        /** Scroll step per unit (wheel notch / arrow). */
        private static final int UNIT = 16;

        /** Whether the page stretches to the viewport height (see the class doc). */
        private final boolean fill;

        PageHost(final SettingsPage page) {
            super(new BorderLayout());
            this.fill = page.fillsHeight();
            setBorder(BorderFactory.createEmptyBorder(INSET, INSET, INSET, INSET));
            add(page.component(), BorderLayout.CENTER);
        }

        /** The borderless scroll pane around a new host of the page. */
        static JScrollPane scrollPane(final SettingsPage page) {
            final JScrollPane scroll = new JScrollPane(new PageHost(page),
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scroll.setBorder(BorderFactory.createEmptyBorder());
            scroll.getVerticalScrollBar().setUnitIncrement(UNIT);
            scroll.getHorizontalScrollBar().setUnitIncrement(UNIT);
            return scroll;
        }

        @Override
        public java.awt.Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(final java.awt.Rectangle visibleRect, final int orientation,
                final int direction) {
            return UNIT;
        }

        @Override
        public int getScrollableBlockIncrement(final java.awt.Rectangle visibleRect, final int orientation,
                final int direction) {
            // a page step keeps one unit of the previous view visible
            final int extent = orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
            return Math.max(UNIT, extent - UNIT);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // narrower than the page's minimum: scroll horizontally instead of squeezing
            return getParent() instanceof javax.swing.JViewport vp && vp.getWidth() >= getMinimumSize().width;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // only fill pages stretch, and only while the viewport fits their minimum height
            return fill && getParent() instanceof javax.swing.JViewport vp
                    && vp.getHeight() >= getMinimumSize().height;
        }
    }

    /** The degraded page of a group that failed — the rest of the view stays usable. */
    private static final class ErrorPage implements SettingsPage {

        private final JPanel panel = new JPanel(new BorderLayout());

        ErrorPage(final RuntimeException ex) {
            panel.add(new JLabel("<html>This page could not be built: " + ex + "</html>"), BorderLayout.NORTH);
            panel.add(Box.createVerticalGlue(), BorderLayout.CENTER);
        }

        @Override
        public JComponent component() {
            return panel;
        }
    }
}
