package net.ralsania.dataviewer.ui.widgets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serial;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TooManyListenersException;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.dataviewer.ui.IconRegistry;

import org.jspecify.annotations.Nullable;

/**
 * A widget for editing a list of column names with visual chip/tag display.
 *
 * <h2>Chips (tags)</h2>
 * Each column is displayed as a rounded tag with a type-specific icon.
 * Hovering over a tag shows a tooltip with the column label.
 * Chips wrap automatically when the container width is exceeded.
 *
 * <h2>Completion</h2>
 * As the user types, a dropdown list shows matching columns from the
 * available column list.
 * The user accepts a suggestion via <code>Enter</code> or a single mouse click.
 * Pressing <code>Ctrl+Space</code> manually triggers the completion popup.
 * Automatic proposals can be disabled via {@link #setUseAutoProposals(boolean)}.
 *
 * <h2>Duplicate entries</h2>
 * By default the widget allows entering duplicate columns.
 * Call {@link #setUniqueColumns(boolean)} with {@code true} to suppress
 * duplicates during auto-completion and drag &amp; drop.
 *
 * <h2>Single-column mode</h2>
 * By default the widget operates in <b>multi-column</b> mode: the user can
 * enter several column names separated by commas or whitespace.
 * Call {@link #setSingleColumn(boolean)} with {@code true} to enable
 * <b>single-column</b> mode where any previously entered name is replaced
 * when the user types a new one, ensuring the list always contains at most
 * one entry.
 *
 * <h2>Column list</h2>
 * The available column list is injected via {@link #setAvailableColumns(List)}.
 * The class holds a defensive copy. Columns not found in the list are
 * displayed with a warning style but still allowed.
 *
 * <h2>Property change</h2>
 * Fires a {@code "columnNames"} property change (old = previous list,
 * new = current list) whenever columns are added, removed, reordered,
 * or dropped. Listeners register through
 * {@link JComponent#addPropertyChangeListener}.
 */
public final class ColumnInputField extends JPanel {

    @Serial
    private static final long serialVersionUID = 2913363815798822317L;

    /** Regex matching a comma or whitespace separator. */
    private static final Pattern SEPARATOR = Pattern.compile("[,\\s]");

    private final JPanel chipPanel;
    private final JTextField editor;
    private final transient List<String> columnNames = new ArrayList<>();
    /** Defensive copy of the available columns, keyed by uppercase name. */
    private transient Map<String, DataTableColumnMeta> availableColumns = Collections.emptyMap();

    /** Whether duplicate columns are prevented during auto-completion. */
    private boolean uniqueColumns;

    /**
     * When {@code true}, only one column name can be entered at a time:
     * pasting or typing a new name replaces any existing entry.
     */
    private boolean singleColumn;
    /**
     * When {@code true} (default), a completion popup appears automatically
     * while the user types. When {@code false}, auto-completion popup is suppressed.
     */
    private boolean useAutoProposals = true;

    private int editorPosition;

    // ---- Selection state ----
    /** Sorted set of selected chip indices. Empty set = no selection. */
    private final TreeSet<Integer> selectedChips = new TreeSet<>();
    /** Anchor index for shift-click range selection (remembers where selection started). */
    private int selectionAnchor = -1;

    /** Re-entrancy guard for {@link #rebuildChips()} — prevents duplicate focus events. */
    private boolean rebuilding;
    /** Set when Ctrl+Space triggers the completion popup — consumed by the editor's keyTyped handler. */
    private boolean ctrlSpaceHandled;
    /** Width of the blinking caret / drop-indicator in pixels. */
    private static final int CARET_WIDTH = 2;
    private static final String DND_SEPARATOR = "\n";
    /** UIManager key for the list-selection background color, reused from JTable/JList. */
    private static final String LIST_SELECTION_BACKGROUND = "List.selectionBackground";

    /** Index of the drop target gap (0..n). -1 = no drop indicator visible. */
    private int dropTargetIndex = -1;
    /** Lightweight, non-focus-stealing completion popup. */
    private @Nullable JPopupMenu completionPopup;
    private @Nullable JList<DataTableColumnMeta> completionList;

    /** Minimum visible rows in the completion popup. */
    private static final int MIN_VISIBLE_ROWS = 4;
    /** Maximum visible rows in the completion popup (keeps it a reasonable size). */
    private static final int MAX_VISIBLE_ROWS = 10;
    /** Extra width for the scroll bar in the completion popup. */
    private static final int SCROLLBAR_PADDING = 20;

    // ================================================================
    //  Construction
    // ================================================================

    public ColumnInputField() {
        setLayout(new BorderLayout());
        setBackground(UIManager.getColor("TextField.background"));
        setBorder(UIManager.getBorder("TextField.border"));
        setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

        chipPanel = new JPanel(new WrapFlowLayout(FlowLayout.LEFT, 3, 2));
        chipPanel.setOpaque(false);

        // The real text editor — compact, sized to its content.
        // Overrides getPreferredSize/getMinimumSize to track text width
        // dynamically (FlowLayout is reused for chip wrapping).
        editor = new JTextField() {
            @Override
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                String text = getText();
                if (text == null || text.isEmpty()) {
                    // An empty editor takes only the caret width, so it does not push chips apart.
                    d.width = CARET_WIDTH; // just the cursor
                } else {
                    FontMetrics fm = getFontMetrics(getFont());
                    // One extra "W" of width leaves room for the caret after the text.
                    d.width = fm.stringWidth(text) + fm.charWidth('W'); // text + visible caret room
                }
                return d;
            }

            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }

            @Override
            public void paste() {
                super.paste();
                String text = editor.getText();
                if (text == null) {
                    return;
                }

                // A paste with no separator is left in the editor as ordinary text.
                Matcher separator = SEPARATOR.matcher(text);
                if (!separator.find()) {
                    return;
                }

                // Split on runs of separators
                String[] parts = text.split("[,\\s]+", 0);
                // A trailing separator means the last token is complete; otherwise it stays in the
                // editor as unfinished input. Example: "a,b" commits a and keeps "b"; "a,b,"
                // commits both.
                boolean endsWithSep = !text.isEmpty()
                        && Character.toString(text.charAt(text.length() - 1)).matches("[,\\s]");

                if (singleColumn) {
                    // Single-column mode: replace all entries by the last name.
                    String last = normalizeColumnName(parts[parts.length - 1].trim());
                    // Without a trailing separator, single-column mode clears the list and leaves
                    // the last name in the editor uncommitted.
                    String remainder = endsWithSep ? "" : last;
                    columnNames.clear();
                    if (endsWithSep && !last.isEmpty()) {
                        columnNames.add(last);
                    }
                    editorPosition = columnNames.size();
                    editor.setText(remainder);
                } else {
                    int commitCount = endsWithSep ? parts.length : Math.max(0, parts.length - 1);
                    String remainder = endsWithSep ? "" : parts[parts.length - 1];

                    int insertAt = editorPosition;
                    for (int i = 0; i < commitCount; i++) {
                        String name = normalizeColumnName(parts[i].trim());
                        if (!name.isEmpty()) {
                            columnNames.add(insertAt, name);
                            insertAt++;
                        }
                    }
                    editorPosition = insertAt;
                    editor.setText(remainder);
                }

                rebuildChips();
                editor.requestFocusInWindow();
                editor.setCaretPosition(editor.getText().length());
            }
        };
        editor.setBorder(BorderFactory.createEmptyBorder());
        editor.setOpaque(false);
        editor.setColumns(0);

        // Revalidate layout when editor text changes (grows/shrinks)
        editor.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                revalidateEditor();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                revalidateEditor();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                revalidateEditor();
            }

            private void revalidateEditor() {
                // Defer so the Document event finishes first (avoids locking)
                SwingUtilities.invokeLater(() -> {
                    chipPanel.revalidate();
                    chipPanel.repaint();

                    if (isCompletionVisible()) {
                        updateCompletionFilter();
                    } else if (useAutoProposals && !rebuilding
                            && !editor.getText().isEmpty() && editor.hasFocus()) {
                        showCompletion();
                    }
                });
            }
        });

        editor.addKeyListener(new EditorKeyListener());

        editor.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                if (hasSelection()) {
                    clearSelection();
                    editor.requestFocusInWindow();
                }
                repaintBorder();
            }

            @Override
            public void focusLost(FocusEvent e) {
                // While the completion popup is open, focus loss must not commit, or a click on a
                // suggestion would commit the partial text first.
                if (!rebuilding && !isCompletionVisible()) {
                    commitText();
                }
                SwingUtilities.invokeLater(ColumnInputField.this::repaintBorder);
            }
        });

        // Single focus listener on the outer panel handles both
        // redirecting focus to the editor and repainting the border.
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Focus came back from the editor (Shift+Tab) — move on to the
                // component before this widget.
                if (e.getOppositeComponent() == editor && !rebuilding) {
                    transferFocusBackward();
                    return;
                }
                // Keep focus on the panel while chips are selected; otherwise hand it to the editor.
                if (!hasSelection() && !rebuilding) {
                    editor.requestFocusInWindow();
                }
                repaintBorder();
            }

            @Override
            public void focusLost(FocusEvent e) {
                SwingUtilities.invokeLater(ColumnInputField.this::repaintBorder);
            }
        });
        // Clicking on empty space within the chip panel (not on a chip) → gap-inserter mode.
        // Chip components consume their own clicks, so this only fires for empty space.
        chipPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Clicks on chips are consumed by ChipDragListener, so this handler sees only
                // empty space.
                if (e.getSource() != chipPanel) {
                    return;
                }
                int gapIndex = findGapIndex(e.getPoint());
                moveEditorTo(gapIndex);
                editor.requestFocusInWindow();
            }
        });
        
        // Clicking on empty space to the right of chipPanel (e.g. a tall empty row)
        // → clear selection and send focus to the editor.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.getSource() == ColumnInputField.this) {
                    moveEditorTo(columnNames.size());
                    editor.requestFocusInWindow();
                }
            }
        });

        chipPanel.add(editor);
        editorPosition = 0;

        add(chipPanel, BorderLayout.CENTER);

        // Drag & drop
        setTransferHandler(new ChipTransferHandler());
        if (getDropTarget() != null) {
            try {
                // This listener only clears the drop bar when the drag leaves; canImport updates
                // the index while the drag is over the widget.
                getDropTarget().addDropTargetListener(new DropTargetListener() {
                    @Override
                    public void dragEnter(DropTargetDragEvent dtde) {}

                    @Override
                    public void dragOver(DropTargetDragEvent dtde) {}

                    @Override
                    public void dropActionChanged(DropTargetDragEvent dtde) {}

                    @Override
                    public void dragExit(DropTargetEvent dte) {
                        dropTargetIndex = -1;
                        repaint();
                    }
                    
                    @Override
                    public void drop(DropTargetDropEvent dtde) {
                        
                    }
                });
            } catch (TooManyListenersException ignored) {
            }
        }
    }

    /**
     * Find the index where the editor should be inserted based on drop position.
     * Returns 0..n, where n = number of columns.
     */
    private int findGapIndex(Point aPoint) {
        int clickX = aPoint.x;
        int chipIdx = 0;

        for (int i = 0; i < chipPanel.getComponentCount(); i++) {
            var c = chipPanel.getComponent(i);
            if (c == editor) {
                continue;
            }
            // A point above a chip's row, or left of its midpoint on that row, goes before that
            // chip. Example: a chip at x=40 with width 60 has its midpoint at 70, so a click at
            // 65 on its row returns its index.
            int chipMidX = c.getX() + c.getWidth() / 2;
            if (aPoint.y < c.getY() || (aPoint.y < c.getY() + c.getHeight() && clickX < chipMidX)) {
                return chipIdx;
            }
            chipIdx++;
        }
        // A point right of every chip's midpoint, or an empty list, means the end.
        return columnNames.size();
    }

    // ================================================================
    //  Configuration
    // ================================================================

    /**
     * Inject the list of available table columns.
     * The list is copied defensively into a map keyed by uppercase column name
     * so that column-name normalization is a single lookup.
     */
    public void setAvailableColumns(List<DataTableColumnMeta> aColumns) {
        availableColumns = new LinkedHashMap<>();
        if (aColumns != null) {
            for (DataTableColumnMeta col : aColumns) {
                // Keys are upper-cased with Locale.ROOT, so matching does not depend on the
                // default locale. A later column with the same name in a different case replaces
                // the earlier one while keeping its first position.
                availableColumns.put(col.getName().toUpperCase(Locale.ROOT), col);
            }
        }
    }

    /**
     * Enable or disable unique-column mode. When enabled, duplicate entries
     * are left out of the auto-completion proposals and skipped when names
     * are dropped. Defaults to {@code false} (duplicates allowed).
     */
    public void setUniqueColumns(boolean aUnique) {
        uniqueColumns = aUnique;
    }

    /** Whether duplicate columns are currently prevented. */
    public boolean isUniqueColumns() {
        return uniqueColumns;
    }

    /**
     * Enable or disable single-column mode. When enabled, only one column
     * name can be entered at a time: pasting or typing a new name replaces
     * any existing entry, ensuring at most one column remains in the list.
     * Defaults to {@code false} (multi-column mode allows several names
     * separated by commas or whitespace).
     */
    public void setSingleColumn(boolean aSingle) {
        singleColumn = aSingle;
    }

    /** Whether single-column mode is currently active. */
    public boolean isSingleColumn() {
        return singleColumn;
    }

    /**
     * Enable or disable automatic completion proposals.
     * When enabled (default), a completion popup appears automatically while the
     * user types. When disabled, the completion popup is suppressed.
     * <code>Ctrl+Space</code> still works as a manual trigger regardless of this setting.
     */
    public void setUseAutoProposals(boolean aAutoProposals) {
        useAutoProposals = aAutoProposals;
    }

    /** Whether automatic completion proposals are currently enabled. */
    public boolean isUseAutoProposals() {
        return useAutoProposals;
    }

    /** Get the current list of column names. */
    public List<String> getColumnNames() {
        // This returns a snapshot, so later edits do not show through to the caller.
        return Collections.unmodifiableList(new ArrayList<>(columnNames));
    }

    /**
     * Replace the current column list and rebuild the chips.
     * Columns are matched against the available list; those not found
     * are still added but shown with a warning style.
     */
    public void setColumnNames(List<String> aNames) {
        columnNames.clear();
        clearSelectionState();
        if (aNames != null) {
            for (String name : aNames) {
                // Each name is trimmed and given the canonical case of its column; blanks are
                // dropped. A null entry inside the list would throw here.
                String trimmed = normalizeColumnName(name.trim());
                if (!trimmed.isEmpty()) {
                    columnNames.add(trimmed);
                }
            }
        }
        // After a replacement, the editor sits after the last chip.
        editorPosition = columnNames.size();
        rebuildChips();
    }

    // ================================================================
    //  Chip selection helpers
    // ================================================================

    /** Returns {@code true} when at least one chip is selected. */
    private boolean hasSelection() {
        return !selectedChips.isEmpty();
    }

    /** Returns {@code true} when the chip at {@code aIndex} is selected. */
    private boolean isChipSelected(int aIndex) {
        return selectedChips.contains(aIndex);
    }

    /** Lowest selected chip index, or {@code -1} when the selection is empty. */
    private int selectionMin() {
        return selectedChips.isEmpty() ? -1 : selectedChips.first();
    }

    /** Highest selected chip index, or {@code -1} when the selection is empty. */
    private int selectionMax() {
        return selectedChips.isEmpty() ? -1 : selectedChips.last();
    }

    private void clearSelectionState() {
        selectedChips.clear();
        selectionAnchor = -1;
    }

    /**
     * Unified entry point: move the edit caret to {@code aPosition} (0..columnNames.size()).
     * Commits any pending text, clears all selections, rebuilds, and gives focus to the editor.
     * All navigational operations — arrow click, drag gap, keyboard nav, click-on-empty-space —
     * should go through this single method so selection is always cleaned up automatically.
     */
    private void moveEditorTo(int aPosition) {
        // The requested position is clamped, so callers may pass -1 or size+1 safely.
        int pos = Math.clamp(aPosition, 0, columnNames.size());
        // Staying in the same slot with no selection is a no-op, which avoids a needless commit
        // and rebuild.
        if (pos == editorPosition && !hasSelection()) {
            return;
        }
        // Text is committed before editorPosition changes, so the pending names go into the old
        // slot.
        commitText();
        clearSelectionState();
        editorPosition = pos;
        rebuildChips();
        editor.requestFocusInWindow();
    }

    /**
     * Select the single chip at {@code aIndex}, clearing any previous selection.
     * Also sets the anchor for subsequent shift-extends.
     */
    private void selectChip(int aIndex) {
        if (aIndex < 0 || aIndex >= columnNames.size()) {
            return;
        }
        commitText();
        selectedChips.clear();
        selectedChips.add(aIndex);
        selectionAnchor = aIndex;
        rebuildChips();
        requestFocusInWindow();
    }

    /** Select all chips. */
    private void selectAll() {
        if (columnNames.isEmpty()) {
            return;
        }
        commitText();
        selectedChips.clear();
        for (int i = 0; i < columnNames.size(); i++) {
            selectedChips.add(i);
        }
        selectionAnchor = 0;
        rebuildChips();
        requestFocusInWindow();
    }

    /** Extend the selection from the current anchor to {@code aIndex}. */
    private void extendSelection(int aIndex) {
        if (columnNames.isEmpty()) {
            return;
        }
        int idx = Math.clamp(aIndex, 0, columnNames.size() - 1);
        commitText();
        if (selectionAnchor < 0 || selectionAnchor >= columnNames.size()) {
            // Without a valid anchor, the chip just before the editor becomes the anchor, clamped
            // into 0..size-1. The long cast makes Math.clamp take its long overload; the result is
            // an int.
            selectionAnchor = Math.clamp((long) editorPosition - 1, 0, columnNames.size() - 1);
        }
        selectedChips.clear();
        int lo = Math.min(selectionAnchor, idx);
        int hi = Math.max(selectionAnchor, idx);
        for (int i = lo; i <= hi; i++) {
            selectedChips.add(i);
        }
        rebuildChips();
        requestFocusInWindow();
    }

    /** Clear any active selection. */
    private void clearSelection() {
        if (hasSelection()) {
            clearSelectionState();
            rebuildChips();
        }
    }

    /** Replace all selected chips with {@code aFirstChar} placed in the editor. */
    private void replaceSelectedChips(char aFirstChar) {
        // The lowest index is read before the selection is cleared by the removal, and that index
        // is where the typed character opens the editor.
        int insertAt = selectionMin();
        removeSelectedIndices();
        editorPosition = insertAt;
        rebuildChips();
        editor.setText(String.valueOf(aFirstChar));
        editor.setCaretPosition(1);
        editor.requestFocusInWindow();
    }

    /** Delete all selected chips without entering edit mode. */
    private void deleteSelectedChips() {
        removeSelectedIndices();
        rebuildChips();
        editor.requestFocusInWindow();
    }

    /**
     * Remove the chips at all selected indices (descending order to preserve
     * index validity) and reset the selection state.
     */
    private void removeSelectedIndices() {
        // Indices are removed from highest to lowest so that each removal leaves the lower indices
        // still valid.
        for (int idx : selectedChips.descendingSet()) {
            columnNames.remove(idx);
            // The editor slot shifts left once for every removed chip in front of it. Example:
            // editor at 3 with chips 0 and 2 removed ends at 1.
            if (editorPosition > idx) {
                editorPosition--;
            }
        }
        editorPosition = Math.min(editorPosition, columnNames.size());
        clearSelectionState();
    }

    // ================================================================
    //  Column editing operations
    // ================================================================

    /**
     * Normalize a column name against the available columns (case-insensitive).
     * If a match is found, return the canonical name from the metadata.
     * Otherwise return the name as typed.
     */
    private String normalizeColumnName(String aName) {
        DataTableColumnMeta meta = availableColumns.get(aName.toUpperCase(Locale.ROOT));
        return meta != null ? meta.getName() : aName;
    }

    /**
     * Commit the current input text as column entries at the current
     * editor position. In normal mode, split the text on whitespace/commas and
     * insert into the list. In single-column mode, use only the last token and
     * replace all existing entries.
     */
    private void commitText() {
        // Commits that arrive while the chips are being rebuilt are ignored.
        if (rebuilding) {
            return;
        }
        String text = editor.getText().trim();
        if (text.isEmpty()) {
            return;
        }
        // Trimming first means the split never yields a leading empty token, and runs of
        // separators are collapsed. Example: "a, b  c" gives [a, b, c].
        String[] parts = text.split("[,\\s]+", 0);

        // Single-column mode keeps only the last token and discards every existing entry.
        if (singleColumn) {
            String name = normalizeColumnName(parts[parts.length - 1].trim());
            columnNames.clear();
            if (!name.isEmpty()) {
                columnNames.add(name);
            }
            editorPosition = columnNames.size();
        } else {
            // Names go in at the editor slot in typed order, and the editor ends up after them.
            int insertAt = editorPosition;
            for (String part : parts) {
                String name = normalizeColumnName(part.trim());
                if (!name.isEmpty()) {
                    columnNames.add(insertAt, name);
                    insertAt++;
                }
            }
            editorPosition = insertAt;
        }
        boolean hadFocus = editor.hasFocus();
        editor.setText("");
        rebuildChips();
        if (hadFocus) {
            editor.requestFocusInWindow();
        }
    }

    // ================================================================
    //  Tab completion
    // ================================================================

    /**
     * Build the list of available columns matching the current editor text.
     * Column names are matched case-insensitively; list is never null.
     * An empty filter matches everything.
     * When {@link #uniqueColumns} is enabled, columns already present in
     * {@link #columnNames} are excluded from the matches.
     */
    private List<DataTableColumnMeta> getCompletionMatches() {
        // This is a prefix match on the whole editor text, compared in upper case to match the map
        // keys.
        String prefix = editor.getText().toUpperCase(Locale.ROOT);
        List<DataTableColumnMeta> matches = new ArrayList<>();
        for (DataTableColumnMeta col : availableColumns.values()) {
            if (!prefix.isEmpty() && !col.getName().toUpperCase(Locale.ROOT).startsWith(prefix)) {
                continue;
            }
            // In unique mode, columns already in the list are excluded whatever their case.
            if (uniqueColumns && columnNames.stream().anyMatch(n -> n.equalsIgnoreCase(col.getName()))) {
                continue;
            }
            matches.add(col);
        }
        return matches;
    }

    /**
     * Show the completion popup under the editor with all matching columns.
     * If the match list is empty the popup is hidden.
     */
    private void showCompletion() {
        if (availableColumns.isEmpty()) {
            return;
        }

        var matches = getCompletionMatches();
        if (matches.isEmpty()) {
            hideCompletion();
            return;
        }

        if (completionPopup == null) {
            completionList = new JList<>();
            completionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            completionList.setCellRenderer(new CompletionCellRenderer());
            completionList.setFocusable(false);

            // Single click to accept the suggestion
            completionList.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 1) {
                        acceptCompletion();
                    }
                }
            });

            var scroll = new JScrollPane(completionList);
            scroll.setBorder(BorderFactory.createEmptyBorder());
            completionPopup = new JPopupMenu();
            // A non-focusable popup keeps keyboard focus in the editor, so Up, Down, Enter and
            // Escape still reach EditorKeyListener.
            completionPopup.setFocusable(false);
            completionPopup.setBorderPainted(true);
            completionPopup.add(scroll);
        }

        // Safe after lazy init above — both are guaranteed non-null here
        var list = Objects.requireNonNull(completionList);
        var popup = Objects.requireNonNull(completionPopup);

        list.setListData(matches.toArray(DataTableColumnMeta[]::new));
        list.setSelectedIndex(0);
        list.ensureIndexIsVisible(0);
        applyPopupSize(matches.size());

        // Position below the editor, relative to this widget
        var editorLoc = editor.getLocation();
        var editorInPanel = SwingUtilities.convertPoint(editor.getParent(), editorLoc, this);
        popup.show(this, editorInPanel.x, editorInPanel.y + editor.getHeight());
        // Focus is requested again because showing the popup can move it.
        editor.requestFocusInWindow();
    }

    /** Hide the completion popup. */
    private void hideCompletion() {
        if (completionPopup != null && completionPopup.isVisible()) {
            completionPopup.setVisible(false);
        }
    }

    /** Whether the completion popup is currently visible. */
    private boolean isCompletionVisible() {
        return completionPopup != null && completionPopup.isVisible();
    }

    /** Accept the currently selected completion suggestion. */
    private void acceptCompletion() {
        var selected = Objects.requireNonNull(completionList).getSelectedValue();
        if (selected != null) {
            // The canonical name replaces the partial text; the popup is hidden before committing,
            // so the commit works on the chosen name alone.
            editor.setText(selected.getName());
            hideCompletion();
            commitText();
        }
    }

    /** Re-filter the completion list while the user types. */
    private void updateCompletionFilter() {
        if (!isCompletionVisible()) {
            return;
        }
        var matches = getCompletionMatches();
        if (matches.isEmpty()) {
            hideCompletion();
            return;
        }
        var list = Objects.requireNonNull(completionList);
        list.setListData(matches.toArray(DataTableColumnMeta[]::new));
        list.setSelectedIndex(0);
        list.ensureIndexIsVisible(0);
        applyPopupSize(matches.size());
        // Popup must be revalidated so the JWindow recomputes its size
        Objects.requireNonNull(completionPopup).revalidate();
    }

    /**
     * Set the completion popup size to fit the given match count
     * (between {@link #MIN_VISIBLE_ROWS} and {@link #MAX_VISIBLE_ROWS}).
     */
    private void applyPopupSize(int aMatchCount) {
        var list = Objects.requireNonNull(completionList);

        // The row count is held within 4..10 whatever the number of matches.
        int visibleRows = Math.clamp(aMatchCount, MIN_VISIBLE_ROWS, MAX_VISIBLE_ROWS);
        list.setVisibleRowCount(visibleRows);

        // The popup is at least 300px wide, or as wide as the widget.
        int popupWidth = Math.max(300, getWidth());
        int popupHeight = list.getPreferredScrollableViewportSize().height + SCROLLBAR_PADDING;
        Objects.requireNonNull(completionPopup).setPopupSize(popupWidth, popupHeight);
    }

    // ================================================================
    //  Completion cell renderer
    // ================================================================

    /**
     * Renders each matching column as an icon + name + label line in the
     * completion popup.
     */
    private static final class CompletionCellRenderer extends DefaultListCellRenderer {
        @Serial
        private static final long serialVersionUID = 7212142643928599672L;

        @Override
        public Component getListCellRendererComponent(JList<?> aList, Object aValue, int aIndex, boolean aIsSelected,
                boolean aCellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(aList, aValue, aIndex, aIsSelected,
                    aCellHasFocus);
            if (aValue instanceof DataTableColumnMeta meta) {
                Icon icon = getIconFor(meta);
                label.setIcon(icon);
                String colLabel = meta.getLabel();
                if (colLabel != null && !colLabel.isEmpty()) {
                    label.setText(meta.getName() + "  \u2014  " + colLabel);
                } else {
                    label.setText(meta.getName());
                }
            }
            return label;
        }
    }

    private transient List<String> previousColumnNames = List.of();

    // ================================================================
    //  Layout rebuild
    // ================================================================

    /**
     * Rebuild the chip panel from the current {@link #columnNames} list, placing
     * the editor at {@link #editorPosition}, and fire {@code "columnNames"} when
     * the list changed.
     */
    private void rebuildChips() {
        // Inside this flag, commitText and the focus listeners do nothing, so removing and
        // re-adding the editor cannot commit or redirect focus recursively.
        rebuilding = true;
        try {
            // Release the editor's focus while rebuilding; the rebuilding flag
            // keeps the focus listeners from committing text meanwhile.
            if (editor.hasFocus()) {
                // Focus is dropped before the editor is removed from the panel; callers request
                // focus again afterwards.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
            }

            chipPanel.removeAll();

            for (int i = 0; i < columnNames.size(); i++) {
                // The editor is placed before the chip at editorPosition, or after all chips when
                // editorPosition is at or past the end.
                if (i == editorPosition) {
                    chipPanel.add(editor);
                }
                chipPanel.add(new ColumnChip(columnNames.get(i), i));
            }
            if (editorPosition >= columnNames.size()) {
                chipPanel.add(editor);
            }
            // Layout
            revalidate();
            repaint();
            // Detect changes and fire an event
            var current = List.copyOf(columnNames);
            if (!current.equals(previousColumnNames)) {
                var old = previousColumnNames;
                previousColumnNames = current;
                firePropertyChange("columnNames", old, current);
            }
        } finally {
            rebuilding = false;
        }
    }

    @Override
    public void setEnabled(boolean aEnabled) {
        super.setEnabled(aEnabled);
        editor.setEnabled(aEnabled);
        for (Component c : chipPanel.getComponents()) {
            c.setEnabled(aEnabled);
        }
    }

    @Override
    protected void processKeyEvent(KeyEvent e) {
        // While chips are selected the panel owns the focus, so a printable key replaces the whole
        // selection and starts editing with that character.
        if (hasSelection() && e.getID() == KeyEvent.KEY_TYPED) {
            char ch = e.getKeyChar();
            // Backspace and Delete arrive as KEY_TYPED characters too; they are left to the
            // KEY_PRESSED branch, which deletes instead.
            if (ch != KeyEvent.VK_BACK_SPACE && ch != KeyEvent.VK_DELETE && !Character.isISOControl(ch)) {
                replaceSelectedChips(ch);
                e.consume();
                return;
            }
        } else if (hasSelection() && e.getID() == KeyEvent.KEY_PRESSED) {
            boolean shift = e.isShiftDown();
            switch (e.getKeyCode()) {
                case KeyEvent.VK_BACK_SPACE, KeyEvent.VK_DELETE -> {
                    deleteSelectedChips();
                    e.consume();
                    return;
                }
                case KeyEvent.VK_ESCAPE -> {
                    clearSelection();
                    editor.requestFocusInWindow();
                    e.consume();
                    return;
                }
                case KeyEvent.VK_LEFT -> {
                    if (shift) {
                        // With Shift held, the end opposite the anchor is the one that moves, so
                        // Shift+Left either grows the selection to the left or shrinks it from the
                        // right.
                        int movingEnd = selectionAnchor == selectionMax() ? selectionMin() : selectionMax();
                        extendSelection(movingEnd - 1);
                    } else {
                        int target = selectionMin();
                        moveEditorTo(target);
                    }
                    e.consume();
                    return;
                }
                case KeyEvent.VK_RIGHT -> {
                    if (shift) {
                        int movingEnd = selectionAnchor == selectionMin() ? selectionMax() : selectionMin();
                        extendSelection(movingEnd + 1);
                    } else {
                        // A plain Right arrow places the editor just after the last selected chip.
                        int target = selectionMax() + 1;
                        moveEditorTo(target);
                    }
                    e.consume();
                    return;
                }
                case KeyEvent.VK_HOME -> {
                    if (shift) {
                        extendSelection(0);
                    } else {
                        moveEditorTo(0);
                    }
                    e.consume();
                    return;
                }
                case KeyEvent.VK_END -> {
                    if (shift) {
                        extendSelection(columnNames.size() - 1);
                    } else {
                        moveEditorTo(columnNames.size());
                    }
                    e.consume();
                    return;
                }
                // Without Ctrl or Meta this falls through to the default processing.
                case KeyEvent.VK_A -> {
                    if (e.isControlDown() || e.isMetaDown()) {
                        selectAll();
                        e.consume();
                        return;
                    }
                }
                default -> {
                    /* handled by the default processing below */
                }
            }
        }
        super.processKeyEvent(e);
    }

    /** The panel itself takes the keyboard focus while chips are selected. */
    @Override
    public boolean isFocusable() {
        return true;
    }

    // ================================================================
    //  Key listener for the editor
    // ================================================================

    private final class EditorKeyListener extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            boolean shift = e.isShiftDown();
            boolean atStart = editor.getCaretPosition() == 0;
            boolean atEnd = editor.getCaretPosition() == editor.getText().length();
            boolean empty = editor.getText().isEmpty();

            switch (e.getKeyCode()) {
                case KeyEvent.VK_LEFT -> {
                    if (atStart && editorPosition > 0) {
                        if (shift) {
                            // The anchor is set first so that extendSelection does not replace it
                            // with its own default.
                            selectionAnchor = editorPosition - 1;
                            extendSelection(editorPosition - 1);
                        } else {
                            moveEditorTo(editorPosition - 1);
                        }
                        e.consume();
                    }
                }
                case KeyEvent.VK_RIGHT -> {
                    if (atEnd && editorPosition < columnNames.size()) {
                        if (shift) {
                            // Extending rightward starts at the chip just after the editor.
                            selectionAnchor = editorPosition;
                            extendSelection(editorPosition);
                        } else {
                            moveEditorTo(editorPosition + 1);
                        }
                        e.consume();
                    }
                }
                case KeyEvent.VK_HOME -> {
                    if (atStart && editorPosition > 0) {
                        if (shift) {
                            selectionAnchor = editorPosition - 1;
                            extendSelection(0);
                        } else {
                            moveEditorTo(0);
                        }
                        e.consume();
                    }
                }
                case KeyEvent.VK_END -> {
                    if (atEnd && editorPosition < columnNames.size()) {
                        if (shift) {
                            selectionAnchor = editorPosition;
                            extendSelection(columnNames.size() - 1);
                        } else {
                            moveEditorTo(columnNames.size());
                        }
                        e.consume();
                    }
                }
                case KeyEvent.VK_A -> {
                    if ((e.isControlDown() || e.isMetaDown()) && empty && !columnNames.isEmpty()) {
                        selectAll();
                        e.consume();
                    }
                }
                case KeyEvent.VK_BACK_SPACE -> {
                    if (empty) {
                        if (editorPosition > 0) {
                            selectChip(editorPosition - 1);
                        }
                        e.consume();
                    }
                }
                case KeyEvent.VK_DELETE -> {
                    if (empty) {
                        if (editorPosition < columnNames.size()) {
                            selectChip(editorPosition);
                        }
                        e.consume();
                    }
                }
                case KeyEvent.VK_SPACE -> {
                    if (e.isControlDown()) {
                        // The flag swallows the following KEY_TYPED space, which would otherwise
                        // commit the text.
                        ctrlSpaceHandled = true;
                        showCompletion();
                        e.consume();
                    }
                }
                case KeyEvent.VK_ENTER -> {
                    if (isCompletionVisible()) {
                        acceptCompletion();
                        e.consume();
                    }
                }
                case KeyEvent.VK_ESCAPE -> {
                    if (isCompletionVisible()) {
                        hideCompletion();
                        e.consume();
                    }
                }
                case KeyEvent.VK_DOWN -> {
                    if (isCompletionVisible()) {
                        var list = Objects.requireNonNull(completionList);
                        int idx = list.getSelectedIndex();
                        // Selection stops at the last entry rather than wrapping.
                        if (idx < list.getModel().getSize() - 1) {
                            list.setSelectedIndex(idx + 1);
                            list.ensureIndexIsVisible(idx + 1);
                        }
                        e.consume();
                    }
                }
                case KeyEvent.VK_UP -> {
                    if (isCompletionVisible()) {
                        var list = Objects.requireNonNull(completionList);
                        int idx = list.getSelectedIndex();
                        if (idx > 0) {
                            list.setSelectedIndex(idx - 1);
                            list.ensureIndexIsVisible(idx - 1);
                        }
                        e.consume();
                    }
                }
                default -> {
                }
            }
        }

        @Override
        public void keyTyped(KeyEvent e) {
            if (ctrlSpaceHandled) {
                ctrlSpaceHandled = false;
                e.consume();
                return;
            }
            char ch = e.getKeyChar();
            // Space, comma or Enter ends a name. Enter with the popup open is consumed first in
            // keyPressed.
            if (ch == ' ' || ch == ',' || ch == '\n') {
                e.consume();
                hideCompletion();
                commitText();
            }
        }
    }

    // ================================================================
    //  Column chip
    // ================================================================

    private final class ColumnChip extends JPanel {
        @Serial
        private static final long serialVersionUID = -8504434690755398019L;

        private static final int ARC = 8;
        private final int chipIndex;

        ColumnChip(String aName, int aIndex) {
            chipIndex = aIndex;
            setLayout(new BorderLayout(3, 0));
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));

            // Determine whether the column is known
            var meta = availableColumns.get(aName.toUpperCase(Locale.ROOT));
            Icon icon = getIconFor(meta);
            if (icon != null) {
                var iconLabel = new JLabel(icon);
                add(iconLabel, BorderLayout.WEST);
            }

            var nameLabel = new JLabel(aName);
            nameLabel.setFont(editor.getFont());
            if (meta == null) {
                nameLabel.setForeground(UIManager.getColor("TextField.inactiveForeground"));
            }
            add(nameLabel, BorderLayout.CENTER);

            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            ChipDragListener dragListener = new ChipDragListener(chipIndex);
            addMouseListener(dragListener);
            addMouseMotionListener(dragListener);

            nameLabel.addMouseListener(dragListener);
            nameLabel.addMouseMotionListener(dragListener);
            if (icon != null) {
                getComponent(0).addMouseListener(dragListener);
                getComponent(0).addMouseMotionListener(dragListener);
            }

            setToolTipText(buildTooltip(aName, meta));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            boolean isSelected = isChipSelected(chipIndex);
            // The name is looked up again by index at paint time; an index past the end looks up
            // "", which draws the chip in the unresolved style.
            DataTableColumnMeta meta = availableColumns.get(columnNames.size() > chipIndex
                    ? columnNames.get(chipIndex).toUpperCase(Locale.ROOT) : "");

            Color[] colors = selectChipColors(isSelected, meta);
            Color bg = colors[0];
            Color border = colors[1];

            Insets ins = getInsets();
            // The fill extends 2px into each side inset, so the rounded rectangle is 4px wider
            // than the content area.
            int x = ins.left - 2;
            int y = ins.top;
            int w = getWidth() - ins.left - ins.right + 4;
            int h = getHeight() - ins.top - ins.bottom;

            g2.setColor(bg);
            g2.fillRoundRect(x, y, w, h, ARC, ARC);

            g2.setColor(border);
            // The outline is 1px smaller so that its right and bottom edges stay inside the fill.
            g2.drawRoundRect(x, y, w - 1, h - 1, ARC, ARC);

            g2.dispose();
            super.paintComponent(g);
        }

        /**
         * Choose chip fill and border colors based on selection and resolution state.
         *
         * @return array of {bgColor, borderColor}
         */
        private Color[] selectChipColors(boolean aIsSelected, @Nullable DataTableColumnMeta aMeta) {
            Color bg, border;
            if (aIsSelected) {
                bg = UIManager.getColor(LIST_SELECTION_BACKGROUND);
                border = UIManager.getColor(LIST_SELECTION_BACKGROUND);
                if (bg == null) {
                    bg = new Color(51, 122, 183);
                }
                if (border == null) {
                    border = bg;
                }
            } else if (aMeta != null) {
                bg = UIManager.getColor("Panel.background");
                border = UIManager.getColor("Component.focusColor");
                if (bg == null) {
                    bg = getBackground().brighter();
                }
                if (border == null) {
                    border = new Color(100, 140, 200);
                }
            } else {
                // Unresolved column — use warning colors
                bg = UIManager.getColor("Panel.background");
                border = UIManager.getColor("Component.error.focusColor");
                if (bg == null) {
                    bg = getBackground().brighter();
                }
                if (border == null) {
                    border = new Color(200, 100, 100);
                }
            }
            return new Color[] { bg, border };
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            // Chips are at least as tall as the editor, so rows keep the same height with or
            // without it.
            d.height = Math.max(d.height, editor.getPreferredSize().height);
            return d;
        }
    }

    // ================================================================
    //  Drag & Drop chip listener
    // ================================================================

    private class ChipDragListener extends MouseAdapter {
        private final int chipIndex;
        private @Nullable Point pressPoint;
        private boolean wasSelectedOnPress;

        ChipDragListener(int aChipIndex) {
            chipIndex = aChipIndex;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            pressPoint = e.getPoint();
            wasSelectedOnPress = isChipSelected(chipIndex);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (pressPoint != null) {
                boolean ctrl = e.isControlDown() || e.isMetaDown();
                boolean shift = e.isShiftDown();

                if (ctrl) {
                    toggleChipSelection(chipIndex);
                } else if (shift) {
                    selectRangeTo(chipIndex);
                } else {
                    // Click on an already-selected chip without drag = collapse to this chip alone
                    if (wasSelectedOnPress && selectedChips.size() > 1) {
                        selectChip(chipIndex);
                    }
                    // Click on an unselected chip = select it
                    else if (!wasSelectedOnPress) {
                        selectChip(chipIndex);
                    }
                }
            }
            pressPoint = null;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (pressPoint == null) {
                return;
            }
            int dx = Math.abs(e.getX() - pressPoint.x);
            int dy = Math.abs(e.getY() - pressPoint.y);
            // Movement over 5px on either axis starts a drag; smaller moves still count as a click
            // on release.
            if (dx > 5 || dy > 5) {
                // pressPoint is cleared here so the later mouseReleased does not also apply click
                // selection.
                pressPoint = null;
                // Drag starts — auto-select the chip if it isn't selected yet
                if (!isChipSelected(chipIndex)) {
                    selectChip(chipIndex);
                }
                var source = ColumnInputField.this;
                source.getTransferHandler().exportAsDrag(source, e, TransferHandler.MOVE);
            }
        }

        /** Toggle the selection state of a single chip. */
        private void toggleChipSelection(int aIndex) {
            if (aIndex < 0 || aIndex >= columnNames.size()) {
                return;
            }
            commitText();
            if (selectedChips.contains(aIndex)) {
                selectedChips.remove(aIndex);
            } else {
                selectedChips.add(aIndex);
            }
            // Ctrl-click also moves the anchor, so a following Shift-click extends from this chip.
            selectionAnchor = aIndex;
            rebuildChips();
            // Focus returns to the editor once toggling leaves nothing selected.
            if (ColumnInputField.this.hasSelection()) {
                requestFocusInWindow();
            } else {
                editor.requestFocusInWindow();
            }
        }

        /** Extend the selection from the anchor to {@code aIndex}. */
        private void selectRangeTo(int aIndex) {
            if (aIndex < 0 || aIndex >= columnNames.size()) {
                return;
            }
            commitText();
            // Use current anchor, or start a new range at the clicked chip
            if (selectionAnchor < 0 || selectionAnchor >= columnNames.size()) {
                // Without a valid anchor, the range starts and ends at the clicked chip.
                selectionAnchor = aIndex;
            }
            selectedChips.clear();
            int lo = Math.min(selectionAnchor, aIndex);
            int hi = Math.max(selectionAnchor, aIndex);
            for (int i = lo; i <= hi; i++) {
                selectedChips.add(i);
            }
            rebuildChips();
            requestFocusInWindow();
        }
    }

    // ================================================================
    //  TransferHandler for Drag & Drop
    // ================================================================

    /**
     * TransferHandler that exports selected chips as a newline-separated string
     * and imports newline-separated column names as chips.
     *
     * <p>Tracks whether an incoming drop originated from the same widget so it
     * can distinguish cross-widget drops (export removes source chips) from
     * same-widget drops (import already removed them).
     */
    private final class ChipTransferHandler extends TransferHandler {
        @Serial
        private static final long serialVersionUID = 3352840425834238633L;

        /** Set in importData() when the drop originated from this same widget. */
        private boolean sameWidgetDrop;
        /** Set while a drag exported from this widget is in progress. */
        private boolean exporting;

        ChipTransferHandler() {}

        @Override
        public int getSourceActions(JComponent c) {
            return MOVE;
        }

        /**
         * Returning null when nothing is selected means a drag on an empty selection exports
         * nothing.
         */
        @Override
        protected @Nullable Transferable createTransferable(JComponent c) {
            if (!hasSelection()) {
                return null;
            }
            // Build newline-separated list of selected column names
            var sb = new StringBuilder();
            // The TreeSet iterates in ascending order, so the exported names keep their on-screen
            // order.
            for (int idx : selectedChips) {
                if (!sb.isEmpty()) {
                    sb.append(DND_SEPARATOR);
                }
                sb.append(columnNames.get(idx));
            }
            exporting = true;
            return new StringSelection(sb.toString());
        }

        @Override
        protected void exportDone(JComponent source, Transferable data, int action) {
            // Only remove source chips when the drop went to a different widget.
            // Same-widget drops already had their source chips removed in importData().
            if (action == MOVE && hasSelection() && !sameWidgetDrop) {
                deleteSelectedChips();
            }
            // The flag is reset after every export so it cannot leak into the next drag.
            sameWidgetDrop = false;
            exporting = false;
            dropTargetIndex = -1;
            chipPanel.repaint();
        }

        @Override
        public boolean canImport(TransferSupport support) {
            if (!support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                dropTargetIndex = -1;
                chipPanel.repaint();
                return false;
            }
            // For drops, compute drop target index
            if (support.isDrop()) {
                // Swing's own drop-location painting is switched off; the gap bar is drawn in
                // paintChildren from dropTargetIndex instead.
                support.setShowDropLocation(false);
                var pt = support.getDropLocation().getDropPoint();
                // Transform to chipPanel coordinates
                var inChipPanel = SwingUtilities.convertPoint(ColumnInputField.this, pt, chipPanel);
                int newIdx = findGapIndex(inChipPanel);
                if (newIdx != dropTargetIndex) {
                    dropTargetIndex = newIdx;
                    chipPanel.repaint();
                }
            }
            return true;
        }

        @Override
        public boolean importData(TransferSupport support) {
            if (!canImport(support)) {
                return false;
            }
            try {
                String data = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
                String[] names = data.split(DND_SEPARATOR, 0);

                int insertAt = dropTargetIndex >= 0 ? dropTargetIndex : columnNames.size();

                // If both source and target are the same widget, remove source chips
                // before inserting
                boolean sameWidget = support.isDrop() && hasSelection()
                        && exporting;
                if (sameWidget) {
                    int pos = insertAt;
                    // For a same-widget drop, the chips removed ahead of the gap shift it left, so
                    // the insert index drops by their count. Example: chips A,B,C,D with B and C
                    // selected, dropped at gap 4, gives 4 - 2 = 2, which is the end of the
                    // remaining A,D.
                    int selectedBefore = (int) ColumnInputField.this.selectedChips.stream()
                            .filter(i -> i < pos)
                            .count();
                    // The selection must be counted before this call, because
                    // removeSelectedIndices empties selectedChips.
                    removeSelectedIndices();
                    insertAt = pos - selectedBefore;
                    // This flag tells exportDone that the source chips are already gone, so it
                    // must not delete the newly inserted ones as if they were still the selection.
                    sameWidgetDrop = true;
                }

                // Commit any pending input, then insert the dropped names at the drop position.
                commitText();
                for (String name : names) {
                    String normalized = normalizeColumnName(name.trim());
                    if (!normalized.isEmpty()) {
                        if (!uniqueColumns || columnNames.stream().noneMatch(n -> n.equalsIgnoreCase(normalized))) {
                            columnNames.add(insertAt, normalized);
                            insertAt++;
                        }
                    }
                }
                // The index is clamped because the removal above can leave editorPosition past the
                // end of the list.
                editorPosition = Math.min(editorPosition, columnNames.size());

                dropTargetIndex = -1;
                rebuildChips();
                editor.requestFocusInWindow();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    // ================================================================
    //  Drop indicator painting
    // ================================================================

    @Override
    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        if (dropTargetIndex < 0) {
            return;
        }

        // Compute indicator X and Y from actual component positions in chipPanel coords
        int indicatorX = 0;
        int indicatorY = 0;
        int indicatorHeight = chipPanel.getHeight();
        int chipCount = 0;

        for (int i = 0; i < chipPanel.getComponentCount(); i++) {
            var c = chipPanel.getComponent(i);
            if (c == editor) {
                continue;
            }

            // The bar goes in front of the chip whose count matches the gap; otherwise it trails
            // the last chip seen, which covers the gap at the end of the list.
            if (chipCount == dropTargetIndex) {
                // Indicator before this component
                indicatorX = c.getX() - 2;
                indicatorY = c.getY();
                indicatorHeight = c.getHeight();
                break;
            }
            chipCount++;
            // Default: after this component (will be overridden if next iteration
            // hits matching index)
            indicatorX = c.getX() + c.getWidth() + 1;
            indicatorY = c.getY();
            indicatorHeight = c.getHeight();
        }

        // Convert into this component's coordinates
        var p = SwingUtilities.convertPoint(chipPanel, indicatorX, indicatorY, this);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(UIManager.getColor(LIST_SELECTION_BACKGROUND) != null
                ? UIManager.getColor(LIST_SELECTION_BACKGROUND)
                : new Color(51, 122, 183));
        // The bar is inset 2px from the top and bottom of the chip row it sits next to.
        g2.fillRect(p.x, p.y + 2, CARET_WIDTH, indicatorHeight - 4);
        g2.dispose();
    }

    // ================================================================
    //  Shared visual helpers
    // ================================================================

    /**
     * Returns {@code true} when either the editor or the field itself has focus.
     * Allows border painting to check focus through either the container or its editor.
     */
    @Override
    public boolean hasFocus() {
        // hasFocus also counts editor focus, so the border paints as focused while typing.
        return editor.hasFocus() || super.hasFocus();
    }

    /** Focus + blur triggers repaint; {@link #hasFocus()} checks both editor and container. */
    private void repaintBorder() {
        repaint();
    }

    /**
     * Return the icon that matches the declared data type.
     *
     * @param aMeta column metadata; may be {@code null} (returns {@code null})
     * @return icon for the given type, or {@code null} if {@code aMeta} is {@code null}
     */
    private static @Nullable Icon getIconFor(@Nullable DataTableColumnMeta aMeta) {
        if (aMeta == null) {
            return null;
        }
        String iconName = aMeta.getType() == DataValueType.STRING ? "column-char" : "column-num";
        // Icons follow the text field font size, with 14 used when no font is set.
        int height = UIManager.getFont("TextField.font") != null
                ? UIManager.getFont("TextField.font").getSize()
                : 14;
        return IconRegistry.getInstance().getIconForName(iconName, height);
    }

    private static String buildTooltip(String aName, @Nullable DataTableColumnMeta aMeta) {
        if (aMeta == null) {
            return aName + " (unknown column)";
        }
        String label = aMeta.getLabel();
        if (label != null && !label.isEmpty()) {
            return aName + " — " + label;
        }
        return aName;
    }

    // ================================================================
    //  Wrapping FlowLayout
    // ================================================================

    /**
     * A FlowLayout that wraps components onto multiple rows.
     */
    private static class WrapFlowLayout extends FlowLayout {
        @Serial
        private static final long serialVersionUID = 4938351938956801994L;

        WrapFlowLayout(int aAlign, int aHgap, int aVgap) {
            super(aAlign, aHgap, aVgap);
        }

        @Override
        public Dimension preferredLayoutSize(Container aTarget) {
            return computeSize(aTarget, true);
        }

        @Override
        public Dimension minimumLayoutSize(Container aTarget) {
            return computeSize(aTarget, false);
        }

        private Dimension computeSize(Container aTarget, boolean aPreferred) {
            synchronized (aTarget.getTreeLock()) {
                int maxWidth = aTarget.getWidth();
                // A width of 0 means the container has not been laid out yet, so nothing wraps.
                if (maxWidth == 0) {
                    maxWidth = Integer.MAX_VALUE;
                }

                Insets insets = aTarget.getInsets();
                int availableWidth = maxWidth - insets.left - insets.right - (getHgap() * 2);

                int x = 0;
                int y = 0;
                int rowHeight = 0;
                int widest = 0;

                for (int i = 0; i < aTarget.getComponentCount(); i++) {
                    Component c = aTarget.getComponent(i);
                    if (!c.isVisible()) {
                        continue;
                    }

                    Dimension d = aPreferred ? c.getPreferredSize() : c.getMinimumSize();
                    // A component wraps only when it is not first on its row, so an over-wide chip
                    // still gets a row of its own.
                    if (x > 0 && (x + d.width) > availableWidth) {
                        y += rowHeight + getVgap();
                        x = 0;
                        rowHeight = 0;
                    }
                    x += d.width + getHgap();
                    widest = Math.max(widest, x);
                    rowHeight = Math.max(rowHeight, d.height);
                }

                y += rowHeight;
                // Once laid out, the reported width is the full current width, so the chips take the
                // whole width of the centre area instead of shrinking it; before that it is the
                // widest row.
                int width = maxWidth == Integer.MAX_VALUE
                        ? widest + insets.left + insets.right + getHgap()
                        : maxWidth;
                return new Dimension(width, y + insets.top + insets.bottom + getVgap() * 2);
            }
        }
    }
}
