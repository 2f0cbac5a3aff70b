/*
 * Runs a settings page that lists the JDBC drivers of the active connection's connect support and
 * installs or removes them. The group declares three page actions. Each action asks unavailable
 * whether it may run, then goes through withPage to the Page built last by createPage. The Page
 * reads both driver lists asynchronously and fills two tables from them, and it keeps the
 * operations disabled until the first read succeeds. A PageRequest can name a dialect to
 * pre-select. It can also carry a continuation, which is used by at most one later install.
 */
package net.ralsania.dataviewer.ui.database;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.database.IDatabaseConnectSupport;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.FeatureGate;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.dbsupport.DatabaseSupportUi;
import net.ralsania.dataviewer.ui.settings.AbstractSettingsGroup;
import net.ralsania.dataviewer.ui.settings.PageRequest;
import net.ralsania.dataviewer.ui.settings.SettingsAction;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsField;
import net.ralsania.dataviewer.ui.settings.SettingsPage;
import net.ralsania.dataviewer.ui.settings.SettingsView;
import net.ralsania.dataviewer.ui.settings.SettingsViewSupport;
import net.ralsania.dataviewer.ui.widgets.WrappedText;

import org.jspecify.annotations.Nullable;

/**
 * The {@code Database Drivers} settings group: the JDBC drivers available to and installed for the
 * active connection, with their installation and removal.
 * <p>
 * The tables reuse {@link DriverManagerDialog.CatalogueModel} and
 * {@link DriverManagerDialog.InstalledModel}, and the operations run through the
 * {@link IDatabaseConnectSupport} of the connection.
 */
public final class DatabaseDriversGroup extends AbstractSettingsGroup {

    /**
     * The group id; the action ids below are matched in Page.placeAction to choose where each
     * button goes.
     */
    public static final String ID = "connections.databaseDrivers";

    /** Ids of the page actions. */
    static final String ACTION_INSTALL = "databaseDrivers.install";

    static final String ACTION_INSTALL_FROM_FILES = "databaseDrivers.installFromFiles";

    static final String ACTION_REMOVE = "databaseDrivers.remove";

    /**
     * The root pane handed to the Page, which uses it to read lists, run operations and show
     * errors.
     */
    private final ViewerRootPane pane;

    /**
     * The page built last by createPage, or null before the first build; unavailable and withPage
     * read it.
     */
    private @Nullable Page page;

    public DatabaseDriversGroup(final ViewerRootPane aPane) {
        super(ID, "connections", "Database Drivers", 3);
        pane = aPane;
    }

    @Override
    public List<SettingsField<?>> fields(final SettingsContext aContext) {
        return List.of();
    }

    /**
     * Why the drivers cannot be managed over the active connection, or {@code null} when they can.
     */
    private @Nullable String unavailable() {
        // The checks run in order and the first failing one gives the reason: the manager's
        // feature, then the connect support, then whether the page has its lists.
        if (!FeatureGate.isSupported(ViewerRootPane.getConnection().getManager(), Feature.DATABASE_CONNECT)) {
            return "The active data manager cannot connect to databases.";
        }
        if (DatabaseSupportUi.connectSupport().isEmpty()) {
            return "This connection cannot connect to databases.";
        }
        // The field is copied to a local so the null check and the call use the same page.
        final Page p = page;
        return p != null ? p.unavailable() : "The page is not built.";
    }

    @Override
    public List<SettingsAction> actions() {
        // Each of the three actions passes unavailable as its reason for not running. When run,
        // the action calls the matching Page method through withPage.
        return List.of(
            new SettingsAction(ACTION_INSTALL, "Install…",
                "Downloads the selected driver (checked against its pinned SHA-256).",
                this::unavailable, () -> withPage(Page::install)),
            new SettingsAction(ACTION_INSTALL_FROM_FILES, "Install from Files…",
                "Installs a driver from jar files you choose.",
                this::unavailable, () -> withPage(Page::installFromFiles)),
            new SettingsAction(ACTION_REMOVE, "Remove",
                "Removes the selected installed driver (effective after a restart).",
                this::unavailable, () -> withPage(Page::remove)));
    }

    /**
     * The action is dropped when no page has been built yet.
     */
    private void withPage(final Consumer<Page> aAction) {
        final Page p = page;
        if (p != null) {
            aAction.accept(p);
        }
    }

    @Override
    public SettingsPage createPage(final SettingsContext aContext, final List<SettingsField<?>> aFields) {
        // The old page is cleared first, so if building the new one throws, no stale page stays
        // reachable.
        page = null;
        page = new Page(pane);
        return page;
    }

    /**
     * The page: the drivers available to install and the installed drivers, in two tables with
     * their operations, below a note about where the drivers come from and when a removal takes
     * effect.
     * <p>
     * Install actions are placed below the catalogue table, the remove action below the
     * installed table.
     */
    static final class Page implements SettingsPage {

        /**
         * Holds the explanatory note on top, the two tables in the middle and the status line at
         * the bottom.
         */
        private final JPanel panel = new JPanel(new BorderLayout(8, 8));

        private final ViewerRootPane pane;

        private final JTable catalogue = new JTable();

        private final JTable installed = new JTable();

        /**
         * Starts as a single space rather than empty text, so the label keeps its line height
         * before any message.
         */
        private final JLabel status = new JLabel(" ");

        /** The operations of one list, placed below its table. */
        private final JPanel catalogueActions = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));

        private final JPanel installedActions = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));

        /** The newest lists read, or {@code null} until they are read. */
        private DatabaseUi.@Nullable DriverLists lists;

        /** The dialect to pre-select in the catalogue, or {@code null}. */
        private @Nullable String preferredDialect;

        /** The continuation of the operation started by a request, handed to and cleared after it. */
        private @Nullable Runnable afterSuccess;

        /**
         * The two tables go into a one-column grid of equal cells, each with its action slot
         * beneath it. reload starts the first asynchronous read, and the tables keep their default
         * empty models until it finishes.
         */
        Page(final ViewerRootPane aPane) {
            pane = aPane;
            catalogue.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            installed.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            final JScrollPane cs = new JScrollPane(catalogue);
            cs.setPreferredSize(new Dimension(720, 150));
            final JScrollPane is = new JScrollPane(installed);
            is.setPreferredSize(new Dimension(720, 110));
            final JPanel tables = new JPanel(new GridLayout(0, 1, 6, 6));
            final JPanel c = new JPanel(new BorderLayout(4, 4));
            c.add(new JLabel("Available to install:"), BorderLayout.NORTH);
            c.add(cs, BorderLayout.CENTER);
            c.add(catalogueActions, BorderLayout.SOUTH);
            final JPanel i = new JPanel(new BorderLayout(4, 4));
            i.add(new JLabel("Installed:"), BorderLayout.NORTH);
            i.add(is, BorderLayout.CENTER);
            i.add(installedActions, BorderLayout.SOUTH);
            tables.add(c);
            tables.add(i);
            panel.add(WrappedText.label("No JDBC driver is shipped with the data browser. A driver from the list is downloaded from Maven Central under its own licence, and every jar is checked against its pinned SHA-256 before it is stored in your profile folder. Install from Files serves offline sites, your own driver build or a security update.\n\nRemoving a driver takes effect after a restart: a driver that was used in this session stays loaded (Windows keeps its jar locked)."),
                BorderLayout.NORTH);
            panel.add(tables, BorderLayout.CENTER);
            panel.add(status, BorderLayout.SOUTH);
            reload();
        }

        /**
         * Reads the lists of the current support, and fills the tables afterwards.
         */
        void reload() {
            // Without a connect support only the status changes: the tables and lists keep what
            // they held before.
            final Optional<IDatabaseConnectSupport> s = DatabaseSupportUi.connectSupport();
            if (s.isEmpty()) {
                status.setText("This connection cannot connect to databases.");
                return;
            }
            status.setText("Reading the drivers…");
            final var task = DatabaseUi.driverLists(pane, s.get());
            // The completion callback is handed to AWTExecutor.E, and all table and label updates
            // happen inside it.
            AsyncSupport.fireAndForget(task.whenCompleteAsync((l, ex) -> {
                // On failure lists is left as it was, so before any success the operations stay
                // unavailable.
                if (ex != null) {
                    status.setText("Could not read the drivers: " + ex.getMessage());
                    DatabaseSupportUi.showError(pane, "Manage Database Drivers", ex, null, null);
                    return;
                }
                // lists is set before updateActions runs, so unavailable already returns null when
                // the view re-checks the actions.
                lists = l;
                catalogue.setModel(new DriverManagerDialog.CatalogueModel(l.catalogue(), l.installed()));
                installed.setModel(new DriverManagerDialog.InstalledModel(l.installed()));
                status.setText(" ");
                // Runs after the new catalogue model is set, so the preferred row is chosen among
                // the fresh rows.
                preselect();
                final SettingsView view = SettingsViewSupport.current();
                if (view != null) {
                    view.updateActions();
                }
            }, AWTExecutor.E));
        }

        /** Selects the catalogue row of the preferred dialect. */
        private void preselect() {
            // Does nothing until both the lists and a preferred dialect exist; accept and reload
            // each call it, so whichever comes last applies the choice.
            final DatabaseUi.DriverLists l = lists;
            final String dialect = preferredDialect;
            if (l == null || dialect == null) {
                return;
            }
            // The dialect match ignores case, and only the first matching row is selected. Its
            // list index is used as the table row, so "PostgreSQL" selects a row whose dialect is
            // "postgresql".
            for (int r = 0; r < l.catalogue().size(); r++) {
                if (l.catalogue().get(r).dialect().equalsIgnoreCase(dialect)) {
                    catalogue.setRowSelectionInterval(r, r);
                    break;
                }
            }
        }

        /** Why the operations do not run, {@code null} once the lists are on the page. */
        @Nullable String unavailable() {
            return lists == null ? "Reading the drivers…" : null;
        }

        // ---------------------------------------------------------------------------------------
        // Actions triggered by the settings view
        // ---------------------------------------------------------------------------------------

        /** The connect support of the current connection, or {@code null} if there is none. */
        private @Nullable IDatabaseConnectSupport support() {
            return DatabaseSupportUi.connectSupport().orElse(null);
        }

        /**
         * Hands out the request's continuation once and clears it, so it runs for at most one
         * operation; with none, a no-op is returned.
         */
        private Runnable continuation() {
            final Runnable after = afterSuccess;
            afterSuccess = null;
            return after != null ? after : () -> {
            };
        }

        /**
         * Install and install-from-files need both the lists and a connect support; without either
         * the call is silently ignored.
         */
        void install() {
            final DatabaseUi.DriverLists l = lists;
            final IDatabaseConnectSupport s = support();
            if (l == null || s == null) {
                return;
            }
            final int row = catalogue.getSelectedRow();
            // Returning here, before continuation() is called, keeps the continuation for a later
            // attempt.
            if (row < 0) {
                status.setText("Select a driver in the list first.");
                return;
            }
            // The selected table row indexes the catalogue list directly. perform receives the
            // continuation and reload together.
            DatabaseUi.perform(pane, s, new DriverManagerDialog.Install(l.catalogue().get(row)),
                continuation(), this::reload);
        }

        void installFromFiles() {
            final DatabaseUi.DriverLists l = lists;
            final IDatabaseConnectSupport s = support();
            if (l == null || s == null) {
                return;
            }
            final var plan = DriverManagerDialog.askFiles(panel, l.dialects(), preferredDialect);
            // A null plan leaves the continuation untouched, because continuation() is only called
            // once a plan exists.
            if (plan != null) {
                DatabaseUi.perform(pane, s, plan, continuation(), this::reload);
            }
        }

        void remove() {
            final DatabaseUi.DriverLists l = lists;
            final IDatabaseConnectSupport s = support();
            if (l == null || s == null) {
                return;
            }
            final int row = installed.getSelectedRow();
            if (row < 0) {
                status.setText("Select an installed driver first.");
                return;
            }
            // A removal passes null where installs pass the continuation, so a request's
            // continuation never follows a removal.
            DatabaseUi.perform(pane, s, new DriverManagerDialog.Remove(l.installed().get(row)),
                null, this::reload);
        }

        @Override
        public boolean placeAction(final SettingsAction aAction, final JButton aButton) {
            // Install and Install from Files go below the catalogue, Remove below the installed
            // table, and any other id is refused by returning false.
            final JPanel slot = switch (aAction.id()) {
                case ACTION_INSTALL, ACTION_INSTALL_FROM_FILES -> catalogueActions;
                case ACTION_REMOVE -> installedActions;
                default -> null;
            };
            if (slot == null) {
                return false;
            }
            // A 6-pixel strut is added only before the second and later buttons, so the first
            // button sits flush left.
            if (slot.getComponentCount() > 0) {
                slot.add(Box.createHorizontalStrut(6));
            }
            slot.add(aButton);
            return true;
        }

        @Override
        public void accept(final PageRequest aRequest) {
            // A new request replaces any earlier continuation and dialect; a target that is not a
            // String clears the dialect.
            afterSuccess = aRequest.afterSuccess();
            preferredDialect = aRequest.target() instanceof final String d ? d : null;
            preselect();
        }

        @Override
        public void left() {
            // Leaving the page drops the continuation, so a later operation started elsewhere does
            // not run it.
            afterSuccess = null;
        }

        @Override
        public JComponent component() {
            return panel;
        }

        @Override
        public boolean fillsHeight() {
            // Tells the view the page wants the full height, so the tables can grow.
            return true;
        }

        /**
         * Package-private accessors for the tables and the pending continuation, read by code in
         * this package.
         */
        JTable catalogueTable() {
            return catalogue;
        }

        JTable installedTable() {
            return installed;
        }

        @Nullable Runnable afterSuccess() {
            return afterSuccess;
        }
    }
}
