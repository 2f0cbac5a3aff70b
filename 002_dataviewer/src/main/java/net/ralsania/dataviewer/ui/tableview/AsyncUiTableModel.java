package net.ralsania.dataviewer.ui.tableview;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.SwingUtilities;

import lombok.Generated;
import lombok.NonNull;

import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.RowCounts;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.AppConfig;

import org.jspecify.annotations.Nullable;

/**
 * TableModel that loads {@link IDataTablePage pages} of an {@link IDataTableRef}
 * on a background executor and keeps them in an LRU cache.
 * <p>
 * Lock order: <code>pendingLoads</code> may take <code>readerQueue</code>;
 * <code>pageCache</code> is never held while another of these locks is taken.
 */
public class AsyncUiTableModel extends AbstractUiTableModel {                   // NOSONAR inheritance structure is fine
    
	private static final long serialVersionUID = 4042221784047312325L;
	
	private static final Logger LOGGER = System.getLogger(AsyncUiTableModel.class.getName());

    /** How many pages beyond the scroll position are read speculatively (sequential sources). */
    static final int READ_AHEAD_PAGES = 2;
    /**
     * Baseline screen height in rows, used to keep a sequential source's cache
     * large enough (see {@link #minSequentialCachedPages}).
     */
    static final int SCREEN_ROWS = 200;

	/**
	 * Number of pages a sequential source's cache must at least hold: three
	 * screens worth of pages plus the read-ahead pages.
	 */
	static int minSequentialCachedPages(final int aPageSize) {
		final int pagesPerScreen = (SCREEN_ROWS + aPageSize - 1) / aPageSize + 1;
		return 3 * pagesPerScreen + READ_AHEAD_PAGES;
	}

    private final int pageSize;
    private final int maxConsecutiveErrors;

    /** LRU cache of loaded pages, keyed by page index. */
    private final LinkedHashMap<Long, Page> pageCache;
    /** Currently running loads, keyed by the requested page index. */
    private final transient Map<Long, CompletableFuture<Page>> pendingLoads = new LinkedHashMap<>();
    /** Loads the pages for both async and sync access. */
    private final transient ExecutorService executor;
    /** Listeners informed on every load error. */
    private final transient List<LoadErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    /** Listeners informed when a table reference of this model is released. */
    private final transient List<TableReleaseListener> releaseListeners = new CopyOnWriteArrayList<>();

    private final AtomicInteger consecutiveErrors = new AtomicInteger(0);
    private volatile boolean closed;
    private final transient List<RowCountListener> rowCountListeners = new CopyOnWriteArrayList<>();

    /* Row counts (-1 if not known) and the current window over the virtual table. */
    private volatile long knownRows, knownTotal;
    /** Rows believed to exist while the real count is unknown - grows as pages arrive. */
    private volatile long provisionalRows;
    private final transient RowWindow window = new RowWindow();
    /** Async request of the row counts - cancelled when the table changes or the model closes. */
    private transient @Nullable CompletableFuture<?> pendingCount;

    private final boolean interruptibleReads;
    /** Incremented on every cancellation - completions of older loads are ignored. */
    private final AtomicInteger generation = new AtomicInteger();

    private final boolean sequentialReads;
    /** Queued reads of a sequential source, picked by their nearness to the scroll page (see {@link #nextRead}). */
    private final transient List<QueuedRead> readerQueue = new ArrayList<>();
    /* The queue and the current read are always mutated under {@code readerQueue}. */
    private transient @Nullable QueuedRead runningRead;
    private transient @Nullable Thread runningThread;
    /** Arrival counter ordering reads behind the scroll page (latest first). */
    private long readSeq;
    /** Queued read-ahead reads that are not demanded yet, keyed by page index. */
    private final transient Map<Long, QueuedRead> speculativeReads = new ConcurrentHashMap<>();
    /** Page the user is looking at - start of the read-ahead window. */
    private volatile long scrollPage;
    /** Table reference owned by this model, released exactly once. */
    private final transient AtomicReference<@Nullable IDataTableRef> heldRef;
    /** Held shared by every running read, exclusively before a replaced table is released. */
    private final transient ReentrantReadWriteLock readsLock = new ReentrantReadWriteLock();
    private static final class Releaser {
        static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
            final var t = new Thread(r, "DataTableRelease");
            t.setDaemon(true);
            return t;
        });
    }

    private static int defaultPageSize() {
        return AppConfig.get().pageSize.getOrDefault(512);
    }

    private static int defaultMaxPages() {
        return AppConfig.get().maxCachedPages.getOrDefault(64);
    }

    private static int defaultMaxConsecutiveErrors() {
        return AppConfig.get().maxConsecutiveErrors.getOrDefault(5);
    }

    /**
     * @param aTable the initial table to display (must not be {@code null}).
     */
    public AsyncUiTableModel(final IDataTableRef aTable) throws IOException {
        this(aTable, defaultPageSize(), defaultMaxPages(), defaultMaxConsecutiveErrors());
    }

    /**
     * @param aTable the initial table to display (must not be {@code null}).
     */
    public AsyncUiTableModel(
            final IDataTableRef aTable,
            final int aPageSize,
            final int aMaxPages
    ) {
        this(aTable, aPageSize, aMaxPages, defaultMaxConsecutiveErrors());
    }

    /**
     * @param aTable the initial table to display (must not be {@code null}).
     */
    public AsyncUiTableModel(
            final IDataTableRef aTable,
            final int aPageSize,
            final int aMaxPages,
            final int aMaxConsecutiveErrors
    ) {
        super(aTable);
        interruptibleReads = probeFeature(aTable, Feature.INTERRUPTIBLE_READS);
        sequentialReads = probeFeature(aTable, Feature.SEQUENTIAL_READS);
        heldRef = new AtomicReference<>(aTable);
        pageSize = aPageSize;
        maxConsecutiveErrors = aMaxConsecutiveErrors;
        // A sequential source is read by a single loader thread.
        final int loaders = sequentialReads ? 1 : Math.min(4, Runtime.getRuntime().availableProcessors());
        executor = Executors.newFixedThreadPool(loaders, r -> {
            final var t = new Thread(r, "DataTableLoader");
            t.setDaemon(true);
            return t;
        });
        loadCategoricalFlags(executor);
        initRowCounts(aTable);
        // A sequential source keeps at least the pages around one screen cached -
        // otherwise scrolling back re-reads them.
        final int maxPages = sequentialReads ? Math.max(aMaxPages, minSequentialCachedPages(aPageSize)) : aMaxPages;
        pageCache = new LinkedHashMap<>(maxPages, 0.75f, true) {
            @Override protected boolean removeEldestEntry(final Map.Entry<Long, Page> eldest) {
                return size() > maxPages;
            }
        };
    }

    /**
     * Switches to a new table: drops pending loads and cached pages and
     * re-reads the row counts before the base class is informed.
     */
    @Override
    public void setTable(final IDataTableRef aTable) throws IOException {
        cancelPendingLoads();                           // loads of table are not needed any more
        synchronized (pageCache) { pageCache.clear(); } // cache must be empty while row counts are not known
        consecutiveErrors.set(0);
        initRowCounts(aTable);
        super.setTable(aTable);
    }

    private static boolean probeFeature(final IDataTableRef aTable, final Feature aFeature) {
        try {
            return aTable.getManager().isSupported(aFeature);
        } catch (final RuntimeException ex) {
            LOGGER.log(Level.DEBUG, "The manager cannot answer the " + aFeature + " probe.", ex);
            return false;
        }
    }

    /**
     * @return whether the table source can only be read in order (see
     *          {@link Feature#SEQUENTIAL_READS}) - reads are then serialized
     *          on a single loader thread.
     */
    public boolean isSequentialReads() {
        return sequentialReads;
    }

    /** Releases the native resources of a table that is dropped or replaced. */
    private static void release(final IDataTableRef aRef) {
        Releaser.EXECUTOR.execute(() -> {
            try {
                aRef.getManager().releaseDataTableRef(aRef);
            } catch (final RuntimeException ex) {
                LOGGER.log(Level.DEBUG, "The table reference could not be released.", ex);
            }
        });
    }

    /** Releases a replaced table once the reads still running on it have ended. */
    private void releaseAfterReads(final IDataTableRef aRef) {
        Releaser.EXECUTOR.execute(() -> {
            readsLock.writeLock().lock();
            try {
                aRef.getManager().releaseDataTableRef(aRef);
            } catch (final RuntimeException ex) {
                LOGGER.log(Level.DEBUG, "The table reference could not be released.", ex);
            } finally {
                readsLock.writeLock().unlock();
            }
        });
    }

    /**
     * Drops and cancels all loads of the current table: running ones complete without effect,
     * queued ones never even start.
     */
    private void cancelPendingLoads() {
        synchronized (pendingLoads) {
            generation.incrementAndGet();               // completions of cancelled loads must not be cached
            List.copyOf(pendingLoads.values()).forEach(f -> f.cancel(interruptibleReads));
            pendingLoads.clear();
            speculativeReads.clear();
        }
    }

    /**
     * (Re)reads the total row counts of the current table. The windowed view is
     * reset to the table top - a new table starts at its beginning.
     */
    private void initRowCounts(final IDataTableRef aTable) {
        final var old = pendingCount;   // read once
        if (old != null) old.cancel(interruptibleReads);
        final var meta = aTable.getMetaData();
        knownRows = Math.max(-1, meta.getRowCount());
        knownTotal = Math.max(-1, meta.getTotalRowCount());
        // A known count is exact (no provisional rows); an unknown one starts
        // from what one page optimistically promises.
        provisionalRows = pageSize;
        window.setStart(0);
        if (knownRows >= 0) {
            pendingCount = null;
            return;  // -> getRowCount() is exact from now on
        }
        // -> the manager informs the window once the real row count arrives (see applyRowCounts)
        final CompletableFuture<RowCounts> f;
        try {
            f = aTable.getManager().getRowCounts(aTable);
        } catch (final RuntimeException ex) {
            LOGGER.log(Level.WARNING, "The row count could not be requested.", ex);
            pendingCount = null;
            return;
        }
        pendingCount = f;   // only now visible to concurrent cancellers
        AsyncSupport.fireAndForget(f.whenCompleteAsync((rc, error) -> {
            if (table != aTable || closed) return;  // model was closed, or the table changed since the request
            if (error != null) {
                LOGGER.log(Level.WARNING, "The row count is not available: " + error.getMessage(), error);
                return;  // keep the page-based estimate
            }
            applyRowCounts(rc);
        }, AWTExecutor.E));
    }

    /**
     * Applies the given row counts (values below 0 are ignored) and informs the
     * display about the changed row count.
     */
    public void applyRowCounts(final RowCounts aCounts) {
        final int before = getRowCount();
        if (aCounts.rowCount() >= 0) knownRows = aCounts.rowCount();
        if (aCounts.totalRowCount() >= 0) knownTotal = aCounts.totalRowCount();
        rowCountChanged(before);
    }

    /**
     * Informs the display about a changed row count and clamps the window back into
     * the (possibly shrunk) real table.
     */
    private void rowCountChanged(final int aBefore) {
        final long rows = getAbsoluteRowCount();
        final long start = window.start();
        final long clamped = window.isWindowed(rows) ? Math.min(start, rows - window.capacity()) : 0;
        if (clamped != start) window.setStart(clamped);
        final int after = getRowCount();
        if (clamped != start) {
            // The window start moved - the whole view changes.
            fireTableDataChanged();
        } else if (after > aBefore) {
            fireTableRowsInserted(aBefore, after - 1);
        } else if (after < aBefore) {
            fireTableRowsDeleted(after, aBefore - 1);
        }
        for (final RowCountListener l : rowCountListeners) {
            l.rowCountChanged(this);
        }
    }

    @Override
    public int getRowCount() {
        return window.visibleRows(getAbsoluteRowCount());
    }

    @Override
    public boolean isRowCountKnown() {
        return knownRows >= 0;
    }

    @Override
    public long getAbsoluteRowCount() {
        return knownRows >= 0 ? knownRows : provisionalRows;
    }

    @Override
    public long getKnownTotalRowCount() {
        return knownTotal;
    }

    /** @return absolute index of the first row of the current window. */
    public long getWindowStart() {
        return window.start();
    }

    public boolean isWindowed() {
        return window.isWindowed(getAbsoluteRowCount());
    }

    /** Recomputes the window size for the given row height (see {@link RowWindow}). */
    public void setRowHeightForWindow(final int aRowHeight) {
        final int capacity = RowWindow.capacityFor(aRowHeight);
        if (capacity == window.capacity()) return;

        final boolean wasWindowed = isWindowed();
        window.setCapacity(capacity);
        final long rows = getAbsoluteRowCount();
        window.setStart(window.isWindowed(rows) ? Math.min(window.start(), rows - capacity) : 0);
        if (wasWindowed || isWindowed()) fireTableDataChanged();
    }

    @Override
    public long toAbsoluteRow(final int aRow) {
        return window.toAbsolute(aRow);
    }

    @Override
    public int toWindowRow(final long aAbsolute) {
        return window.toWindow(aAbsolute, getAbsoluteRowCount());
    }

    @Override
    public long moveWindowTo(final long aAbsolute) {
        final long rows = getAbsoluteRowCount();
        if (!window.isWindowed(rows)) return 0;

        final int w = window.toWindow(aAbsolute, rows);
        return setWindowStart(w >= 0 ? window.shiftFor(w, w, rows) : window.startFor(aAbsolute, rows));
    }

    public long scrolledTo(final int aFirstVisible, final int aLastVisible) {
        return setWindowStart(window.shiftFor(aFirstVisible, aLastVisible, getAbsoluteRowCount()));
    }

    /** @return how far the window actually moved (0 if it is already there). */
    private long setWindowStart(final long aStart) {
        final long shift = aStart - window.start();
        if (shift == 0) return 0;

        window.setStart(aStart);
        final int rows = getRowCount();
        if (rows > 0) fireTableRowsUpdated(0, rows - 1);
        for (final RowCountListener l : rowCountListeners) l.rowCountChanged(this);
        return shift;
    }

    /**
     * Grows the provisional row count to the given number of rows while the
     * real row count is not known.
     */
    public void growTo(final long aRows) {
        if (isRowCountKnown() || aRows <= provisionalRows) return;
        final int before = getRowCount();
        provisionalRows = aRows;
        rowCountChanged(before);
    }

    public void addRowCountListener(final RowCountListener aListener) {
        rowCountListeners.add(aListener);
    }
    public void removeRowCountListener(final RowCountListener aListener) {
        rowCountListeners.remove(aListener);
    }

    /**
     * Determines whether the given row could be loaded or not.
     *
     * @param aAbsolute absolute row index.
     * @return {@code true} if the row could be loaded, {@code false} if the row does not exist.
     */
    public boolean hasRowSync(final long aAbsolute) {
        if (aAbsolute < 0 || closed) return false;

        if (isRowCountKnown()) return aAbsolute < knownRows;

        // The row count is not known (yet), the row exists if its page holds it.
        final var page = getPageOrLoadSync(aAbsolute / pageSize);
        return page != null && aAbsolute - (aAbsolute / pageSize) * pageSize < page.getRowCount();
    }
    
    public @Nullable IDataTablePage getCachedPageAbs(final long aAbsolute) {
        if (closed || aAbsolute < 0) return null;
        final Page page;
        synchronized (pageCache) {
            page = pageCache.get(aAbsolute / pageSize);
        }
        return page != null && page.dataPage != null && page.status == PageStatus.LOADED && inPage(page, aAbsolute) ? page.dataPage : null;
    }

    /**
     * Returns the formatted data for the given row index (synchron).
     * <br>Do not call on EDT thread!
     *
     * @param aAbsolute row index.
     * @param aColumnIndex column index.
     *
     * @return the value, or {@code null} if the table may have closed or the row
     *      does not exist.
     */
    @Override
    public @Nullable DataValueFormatted getFormattedValueAtAbsSync(final long aAbsolute, final int aColumnIndex) {
        if (closed) return null;
        final var page = getPageOrLoadSync(aAbsolute / pageSize);
        return page != null && page.dataPage != null && page.status == PageStatus.LOADED && aAbsolute - (aAbsolute / pageSize) * pageSize < page.getRowCount()
        ? page.dataPage.getFormattedDataValueAbs(aAbsolute, aColumnIndex) : null;
    }

	@Override
	protected void tableChanged(final net.ralsania.datatable.manager.IDataTableRef aOldTable,
	        final net.ralsania.datatable.manager.IDataTableRef aNewTable, final boolean aStructureChanged) {
		cancelPendingLoads();
		synchronized (pageCache) { pageCache.clear(); }
		// The held reference is swapped atomically, so every table is released exactly once.
		final IDataTableRef held = heldRef.getAndSet(aNewTable);
		if (held != null && held != aNewTable) {
			fireRelease(held, false);
			releaseAfterReads(held);
		}
        if (aStructureChanged) loadCategoricalFlags(executor);
	}

    @Override
    public long getRealRowIndex(final long aWindowRow) {
        final var aRowIndex = window.toAbsolute(aWindowRow);
        final long pageIndex = aRowIndex / pageSize;
        final var page = getPageOrLoadAsync(pageIndex);
        return page != null && page.dataPage != null && page.status == PageStatus.LOADED && inPage(page, aRowIndex) ? page.dataPage.getRealRowIndexAbs(aRowIndex) : -1;
    }

    /** @return whether the given row is on the given page. */
    private boolean inPage(final Page aPage, final long aAbsolute) {
        // the offset within the page must be below the page's row count
        return aAbsolute - (aAbsolute / pageSize) * pageSize < aPage.getRowCount();
    }

    /**
     * <br>Do not call on EDT thread!
     */
    public long getRealRowIndexSync(final long aWindowRow) {
        final var aRowIndex = window.toAbsolute(aWindowRow);
        final long pageIndex = aRowIndex / pageSize;
        final var page = getPageOrLoadSync(pageIndex);
        return page != null && page.dataPage != null && page.status == PageStatus.LOADED && inPage(page, aRowIndex) ? page.dataPage.getRealRowIndexAbs(aRowIndex) : -1;
    }

    /** Asks the table manager for the display position of the given real row. */
    @Override
    public long getDisplayRowIndex(final long aRealRowIndex) throws IOException {
        return table.getManager().getDisplayRowIndex(table, aRealRowIndex);
    }

    /**
     * Get value at <code>(aWindowRow, aColumnIndex)</code> on the EDT.
     * <p/>
     * Values on uncached pages are loaded on the background and <code>null</code> is returned for the moment.
     *
     * @param aWindowRow   row index within the current window.
     * @param aColumnIndex column index.
     *
     * @return the value or <code>null</code> if the row does not exist or if it is not loaded yet.
     *
     */
    @Override
    public @Nullable DataValueFormatted getFormattedValueAt(final int aWindowRow, final int aColumnIndex) {
        if (closed) return null;

        final var aRowIndex = window.toAbsolute(aWindowRow);
        final long pageIndex = aRowIndex / pageSize;
        final var page = getPageOrLoadAsync(pageIndex);
        return page != null && page.dataPage != null && page.status == PageStatus.LOADED && inPage(page, aRowIndex) ? page.dataPage.getFormattedDataValueAbs(aRowIndex, aColumnIndex) : null;
    }

    /* --------------------------  Paging ------------------------------ */

    public int getPageIndexForRow(final long aRowIndex) {
        return (int) (aRowIndex / pageSize);
    }

    /**
     * Returns the cached page or starts loading it.
     * @param aPageIndex the page index.
     * @return the loaded page or {@code null} if the page is currently loading,
     *          not existing or has been closed.
     */
    public @Nullable Page getPageOrLoadAsync(final long aPageIndex) {
        if (closed) return null;

        final Page page;
        synchronized (pageCache) {
            page = pageCache.get(aPageIndex);
        }
        if (page != null && page.status == PageStatus.LOADED) {
            if (page.unseen) {
                page.unseen = false;  // first view moves the read-ahead window to the page
                scrollPage = aPageIndex;
                readAhead(aPageIndex);
            }
            return page;
        } else if (page != null && page.status == PageStatus.ERROR) {
            synchronized (pageCache) {
                pageCache.remove(aPageIndex);   // give it another shot
            }
        }
        ensurePageLoading(aPageIndex);
        return null;  // loading
    }

    /**
     * Returns the specified pages, loading them synchronously if needed.
     * @param aFirstPage the page index of the first page to return.
     * @param aPageCount the number of pages.
     * @return a list with one entry per page. An entry is {@code null} if the model has been closed.
     */
    public java.util.List<Page> getPagesOrLoadSync(final long aFirstPage, final int aPageCount) {
        final var res = new java.util.ArrayList<Page>();
        for (int i=0; i<aPageCount; i++) {
            res.add(getPageOrLoadSync(aFirstPage + i));
        }
        return res;
    }

    /**
     * Returns the cached page or loads it - fast if already cached or currently
     * loading since a load is never started more than once.
     *
     * @param aPageIndex the index of the page to load.
     * @return the loaded page, or {@code null} if the model has been closed.
     * @throws IllegalStateException if the page cannot be loaded.
     */
    public @Nullable Page getPageOrLoadSync(final long aPageIndex) {
        final Long pageKey = aPageIndex;
        while (!closed) {
            synchronized (pageCache) {
                final var page = pageCache.get(pageKey); // cache stores the last access
                if (page != null && page.status == PageStatus.LOADED) return page;
                if (page != null && page.status == PageStatus.ERROR) {
                    pageCache.remove(pageKey); // give it another shot
                }
            }

            CompletableFuture<Page> future;
            synchronized (pendingLoads) {
                future = pendingLoads.get(pageKey);
                if (future == null) {
                    future = startLoad(aPageIndex, ReadKind.SYNC);
                } else {
                    promote(aPageIndex, false);
                }
            }
            try {
                return future.join();
            } catch (final CancellationException e) {
                // The load has been superseded by another table (or cancelled) -> retry on the current table
                LOGGER.log(Level.TRACE, "Page {0} load superseded.", aPageIndex);
            } catch (final RuntimeException ex) {
                throw new IllegalStateException("Failed to load page " + aPageIndex, ex);
            }
        }
        return null; // closed
    }

    /**
     * Returns a decorated value, loading its page synchronously if needed.<p/>
     *
     * <h2>Do not call on EDT thread.</h2>
     */
    public @Nullable DataValueFormatted getFormattedValueAtSync(final int aWindowRow, final int aColumnIndex) {
        return getFormattedValueAtAbsSync(window.toAbsolute(aWindowRow), aColumnIndex);
    }

    @Override
    public @Nullable IDataValue getDataValueAt(final int aRowIndex, final int aColumnIndex)    {
        final var dvf = getFormattedValueAt(aRowIndex, aColumnIndex);
        return dvf != null ? dvf.getNativeValue() : null;
    }

    /**
     * Get value at <code>(aRowIndex, aColumnIndex)</code> (synchron).
     * <br>Do not call on EDT thread!
     *
     * @param aWindowRow row index.
     * @param aColumnIndex  column index.
     *
     * @return the value or {@code null} if the table may have closed or  the row does not exist.
     */
    @Override
    public @Nullable IDataValue getDataValueAtSync(final int aWindowRow, final int aColumnIndex) {
        if (closed) return null;
        return getDataValueAtAbsSync(window.toAbsolute(aWindowRow), aColumnIndex);
    }
    @Override
    public @Nullable IDataValue getDataValueAtAbsSync(final long aAbsolute, final int aColumnIndex) {
        if (closed || aAbsolute < 0) return null;

        final long pageIndex = aAbsolute / pageSize;
        final var page = getPageOrLoadSync(pageIndex);
        return page != null && page.dataPage != null && page.status == PageStatus.LOADED && inPage(page, aAbsolute)
        ? page.dataPage.getDataValueAbs(aAbsolute, aColumnIndex) : null;
    }

    @Override
    public @Nullable Object getValueAt(final int aRowIndex, final int aColumnIndex) {
        final var dv = getDataValueAt(aRowIndex, aColumnIndex);
        return dv != null ? dv.getValue() : null;
    }
    public @Nullable Object getValueAtSync(final int aRowIndex, final int aColumnIndex) {
        final var dv = getDataValueAtSync(aRowIndex, aColumnIndex);
        return dv != null ? dv.getValue() : null;
    }

    /**
     * Returns one row, or {@code null} while loading.
     * <br>Values on uncached pages are loaded in the background and
     * {@code null} is returned for the moment.
     *
     * @param aWindowRow row index within the current window.
     * @return the row or {@code null}.
     * @throws IndexOutOfBoundsException if the row is out of range
     */
    @Override
    public @Nullable IDataTableRow getRow(final long aWindowRow) throws IndexOutOfBoundsException {
        if (closed) return null;

        final var aRowIndex = window.toAbsolute(aWindowRow);
        final long pageIndex = aRowIndex / pageSize;
        final var p = getPageOrLoadAsync(pageIndex);
        return p != null && p.dataPage != null && p.status == PageStatus.LOADED && inPage(p, aRowIndex) ? p.dataPage.getRowAbs(aRowIndex) : null;
    }

    /**
     * Starts loading the given page with the table currently in effect. The map
     * entry is removed once the load has ended, whatever the outcome.
     */
    private CompletableFuture<Page> startLoad(final long aPageIndex, final ReadKind aKind) {
        final int gen = generation.get();
        final var f = sequentialReads ? submitSequential(aPageIndex, table, aKind) : submitLoad(aPageIndex, table);
        pendingLoads.put(aPageIndex, f);
        AsyncSupport.fireAndForget(f.whenComplete((page, error) -> loadDone(aPageIndex, f, gen, page, error)));
        return f;
    }

    /** Completion of a load: delivers the page, cleans up the bookkeeping and counts the error. */
    private void loadDone(final long aPageIndex, final CompletableFuture<Page> aFuture, final int aGeneration, final @Nullable Page aPage, final @Nullable Throwable aError) {
        // Results of a closed model or of a superseded generation are ignored.
        final boolean current = !closed && aGeneration == generation.get();
        if (current && aError == null && aPage != null) onPageLoaded(aPageIndex, aPage, aGeneration);
        synchronized (pendingLoads) {
            pendingLoads.remove(aPageIndex, aFuture);  // may already be replaced by a newer load
        }
        if (current && aError != null && !isCancellation(aError)) handlePageError(aPageIndex, aError, aGeneration);
    }

    private static boolean isCancellation(final Throwable aError) {
        return aError instanceof CancellationException
            || (aError instanceof CompletionException && aError.getCause() instanceof CancellationException);
    }

	private CompletableFuture<Page> submitLoad(final long aPageIndex, final IDataTableRef aTable) {
		final var result = new CompletableFuture<Page>();
		final var task = executor.submit(() -> {
			if (result.isDone()) return;
			try {
				result.complete(loadPage(aPageIndex, aTable));
			} catch (final Throwable ex) {
				result.completeExceptionally(ex);
			}
		});
		// A load cancelled from the outside cancels its pool task as well -
		// interrupting it when the reader is interruptible.
		AsyncSupport.fireAndForget(result.whenComplete((page, error) -> {
			if (result.isCancelled()) task.cancel(interruptibleReads);
		}));
		return result;
	}

    private void ensurePageLoading(final long aPageIndex) {
        if (closed) return;
        synchronized (pendingLoads) {
            if (pendingLoads.containsKey(aPageIndex)) {      // already queued - reprioritise instead of queueing twice
                if (!promote(aPageIndex, true)) return;      // the loaded page will notify
                scrollPage = aPageIndex;
            } else {
                if (sequentialReads) scrollPage = aPageIndex;
                AsyncSupport.fireAndForget(startLoad(aPageIndex, ReadKind.VIEW));
            }
        }
        if (sequentialReads) readAhead(aPageIndex);
    }

    /**
     * Turns a queued read-ahead of the given page into a demanded read.
     * Only for sequential sources.
     *
     * @return whether a read-ahead was promoted.
     */
    private boolean promote(final long aPageIndex, final boolean aView) {
        if (!sequentialReads) return false;
        final var read = speculativeReads.remove(aPageIndex);
        if (read == null) return false;
        read.demanded = true;
        read.viewed = aView;
        return true;
    }

    /**
     * Starts speculative loads of the pages following the given one, unless
     * they are cached, already loading or beyond the known end of the data.
     */
    private void readAhead(final long aPageIndex) {
        for (long p = aPageIndex + 1; p <= aPageIndex + READ_AHEAD_PAGES; p++) {
            final long rows = knownRows;
            if (rows >= 0 && p * pageSize >= rows) return;
            final boolean cached;
            synchronized (pageCache) {
                cached = pageCache.containsKey(p);
            }
            if (!cached) {
                synchronized (pendingLoads) {
                    if (closed) return;
                    if (!pendingLoads.containsKey(p)) AsyncSupport.fireAndForget(startLoad(p, ReadKind.AHEAD));
                }
            }
        }
    }

    private enum ReadKind { VIEW, SYNC, AHEAD }
    private static final class QueuedRead {
        final long page;
        final IDataTableRef table;
        final CompletableFuture<Page> result;
        final long seq;
        volatile boolean demanded;
        volatile boolean viewed;

        QueuedRead(final long aPage, final IDataTableRef aTable, final CompletableFuture<Page> aResult, final long aSeq, final ReadKind aKind) {
            page = aPage;
            table = aTable;
            result = aResult;
            seq = aSeq;
            demanded = aKind != ReadKind.AHEAD;
            viewed = aKind == ReadKind.VIEW;
        }
    }

    private CompletableFuture<Page> submitSequential(final long aPageIndex, final IDataTableRef aTable, final ReadKind aKind) {
        final var result = new CompletableFuture<Page>();
        final QueuedRead read;
        synchronized (readerQueue) {
            read = new QueuedRead(aPageIndex, aTable, result, readSeq++, aKind);
            readerQueue.add(read);
        }
        if (aKind == ReadKind.AHEAD) speculativeReads.put(aPageIndex, read);
        executor.execute(this::readNext);
        AsyncSupport.fireAndForget(result.whenComplete((page, error) -> {
            if (result.isCancelled()) interruptRead(read);
        }));
        return result;
    }

    /** Interrupts the reader blocking in {@code aRead}. */
    private void interruptRead(final QueuedRead aRead) {
        if (!interruptibleReads) return;    // the reader cannot be interrupted
        synchronized (readerQueue) {
            final var t = runningThread;
            if (runningRead == aRead && t != null) t.interrupt();
        }
    }

    /**
     * Runs on the loader pool: reads the queued page that is most urgent for
     * the current scroll position (see {@link #nextRead}) and cancels the
     * reads dropped as stale.
     */
    private void readNext() {
        final List<QueuedRead> dropped = new ArrayList<>();
        final QueuedRead read;
        synchronized (readerQueue) {
            read = nextRead(dropped);
            if (read != null) {
                runningRead = read;
                runningThread = Thread.currentThread();
            }
        }
        dropped.forEach(r -> r.result.cancel(false));
        if (read == null) return;
        try {
            final var page = loadPage(read.page, read.table);
            page.unseen = !read.viewed;
            read.result.complete(page);
        } catch (final Throwable ex) {
            read.result.completeExceptionally(ex);
        } finally {
            synchronized (readerQueue) {
                runningRead = null;
                runningThread = null;
            }
            speculativeReads.remove(read.page, read);
            // An interrupt aimed at the finished read must not hit the next one.
            if (Thread.interrupted()) {
                LOGGER.log(Level.TRACE, "The read of page {0} was interrupted.", read.page);
            }
        }
    }

    /**
     * @param aDropped receives the stale reads that are still to be cancelled.
     * @return the queued read to run next or {@code null}. Done reads and
     *         speculative reads outside of the read-ahead window are removed
     *         from the queue.
     */
    private @Nullable QueuedRead nextRead(final List<QueuedRead> aDropped) {
        final long at = scrollPage;
        QueuedRead best = null;
        for (final var it = readerQueue.iterator(); it.hasNext(); ) {
            final var r = it.next();
            final boolean stale = !r.demanded && (r.page < at || r.page > at + READ_AHEAD_PAGES);
            if (r.result.isDone() || stale) {    // cancelled or stale
                it.remove();
                speculativeReads.remove(r.page, r);
                if (stale && !r.result.isDone()) {
                    aDropped.add(r);
                }
            } else if (best == null || readsBefore(r, best, at)) {
                best = r;
            }
        }
        if (best != null) readerQueue.remove(best);
        return best;
    }

    /** Pages at or after the scroll page first (nearest first), those before it after (latest queued first). */
    private static boolean readsBefore(final QueuedRead aRead, final QueuedRead aOther, final long aScrollPage) {
        final boolean ahead = aRead.page >= aScrollPage;
        if (ahead != (aOther.page >= aScrollPage)) return ahead;
        return ahead ? aRead.page < aOther.page : aRead.seq > aOther.seq;
    }

    /**
     * @param aTable the table of the load.
     * @return the loaded page.
     */
    private Page loadPage(final long aPageIndex, final IDataTableRef aTable) {
        final long startRow = aPageIndex * pageSize;
        // -> heavy I/O (manager may be remote)
        readsLock.readLock().lock();
        try {
            if (heldRef.get() != aTable) throw new CancellationException("The table of the load has been replaced.");
            final var page = new Page();
            page.dataPage = aTable.getManager().getRecords(aTable, startRow, pageSize);
            page.status = PageStatus.LOADED;
            return page;
        } catch (final IOException ex) {
            throw new UncheckedIOException(ex);
        } finally {
            readsLock.readLock().unlock();
        }
    }

    private void onPageLoaded(final long aPageIndex, final Page aPage, final int aGeneration) {
        synchronized(pageCache) {
            if (aGeneration != generation.get() || closed) return; // table changed or model closed while loading
            pageCache.put(aPageIndex, aPage);
        }
        consecutiveErrors.set(0); // a successfully loaded page breaks the error streak
        final int rc = aPage.dataPage != null ? aPage.dataPage.getRowCount() : 0;
        SwingUtilities.invokeLater(() -> {
            if (aGeneration != generation.get() || closed) return;
            final long first = aPageIndex * pageSize;
                if (!isRowCountKnown()) pageArrived(first, rc);
                if (rc > 0) {
                    // Only the part inside the current window is updated - the rest
                    // is updated when the window moves.
                    final long from = Math.max(first, window.start());
                    final long to = Math.min(first + rc - 1, window.start() + getRowCount() - 1);
                    if (from <= to) fireTableRowsUpdated((int)(from - window.start()), (int)(to - window.start()));
                }
        });
    }

    /** A page arrived while the row count is unknown - adjusts the provisional or the final row count. */
    private void pageArrived(final long aFirstRow, final int aRows) {
        final int before = getRowCount();
        if (aRows < pageSize) {
            // A short page marks the end of the data - an empty page beyond the
            // provisional end does not.
            if (aRows > 0 || aFirstRow <= provisionalRows) knownRows = aFirstRow + aRows;
        } else {
            provisionalRows = Math.max(provisionalRows, aFirstRow + aRows + pageSize);
        }
        if (getRowCount() != before || isRowCountKnown()) rowCountChanged(before);
    }

    // Loading a page that turns out to be corrupt or unreadable must not
	// (repeatedly) fail with an exception: the page is marked as ERROR and
    // loading is retried once the page is reached again. After too many
    // consecutive load errors the model gives up and closes - listeners
    // (e.g. dialogs) can then report the problem.
    private void handlePageError(final long aPageIndex, final Throwable aError, final int aGeneration) {
        final var errorPage = new Page();
        errorPage.status = PageStatus.ERROR;
        final Long pageKey = aPageIndex;
        synchronized (pageCache) {
            if (aGeneration != generation.get() || closed) return; // from a closed model or from a different table
            pageCache.put(pageKey, errorPage);
        }
        final int errors = consecutiveErrors.incrementAndGet();
        final boolean closedNow = errors >= maxConsecutiveErrors && !closed;
        if (closedNow) {
            close();
        }
        final boolean wasClosed = closedNow;

        // error may have happened on an other thread, switch to EDT for the callback
        SwingUtilities.invokeLater(() -> {
            for (final var listener : errorListeners) {
                listener.onLoadError(this, aPageIndex, aError, wasClosed);
            }
        });
    }

    /* --------------------- LoadErrorListener ----------------------- */

    /**
     * Is informed about every page load error. After the configured number of
     * consecutive errors the model gives up and closes.
     */
    @FunctionalInterface
    public static interface LoadErrorListener extends EventListener {
        /**
         * @param aClosed if {@code true} the model has closed due to too many
         *      consecutive load errors and is no longer usable.
         */
        void onLoadError(AsyncUiTableModel aModel, long aPageIndex, Throwable aError, boolean aClosed);
    }

    /**
     * Is informed when the model releases its reference to a table - when the
     * table is replaced and when the model closes. The callback may come from
     * an arbitrary thread.
     */
    @FunctionalInterface
    public static interface TableReleaseListener extends EventListener {
        /**
         * @param aClosing {@code true} if this is the final release (the model
         *      closed), {@code false} if only the previous table of the model
         *      was released.
         */
        void onRelease(IDataTableRef aTable, boolean aClosing);
    }

    public void addLoadErrorListener(@NonNull final LoadErrorListener aListener) {
        errorListeners.add(aListener);
    }

    public void removeLoadErrorListener(final LoadErrorListener aListener) {
        errorListeners.remove(aListener);
    }

    public void addTableReleaseListener(@NonNull final TableReleaseListener aListener) {
        releaseListeners.add(aListener);
    }

    public void removeTableReleaseListener(final TableReleaseListener aListener) {
        releaseListeners.remove(aListener);
    }

    private void fireRelease(final IDataTableRef aTable, final boolean aClosing) {
        for (final TableReleaseListener l : releaseListeners) {
            try {
                l.onRelease(aTable, aClosing);
            } catch (final RuntimeException ex) {
                LOGGER.log(Level.WARNING, "A table release listener failed.", ex); // keep the other listeners informed
            }
        }
    }

    /* ----------------------  Life cycle ------------------------ */

    public boolean isClosed() {
        return closed;
    }

    /**
     * Cancels all loads, releases the held table and shuts the executor down.
     * The model must not be used afterwards.
     */
    @Override
    public void close() {
        closed = true;
        final var pc = pendingCount;
        if (pc != null) pc.cancel(interruptibleReads);
        cancelPendingLoads();
        // The held reference is taken atomically, so it is released only once.
        final IDataTableRef held = heldRef.getAndSet(null);
        if (held != null) {
            fireRelease(held, true);
            release(held);
        }
        if (interruptibleReads) executor.shutdownNow(); else executor.shutdown();
    }

	/**
	 * Drops all cached pages, e.g. because the underlying data may have changed,
	 * and informs the display on the EDT.
	 */
	public void invalidateCache() {
		clearPageCache();
		SwingUtilities.invokeLater(this::fireTableDataChanged);
	}

	/** Cancels the loads and drops the cached pages - leaves any update notification to the caller. */
	protected void clearPageCache() {
		cancelPendingLoads(); // loads of the old data are not needed any more
		synchronized (pageCache) { pageCache.clear(); }
	}

    /**
     * Removes the given page from the cache, so that it has to be (re)loaded
     * next time it is requested.
     */
    public void invalidatePage(final long aPageIndex) {
        synchronized (pageCache) {
            pageCache.remove(aPageIndex);
        }
    }

    /**
     * Loads the pages needed for the given row range in background (prefetch).
     *
     * @param aStartRow first row (inclusive), absolute row index.
     * @param aEndRow   last row (exclusive), absolute row index.
     */
    public void prefetchRows(final long aStartRow, final long aEndRow) {
        final long startPage = aStartRow / pageSize;
        final long endPage = (aEndRow - 1) / pageSize;
        for (long p = startPage; p <= endPage; p++) {
            final boolean needsLoad;
            synchronized (pageCache) {
                final var cached = pageCache.get(p);
                needsLoad = cached == null || cached.status == PageStatus.ERROR;
            }
            if (needsLoad) ensurePageLoading(p);
        }
    }

    /* ----------------------  Page/Pages ------------------------ */

    /**
     * Representation of a page of table data.
     */
    public static class Page {
        /** The data of the page, {@code null} if the page is not loaded. */
        private @Nullable IDataTablePage dataPage;

        /** Loading state. */
        private volatile PageStatus status = PageStatus.LOADING;

        /** Loaded by a read that was not viewed and not yet on screen. */
        private volatile boolean unseen;

        Page() { // allow creation within this package
        }

        public int getRowCount() {
            return dataPage != null ? dataPage.getRowCount() : 0;
        }

        /**
         * @return the number of columns of the page or 0, if the page has not been loaded.
         */
        public int getColumnCount() {
            return dataPage != null ? dataPage.getColumnCount() : 0;
        }
        
        @Generated
        public PageStatus getStatus() {
            return status;
        }
    }

    @Generated
    public int getPageSize() {
        return pageSize;
    }

    private enum PageStatus { LOADING, LOADED, ERROR }

    /** Informed when the row count or the window start changes. */
    @FunctionalInterface
    public interface RowCountListener extends EventListener {
        void rowCountChanged(AsyncUiTableModel aModel);
    }
}
