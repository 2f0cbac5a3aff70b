package net.ralsania.dataviewer.ui.tableview;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import lombok.Getter;
import lombok.NonNull;

import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ui.AppConfig;

import org.jspecify.annotations.Nullable;

/**
 * Table-Model, das {@link #getPageSize() gepagte} Daten asynchron lädt und cacht.
 */
public class AsyncUiTableModel extends AbstractUiTableModel {

    @java.io.Serial
    private static final long serialVersionUID = 4042221784047312325L;

    private static int defaultPageSize() {
        // A page size of 0 would make every row-to-page division throw ArithmeticException.
        return AppConfig.get().pageSize.getOrDefault(512);
    }

    private static int defaultMaxPages() {
        return AppConfig.get().maxCachedPages.getOrDefault(64);
    }

    private static int defaultMaxConsecutiveErrors() {
        return AppConfig.get().maxConsecutiveErrors.getOrDefault(5);
    }

    /**
     * Status einer geladenen Seite.
     */
    private enum PageStatus {

        /**
         * Lade-vorgang aktiv
         */
        LOADING,
        /**
         * Seite geladen
         */
        LOADED,
        /**
         * Lade-Fehler
         */
        ERROR

    }

    /**
     * Daten einer Seite.
     */
    public static class Page {

        private @Nullable IDataTablePage dataPage;

        /**
         * Volatile because loader threads write the status and other threads read it outside any
         * lock.
         */
        @Getter
        private volatile PageStatus status;

        Page() {
            status = PageStatus.LOADING;
        }

        public int getRowCount() {
            if (dataPage != null) {
                return dataPage.getRowCount();
            }
            else {
                return 0;
            }
        }

        public int getColumnCount() {
            if (dataPage != null) {
                return dataPage.getColumnCount();
            }
            else {
                return 0;
            }
        }

    }

    /**
     * Callback für Lade-Fehler.
     */
    @FunctionalInterface
    public interface LoadErrorListener extends EventListener {

        /**
         * @param aModel  Das betroffene Model
         * @param aPage   Index der fehlerhaften Seite
         * @param aError  Der aufgetretene Fehler
         * @param aClosed {@code true}, wenn das Model durch dieses Ereignis geschlossen wurde
         */
        void onLoadError(AsyncUiTableModel aModel, long aPage, Throwable aError, boolean aClosed);

    }

    /**
     * Liste der Seiten (Key = Seiten-Index).
     */
    private final LinkedHashMap<Long, Page> pageCache;

    /**
     * Lade-Vorgänge, die noch nicht abgeschlossen sind.
     */
    private final transient Map<Long, CompletableFuture<Page>> pendingLoads;

    @Getter
    private final int pageSize;

    private final transient ExecutorService executor;

    private final transient List<LoadErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final AtomicInteger consecutiveErrors = new AtomicInteger(0);
    private final int maxConsecutiveErrors;
    private volatile boolean closed;

    /**
     * Konstruktor basierend auf einem Basis-Model mit Werten aus der {@link AppConfig}.
     * 
     * @param aTable Die darzustellende Daten-Tabelle
     */
    public AsyncUiTableModel(IDataTableRef aTable) throws IOException {
        this(aTable, defaultPageSize(), defaultMaxPages(), defaultMaxConsecutiveErrors());
    }

    /**
     * Konstruktor basierend auf einem Basis-Model.
     *
     * @param aTable    Die darzustellende Daten-Tabelle
     * @param aPageSize Größe der Seiten in Zeilen
     * @param aMaxPages Cache-Größe in Pages
     */
    public AsyncUiTableModel(IDataTableRef aTable, int aPageSize, int aMaxPages) {
        this(aTable, aPageSize, aMaxPages, defaultMaxConsecutiveErrors());
    }

    /**
     * Konstruktor basierend auf einem Basis-Model.
     *
     * @param aTable              Die darzustellende Daten-Tabelle
     * @param aPageSize           Größe der Seiten in Zeilen
     * @param aMaxPages           Cache-Größe in Pages
     * @param aMaxConsecutiveErrors  Anzahl aufeinanderfolgender Lade-Fehler, bevor das Model
     *                            geschlossen wird
     */
    public AsyncUiTableModel(IDataTableRef aTable, int aPageSize, int aMaxPages, int aMaxConsecutiveErrors) {
        super(aTable);

        pendingLoads = new LinkedHashMap<>();
        pageSize = aPageSize;
        maxConsecutiveErrors = aMaxConsecutiveErrors;

        // At most four loader threads, fewer on small machines; daemon threads do not keep the JVM
        // alive.
        this.executor = Executors.newFixedThreadPool(Math.min(4, Runtime.getRuntime().availableProcessors()),
                r -> {
                    Thread t = new Thread(r, "DataTableLoader");
                    t.setDaemon(true);
                    return t;
                });

        // Runs in the super constructor's wake, after table is set, as loadCategoricalFlags
        // requires; pageCache is still null here but is not touched by that call.
        loadCategoricalFlags(executor);

        // Access-ordered map, so the eldest entry is the least recently read page; with aMaxPages
        // 64, inserting the 65th page evicts the least recently used one.
        pageCache = new LinkedHashMap<>(aMaxPages, 0.75f, true) {

            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Page> eldest) {
                return this.size() > aMaxPages;
            }

        };
    }

    @Override
    public void setTable(IDataTableRef aTable) throws IOException {
        // Lock order here is pendingLoads then pageCache, each taken separately, never nested.
        synchronized (pendingLoads) {
            // Cancelling the future does not stop a load already running on the executor; its
            // whenComplete still runs and may put a page of the old table into the cache.
            new ArrayList<>(pendingLoads.values()).forEach(f -> f.cancel(true));
            pendingLoads.clear();
        }
        synchronized (pageCache) {
            pageCache.clear();
        }
        // A new table starts with a clean error count, so errors of the old one cannot close the
        // model.
        consecutiveErrors.set(0);

        super.setTable(aTable);
    }

    @Override
    protected void tableChanged(IDataTableRef aOldTable, IDataTableRef aNewTable, boolean aStructureChanged) {
        // ggf. neue Kategorien-Flags laden
        if (aStructureChanged) {
            loadCategoricalFlags(executor);
        }
    }

    // ─── Öffentliche API ────────────────────────────────────────────────────

    /**
     * Originale Zeilennummer einer aktuell dargestellten Display-Zeile. Nicht-blockierend: ist die
     * Seite noch nicht im Cache, wird sie asynchron angefordert.
     * 
     * @param aRowIndex Index der Display-Zeile
     * @return Original-Index, -1, wenn die Seite noch nicht geladen ist
     */
    @SuppressWarnings("exports")
    public long getRealRowIndex(long aRowIndex) {
        // Integer division: with pageSize 512, row 1030 lies on page 2.
        long pageIndex = aRowIndex / pageSize;
        Page page = getPageOrLoadAsync(pageIndex);

        // Returns -1 as long as the page is absent, still loading or failed; the load was already
        // requested by the call above.
        if (((page == null) || (page.dataPage == null)) || (page.status != PageStatus.LOADED)) {
            // Page not yet loaded
            return -1;
        }

        return page.dataPage.getRealRowIndexAbs(aRowIndex);
    }

    /**
     * Liefert den Realzeilenindex für eine Anzeigezeile, falls vorhanden, oder holt Daten
     * synchron nach.
     *
     * @param aRowIndex Anzeige-Zeilenindex
     * @return Original- bzw. Basis-Zeilenindex
     */
    @SuppressWarnings("exports")
    public long getRealRowIndexSync(long aRowIndex) {
        long pageIndex = aRowIndex / pageSize;
        Page page = getPageOrLoadSync(pageIndex);

        if (((page == null) || (page.dataPage == null)) || (page.status != PageStatus.LOADED)) {
            // Page not yet loaded
            return -1;
        }

        return page.dataPage.getRealRowIndexAbs(aRowIndex);
    }

    /**
     * Liefert den Display-Index einer Realzeile, falls vorliegend.
     * 
     * @param aRealRowIndex Der Realzeile-Index (ggf. gem. {@link #getRealRowIndex(long)})
     * @return Der Index der entsprechenden Anzeige-Zeile laut Manager der Tabelle
     * @throws IOException bei Fehlern des Managers
     */
    @SuppressWarnings("exports")
    public long getDisplayRowIndex(long aRealRowIndex) throws IOException {
        return table.getManager().getDisplayRowIndex(table, aRealRowIndex);
    }

    // ─── TableModel ─────────────────────────────────────────────────────────

    /**
     * Daten-Wert mit Format für Anzeige aus dem Cache; fehlt die Seite, wird sie asynchron
     * angefordert.
     * 
     * @param aRowIndex    Zeilen-Index
     * @param aColumnIndex Spalten-Index
     * 
     * @return Daten-Wert der definierten Zelle oder {@code null} wenn nicht geladen oder wg.
     *         {@link #isClosed()} geschlossen
     */
    @SuppressWarnings("exports")
    public @Nullable DataValueFormatted getFormattedValueAt(int aRowIndex, int aColumnIndex) {
        if (closed) {
            return null;
        }

        long pageIndex = (aRowIndex / pageSize);

        Page page = getPageOrLoadAsync(pageIndex);

        if (((page == null) || (page.dataPage == null)) || (page.status != PageStatus.LOADED)) {
            return null;
        }

        return page.dataPage.getFormattedDataValueAbs(aRowIndex, aColumnIndex);
    }

    /**
     * @return 0-basierter Index der Page, die die angegebene Zeile enthält
     */
    public int getPageIndexForRow(long aRowIndex) {
        return (int) (aRowIndex / pageSize);
    }

    /**
     * @param aPageIndex Index der Seite
     * @return Daten-Werte des Page-Index, {@code null} wenn nicht geladen bzw. eben erst gestartet
     *         und im async-Modus.
     */
    @SuppressWarnings("exports")
    public @Nullable Page getPageOrLoadAsync(long aPageIndex) {
        if (closed) {
            return null;
        }

        Page page;
        synchronized (pageCache) {
            // Only the map access is locked; the status checks below run outside the lock and rely
            // on the volatile field.
            page = pageCache.get(aPageIndex);
        }

        if ((page != null) && (page.status == PageStatus.LOADED)) {
            return page;
        }

        if ((page != null) && (page.status == PageStatus.ERROR)) {
            // Fehlerhafte Seite aus dem Cache entfernen, damit ein erneutes Laden möglich ist
            synchronized (pageCache) {
                // The failed page is dropped so that the following call can start a new load.
                pageCache.remove(aPageIndex);
            }
        }

        // Seite ist noch nicht geladen
        ensurePageLoading(aPageIndex);

        return null;
    }

    /**
     * @param aFirstPage Index der ersten Seite
     * @param aPageCount Anzahl der zu ladenden Seiten
     * @return Liste der geladenen Seiten
     */
    public List<Page> getPagesOrLoadSync(long aFirstPage, int aPageCount) {
        List<Page> res = new ArrayList<>();
        for (int i = 0; i < aPageCount; ++i) {
            // Each page blocks in turn; a closed model yields null entries in the list.
            res.add(getPageOrLoadSync(aFirstPage + i));
        }

        return res;
    }

    /**
     * @param aPageIndex Index der Seite
     * @return Daten-Werte des Page-Index, blockierend geladen falls nicht im Cache; {@code null}
     *         wenn das Model geschlossen ist.
     */
    @SuppressWarnings("exports")
    public @Nullable Page getPageOrLoadSync(long aPageIndex) {
        if (closed) {
            return null;
        }

        Long pageKey = aPageIndex;

        synchronized (pageCache) {
            Page page = pageCache.get(pageKey);
            if ((page != null) && (page.status == PageStatus.LOADED)) {
                return page;
            }

            if ((page != null) && (page.status == PageStatus.ERROR)) {
                pageCache.remove(pageKey);
            }
        }

        // Seite synchron laden
        CompletableFuture<Page> future;
        synchronized (pendingLoads) {
            // computeIfAbsent ensures a page already loading asynchronously is joined rather than
            // loaded twice.
            future = pendingLoads.computeIfAbsent(pageKey, k -> {
                var f = CompletableFuture.supplyAsync(() -> loadPage(aPageIndex), executor);
                // Cleanup and the cache update run in whenComplete, independent of whether the
                // caller's join succeeds.
                AsyncSupport.fireAndForget(f.whenComplete((page, error) -> {
                        synchronized (pendingLoads) {
                            pendingLoads.remove(k);
                        }
                        if (error != null) {
                            handlePageError(aPageIndex, error);
                        }
                        else {
                            onPageLoaded(aPageIndex, page);
                        }
                }));
                return f;
            });
        }

        try {
            // Blocks the calling thread; on the EDT the UI freezes until the page arrives.
            return future.join();
        }
        catch (Exception e) {
            // A load cancelled by close() ends the wait of a closed model.
            if (closed) {
                return null;
            }
            // join wraps failures in CompletionException; the underlying cause, e.g. the
            // UncheckedIOException from loadPage, is passed on.
            Throwable cause = (e.getCause() != null) ? e.getCause() : e;
            throw new IllegalStateException("Failed to load page " + aPageIndex, cause);
        }
    }

    /**
     * Daten-Wert mit Format für Anzeige aus dem Cache oder auch von einem Page-File, <b>synchron
     * blockierend</b> falls die Seite noch nicht im Cache.
     * 
     * @param aRowIndex    Zeilen-Index
     * @param aColumnIndex Spalten-Index
     * 
     * @return Daten-Wert der definierten Zelle oder {@code null} wenn wg. {@link #isClosed()}
     *         geschlossen
     */
    @SuppressWarnings("exports")
    public @Nullable DataValueFormatted getFormattedValueAtSync(int aRowIndex, int aColumnIndex) {
        if (closed) {
            return null;
        }

        // Int division here, unlike the long variants; the int pageIndex widens to long for the
        // call.
        int pageIndex = aRowIndex / pageSize;

        Page page = getPageOrLoadSync(pageIndex);

        if (((page == null) || (page.dataPage == null)) || (page.status != PageStatus.LOADED)) {
            // Seite nicht geladen - Daten sind später, wenn die Seite verfügbar ist
            return null;
        }

        return page.dataPage.getFormattedDataValueAbs(aRowIndex, aColumnIndex);
    }

    /**
     * Liefert den Wert für einen spezifischen Datenfeld innerhalb einer Zeile; fehlende Seiten
     * werden asynchron angefordert.
     *
     * @param aRowIndex    Index der Zeile
     * @param aColumnIndex Index der Spalte
     * @return Wert der Zelle oder {@code null}
     */
    @SuppressWarnings("exports")
    public @Nullable IDataValue getDataValueAt(int aRowIndex, int aColumnIndex) {
        DataValueFormatted dvf = getFormattedValueAt(aRowIndex, aColumnIndex);
        return (dvf != null) ? dvf.getNativeValue() : null;
    }

    /**
     * Liefert den Wert für einen spezifischen Datenfeld innerhalb einer Zeile; führt lange Ladevor-
     * gänge synchron aus.
     *
     * @param aRowIndex    Index der Zeile
     * @param aColumnIndex Index der Spalte
     * @return Wert der Zelle oder {@code null}
     */
    @SuppressWarnings("exports")
    public @Nullable IDataValue getDataValueAtSync(int aRowIndex, int aColumnIndex) {
        if (closed) {
            return null;
        }

        int pageIndex = aRowIndex / pageSize;

        Page page = getPageOrLoadSync(pageIndex);

        if (((page == null) || (page.dataPage == null)) || (page.status != PageStatus.LOADED)) {
            // Seite nicht geladen - Daten sind später, wenn die Seite verfügbar ist
            return null;
        }

        return page.dataPage.getDataValueAbs(aRowIndex, aColumnIndex);
    }

    @Override
    public @Nullable Object getValueAt(int aRowIndex, int aColumnIndex) {
        IDataValue dv = getDataValueAt(aRowIndex, aColumnIndex);
        return (dv != null) ? dv.getValue() : null;
    }

    /**
     * Liefert den Wert für einen spezifischen Datenfeld innerhalb einer Zeile; führt lange Ladevor-
     * gänge synchron aus.
     *
     * @param aRowIndex    Index der Zeile
     * @param aColumnIndex Index der Spalte
     * @return Wert der Zelle oder {@code null}
     */
    public @Nullable Object getValueAtSync(int aRowIndex, int aColumnIndex) {
        IDataValue dv = getDataValueAtSync(aRowIndex, aColumnIndex);
        return (dv != null) ? dv.getValue() : null;
    }

    /**
     * Liefert die Reihe der übermittelten Zeile.
     *
     * @param aRowIndex Index der Zeile
     * @return Reihe mit Werten
     * @throws IndexOutOfBoundsException Ungültiger Index
     */
    @SuppressWarnings("exports")
    public @Nullable IDataTableRow getRow(long aRowIndex) throws IndexOutOfBoundsException {
        if (closed) {
            return null;
        }

        long pageIndex = (aRowIndex / pageSize);

        Page page = getPageOrLoadAsync(pageIndex);

        if (((page == null) || (page.dataPage == null)) || (page.status != PageStatus.LOADED)) {
            // Seite nicht geladen - Daten sind später, wenn die Seite verfügbar ist
            return null;
        }

        return page.dataPage.getRowAbs(aRowIndex);
    }

    // ─── Block-Lader ────────────────────────────────────────────────────────

    private void ensurePageLoading(long aPageIndex) {
        if (closed) {
            return;
        }

        synchronized (pendingLoads) {
            // A page is never loaded twice in parallel; the check and the put happen under the
            // same lock.
            if (pendingLoads.containsKey(aPageIndex)) {
                return;
            }

            CompletableFuture<Page> future = CompletableFuture.supplyAsync(() -> this.loadPage(aPageIndex),
                    executor);

            pendingLoads.put(aPageIndex, future);

            // whenComplete runs on the loader thread, or on the caller if the future is already
            // done.
            AsyncSupport.fireAndForget(future.whenComplete((page, error) -> {
                    synchronized (pendingLoads) {
                        pendingLoads.remove(aPageIndex);
                    }
                    if (error != null) {
                        handlePageError(aPageIndex, error);
                    }
                    else {
                        onPageLoaded(aPageIndex, page);
                    }
            }));
        }
    }

    private Page loadPage(long aPageIndex) {
        // Page 3 with pageSize 512 starts at row 1536.
        long startRow = aPageIndex * pageSize;

        try {
            Page page = new Page();

            // The manager may return fewer than pageSize rows at the end of the table.
            page.dataPage = table.getManager().getRecords(table, startRow, pageSize);

            // Status is set only after dataPage, so a reader seeing LOADED via the volatile write
            // also sees the data page.
            page.status = PageStatus.LOADED;

            return page;
        }
        catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private void onPageLoaded(long aPageIndex, Page aPage) {
        // Any successful load resets the counter, so only errors without a success in between lead
        // to closing.
        consecutiveErrors.set(0);

        synchronized (pageCache) {
            pageCache.put(aPageIndex, aPage);
        }

        // Betroffene Tabellenzeilen aktualisieren
        int rc = aPage.dataPage != null ? aPage.dataPage.getRowCount() : 0;
        if (rc > 0) {
            // Cast to int for the Swing event; row numbers beyond Integer.MAX_VALUE would
            // overflow.
            int firstRow = (int) (aPageIndex * pageSize);
            int lastRow = firstRow + rc - 1;
            // Swing events must be fired on the EDT, while this runs on a loader thread.
            SwingUtilities.invokeLater(() -> fireTableRowsUpdated(firstRow, lastRow));
        }
    }

    private void handlePageError(long aPageIndex, Throwable aError) {
        // A cancelled load is no load error.
        if (aError instanceof CancellationException) {
            return;
        }
        Page errorPage = new Page();
        errorPage.status = PageStatus.ERROR;

        Long pageKey = aPageIndex;
        synchronized (pageCache) {
            // The ERROR marker stays in the cache until the next read removes it and retries.
            pageCache.put(pageKey, errorPage);
        }

        int errors = consecutiveErrors.incrementAndGet();

        boolean closedNow = false;
        // With maxConsecutiveErrors 5, the fifth failure in a row closes the model; later failures
        // no longer report closing.
        if (errors >= maxConsecutiveErrors && !closed) {
            closedNow = true;
            // close() stops the executor, so pages not yet loaded are never loaded afterwards.
            close();
        }

        final boolean wasClosed = closedNow;
        // Listener stets auf dem EDT benachrichtigen
        SwingUtilities.invokeLater(
                () -> {
                    for (LoadErrorListener listener : errorListeners) {
                        listener.onLoadError(this, aPageIndex, aError, wasClosed);
                    }
                });
    }

    // ─── Fehler-Listener ────────────────────────────────────────────────────

    /**
     * Fügt einen {@link LoadErrorListener} hinzu.
     *
     * @param aListener Der Listener
     */
    @SuppressWarnings("exports")
    public void addLoadErrorListener(@NonNull LoadErrorListener aListener) {
        errorListeners.add(aListener);
    }

    /**
     * Entfernt einen {@link LoadErrorListener}.
     *
     * @param aListener Der Listener
     */
    public void removeLoadErrorListener(LoadErrorListener aListener) {
        errorListeners.remove(aListener);
    }

    // ─── Lebenszyklus / Lifecycle ───────────────────────────────────────────

    /**
     * @return {@code true}, wenn das Model geschlossen wurde, z.B. durch zu viele Lade-Fehler
     */
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // Set first so that the readers above return null immediately instead of starting new
        // loads.
        closed = true;
        // Interrupts running loads; already cached pages stay in memory.
        executor.shutdownNow();
        synchronized (pendingLoads) {
            // Futures still pending are cancelled, so no caller keeps waiting on a dropped task.
            new ArrayList<>(pendingLoads.values()).forEach(f -> f.cancel(true));
            pendingLoads.clear();
        }
    }

    // ─── Cache-Verwaltung ───────────────────────────────────────────────────

    /**
     * Leert den Cache komplett und löst ein Neu-Zeichnen aus.
     */
    public void invalidateCache() {
        clearPageCache();
        SwingUtilities.invokeLater(this::fireTableDataChanged);
    }

    /**
     * Leert den internen Seitencache und die offenen Lade-Vorgänge <b>ohne</b> ein AWT-Repaint
     * anzustossen. Wird von {@link #invalidateCache()} genutzt.
     */
    protected void clearPageCache() {
        synchronized (pageCache) {
            pageCache.clear();
        }
        synchronized (pendingLoads) {
            // Running loads are not cancelled; when they finish they put their page back into the
            // cleared cache.
            pendingLoads.clear();
        }
    }

    /**
     * Invalidiert eine einzelne Seite im Cache.
     *
     * @param aPageIndex Index der Seite
     */
    public void invalidatePage(long aPageIndex) {
        synchronized (pageCache) {
            // Only the cached page is dropped; a load already running for it will put it back when
            // done.
            pageCache.remove(aPageIndex);
        }
    }

    /**
     * Lädt alle Seiten, in welche die Zellen eines bestimmten Bereiches fallen.
     *
     * @param aStartRow Start des Bereiches
     * @param aEndRow   Ende des Bereiches (exklusiv)
     */
    public void prefetchRows(long aStartRow, long aEndRow) {
        long startPage = aStartRow / pageSize;
        // aEndRow is exclusive: with pageSize 512, rows 0 to 512 cover page 0 only; if aEndRow
        // equals aStartRow, endPage may be smaller and nothing is loaded.
        long endPage = (aEndRow - 1) / pageSize;

        for (long p = startPage; p <= endPage; ++p) {
            boolean needsLoad;
            synchronized (pageCache) {
                Page cached = pageCache.get(p);
                needsLoad = (cached == null) || (cached.status == PageStatus.ERROR);
            }
            if (needsLoad) {
                ensurePageLoading(p);
            }
        }
    }

}
