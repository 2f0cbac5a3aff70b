package net.ralsania.dataviewer.ui.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.swing.JTabbedPane;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTableColumnMeta;
import net.ralsania.datatable.condition.ConditionTrue;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.dataviewer.ext.ExtensionRegistry;
import net.ralsania.dataviewer.ui.AbstractView;
import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.editor.DataEditorViewController;
import net.ralsania.dataviewer.ui.libview.LibraryView;
import net.ralsania.dataviewer.ui.libview.LibraryViewController;
import net.ralsania.dataviewer.ui.region.RegionManager;
import net.ralsania.dataviewer.ui.region.SplitDirection;
import net.ralsania.dataviewer.ui.region.WindowRegistry;
import net.ralsania.dataviewer.ui.region.actions.RegionActionSupport;
import net.ralsania.dataviewer.ui.tableview.AbstractUiTableModel;
import net.ralsania.dataviewer.ui.tableview.IUiTable;
import net.ralsania.dataviewer.ui.tableview.IUiTableModel;
import net.ralsania.dataviewer.ui.tableview.TableView;
import net.ralsania.dataviewer.ui.tableview.UiTableHeaderCellRenderer;

import org.jspecify.annotations.Nullable;

/**
 * The concrete snapshot of the viewer state the applicability rules read: the root pane, its
 * target {@link TableView}, which pane had focus, and <strong>lazily computed</strong> state facts
 * (selected columns, the table condition, pinned columns, ...). Each fact is derived at most once
 * per context and memoized, so the rules pay for exactly the facts they read.
 *
 * <p>The primary instance is built by the {@link ActionEnabler}'s update passes.
 */
public final class ActionContext implements ActionFacts {

    private static final System.Logger LOGGER = System.getLogger(ActionContext.class.getName());

    private final ViewerRootPane pane;
    /** The target table; {@code null} when no table is selected. */
    private final @Nullable TableView target;
    /** Whether the last-focused pane is the Libraries pane. */
    private final boolean libraryViewFocused;

    // --- lazily computed, memoized facts ---------------------------------------------------
    private @Nullable List<DataTableColumnMeta> selectedColumns;
    /**
     * Built from table().getSelectedColumns(true), so it does not depend on resolving column
     * metadata and stays readable when selectedColumns() has come back empty after a read failure.
     */
    private @Nullable Set<Integer> selectedModelColumns;
    /**
     * Separate flags are needed because null is a legitimate memoized answer for the condition and
     * both orders; without them an unset value would be recomputed on every call.
     */
    private boolean conditionRead;
    private @Nullable ICondition condition;
    private boolean effectiveOrderRead;
    private @Nullable DataTableOrder effectiveOrder;
    private boolean proposedOrderRead;
    private @Nullable DataTableOrder proposedOrder;
    private @Nullable Set<Integer> pinnedModelColumns;

    private ActionContext(ViewerRootPane aPane, @Nullable TableView aTarget,
            boolean aLibraryViewFocused) {
        pane = aPane;
        target = aTarget;
        libraryViewFocused = aLibraryViewFocused;
    }

    /** Builds a context for an explicit target. */
    public static ActionContext of(ViewerRootPane aPane, @Nullable TableView aTarget,
            boolean aLibraryViewFocused) {
        return new ActionContext(aPane, aTarget, aLibraryViewFocused);
    }

    /** Builds a context reflecting the current state of the pane's managers. */
    public static ActionContext current(ViewerRootPane aPane) {
        // Only the last-focused view counts, so the libraries pane keeps deciding library-focused
        // rules after focus has moved to a component that is not a registered view.
        final var focused = WindowRegistry.get().getLastFocusedView().orElse(null);
        return new ActionContext(aPane, aPane.getSelectedTableView(),
                focused instanceof LibraryView);
    }

    public ViewerRootPane pane() {
        return pane;
    }

    public @Nullable TableView target() {
        return target;
    }

    public boolean isLibraryViewFocused() {
        return libraryViewFocused;
    }

    // --- table presence --------------------------------------------------------------------

    @Override
    public boolean hasTable() {
        return target != null;
    }

    @Override
    public boolean hasData() {
        // A table view can exist before its data table is loaded, so hasTable() can be true while
        // this is false.
        return target != null && target.getDataTable() != null;
    }

    private @Nullable IUiTable table() {
        return target != null ? target.getController().getTable() : null;
    }

    // --- selection -------------------------------------------------------------------------

    @Override
    public List<DataTableColumnMeta> selectedColumns() {
        // Reads the controller at most once per context; later calls return the same immutable
        // list even if the selection changes, so a context must not outlive one update pass.
        var res = selectedColumns;
        if (res == null) {
            res = new ArrayList<>();
            if (target != null) {
                try {
                    for (final var m : target.getController().getSelectedColumns()) {
                        res.add(m);
                    }
                    // Sorted by metadata index so rules that take get(0) see a stable first column
                    // whatever order the controller reports.
                    res.sort(Comparator.comparingInt(DataTableColumnMeta::getIndex));
                } catch (final RuntimeException ex) {
                    // A read failure yields an empty, memoized list, so rules that need a
                    // selection report disabled instead of throwing out of the update pass.
                    LOGGER.log(System.Logger.Level.DEBUG, "The selected columns are not readable.", ex);
                }
            }
            // The stored list is an unmodifiable copy so callers cannot change the memoized
            // answer.
            res = List.copyOf(res);
            selectedColumns = res;
        }
        return res;
    }

    /** The selected columns as model indices (valid without resolving metadata). */
    public Set<Integer> selectedModelColumns() {
        var res = selectedModelColumns;
        if (res == null) {
            res = new HashSet<>();
            final var t = table();
            if (t != null) {
                for (final int i : t.getSelectedColumns(true)) {
                    res.add(i);
                }
            }
            res = Set.copyOf(res);
            selectedModelColumns = res;
        }
        return res;
    }

    @Override
    public int selectedColumnCount() {
        // Not memoized: these counts are read live on every call and can differ from the cached
        // selectedColumns() if the selection changes inside one context.
        final var t = table();
        return t != null ? t.getSelectedColumnCount() : 0;
    }

    @Override
    public int selectedRowCount() {
        final var t = table();
        return t != null ? t.getSelectedRowCount() : 0;
    }

    /** The number of rows of the target table. */
    public int rowCount() {
        final var t = table();
        return t != null ? t.getRowCount() : 0;
    }

    // --- condition, order and pinning ------------------------------------------------------

    /** The active table condition; {@link ConditionTrue#TRUE} is reported as unset ({@code null}). */
    public @Nullable ICondition condition() {
        if (!conditionRead) {
            ICondition c = null;
            final var t = table();
            if (t != null) {
                c = t.getModel().getCondition();
                // A condition equal to ConditionTrue.TRUE filters nothing, so it counts as unset;
                // isConditionSet() and selectedColumnFiltered() rely on this.
                if (ConditionTrue.TRUE.equals(c)) {
                    c = null;
                }
            }
            condition = c;
            conditionRead = true;
        }
        return condition;
    }

    @Override
    public boolean isConditionSet() {
        return condition() != null;
    }

    /** The order effectively in force; empty orders report unset. */
    public @Nullable DataTableOrder effectiveOrder() {
        if (!effectiveOrderRead) {
            var o = target != null ? target.getEffectiveOrder() : null;
            // An order with zero entries sorts nothing and is treated like no order, so
            // isOrderSet() is false for it.
            if (o != null && o.getOrderCount() == 0) {
                o = null;
            }
            effectiveOrder = o;
            effectiveOrderRead = true;
        }
        return effectiveOrder;
    }

    @Override
    public boolean isOrderSet() {
        return effectiveOrder() != null;
    }

    /** The metadata's proposed order; empty orders report unset. */
    public @Nullable DataTableOrder proposedOrder() {
        if (!proposedOrderRead) {
            var o = (DataTableOrder) null;
            if (target != null) {
                try {
                    // The table meta may throw while it is unreadable; the failure is logged at
                    // debug level and cached as "no proposed order".
                    o = target.getController().getTableMeta().getProposedOrder();
                    if (o != null && o.getOrderCount() == 0) {
                        o = null;
                    }
                } catch (final RuntimeException ex) {
                    LOGGER.log(System.Logger.Level.DEBUG, "The proposed order is not readable.", ex);
                }
            }
            proposedOrder = o;
            proposedOrderRead = true;
        }
        return proposedOrder;
    }

    /** The model indices of the pinned columns. */
    public Set<Integer> pinnedModelColumns() {
        var res = pinnedModelColumns;
        if (res == null) {
            res = new HashSet<>();
            if (target != null) {
                // Pinned columns are keyed by model index so they can be compared directly with
                // selectedModelColumns(); selectedColumns() carries metadata indices instead.
                for (final var c : target.getPinnedColumns()) {
                    res.add(c.getModelIndex());
                }
            }
            res = Set.copyOf(res);
            pinnedModelColumns = res;
        }
        return res;
    }

    /** The number of selected columns that are not pinned. */
    public int selectedUnpinnedColumnCount() {
        // Example: selected model columns {1, 3, 4} and pinned {3} give 2 unpinned here and 1
        // pinned below; the two counts always add up to the size of the selected set.
        var n = 0;
        final var pinned = pinnedModelColumns();
        for (final var c : selectedModelColumns()) {
            if (!pinned.contains(c)) {
                n++;
            }
        }
        return n;
    }

    /** The number of selected columns that are pinned. */
    public int selectedPinnedColumnCount() {
        var n = 0;
        final var pinned = pinnedModelColumns();
        for (final var c : selectedModelColumns()) {
            if (pinned.contains(c)) {
                n++;
            }
        }
        return n;
    }

    /** Whether any column is pinned. */
    public boolean hasPinnedColumns() {
        return !pinnedModelColumns().isEmpty();
    }

    /** Whether any column is hidden. */
    public boolean hasHiddenColumns() {
        return target != null && target.getHiddenColumns().findAny().isPresent();
    }

    // --- pane and target state -------------------------------------------------------------

    /** Whether the target table has a validation report. */
    public boolean hasFindings() {
        return target != null && target.hasValidationReport();
    }

    public boolean canUndo() {
        return target != null && target.canUndo();
    }

    public boolean canRedo() {
        return target != null && target.canRedo();
    }

    public boolean canToggleSqlPane() {
        return target != null && target.isSqlPaneAvailable() && !target.isSqlPanePinned();
    }

    public boolean isEditorTable() {
        return target != null && target.getController() instanceof DataEditorViewController;
    }

    // --- intrinsic fact helpers the rules share --------------------------------------------

    /** Whether there are selected rows <em>and</em> columns. */
    public boolean hasSelectedCells() {
        return selectedRowCount() > 0 && selectedColumnCount() > 0;
    }

    /** Whether at least one column is selected and all of them are numeric. */
    public boolean allSelectedColumnsNumeric() {
        // An empty selection answers false here, so "all numeric" never holds when nothing is
        // selected.
        final var cols = selectedColumns();
        if (cols.isEmpty()) {
            return false;
        }
        for (final var c : cols) {
            final var t = c.getType();
            // Only LONG and DOUBLE count as numeric; every other value type makes the answer
            // false.
            if (t != DataValueType.LONG && t != DataValueType.DOUBLE) {
                return false;
            }
        }
        return true;
    }

    /** Whether exactly one column is selected and it is text. */
    public boolean oneTextColumnSelected() {
        final var cols = selectedColumns();
        return cols.size() == 1
                && cols.get(0).getType() == DataValueType.STRING;
    }

    /** Whether any selected column is part of the condition. */
    public boolean selectedColumnFiltered() {
        final var c = condition();
        if (c == null) {
            return false;
        }
        for (final var m : selectedColumns()) {
            // The condition references columns by name, so matching uses the column name rather
            // than any index.
            if (c.getColumns().contains(m.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Whether any selected column is part of the effective order. */
    public boolean selectedColumnOrdered() {
        final var o = effectiveOrder();
        if (o == null) {
            return false;
        }
        for (final var m : selectedColumns()) {
            if (o.getOrderForColumn(m.getName()) != null) {
                return true;
            }
        }
        return false;
    }

    /** Whether exactly one column is selected and it is part of the current order. */
    public boolean oneSortedColumnSelected() {
        return selectedColumns().size() == 1 && selectedColumnOrdered();
    }

    /** Whether the active table meta defines every required column. */
    public boolean hasColumns(String... aNames) {
        if (target == null) {
            return false;
        }
        try {
            // Counts the optional columns that resolve; with names A and B, where only A exists,
            // the count is 1 against a length of 2, so the answer is false. With no names at all
            // the answer is true.
            return target.getController().getTableMeta().getOptionalColumns(aNames).count()
                    == aNames.length;
        } catch (final RuntimeException ex) {
            LOGGER.log(System.Logger.Level.DEBUG, "The columns are not readable.", ex);
            return false;
        }
    }

    /** Whether the active table meta defines at least one of the given columns. */
    public boolean hasAnyColumn(Collection<String> aNames) {
        if (target == null) {
            return false;
        }
        try {
            final var meta = target.getController().getTableMeta();
            // A negative index means the column does not exist; with an empty collection the
            // answer is false.
            return aNames.stream().anyMatch(n -> meta.getColumnIndex(n) >= 0);
        } catch (final RuntimeException ex) {
            LOGGER.log(System.Logger.Level.DEBUG, "The columns are not readable.", ex);
            return false;
        }
    }

    /** Whether exactly one column is selected and it has unmapped format values. */
    public boolean oneColumnWithUnmappedValuesSelected() {
        final var cols = selectedColumns();
        return cols.size() == 1 && cols.get(0).hasUnmappedFormatValues();
    }

    /**
     * Whether {@code aColumn} of {@code aModel} has an attached display format.
     *
     * <p>Where the model has its format flags loaded it answers from them; otherwise
     * {@link #libraryColumnHasFormat} is used.
     */
    public static boolean columnHasFormat(IUiTableModel aModel, IDataTableColumnMeta aColumn) {
        // Models with loaded format flags answer from the flags by column index; other models fall
        // back to the column's own metadata.
        if (aModel instanceof AbstractUiTableModel m && m.areFormatFlagsLoaded()) {
            return m.hasAttachedFormat(aColumn.getIndex());
        }
        return libraryColumnHasFormat(aColumn);
    }

    /**
     * Whether {@code aColumn} has a display format set that is not marked unavailable.
     */
    public static boolean libraryColumnHasFormat(IDataTableColumnMeta aColumn) {
        return UiTableHeaderCellRenderer.isDisplayFormatSet(aColumn)
                && !aColumn.isDisplayFormatUnavailable();
    }

    /**
     * The reason the open-format action is unavailable in this context, or {@code null} when it
     * is available.
     */
    public @Nullable String openAttachedFormatReason() {
        // When the libraries pane has focus, its column selection decides the answer, even if a
        // table target exists.
        if (libraryViewFocused) {
            final var col = selectedLibraryColumn();
            return col != null && libraryColumnHasFormat(col) ? null
                    : "Not available: this needs exactly one selected column that has a format.";
        }
        if (target == null) {
            return "Not available: no table is selected. Select a table first.";
        }
        final var cols = selectedColumns();
        final var t = table();
        // The column must come from the cached selection and be checked against the live model; a
        // missing table gives the same reason as a wrong selection.
        return cols.size() == 1 && t != null
                && columnHasFormat(t.getModel(), cols.get(0))
                ? null : "Not available: this needs exactly one selected column that has a format.";
    }

    /** Whether a selected library offers a refresh (a registered hook answers yes). */
    public boolean selectedLibraryOffersRefresh() {
        final var lib = selectedLibrary();
        if (lib == null) {
            return false;
        }
        for (final var h : pane.getExtensions().libraryHooks()) {
            // The hook call runs through ExtensionRegistry.hookAnswers; the first hook that
            // answers yes ends the search.
            if (ExtensionRegistry.hookAnswers(() -> h.offersRefresh(lib))) {
                return true;
            }
        }
        return false;
    }

    /** The "select in libraries" reason for the active table (delegated to the pane). */
    public @Nullable String selectInLibrariesReason() {
        return pane.selectInLibrariesReason(target);
    }

    // --- library selection -----------------------------------------------------------------

    private @Nullable LibraryViewController library() {
        final var lv = pane.getLibView();
        return lv != null ? lv.getController() : null;
    }

    @Override
    public @Nullable IDataTableLibraryRef selectedLibrary() {
        final var c = library();
        return c != null ? c.getSelectedLibrary() : null;
    }

    @Override
    public @Nullable ILibraryMemberRef selectedMember() {
        final var c = library();
        // Reads getSelectedLibraryMember with true on every call; library facts are not memoized,
        // unlike the table facts.
        return c != null ? c.getSelectedLibraryMember(true) : null;
    }

    @Override
    public @Nullable DataTableColumnMeta selectedLibraryColumn() {
        final var c = library();
        return c != null ? c.getSelectedColumn() : null;
    }

    @Override
    public int openLibraryCount() {
        final var lv = pane.getLibView();
        return lv != null ? lv.getTreeModel().getLibraries().size() : 0;
    }

    // --- windows and regions ----------------------------------------------------------------

    /** The active managed container, when one is active. */
    public Optional<UiViewContainer> activeContainer() {
        return WindowRegistry.get().getActiveContainer();
    }

    /** The tab count of the active managed container (0 without one). */
    public int activeContainerTabCount() {
        return activeContainer().map(JTabbedPane::getTabCount).orElse(0);
    }

    /** Whether the selected tab of the active container is a closable view. */
    public boolean isClosableTabSelected() {
        return activeContainer().map(JTabbedPane::getSelectedComponent)
                .filter(AbstractView.class::isInstance).map(AbstractView.class::cast)
                .map(AbstractView::canClose).orElse(false);
    }

    /** The pane's region manager, if it has one. */
    public @Nullable RegionManager regionManager() {
        return pane.getRegionManager();
    }

    /** The region the target table lives in, or else the manager's current region. */
    public @Nullable UiViewContainer currentRegion() {
        final var mgr = regionManager();
        if (mgr == null) {
            return null;
        }
        // The target's own region takes priority; the manager's current region is used only when
        // the target is null or not found in any region.
        final var ofTarget = RegionActionSupport.regionOf(mgr, target);
        return ofTarget != null ? ofTarget
                : RegionActionSupport.currentRegion(mgr);
    }

    /** Whether the current region can be split in the given direction. */
    public boolean canSplit(SplitDirection aDirection) {
        final var mgr = regionManager();
        final var region = currentRegion();
        return mgr != null && region != null && mgr.canSplit(region, aDirection);
    }

    /** Whether the current region can be closed (it has no protected role). */
    public boolean canCloseRegion() {
        final var mgr = regionManager();
        final var region = currentRegion();
        return mgr != null && region != null && mgr.protectedRoleOf(region).isEmpty();
    }

    /** Whether the current region can be maximized (or restored from maximized). */
    public boolean canMaximizeRegion() {
        final var mgr = regionManager();
        // A maximized region can always be restored; otherwise maximizing makes sense only with at
        // least two regions.
        return mgr != null && (mgr.isMaximized()
                || mgr.getSplitPane().getRegions().size() >= 2);
    }
}
