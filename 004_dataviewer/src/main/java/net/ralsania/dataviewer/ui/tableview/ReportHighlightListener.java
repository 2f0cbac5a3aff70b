package net.ralsania.dataviewer.ui.tableview;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Single-method listener invoked when the {@link ReportHighlightBus} state changes for a subscribed Library URI. The
 * listener receives the URI alongside the new Set.
 *
 * <h3>Null semantics</h3>
 *
 * {@code aVisible == null} means <em>clear any filter you have for this URI</em>. An empty Set means <em>filter
 * active, no cells match</em>.
 */
@FunctionalInterface
public interface ReportHighlightListener {

    /**
     * React to a change in the highlight state for {@code aLibraryUri}.
     *
     * @param aLibraryUri
     *            Library URI whose state changed.
     * @param aVisible
     *            New visible cell set, or {@code null} to indicate &quot;clear&quot;.
     */
    void onHighlightChanged(String aLibraryUri, @Nullable Set<CellKey> aVisible);
}
