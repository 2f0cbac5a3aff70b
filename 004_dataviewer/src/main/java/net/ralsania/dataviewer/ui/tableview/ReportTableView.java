package net.ralsania.dataviewer.ui.tableview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lombok.Generated;

import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.report.FindingScope;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;

import org.jspecify.annotations.Nullable;

/**
 * <em>Report mode</em> table view.
 *
 * <p>Visually a normal {@link TableView} with a one-line banner on top
 * that links back to the source library.</p>
 *
 * <p>Double-clicking a row (or invoking <em>Jump to source</em> from the
 * context menu) resolves {@code (domain, row_index)} and opens (or focuses
 * the existing) member view, then scrolls to the row.</p>
 */
public class ReportTableView extends TableView
{
    private static final long serialVersionUID = 1L;
    private static final System.Logger LOGGER = System.getLogger(ReportTableView.class.getName());

    private final transient @Nullable IDataTableLibraryRef libraryRef;
    private JLabel libraryLink;
    private boolean libraryClosed;

    /**
     * Creates the report view.
     *
     * @param aReportTable
     *     the report table ref this view backs.
     * @param aLibrary
     *     the source library, or {@code null} if unknown. When {@code null}
     *     the banner shows " (unknown)" but is not interactive.
     * @param aOnJumpToLibrary
     *     invoked on banner-link clicks with the source library, or
     *     {@code null} to render the banner inert.
     * @throws IOException
     *     Failed to read the first page.
     */
    public ReportTableView(IDataTableRef aReportTable, @Nullable IDataTableLibraryRef aLibrary,
            @Nullable Consumer<IDataTableLibraryRef> aOnJumpToLibrary) throws IOException
    {
        super(aReportTable);
        libraryRef = aLibrary;
        installBanner(aOnJumpToLibrary);
        installJumpToSourceHandlers();
        /*
        ** Republish the highlight set for the library whenever the user
        ** filter state changes.
        */
        setStateChangeListener(this::publishFilterAsync);
        publishFilterAsync();
    }

    private void installBanner(@Nullable Consumer<IDataTableLibraryRef> aOnJumpToLibrary)
    {
        var libName = (libraryRef != null) ? libraryRef.getName() : "(unknown)";
        libraryLink = new JLabel("Library: " + libName);
        libraryLink.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        libraryLink.setHorizontalAlignment(JLabel.LEFT);
        setLinkInteractive(aOnJumpToLibrary != null && libraryRef != null, aOnJumpToLibrary);
        final var banner = new JPanel(new BorderLayout());
        banner.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, getSeparatorColor()));
        banner.add(libraryLink, BorderLayout.WEST);
        add(banner, BorderLayout.NORTH);
        revalidate();
    }

    /**
     * Marks the source library as closed.
     *
     * <p>After this point the banner renders as plain text (no hyperlink
     * styling, no hand-pointer cursor) and jumping to source is
     * disabled.</p>
     */
    public void markLibraryClosed()
    {
        libraryClosed = true;
        setLinkInteractive(false, null);
    }

    /**
     * (Re-)installs the banner's mouse handler + visual state.
     *
     * <p>The constructor calls this once with the caller-supplied
     * interaction flag. {@link #markLibraryClosed} calls it again with
     * {@code aInteractive=false} so the banner stops looking like a
     * hyperlink after the library goes away.</p>
     */
    private void setLinkInteractive(boolean aInteractive, @Nullable Consumer<IDataTableLibraryRef> aOnJumpToLibrary)
    {
        for (var ml : libraryLink.getMouseListeners())
        {
            libraryLink.removeMouseListener(ml);
        }
        final var lib = libraryRef;
        if (aInteractive && aOnJumpToLibrary != null && lib != null)
        {
            libraryLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            libraryLink.setText("<html><a href=''>Library: " + escape(lib.getName()) + "</a></html>");
            libraryLink.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent aE)
                {
                    aOnJumpToLibrary.accept(lib);
                }
            });
        }
        else
        {
            libraryLink.setCursor(Cursor.getDefaultCursor());
            libraryLink.setText("Library: " + ((libraryRef != null) ? libraryRef.getName() : "(unknown)") + " (closed)");
        }
    }

    private static Color getSeparatorColor()
    {
        var c = javax.swing.UIManager.getColor("Separator.foreground");
        return (c != null) ? c : Color.GRAY;
    }

    private static String escape(@Nullable String aValue)
    {
        if (aValue == null)
        {
            return "";
        }
        return aValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public Icon getViewIcon()
    {
        return IconRegistry.getInstance().getIconForName("emblem-important");
    }

    @Override
    public boolean isSqlPaneAvailable()
    {
        return false;
    }

    @Override
    public void close()
    {
        /*
        ** Clear the highlight set published for the library by this view.
        */
        if ((libraryRef != null) && (libraryRef.getUri() != null))
        {
            ReportHighlightBus.getInstance().publish(libraryRef.getUri(), null);
        }
        super.close();
    }

    /**
     * Builds this report's matching cell set off the EDT and publishes it
     * for its library, reading
     * {@code (domain, row_index, location_variables)}.
     */
    private void publishFilterAsync()
    {
        if (libraryRef == null || libraryRef.getUri() == null) return;
        final var libUri = libraryRef.getUri();
        final var ref = getDataTable();
        if (ref == null) return;

        var vrp = net.ralsania.dataviewer.ui.ViewerRootPane.getFor(this).orElse(null);
        if (vrp == null) return;

        java.util.concurrent.CompletableFuture
            .supplyAsync(() -> collectVisible(ref), vrp.getExecutor())
            .thenAcceptAsync(set -> ReportHighlightBus
                .getInstance().publish(libUri, set),
                net.ralsania.dataviewer.ui.AWTExecutor.E)
            .exceptionally(ex -> {
                LOGGER.log(System.Logger.Level.WARNING,
                    "Failed to publish report highlight filter: " + ex.getMessage());
                return null;
            });
    }

    /**
     * Reads all finding rows off the report's table (worker thread).
     */
    private static java.util.Set<CellKey> collectVisible(
            IDataTableRef aRef)
    {
        try
        {
            var page = aRef.getManager().getRecords(aRef, 0L, -1,
                    new String[]{"domain", "row_index", "location_variables"});
            return cellsFromPage(page);
        }
        catch (java.io.IOException ex)
        {
            throw new java.io.UncheckedIOException(ex);
        }
    }

    private static java.util.Set<CellKey> cellsFromPage(IDataTablePage aPage)
    {
        var cells = new java.util.HashSet<CellKey>();
        int rowCount = aPage.getRowCount();
        /*
        ** Columns follow the order requested in collectVisible.
        */
        int domainCol = 0;
        int rowCol = 1;
        int varsCol = 2;
        if (aPage.getColumnCount() < 3) return cells;
        for (int r = 0; r < rowCount; ++r)
        {
            Object domainObj = aPage.getValue(r, domainCol);
            Object rowObj    = aPage.getValue(r, rowCol);
            Object varsObj   = aPage.getValue(r, varsCol);
            int rowIdx = (rowObj instanceof Number n) ? n.intValue() : -1;
            String domain = (domainObj != null) ? domainObj.toString() : "";
            if (varsObj == null)
            {
                cells.add(CellKey.of(domain, "", rowIdx));
                continue;
            }
            String joined = varsObj.toString();
            for (String v : joined.split(","))
            {
                var vn = v.trim();
                if (!vn.isEmpty()) cells.add(CellKey.of(domain, vn, rowIdx));
            }
        }
        return cells;
    }

    /**
     * Wires mouse / context-menu jump-to-source onto the UITable. The
     * context menu extension is the {@link TableView} table-menu
     * provider, so the "Jump to source" item only appears on report
     * views.
     */
    private void installJumpToSourceHandlers()
    {
        final var tbl = getTable();
        tbl.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent aE)
            {
                if (aE.getClickCount() == 2 && aE.getButton() == MouseEvent.BUTTON1)
                {
                    jumpToSource();
                }
            }
        });
        var cmp = getContextMenuPresenter();
        if (cmp != null)
        {
            cmp.setTableMenuExtension((aTable, aMenu) -> {
                aMenu.addSeparator();
                JMenuItem jump = new JMenuItem("Jump to source");
                jump.setEnabled(!libraryClosed && (aTable.getSelectedRow() >= 0));
                jump.addActionListener(aE -> jumpToSource());
                aMenu.add(jump);
            });
        }
    }

    /**
     * Resolves the currently-selected report row to its source library
     * member and (re)opens that member's view, then scrolls to the
     * finding's row and, when the variable is still visible in the
     * source column model, selects that column.
     */
    public void jumpToSource()
    {
        if (libraryClosed)
        {
            NotificationManager.getInstance().show(NotificationSeverity.INFO,
                    "Library closed",
                    "Cannot jump to source: the library owning this report has been closed.");
            return;
        }
        final var tbl = getTable();
        var viewRow = tbl.getSelectedRow();
        if (viewRow < 0)
        {
            return;
        }
        var modelRow = tbl.convertRowIndexToModel(viewRow);
        var target = readReportRow(modelRow);
        if (target == null || target.domain == null || target.domain.isBlank())
        {
            NotificationManager.getInstance().show(NotificationSeverity.WARNING,
                    "Cannot jump", "The selected report row has no associated domain.");
            return;
        }
        var vrp = net.ralsania.dataviewer.ui.ViewerRootPane.getFor(this).orElse(null);
        if (vrp == null) return;
        java.util.concurrent.CompletableFuture
            .supplyAsync(() -> resolveMember(target.domain), vrp.getExecutor())
            .thenAcceptAsync(member -> openOrFocusAndScroll(vrp, member, target),
                net.ralsania.dataviewer.ui.AWTExecutor.E)
            .exceptionally(ex -> {
                NotificationManager.reportWarning("Jump to source failed", ex);
                return null;
            });
    }

    private @Nullable ReportRowTarget readReportRow(int aModelRow)
    {
        try
        {
            var ref = Objects.requireNonNull(getDataTable(), "report view has no backing data-table ref");
            var page = ref.getManager().getRecords(ref, aModelRow, 1,
                    new String[]{"domain", "row_index", "location_variables", "scope"});
            if (page.getRowCount() < 1)
            {
                return null;
            }
            Object domainObj = page.getValue(0, 0);
            Object rowObj    = page.getValue(0, 1);
            Object varsObj   = page.getValue(0, 2);
            Object scopeObj  = page.getValue(0, 3);
            String domain = (domainObj != null) ? domainObj.toString() : null;
            int rowIndex = (rowObj instanceof Number n) ? n.intValue() : -1;
            String vars = (varsObj != null) ? varsObj.toString() : null;
            net.ralsania.datatable.report.FindingScope scope =
                    (scopeObj != null) ? net.ralsania.datatable.report.FindingScope.fromJson(scopeObj.toString()) : null;
            return new ReportRowTarget(domain, rowIndex, vars, scope);
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Resolves the source library's member by name. The lookup trims the
     * domain and is case-insensitive.
     */
    private @Nullable ILibraryMemberRef resolveMember(String aDomain)
    {
        if (libraryRef == null) return null;
        try
        {
            var needle = aDomain.trim();
            return libraryRef.getManager().getLibraryMembers(libraryRef)
                    .filter(m -> needle.equalsIgnoreCase(m.getName()))
                    .findFirst().orElse(null);
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    private void openOrFocusAndScroll(net.ralsania.dataviewer.ui.ViewerRootPane aVrp,
                                      ILibraryMemberRef aMember,
                                      ReportRowTarget aTarget)
    {
        if (aMember == null)
        {
            NotificationManager.getInstance().show(NotificationSeverity.WARNING,
                    "Member not found",
                    "No member named \"" + aTarget.domain + "\" in the library.");
            return;
        }
        var existing = aVrp.findOpenMemberView(aMember);
        if (existing != null)
        {
            aVrp.focusTable(existing);
            scrollAndSelect(existing, aTarget);
            return;
        }
        aVrp.addTable(aMember, (TableView tv) -> SwingUtilities.invokeLater(() -> scrollAndSelect(tv, aTarget)));
    }

    private void scrollAndSelect(TableView aView, ReportRowTarget aTarget)
    {
        final var tbl = aView.getTable();

        if (aTarget.scope == net.ralsania.datatable.report.FindingScope.VARIABLE)
        {
            int vcol = singleVariableViewColumn(tbl, aTarget.variables);
            if (vcol < 0 && aTarget.rowIndex >= 0)
            {
                int colCount = tbl.getModel().getMetaData().getColumnCount();
                if (aTarget.rowIndex < colCount)
                {
                    vcol = tbl.convertColumnIndexToView(aTarget.rowIndex);
                }
            }
            if (vcol < 0)
            {
                setStatus(aView, "Variable-level finding — column not found or hidden in " + aTarget.domain + ".");
                return;
            }
            selectWholeColumn(tbl, vcol);
            var conName = aView.getController().getViewColumnName(vcol);
            setStatus(aView, "Jumped to " + aTarget.domain + " column " + conName + ".");
            return;
        }
        /*
        ** Other scopes: rowIndex is a 0-based source-dataset row. Translate
        ** to a view row via the model's getDisplayRowIndex.
        */
        if (aTarget.rowIndex < 0)
        {
            setStatus(aView, "Dataset-level finding — opened " + aTarget.domain + " without scrolling.");
            return;
        }
        long realRow = aTarget.rowIndex;
        long displayRow;
        try
        {
            displayRow = tbl.getModel().getDisplayRowIndex(realRow);
        }
        catch (Exception ex)
        {
            /* Fallback: assume a 1:1 mapping. */
            LOGGER.log(System.Logger.Level.DEBUG, "getDisplayRowIndex failed: " + ex.getMessage());
            displayRow = realRow;
        }
        if (displayRow < 0 || displayRow >= tbl.getRowCount())
        {
            setStatus(aView, "Row " + (aTarget.rowIndex + 1)
                    + " is not visible in the current filter.");
            return;
        }
        int vrow = (int) displayRow;
        tbl.scrollRowToCenter(vrow);
        tbl.setRowSelectionInterval(vrow, vrow);
        List<Integer> existingVcols = existingVariableViewColumns(tbl, aTarget.variables);
        if (!existingVcols.isEmpty())
        {
            tbl.getColumnSelectionModel().clearSelection();
            for (var vcol : existingVcols)
            {
                tbl.addColumnSelectionInterval(vcol, vcol);
            }
            tbl.scrollCellToVisible(vrow, existingVcols.get(0));
        }
        else
        {
            int colCount = tbl.getColumnCount();
            if (colCount > 0) tbl.setColumnSelectionInterval(0, colCount - 1);
        }
        setStatus(aView, "Jumped to " + aTarget.domain + " row " + (aTarget.rowIndex + 1) + ".");
    }

    /**
     * Selects the entire column {@code aViewCol} in {@code aTable}: all
     * rows plus that column, then scrolls its first cell into view. With
     * no rows only the column is selected.
     */
    private static void selectWholeColumn(IUiTable aTable, int aViewCol)
    {
        int rowCount = aTable.getRowCount();
        if (rowCount <= 0)
        {
            aTable.setColumnSelectionInterval(aViewCol, aViewCol);
            return;
        }
        aTable.setRowSelectionInterval(0, rowCount - 1);
        aTable.setColumnSelectionInterval(aViewCol, aViewCol);
        aTable.scrollCellToVisible(0, aViewCol);
    }

    private static void setStatus(TableView aView, String aMessage)
    {
        net.ralsania.dataviewer.ui.ViewerRootPane.getFor(aView)
            .ifPresent(v -> v.setStatusText(aMessage));
    }

    private static List<Integer> existingVariableViewColumns(IUiTable aTable,
                                                            @Nullable String aVariables)
    {
        if ((aVariables == null) || aVariables.isBlank())
        {
            return List.of();
        }
        var out = new java.util.ArrayList<Integer>();
        var meta = aTable.getModel().getMetaData();
        for (var v : aVariables.split(","))
        {
            var vn = v.trim();
            if (vn.isEmpty()) continue;
            int modelCol = meta.getColumnIndex(vn);
            if (modelCol >= 0)
            {
                int viewCol = aTable.convertColumnIndexToView(modelCol);
                if (viewCol >= 0) out.add(viewCol);
            }
        }
        return out;
    }

    /**
     * Returns the view-column index of the variable named in
     * {@code aVariables} that exists on the target member's table model.
     * Returns -1 when no named variable exists, when another non-empty
     * name follows an existing one, or when the column is hidden from the
     * current view.
     *
     * <p>{@link #scrollAndSelect} falls back to the numeric
     * {@code row_index} as a column index for {@link FindingScope#VARIABLE}
     * findings when this returns -1.</p>
     */
    private static int singleVariableViewColumn(IUiTable aTable, @Nullable String aVariables)
    {
        if ((aVariables == null) || aVariables.isBlank())
        {
            return -1;
        }
        String only = null;
        for (var v : aVariables.split(","))
        {
            var vn = v.trim();
            if (vn.isEmpty()) continue;
            if (only != null)
            {
                /* Multi-variable findings cannot resolve to a single column. */
                return -1;
            }
            /* Only capture a name whose column actually exists. */
            int modelCol = aTable.getModel().getMetaData().getColumnIndex(vn);
            if (modelCol >= 0)
            {
                only = vn;
            }
        }
        if (only == null)
        {
            return -1;
        }
        int modelCol = aTable.getModel().getMetaData().getColumnIndex(only);
        if (modelCol < 0)
        {
            return -1;
        }
        return aTable.convertColumnIndexToView(modelCol);
    }

    private record ReportRowTarget(@Nullable String domain, int rowIndex, @Nullable String variables,
                                   @Nullable net.ralsania.datatable.report.FindingScope scope)
    {
    }

    // -- accessors --

    /**
     * @return the source library, or {@code null} if unknown.
     */
    @Generated
    public @Nullable IDataTableLibraryRef getLibraryRef()
    {
        return libraryRef;
    }
}
