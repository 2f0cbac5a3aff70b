/*
 * Copies the selected cells of a table view to a clipboard as tab-separated text and, when the
 * selection is small enough, also as RTF and HTML. capture resolves the view selection into a
 * CopySpec holding sorted absolute rows, model columns, row striping, display modes and style.
 * copy then takes one of three paths: it reads right away from cached pages, confirms a guarded or
 * large selection and reads it in the background through copyAsync, or puts a lazily read
 * CopyTransferable on the clipboard. CopyTransferable owns its clipboard content, guards its state
 * with one lock and builds each format on first request. The clipboardAsksOnPaste predicate is
 * static state shared by all copies.
 */
package net.ralsania.dataviewer.ui.tableview;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.table.TableColumn;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.dbsupport.DatabaseErrors;
import net.ralsania.dataviewer.ui.largeread.LargeReadGuard;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.support.AbortableViewUiSupport;

import org.jspecify.annotations.Nullable;

public class RichTableTransferHandler extends TransferHandler {

    private static final long serialVersionUID = -6716363560140160468L;

    private static final System.Logger LOGGER = System.getLogger(RichTableTransferHandler.class.getName());

    /**
     * Both flavors hand out streams; the HTML flavor declares UTF-8, matching the bytes built in
     * getTransferData, while RTF is encoded as US-ASCII. The checked ClassNotFoundException is
     * rethrown unchecked, so a failure here stops the class from loading.
     */
    static final DataFlavor HTML_FLAVOR;
    static final DataFlavor RTF_FLAVOR;
    static {
        try {
            HTML_FLAVOR = new DataFlavor("text/html;class=java.io.InputStream;charset=utf-8");
            RTF_FLAVOR = new DataFlavor("text/rtf;class=java.io.InputStream");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Failed to create DataFlavors", e);
        }
    }

    /**
     * Limits the span, meaning the highest selected model row minus the lowest plus one, not the
     * number of selected rows. Selecting only model rows 0 and 1,500,000 gives a span of 1,500,001
     * and is refused.
     */
    static final int MAX_COPY_ROWS = 1000000;

    /**
     * Spans above this are confirmed and read in the background, and cacheSource does not try to
     * serve them from cached pages.
     */
    static final int ASYNC_COPY_ROWS = 10000;

    // Content which offers no flavor, used to withdraw a copy from the clipboard
    private static final Transferable EMPTY = new Transferable() {

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[0];
        }

        @Override
        public boolean isDataFlavorSupported( final DataFlavor aFlavor ) {
            return false;
        }

        @Override
        public Object getTransferData( final DataFlavor aFlavor ) throws UnsupportedFlavorException {
            throw new UnsupportedFlavorException( aFlavor );
        }

    };

    /**
     * Only copying is offered, so a drag or a cut never removes rows from the table.
     */
    @Override
    public int getSourceActions( JComponent c ) {
        // support only copy
        return COPY;
    }

    /**
     * What a copy will carry: the selection, resolved against the table it is
     * copied from, with the cell styling already captured.
     */
    static final class CopySpec {
        private final IDataTableRef table;
        private final IUiTableModel model;
        /**
         * With span, marks the contiguous block of absolute rows read from the manager, which
         * includes any unselected rows between selected ones.
         */
        private final long firstRow;
        private final int span;
        /**
         * Ascending absolute rows of the selected cells; left empty when the span exceeds
         * MAX_COPY_ROWS, which every caller checks before reading.
         */
        private final long[] rows;
        /**
         * Model column indexes, ordered as the selected columns appear in the view from left to
         * right.
         */
        private final int[] cols;
        private final TableCopy.Column[] columns;
        /**
         * Bit r is set when rows[r] sits on an odd view row, so striping in the copy follows what
         * is shown.
         */
        private final BitSet alternate;
        private final TableView.HeaderDisplayMode headerMode;
        private final TableView.ValueDisplayMode valueMode;
        private final TableView.RowNumberDisplayMode rowMode;
        private final boolean plain;
        private final CopyStyle style;

        /**
         * The arrays and the bit set are stored as passed, without copying.
         */
        CopySpec( final IDataTableRef aTable, final IUiTableModel aModel, final long aFirstRow, final int aSpan,
                  final long[] aRows, final int[] aCols, final TableCopy.Column[] aColumns, final BitSet aAlternate,
                  final TableView.HeaderDisplayMode aHeaderMode, final TableView.ValueDisplayMode aValueMode,
                  final TableView.RowNumberDisplayMode aRowMode, final boolean aPlain, final CopyStyle aStyle ) {
            table = aTable;
            model = aModel;
            firstRow = aFirstRow;
            span = aSpan;
            rows = aRows;
            cols = aCols;
            columns = aColumns;
            alternate = aAlternate;
            headerMode = aHeaderMode;
            valueMode = aValueMode;
            rowMode = aRowMode;
            plain = aPlain;
            style = aStyle;
        }

        IDataTableRef table() {
            return table;
        }

        int span() {
            return span;
        }

        long[] rows() {
            return rows;
        }

        CopyStyle style() {
            return style;
        }

        /**
         * Whether the selection is small enough to also offer the rich formats.
         */
        boolean rich() {
            // The cast to long keeps the product from overflowing int; 1,000,000 rows by 3,000
            // columns would exceed the int range. For example, 1,000 rows by 100 columns gives
            // exactly 100,000 and stays rich, while 1,001 rows gives text only.
            return (long) rows.length * cols.length <= 100000L;
        }

        /**
         * Reads the selected cells from the given source.
         */
        TableCopy read( final TableCopy.RowSource aSource ) throws IOException {
            // Only the selected rows and columns are taken from the source, even though it may
            // cover the whole span.
            return TableCopy.read( columns, cols, rows, alternate, headerMode, valueMode, rowMode, plain, aSource );
        }

    }

    /**
     * Reached by drags and by clipboard exports that do not come through the COPY branch of
     * exportToClipboard. It reads synchronously on the calling thread with no confirmation, and
     * returns null when nothing is selected, the span is too large, or the read fails.
     */
    @Override
    protected @Nullable Transferable createTransferable( JComponent c ) {
        if ( c instanceof UiTable table ) {
            final CopySpec spec = capture( table, false );
            if ( spec == null ) {
                return null;
            }
            if ( spec.span() > MAX_COPY_ROWS ) {
                tooMany( table );
                return null;
            }
            try {
                // One page covering the full span from firstRow is fetched, then reduced to the
                // selected rows.
                return CopyTransferable.of( spec.read( pageSource( read( spec.table(), spec ) ) ), spec.style() );
            } catch ( final IOException ex ) {
                LOGGER.log( System.Logger.Level.ERROR, ex.getMessage(), ex );
                return null;
            }
        }
        return null;
    }

    @Override
    public void exportToClipboard( JComponent aComp, Clipboard aClip, int aAction ) {
        // A COPY from a UiTable goes through copy, which chooses between cached, lazy and
        // background reads; anything else falls back to the default handling.
        if ( aComp instanceof UiTable table && aAction == COPY ) {
            copy( table, aClip, false );
        } else {
            super.exportToClipboard( aComp, aClip, aAction );
        }
    }

    // Selections held entirely in cached pages are copied right away. Small
    // unguarded ones are read lazily; larger or guarded ones are confirmed
    // first and then read in the background.
    static void copy( final IUiTable aTable, final Clipboard aClip, final boolean aPlain ) {
        final CopySpec spec = capture( aTable, aPlain );
        if ( spec == null ) {
            return;
        }
        if ( spec.span() > MAX_COPY_ROWS ) {
            tooMany( aTable );
            return;
        }
        // Cached pages are tried first because they need no read from the data source.
        final TableCopy.RowSource cached = cacheSource( spec );
        if ( cached != null ) {
            try {
                setContents( aClip, CopyTransferable.of( spec.read( cached ), spec.style() ) );
            } catch ( final IOException ex ) {
                readFailed( aTable, ex );
            }
            return;
        }
        // A guarded manager always asks for confirmation, even for a span well under
        // ASYNC_COPY_ROWS.
        final boolean guarded = LargeReadGuard.isGuarded( spec.table().getManager() );
        if ( guarded || spec.span() > ASYNC_COPY_ROWS ) {
            // The returned table is the one the background read uses instead of spec.table(); null
            // ends the copy.
            final IDataTableRef readFrom = LargeReadGuard.confirm( aTable.asComponent(), "Copying the selection",
                    spec.table(), spec.span() );
            if ( readFrom == null ) {
                status( aTable, "Copy cancelled." );
                return;
            }
            copyAsync( aTable, aClip, spec, readFrom );
            return;
        }
        // small unguarded selections are read lazily
        copyLazily( aTable, aClip, spec );
    }

    /**
     * Puts a copy on the clipboard which reads its rows on demand. On clipboards
     * which ask for the content only when pasting, the read is deferred and the
     * copy watches the model for the table being released; otherwise the rows
     * are read right away.
     */
    private static void copyLazily( final IUiTable aTable, final Clipboard aClip, final CopySpec aSpec ) {
        // The reader runs at most once, through materialize, and reads from the table captured in
        // the spec.
        final CopyTransferable t = CopyTransferable.lazy( () -> aSpec.read( pageSource( read( aSpec.table(), aSpec ) ) ),
                aSpec.style(), aSpec.rich() );
        // Deferral needs an asynchronous model still showing the copied table, so its release
        // events refer to it, no edit layer, and a clipboard that asks on paste. In every other
        // case the rows are read now.
        if ( aSpec.model instanceof AsyncUiTableModel atm && atm.getTable() == aSpec.table()
                && !hasEditLayer( aSpec.table() ) && clipboardAsksOnPaste.test( aClip ) ) {
            t.watch( atm, aSpec.table(), aClip );
        } else {
            try {
                t.materialize();
            } catch ( final IOException ex ) {
                // A failed read returns before setContents, so the clipboard keeps what it held
                // before.
                readFailed( aTable, ex );
                return;
            }
        }
        setContents( aClip, t );
    }

    // Tables with an edit layer are read right away instead of deferred
    private static boolean hasEditLayer( final IDataTableRef aTable ) {
        // A non-null edit layer from the manager counts as present.
        return aTable.getManager().getEditLayer( aTable ) != null;
    }

    // True for clipboards other than the system clipboard, and for the system
    // clipboard under the X11 and Wayland toolkits, where the content is
    // requested only when pasting.
    static boolean asksOnPaste( final Clipboard aClip ) {
        // When the system clipboard cannot be obtained, the clipboard is treated as one that asks
        // on paste, so the read is deferred.
        final Toolkit tk = Toolkit.getDefaultToolkit();
        try {
            if (aClip != tk.getSystemClipboard()) {
                return true;
            }
        } catch (final HeadlessException | SecurityException ex) {
            return true;
        }
        final String toolkit = tk.getClass().getName();
        // The toolkit is identified by its class name.
        return "sun.awt.X11.XToolkit".equals(toolkit) || "sun.awt.wl.WLToolkit".equals(toolkit);
    }

    /**
     * Replaceable through setClipboardAsksOnPaste; volatile so a replacement is seen by the next
     * copy on any thread.
     */
    private static volatile Predicate<Clipboard> clipboardAsksOnPaste = RichTableTransferHandler::asksOnPaste;

    static void setClipboardAsksOnPaste( final @Nullable Predicate<Clipboard> aAsksOnPaste ) {
        // Passing null restores asksOnPaste.
        clipboardAsksOnPaste = aAsksOnPaste != null ? aAsksOnPaste : RichTableTransferHandler::asksOnPaste;
    }

    /**
     * Maps the exception once and reports the same message to the log, a notification and the
     * status bar.
     */
    private static void readFailed( final IUiTable aTable, final IOException aEx ) {
        final DatabaseErrors.Mapped m = DatabaseErrors.map( aEx );
        LOGGER.log( System.Logger.Level.ERROR, m.message(), m.cause() );
        NotificationManager.getInstance().show( NotificationSeverity.ERROR, COPY_FAILED, m.message(), m.cause() );
        status( aTable, "Copy failed: " + m.message() );
    }

    private static final String COPY_FAILED = "Copy Failed";

    /**
     * The copy is registered as its own owner, so the clipboard calls lostOwnership on it when
     * other content replaces it.
     */
    private static void setContents( final Clipboard aClip, final CopyTransferable aContents ) {
        try {
            aClip.setContents( aContents, aContents );
        } catch ( final IllegalStateException ex ) {
            // The clipboard is currently unavailable; the copied content is dropped
            LOGGER.log( System.Logger.Level.WARNING, "The clipboard is not available.", ex );
            // Calling lostOwnership here drops the reader, any read data and the release listener,
            // since this copy never reached the clipboard.
            aContents.lostOwnership( aClip, aContents );
        }
    }

    /**
     * Returns silently when no root pane can be found. Otherwise it blocks the view with an
     * abortable status, runs the read on the root pane's executor against aReadFrom, and handles
     * the result on AWTExecutor.E.
     */
    private static void copyAsync( final IUiTable aTable, final Clipboard aClip, final CopySpec aSpec,
                                   final IDataTableRef aReadFrom ) {
        final ViewerRootPane vrp = ViewerRootPane.getForOrFirst( aTable.asComponent() ).orElse( null );
        if ( vrp == null ) {
            return;
        }
        final AbortableViewUiSupport ui = new AbortableViewUiSupport( vrp );
        ui.setBlocked(true);
        ui.setAbortable(true);
        // The count shown is the number of selected rows, not the span that is read.
        ui.setStatusText("Copying " + ToolTipBuilder.buildRowNumberString( aSpec.rows().length ) + " rows\u2026");
        AsyncSupport.fireAndForget( AbortableViewUiSupport.submit( vrp.getExecutor(),
                () -> aSpec.read( pageSource( read( aReadFrom, aSpec ) ) ), ui )
                .handleAsync( ( copy, ex ) -> {
                    // Unblocking and closing come before the result is examined, so the view is
                    // released after success, abort and failure alike.
                    ui.setBlocked(false);
                    ui.close();
                    if ( ex != null ) {
                        final DatabaseErrors.Mapped m = DatabaseErrors.map( ex );
                        // An abort only updates the status; other errors are also logged and
                        // notified.
                        if ( m.kind() == DatabaseErrors.Kind.ABORTED ) {
                            vrp.setStatusText("Copy aborted.");
                        } else {
                            LOGGER.log(System.Logger.Level.ERROR, m.message(), m.cause());
                            NotificationManager.getInstance().show(NotificationSeverity.ERROR, COPY_FAILED,
                                    m.message(), m.cause());
                            vrp.setStatusText( m.message() );
                        }
                        return null;
                    }
                    // Whether this copy offers rich flavors follows the read copy's own isRich,
                    // not spec.rich().
                    setContents( aClip, CopyTransferable.of( copy, aSpec.style() ) );
                    vrp.setStatusText("Copied " + ToolTipBuilder.buildRowNumberString( aSpec.rows().length ) + " rows.");
                    return null;
                }, AWTExecutor.E ) );
    }

    private static void tooMany( final IUiTable aTable ) {
        // The limit quoted is MAX_COPY_ROWS, the same bound applied to the span.
        final String msg = "A copy holds at most " + ToolTipBuilder.buildRowNumberString( MAX_COPY_ROWS )
                + " rows. Select fewer rows, or filter the table first.";
        NotificationManager.getInstance().show( NotificationSeverity.WARNING, "Copy", msg );
        status( aTable, msg );
    }

    private static void status( final IUiTable aTable, final String aText ) {
        ViewerRootPane.getForOrFirst( aTable.asComponent() ).ifPresent( vrp -> vrp.setStatusText( aText ) );
    }

    /**
     * Accepts a composite UiTable2 or a UiTable. For a bare UiTable it looks for an enclosing
     * UiTable2 and, if one exists, takes the selection and model from it, while display modes and
     * style always come from the inner main table. Returns null for any other type, an empty row
     * or column selection, or a model without a table.
     */
    static @Nullable CopySpec capture( final IUiTable aTable, final boolean aPlain ) {
        final UiTable inner;
        final IUiTable view;
        if ( aTable instanceof UiTable2 composite ) {
            inner = composite.getMainTable();
            view = composite;
        } else if ( aTable instanceof UiTable t ) {
            inner = t;
            final UiTable2 composite = SwingUtilities.getAncestorOfClass( UiTable2.class, t ) instanceof UiTable2 c ? c : null;
            view = composite != null ? composite : t;
        } else {
            return null;
        }
        final ListSelectionModel rsm = view.getSelectionModel();
        final int[] selectedCols = view.getSelectedColumns();
        final IUiTableModel model = view.getModel();
        final IDataTableRef dtbl = model.getTable();
        if ( !rsm.isSelectionEmpty() && selectedCols.length != 0 && dtbl != null ) {
            // Selection indexes are view rows; once sorted they can map to scattered model rows.
            // View rows 2 and 3 mapping to model rows 40 and 7 give minRow 7, maxRow 40 and span
            // 34.
            final IntSummaryStatistics selectedModelRows = IntStream.rangeClosed( rsm.getMinSelectionIndex(), rsm.getMaxSelectionIndex() )
                    .filter( rsm::isSelectedIndex ).map( view::convertRowIndexToModel ).summaryStatistics();
            final int minRow = selectedModelRows.getMin();
            final int maxRow = selectedModelRows.getMax();
            final int span = maxRow - minRow + 1;
            final long first = model.toAbsoluteRow( minRow );
            long[] rows = {};
            final BitSet alternate = new BitSet();
            // Building rows is skipped for an oversized span; the spec is still returned so
            // callers can report it through tooMany.
            if ( span <= MAX_COPY_ROWS ) {
                // Sorted so rows ascend in model order. cacheSource relies on this order when it
                // walks pages, and the copied rows follow model order rather than view order.
                final int[] modelRows = IntStream
                        .rangeClosed( rsm.getMinSelectionIndex(), rsm.getMaxSelectionIndex() ) //
                        .filter( rsm::isSelectedIndex )
                        .map( view::convertRowIndexToModel )
                        .sorted().toArray();
                rows = new long[modelRows.length];
                for ( int r = 0; r < modelRows.length; r++ ) {
                    rows[r] = model.toAbsoluteRow( modelRows[r] );
                    // striping follows the view order
                    if ( view.convertRowIndexToView( modelRows[r] ) % 2 != 0 ) {
                        alternate.set( r );
                    }
                }
            }
            // Sorting the view indexes makes the copied columns follow the view order from left to
            // right.
            Arrays.sort( selectedCols );
            final int[] mcols = Arrays.stream( selectedCols ).map( view::convertColumnIndexToModel ).toArray();
            // Widths are keyed by model index; a column missing from the map gets width 0.
            final Map<Integer, Integer> widths = new HashMap<>();
            for ( final TableColumn tc : view.getSelectedTableColumns() ) {
                widths.put( tc.getModelIndex(), tc.getWidth() );
            }
            final DataTableMeta dtm = model.getMetaData();
            final TableView.ValueDisplayMode valueMode = inner.getValueDisplayMode();
            final List<TableCopy.Column> columns = new ArrayList<>( mcols.length );
            for ( final int mcol : mcols ) {
                columns.add( column( dtm.getColumn( mcol ), model.isCategoricalVariable( mcol ), //
                        widths.getOrDefault( mcol, 0 ) ) );
            }
            return new CopySpec( dtbl, model, first, span, rows, mcols, columns.toArray( TableCopy.Column[]::new ),
                    alternate, inner.getHeaderDisplayMode(), valueMode, inner.getRowNumberDisplayMode(), aPlain,
                    CopyStyle.of( inner, AppConfig.get().copyColorsAsShown.getOrDefault( false ) ) );
        }
        return null;
    }

    /**
     * A null type is treated as STRING. text checks the alignment without the categorical flag,
     * while right takes the flag into account, so the two can differ for categorical columns.
     */
    static TableCopy.Column column( final DataTableColumnMeta aMeta, final boolean aCategorical, final int aWidthPx ) {
        final DataValueType type = aMeta.getType() != null ? aMeta.getType() : DataValueType.STRING;
        final boolean text = UiTableCellRenderer.columnAlignment( type, false ) == SwingConstants.LEADING;
        final boolean right = UiTableCellRenderer.columnAlignment( type, aCategorical ) == SwingConstants.TRAILING;
        return new TableCopy.Column( aMeta.getName(), aMeta.getLabel(), text, right, aWidthPx );
    }

    // Reads the selected span and columns from the given table
    private static IDataTablePage read( final IDataTableRef aFrom, final CopySpec aSpec ) throws IOException {
        // Requests span rows from firstRow with only the selected model columns, so unselected
        // rows inside the span are read as well.
        return aFrom.getManager().getRecords( aFrom, aSpec.firstRow, aSpec.span(), aSpec.cols );
    }

    /**
     * Adapts one page to a RowSource; every lookup uses absolute row indexes.
     */
    private static TableCopy.RowSource pageSource( final IDataTablePage aPage ) {
        return new TableCopy.RowSource() {

            @Override
            public DataValueFormatted value( final long aAbsoluteRow, final int aModelColumn ) {
                return aPage.getFormattedDataValueAbs( aAbsoluteRow, aModelColumn );
            }

            @Override
            public long realRow( final long aAbsoluteRow ) {
                return aPage.getRealRowIndexAbs( aAbsoluteRow );
            }

        };
    }

    // Served only when every page holding a selected row is cached; null as
    // soon as one is not.
    private static TableCopy.@Nullable RowSource cacheSource( final CopySpec aSpec ) {
        // Walks the ascending rows and reuses the last page while rows stay inside it, so each
        // page is fetched once. With pages of 100 rows and selected rows 5, 50 and 150, the page
        // for rows 0–99 is fetched at row 5 and reused at 50, and the page for 100–199 is fetched
        // at 150: two lookups.
        if ( aSpec.model instanceof AsyncUiTableModel atm && atm.getTable() == aSpec.table()
                && aSpec.span() <= ASYNC_COPY_ROWS ) {
            final List<IDataTablePage> pages = new ArrayList<>();
            IDataTablePage last = null;
            for ( final long row : aSpec.rows() ) {
                if ( last == null || !holds( last, row ) ) {
                    last = atm.getCachedPageAbs( row );
                    if ( last == null ) {
                        return null;
                    }
                    pages.add( last );
                }
            }
            final IDataTablePage[] cached = pages.toArray( IDataTablePage[]::new );
            return new TableCopy.RowSource() {

                // The page that served the previous lookup; checked first, since consecutive
                // lookups usually fall on the same page.
                private @Nullable IDataTablePage current;

                private IDataTablePage page( final long aRow ) {
                    IDataTablePage c = current;
                    if ( c != null && holds( c, aRow ) ) {
                        return c;
                    }
                    for ( final IDataTablePage p : cached ) {
                        if ( holds( p, aRow ) ) {
                            current = p;
                            return p;
                        }
                    }
                    // only selected rows are asked for, and their pages were collected above
                    throw new IllegalStateException( "row " + aRow + " not cached" );
                }

                @Override
                public DataValueFormatted value( final long aAbsoluteRow, final int aModelColumn ) {
                    return page( aAbsoluteRow ).getFormattedDataValueAbs( aAbsoluteRow, aModelColumn );
                }

                @Override
                public long realRow( final long aAbsoluteRow ) {
                    return page( aAbsoluteRow ).getRealRowIndexAbs( aAbsoluteRow );
                }

            };
        }
        return null;
    }

    private static boolean holds( final IDataTablePage aPage, final long aRow ) {
        // Half-open range: a page with first row 100 and 50 rows holds rows 100 to 149, but not
        // 150.
        return aRow >= aPage.getFirstRow() && aRow < aPage.getFirstRow() + aPage.getRowCount();
    }

    /**
     * The copied rows, offered as plain text and, for rich copies, as RTF and
     * HTML. A lazy copy reads its rows on the first request for the content.
     */
    static final class CopyTransferable implements Transferable, ClipboardOwner {

        /**
         * Guards reader, copy, tsv, html, rtf and unwatch, which the clipboard, the release
         * listener and materialize all touch.
         */
        private final Object lock = new Object();

        // The flavors of a rich copy, in order of preference
        private static final DataFlavor[] RICH_FLAVORS = {RTF_FLAVOR, HTML_FLAVOR, DataFlavor.stringFlavor};

        private static final DataFlavor[] TEXT_FLAVORS = {DataFlavor.stringFlavor};

        private final CopyStyle style;
        private final boolean rich;
        /**
         * Non-null only until the first read attempt or lostOwnership.
         */
        private @Nullable Reader reader;
        /**
         * The read matrix, kept only for rich copies; text, HTML and RTF are derived from it on
         * request.
         */
        private @Nullable TableCopy copy;
        private @Nullable String tsv;
        /**
         * Encoded forms cached after their first request.
         */
        private byte @Nullable [] html;
        private byte @Nullable [] rtf;
        /**
         * Removes the release listener; non-null only while watching.
         */
        private @Nullable Runnable unwatch;

        /**
         * Takes either a reader for a lazy copy or an already read copy. A rich
         * copy keeps its matrix, a plain one only its text.
         */
        private CopyTransferable( final CopyStyle aStyle, final boolean aRich, final @Nullable Reader aReader,
                                  final @Nullable TableCopy aCopy ) {
            style = aStyle;
            rich = aRich;
            reader = aReader;
            if ( aCopy != null ) {
                keep( aCopy );
            }
        }

        /**
         * A plain copy converts straight to text and drops the matrix, since it offers only the
         * string flavor.
         */
        private void keep( final TableCopy aCopy ) {
            if ( rich ) {
                copy = aCopy;
            } else {
                tsv = aCopy.tsv();
            }
        }

        static CopyTransferable of( final TableCopy aCopy, final CopyStyle aStyle ) {
            // Richness comes from the read copy itself.
            return new CopyTransferable( aStyle, aCopy.isRich(), null, aCopy );
        }

        static CopyTransferable lazy( final Reader aReader, final CopyStyle aStyle, final boolean aRich ) {
            // Richness is fixed before reading, from the spec's size check.
            return new CopyTransferable( aStyle, aRich, aReader, null );
        }

        /**
         * Listens for the model releasing the copied table. An unread copy is
         * then read, unless the table is closing; if it cannot be read, the copy
         * is withdrawn from the clipboard.
         */
        void watch( final AsyncUiTableModel aModel, final IDataTableRef aTable, final Clipboard aClip ) {
            // The listener matches the released table by identity. Removing it is stored in
            // unwatch, so any path that ends the copy's need to watch can detach it.
            synchronized ( lock ) {
                final AsyncUiTableModel.TableReleaseListener l = ( ref, closing ) -> {
                    if ( ref == aTable ) {
                        released( aClip, closing );
                    }
                };
                aModel.addTableReleaseListener( l );
                unwatch = () -> aModel.removeTableReleaseListener( l );
            }
        }

        /**
         * With no reader left, the copy is already read or dropped, so watching just stops. A
         * table that is released without closing is read now, keeping the copy on the clipboard;
         * when it is closing or the read fails, the reader is dropped and the copy withdrawn after
         * the lock is left.
         */
        private void released( final Clipboard aClip, final boolean aClosing ) {
            synchronized ( lock ) {
                if ( reader == null ) {
                    stopWatching();
                    return;
                }
                if ( !aClosing ) {
                    try {
                        materialize();
                        return;
                    } catch ( final IOException ex ) {
                        LOGGER.log( System.Logger.Level.WARNING, "The copied rows could not be read.", ex );
                    }
                }
                reader = null;
                stopWatching();
            }
            withdraw( aClip );
        }

        // Empties the clipboard if it still holds this copy
        private void withdraw( final Clipboard aClip ) {
            try {
                // The identity check leaves the clipboard alone once other content has replaced
                // this copy; EMPTY is set with no owner.
                if ( aClip.getContents( null ) == this ) {
                    aClip.setContents( EMPTY, null );
                }
            } catch ( final IllegalStateException ex ) {
                LOGGER.log( System.Logger.Level.DEBUG, "The clipboard could not be emptied.", ex );
            }
        }

        /**
         * Clearing unwatch before running it means the listener is removed only once, however
         * often this is called.
         */
        private void stopWatching() {
            synchronized ( lock ) {
                final Runnable u = unwatch;
                unwatch = null;
                if ( u != null ) {
                    u.run();
                }
            }
        }

        /**
         * Reads the rows if not done yet. Returns false when there is neither
         * content nor a reader left.
         */
        boolean materialize() throws IOException {
            synchronized ( lock ) {
                if ( isRead() ) {
                    return true;
                }
                final Reader source = reader;
                if ( source == null ) {
                    return false;
                }
                try {
                    keep( source.read() );
                    return true;
                } finally {
                    // the reader is used once, whether or not the read succeeded
                    reader = null;
                    stopWatching();
                }
            }
        }

        boolean isRead() {
            synchronized ( lock ) {
                // A rich copy counts as read through its matrix, a plain one through its text.
                return copy != null || tsv != null;
            }
        }

        /**
         * True only for a rich copy that has been read and not dropped.
         */
        boolean holdsMatrix() {
            synchronized ( lock ) {
                return this.copy != null;
            }
        }

        private DataFlavor[] flavors() {
            return rich ? RICH_FLAVORS : TEXT_FLAVORS;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            // A clone keeps callers from changing the shared static arrays.
            return flavors().clone();
        }

        @Override
        public boolean isDataFlavorSupported( final DataFlavor flavor ) {
            for ( final DataFlavor f : flavors() ) {
                if ( f.equals( flavor ) ) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Reads the rows if needed; the text and byte forms are built once and
         * each stream flavor request gets its own stream over the same bytes.
         */
        @Override
        public Object getTransferData( final DataFlavor flavor ) throws UnsupportedFlavorException, IOException {
            synchronized ( lock ) {
                if ( !isDataFlavorSupported( flavor ) ) {
                    throw new UnsupportedFlavorException( flavor );
                }
                try {
                    materialize();
                } catch ( final IOException ex ) {
                    LOGGER.log( System.Logger.Level.ERROR, "The copied rows could not be read.", ex );
                    throw ex;
                }
                final TableCopy c = this.copy;
                if ( flavor.equals( DataFlavor.stringFlavor ) ) {
                    String s = this.tsv;
                    if ( s == null && c != null ) {
                        // plain text is built from the matrix on first request
                        s = c.tsv();
                        this.tsv = s;
                    }
                    return s != null ? s : "";
                }
                if ( c == null ) {
                    // no matrix held, so there is no rich content
                    return new ByteArrayInputStream( new byte[0] );
                }
                if ( flavor.equals( HTML_FLAVOR ) ) {
                    byte[] b = html;
                    if ( b == null ) {
                        b = c.html( style ).getBytes( StandardCharsets.UTF_8 );
                        html = b;
                    }
                    return new ByteArrayInputStream( b );
                }
                // RTF is the only flavor left, since the string and HTML flavors returned earlier
                // and unsupported flavors were rejected.
                byte[] b = rtf;
                if ( b == null ) {
                    b = c.rtf( style ).getBytes( StandardCharsets.US_ASCII );
                    rtf = b;
                }
                return new ByteArrayInputStream( b );
            }
        }

        @Override
        public void lostOwnership( final Clipboard aClipboard, final Transferable aContents ) {
            synchronized ( lock ) {
                reader = null;
                copy = null;
                tsv = null;
                html = null;
                rtf = null;
                stopWatching();
            }
        }

        @FunctionalInterface
        interface Reader {

            TableCopy read() throws IOException;

        }
    }

}
