package net.ralsania.dataviewer.ui.widgets;

import static java.lang.System.Logger.Level.WARNING;

import java.awt.Component;
import java.awt.Font;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import lombok.CustomLog;
import lombok.Getter;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.beans.FileType;
import net.ralsania.dataviewer.ui.beans.PathHistory;
import net.ralsania.dataviewer.ui.beans.PathHistoryEntry;
import net.ralsania.dataviewer.ui.beans.RecentFile;
import net.ralsania.dataviewer.ui.beans.RecentFiles;

import org.jspecify.annotations.Nullable;

/**
 * Editable combo listing entries merged from path history and recent files, newest first, after
 * the scheme, file type and FileInfo filters. The model is rebuilt each time the popup opens, so
 * the list follows the current history without any explicit refresh call.
 */
@CustomLog
public final class RecentPathComboBox extends JComboBox<RecentPathComboBox.DisplayEntry> {
    private static final long serialVersionUID = -2624373410912210709L;

    /**
     * Receives a {@link RecentPathSelection} when an item is chosen. Exceptions
     * are contained so one bad listener cannot break the rest.
     */
    @FunctionalInterface
    public interface RecentPathSelectionListener {
        void onRecentPathSelected(RecentPathSelection aSelection);
    }

    /**
     * The URI + associated {@link FileInfo} UUID of a selection. {@code fileInfoId}
     * is {@code null} when the source had no binding.
     *
     * @param uri        the selected URI
     * @param fileInfoId optional {@link FileInfo} UUID
     */
    public record RecentPathSelection(URI uri, @Nullable String fileInfoId) {}

    private transient @Nullable Predicate<URI> schemeFilter;
    private transient @Nullable List<FileInfo> allowedFileInfos;
    private @Nullable FileType fileTypeFilter;

    /**
     * A single row in the popup, merged from {@link PathHistory} and
     * {@link RecentFiles}.
     */
    public static class DisplayEntry {
        @Getter
        private final URI uri;
        @Getter
        private final String name;
        @Getter
        private final @Nullable String fileInfoId;
        @Getter
        private final long timestamp;
        @Getter
        private final boolean fromRecentFilesOnly;
        @Getter
        private final @Nullable FileType fileType;

        public DisplayEntry(URI aUri, String aName, @Nullable String aFileInfoId, long aTimestamp,
                boolean aFromRecentFilesOnly, @Nullable FileType aFileType) {
            this.uri = aUri;
            this.name = aName;
            this.fileInfoId = aFileInfoId;
            this.timestamp = aTimestamp;
            this.fromRecentFilesOnly = aFromRecentFilesOnly;
            this.fileType = aFileType;
        }

        /** Full URI string, shown in the editor when this item is selected. */
        @Override public String toString() {
            return ToolTipBuilder.buildUriString(this.uri);
        }
    }

    /**
     * Listeners run in the order they were added. A null listener is never added, so the loop in
     * fireRecentPathSelected needs no null check.
     */
    private final transient List<RecentPathSelectionListener> selectionListeners = new ArrayList<>();

    // Guards against spurious fires while we rebuild the model or set the
    // editor text programmatically.
    private boolean suppressSelectionEvent;

    public RecentPathComboBox() {
        super();
        this.setEditable(true);
        this.setRenderer(new EntryRenderer());

        // The rebuild runs before the popup shows, so entries added to history since the last open
        // are listed. The rebuild sets suppressSelectionEvent, so reopening the popup never
        // notifies listeners.
        this.addPopupMenuListener(new PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                RecentPathComboBox.this.rebuildModel();
            }
            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // no-op
            }
            @Override public void popupMenuCanceled(PopupMenuEvent e) {
                // no-op
            }
        });

        this.addActionListener(event -> {
            if (this.suppressSelectionEvent) {
                return;
            }
            var selected = this.getSelectedItem();
            // Typed text puts a String in the selection rather than a DisplayEntry, so editing the
            // field by hand fires no RecentPathSelection. Only a chosen row does.
            if (!(selected instanceof DisplayEntry de)) {
                return;
            }
            this.fireRecentPathSelected(new RecentPathSelection(de.getUri(), de.getFileInfoId()));
        });

        // Populate with the current history so the dropdown has content before
        // the very first popup open.
        this.rebuildModel();

        // Don't auto-select item 0; the text field starts empty rather than
        // pre-filled with the most recent file.
        this.setSelectedItem(null);
        // The editor text has to be cleared separately. Setting the selection to null may leave
        // text in the editor from the items just added.
        if (this.getEditor() != null && this.getEditor().getEditorComponent() instanceof JTextField tf) {
            tf.setText("");
        }
    }

    /**
     * Optional scheme predicate applied after entry collection. Entries whose
     * URI fails the predicate are excluded from the model.
     */
    public void setSchemeFilter(@Nullable Predicate<URI> aFilter) {
        this.schemeFilter = aFilter;
    }

    /**
     * Optional {@link FileInfo} filter. When non-empty, entries whose
     * {@code fileInfoId} matches one of the allowed UUIDs, or whose filename
     * matches one of the allowed {@code fileNamePattern}s, are kept; others are
     * dropped. When {@code null} or empty, all entries pass.
     */
    public void setAllowedFileInfos(@Nullable List<FileInfo> aAllowed) {
        this.allowedFileInfos = aAllowed;
    }

    /**
     * Optional {@link FileType} filter. When non-null, entries whose stamped
     * {@code fileType} differs are excluded; entries whose {@code fileType} is
     * {@code null} are always kept.
     */
    public void setFileTypeFilter(@Nullable FileType aType) {
        this.fileTypeFilter = aType;
    }

    /** Current text in the editor — works whether the combo is editable or not. */
    public String getSelectedUriText() {
        // The editor text is preferred to the selected item, so text typed but not yet committed
        // is what the caller gets.
        if (this.getEditor() != null && this.getEditor().getEditorComponent() instanceof JTextField tf) {
            var t = tf.getText();
            if (t != null) {
                return t;
            }
        }
        var item = this.getSelectedItem();
        if (item instanceof DisplayEntry de) {
            return de.getUri().toString();
        }
        if (item instanceof String s) {
            return s;
        }
        return "";
    }

    /**
     * The current selection as a {@link URI}, or {@code null} when the combo is
     * empty. Resolves on the default filesystem.
     *
     * <p>
     * If the editor text parses as a URI with an explicit scheme (e.g.
     * {@code jar:file:/...}, {@code file:/...}), that URI is returned as-is so
     * the scheme survives — this matters for jar/zip entry paths, which
     * {@link Path#of(String, String...)} otherwise rejects. Anything else is
     * treated as a local path string and converted via {@link Path#toUri()}.
     */
    public @Nullable URI getSelectedUri() {
        var text = this.getSelectedUriText();
        if (text.isBlank()) {
            return null;
        }
        // A path that Path.of cannot parse gives null rather than throwing.
        return toUri(text, t -> Path.of(t));
    }

    /** Package-private — URI-vs-local parsing of an editor string. */
    static @Nullable URI toUri(String aText, Function<String, Path> aPaths) {
        var asUri = uriOrNull(aText);
        // A relative reference such as "data/x.csv" parses as a URI with no scheme and goes down
        // the local-path branch. "C:\x" fails URI parsing because of the backslash and also falls
        // through to Path.
        if (asUri != null && asUri.getScheme() != null && asUri.getScheme().length() > 1) {
            return asUri;
        }
        try {
            return aPaths.apply(aText).toUri();
        } catch (RuntimeException x) {
            return null;
        }
    }

    private static @Nullable URI uriOrNull(String aText) {
        try {
            return new java.net.URI(aText);
        } catch (java.net.URISyntaxException x) {
            return null;
        }
    }

    /** Set the editor text. Does not fire a selection event. */
    public void setSelectedUriText(@Nullable String aText) {
        // The flag is reset in finally, so an exception cannot leave selection events switched off
        // for good.
        this.suppressSelectionEvent = true;
        try {
            if (this.getEditor() != null && this.getEditor().getEditorComponent() instanceof JTextField tf) {
                tf.setText(aText != null ? aText : "");
            } else {
                this.setSelectedItem(aText);
            }
        } finally {
            this.suppressSelectionEvent = false;
        }
    }

    public void addRecentPathSelectionListener(@Nullable RecentPathSelectionListener aListener) {
        if (aListener != null) {
            this.selectionListeners.add(aListener);
        }
    }

    public void removeRecentPathSelectionListener(@Nullable RecentPathSelectionListener aListener) {
        this.selectionListeners.remove(aListener);
    }

    private void fireRecentPathSelected(RecentPathSelection aSelection) {
        // The loop runs over a copy, so a listener may add or remove listeners during notification
        // without a ConcurrentModificationException.
        for (var l : new ArrayList<>(this.selectionListeners)) {
            try {
                l.onRecentPathSelected(aSelection);
            } catch (RuntimeException ex) { // NOSONAR — keep other listeners working
                LOGGER.log(WARNING, "RecentPathSelectionListener threw: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Rebuild the combo model from current sources, keeping the editor text;
     * does not fire the listener.
     */
    private void rebuildModel() {
        // Capture the editor text so we can restore it across the removeAllItems
        // call, which would otherwise clear the editor text field.
        var editorText = "";
        if (this.getEditor() != null && this.getEditor().getEditorComponent() instanceof JTextField tf) {
            editorText = tf.getText() != null ? tf.getText() : "";
        }
        this.suppressSelectionEvent = true;
        try {
            // removeAllItems and addItem change the selection and fire action events. The suppress
            // flag set above keeps those from reaching listeners.
            this.removeAllItems();
            for (var e : this.buildEntries()) {
                this.addItem(e);
            }
            // Clear the selection, then re-apply the captured editor text.
            this.setSelectedItem(null);
            if (this.getEditor() != null && this.getEditor().getEditorComponent() instanceof JTextField tf) {
                tf.setText(editorText);
            }
        } finally {
            this.suppressSelectionEvent = false;
        }
    }

    /**
     * Merges {@link PathHistory} and {@link RecentFiles} into a newest-first list
     * of {@link DisplayEntry}, keyed by URI string (see {@link #merge}), and
     * applies the configured filters.
     */
    private List<DisplayEntry> buildEntries() {
        // The map is keyed by URI string, so two URIs that differ only in spelling (for example in
        // encoding) stay as separate rows.
        var byUri = new LinkedHashMap<String, DisplayEntry>();
        // Falls back to the first root pane when this combo is not yet in a window, for example
        // during construction. With no root pane at all, the list is empty.
        var vrp = ViewerRootPane.getFor(this).or(ViewerRootPane::getFirst).orElse(null);

        // Path history first, then recent files; merge() resolves collisions.
        var ph = vrp != null ? vrp.getPathHistory() : null;
        var phEntries = ph != null ? ph.getEntries() : null;
        if (phEntries != null) {
            for (var e : phEntries) {
                var de = toDisplayEntry(e);
                if (de != null) {
                    merge(byUri, de);
                }
            }
        }

        var rf = vrp != null ? vrp.getRecentFiles() : null;
        var rfFiles = rf != null ? rf.getRecentFiles() : null;
        if (rfFiles != null) {
            for (var r : rfFiles) {
                var de = toDisplayEntry(r);
                if (de != null) {
                    merge(byUri, de);
                }
            }
        }

        var all = new ArrayList<>(byUri.values());
        // Newest first. Equal timestamps keep the LinkedHashMap order, which puts path history
        // before recent files.
        all.sort((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
        return this.filterEntries(all);
    }

    /**
     * Apply scheme / fileType / allowedFileInfos filters to a merged entry list.
     * Package-private.
     */
    List<DisplayEntry> filterEntries(List<DisplayEntry> aAll) {
        var allowedById = this.indexAllowedById();
        var filtered = new ArrayList<DisplayEntry>(aAll.size());
        for (var de : aAll) {
            // The filters are ANDed. An entry must pass the scheme, file type and FileInfo checks
            // to stay.
            if (this.schemeFilter != null && !this.schemeFilter.test(de.getUri())) {
                continue;
            }
            // fileType filter: null target admits everything; stamped entries
            // that don't match get dropped; unstamped entries pass.
            if (this.fileTypeFilter != null && de.getFileType() != null
                    && de.getFileType() != this.fileTypeFilter) {
                continue;
            }
            // allowedFileInfos: match by id, fallback by pattern.
            if (!this.matchesAllowedFileInfos(de, allowedById)) {
                continue;
            }
            filtered.add(de);
        }
        return filtered;
    }

    /**
     * Put {@code aIncoming} into the map. On collision the entry with the newer
     * (or equal, for the incoming one) timestamp wins; its null name,
     * {@code fileInfoId} and {@code fileType} are filled in from the existing
     * entry. The merged entry is {@code fromRecentFilesOnly} only when both
     * copies are. Package-private.
     */
    static void merge(Map<String, DisplayEntry> aByUri, DisplayEntry aIncoming) {
        var key = aIncoming.getUri().toString();
        var existing = aByUri.get(key);
        if (existing == null) {
            aByUri.put(key, aIncoming);
            return;
        }
        // The >= means that on equal timestamps the later source wins. Recent files are merged
        // after path history, so the recent-file copy wins a tie.
        var winner = aIncoming.getTimestamp() >= existing.getTimestamp() ? aIncoming : existing;
        // The merged entry stays italic only when every copy came from recent files. Any
        // path-history copy makes it plain.
        var fromRecentOnly = existing.isFromRecentFilesOnly() && aIncoming.isFromRecentFilesOnly();
        aByUri.put(key, new DisplayEntry(winner.getUri(),
                winner.getName() != null ? winner.getName() : existing.getName(),
                winner.getFileInfoId() != null ? winner.getFileInfoId() : existing.getFileInfoId(),
                winner.getTimestamp(), fromRecentOnly,
                winner.getFileType() != null ? winner.getFileType() : existing.getFileType()));
    }

    private static @Nullable DisplayEntry toDisplayEntry(PathHistoryEntry aEntry) {
        try {
            var uri = new URI(aEntry.getUri());
            // When history gives no name, the last path segment is used. For example
            // "file:/a/b/report.csv" gives "report.csv".
            var name = aEntry.getName() != null ? aEntry.getName() : deriveName(uri);
            return new DisplayEntry(uri, name, aEntry.getFileInfoId(), aEntry.getTimestamp(), false, aEntry.getType());
        } catch (URISyntaxException x) {
            return null;
        }
    }

    private static @Nullable DisplayEntry toDisplayEntry(RecentFile aFile) {
        try {
            var uri = new URI(aFile.getUri());
            // Entries from RecentFiles are marked fromRecentFilesOnly.
            return new DisplayEntry(uri, aFile.getName(), aFile.getFileInfoId(), aFile.getTimestamp(), true,
                    aFile.getType());
        } catch (URISyntaxException x) {
            return null;
        }
    }

    private static String deriveName(URI aUri) {
        var path = aUri.getPath();
        if (path == null || path.isEmpty()) {
            return aUri.toString();
        }
        var end = path.length();
        // Trailing slashes are trimmed so a directory keeps its own name. For example
        // "/data/sets/" gives "sets". A path of only slashes falls back to the full URI.
        while (end > 0 && path.charAt(end - 1) == '/') {
            end--;
        }
        var trimmed = path.substring(0, end);
        var slash = trimmed.lastIndexOf('/');
        var tail = slash >= 0 ? trimmed.substring(slash + 1) : trimmed;
        return tail.isEmpty() ? aUri.toString() : tail;
    }

    private Map<String, FileInfo> indexAllowedById() {
        if (this.allowedFileInfos == null || this.allowedFileInfos.isEmpty()) {
            return java.util.Map.of();
        }
        var out = new java.util.HashMap<String, FileInfo>();
        for (var fi : this.allowedFileInfos) {
            if (fi != null) {
                // If two FileInfos share a UUID, the later one replaces the earlier. Only key
                // presence is used here.
                out.put(fi.getUuid(), fi);
            }
        }
        return out;
    }

    private boolean matchesAllowedFileInfos(DisplayEntry aEntry, Map<String, FileInfo> aAllowedById) {
        if (this.allowedFileInfos == null || this.allowedFileInfos.isEmpty()) {
            return true;
        }
        // Explicit fileInfoId is in the allowed set.
        if (aEntry.getFileInfoId() != null && aAllowedById.containsKey(aEntry.getFileInfoId())) {
            return true;
        }
        // Fallback: filename matches any allowed FileInfo's pattern. A FileInfo
        // with a null pattern cannot match by filename.
        var candidate = filenameOf(aEntry.getUri());
        for (var fi : this.allowedFileInfos) {
            if (fi == null) {
                continue;
            }
            var pattern = fi.getFileNamePattern();
            // Pattern.matches must match the whole filename, so a pattern has to cover the
            // extension as well. Patterns are compiled on every call.
            if (pattern != null && Pattern.matches(pattern, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static String filenameOf(URI aUri) {
        var path = aUri.getPath();
        if (path == null || path.isEmpty()) {
            return aUri.toString();
        }
        var slash = path.lastIndexOf('/');
        // Unlike deriveName, trailing slashes are not trimmed here, so a directory URI gives an
        // empty filename.
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * Renders each entry as HTML with the entry name in bold. When the name
     * (optionally followed by an extension) ends the URI text, it is bolded in
     * place; otherwise it is appended in parentheses after the shortened URI.
     *
     * <p>
     * Rows whose source is {@link RecentFiles} only render in italic.
     */
    private static final class EntryRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        private static String escape(String aText) {
            if (aText == null) {
                return "";
            }
            return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        private static String renderEntry(DisplayEntry aEntry, int aMaxLen) {
            var full = ToolTipBuilder.buildUriString(aEntry.getUri());
            var name = aEntry.getName() != null && !aEntry.getName().isEmpty() ? aEntry.getName()
                    : deriveName(aEntry.getUri());
            // The name is quoted so its characters match literally. An optional extension such as
            // ".csv" may follow, and it is bolded along with the name.
            var p = Pattern.compile(Pattern.quote(name) + "(\\.[a-z0-9]+)?$", Pattern.CASE_INSENSITIVE);
            var m = p.matcher(full);
            if (m.find()) {
                var shortened = ToolTipBuilder.buildUriString(aEntry.getUri(), aMaxLen);
                // The pattern is tried again on the shortened text, because shortening may cut off
                // the name. If it no longer matches, the parenthesised fallback is used.
                var m2 = p.matcher(shortened);
                if (m2.find()) {
                    return "<html>" + escape(shortened.substring(0, m2.start())) + "<b>"
                            + escape(m2.group()) + "</b>" + escape(shortened.substring(m2.end()));
                }
            }
            // Fallback: name is not literally at the end of the URI. Append name
            // in bold after the shortened URI.
            if (aMaxLen > name.length() + 3) {
                var shortened = ToolTipBuilder.buildUriString(aEntry.getUri(),
                        aMaxLen - name.length() - 3);
                return "<html>" + escape(shortened) + " (<b>" + escape(name) + "</b>)";
            }
            // When the limit is too small for URI plus name, only the bold name is shown.
            return "<html><b>" + escape(name) + "</b>";
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            // The superclass call sets the selection colours and borders. Text, icon and font are
            // overridden after it.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof DisplayEntry de) {
                var maxLen = AppConfig.get().recentFilesMaxNameLength.getOrDefault(80);
                this.setText(renderEntry(de, maxLen));
                this.setToolTipText(de.getUri().toString());
                // Library entries get the library icon; others an icon by URI.
                this.setIcon(
                        de.getFileType() == FileType.LIBRARY
                                ? IconRegistry.getInstance().getIconForName("library")
                                : IconRegistry.getInstance().getIconForUri(de.getUri()));
                var base = list.getFont();
                // The font is derived fresh on every call, so a row reused from an italic entry
                // does not stay italic for a plain one.
                if (base != null) {
                    var style = de.isFromRecentFilesOnly() ? Font.ITALIC : Font.PLAIN;
                    this.setFont(base.deriveFont(style));
                }
            } else if (value != null) {
                this.setText(value.toString());
                this.setToolTipText(null);
                this.setIcon(null);
            } else {
                this.setText("");
                this.setToolTipText(null);
                this.setIcon(null);
            }
            return this;
        }
    }

    /** Returns a snapshot of the currently loaded entries. */
    @SuppressWarnings("unused")
    private List<DisplayEntry> currentEntries() {
        var out = new ArrayList<DisplayEntry>(this.getItemCount());
        for (var i = 0; i < this.getItemCount(); i++) {
            out.add(this.getItemAt(i));
        }
        return Arrays.asList(out.toArray(new DisplayEntry[0]));
    }
}
