/*
 * Presents two column-selection models, one for a pinned table panel and one for a main panel, as
 * a single selection over one global column index space. Each query and mutation translates a
 * global index by the current pinned column count, read fresh from a supplier on every call, and
 * routes it to one or both inner models. Inner models report changes through two forwarding
 * listeners that re-fire them with global indices. The composite's own mutators set a shared
 * suppression flag, so only the one event the composite fires itself reaches its listeners.
 * Anchor, lead, adjusting flag and mode are kept locally.
 */
package net.ralsania.dataviewer.ui.tableview;

import java.util.function.IntSupplier;

import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A {@link ListSelectionModel} that joins the column-selection of the pinned and main
 * table panels. Indices in {@code [0, pinnedCount)} delegate to {@code pinnedModel}
 * (no shift); indices {@code >= pinnedCount} delegate to {@code mainModel} with a
 * {@code -pinnedCount} offset. Intervals spanning the panel boundary are split
 * between both models.
 *
 * <p>Listener forwarding: pinned-fired events propagate as-is; main-fired events
 * get an {@code +pinnedCount} offset applied (if this composite is currently being
 * updated via {@link #setSelectionInterval}/etc, inner events are suppressed to
 * avoid double events).
 */
class CompositeColumnSelectionModel implements ListSelectionModel {

    private final ListSelectionModel pinnedModel;
    private final ListSelectionModel mainModel;
    /**
     * Queried on every translation rather than cached, so the boundary moves as soon as the pinned
     * column count changes; with the table constructor it is the pinned table's column count.
     */
    private final IntSupplier pinnedCountSupplier;

    private final EventListenerList listenerList = new EventListenerList();

    private boolean valueIsAdjusting;
    /**
     * Set true around every call into the inner models from a mutator so the forwarding listeners
     * drop the inner events; the finally blocks reset it even when an inner call throws.
     */
    private boolean suppressInnerEvents;
    /**
     * Global indices, -1 until set; the interval setters fill them from their raw arguments, not
     * from the inner models' own anchor and lead.
     */
    private int anchorIndex = -1;
    private int leadIndex = -1;
    private int selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;

    /**
     * Pinned indices already equal global ones, so the inner event range is re-fired unchanged.
     */
    private final ListSelectionListener pinnedForward = e -> {
        if (suppressInnerEvents) {
            return;
        }
        fireValueChanged(e.getFirstIndex(), e.getLastIndex(), e.getValueIsAdjusting());
    };
    /**
     * Main indices start at zero after the pinned columns, so both ends are shifted up; with 3
     * pinned columns a main event for 0..1 is re-fired as 3..4.
     */
    private final ListSelectionListener mainForward = e -> {
        if (suppressInnerEvents) {
            return;
        }
        int pCount = pinnedCount();
        fireValueChanged(e.getFirstIndex() + pCount, e.getLastIndex() + pCount, e.getValueIsAdjusting());
    };

    CompositeColumnSelectionModel(UiTable aPinnedTable, UiTable aMainTable) {
        this(aPinnedTable.getColumnSelectionModel(), aMainTable.getColumnSelectionModel(),
                aPinnedTable::getColumnCount);
    }

    /**
     * Registers the forwarders on both inner models at once, so changes made directly on either
     * model reach this composite's listeners from construction on.
     */
    CompositeColumnSelectionModel(ListSelectionModel aPinnedModel, ListSelectionModel aMainModel,
            IntSupplier aPinnedCountSupplier) {
        this.pinnedModel = aPinnedModel;
        this.mainModel = aMainModel;
        this.pinnedCountSupplier = aPinnedCountSupplier;
        this.pinnedModel.addListSelectionListener(this.pinnedForward);
        this.mainModel.addListSelectionListener(this.mainForward);
    }

    private ListSelectionModel pinned() {
        return this.pinnedModel;
    }

    private ListSelectionModel main() {
        return this.mainModel;
    }

    private int pinnedCount() {
        return this.pinnedCountSupplier.getAsInt();
    }

    @Override
    public int getMinSelectionIndex() {
        // Any pinned index is below every shifted main index, so a pinned selection decides the
        // minimum; otherwise the main minimum is shifted, e.g. main minimum 0 with 3 pinned
        // columns gives 3.
        int p = pinned().getMinSelectionIndex();
        if (p >= 0) {
            return p;
        }
        int m = main().getMinSelectionIndex();
        return m >= 0 ? m + pinnedCount() : -1;
    }

    @Override
    public int getMaxSelectionIndex() {
        // Mirror of the minimum: a main selection decides the maximum after shifting, and the
        // pinned maximum applies only when main has no selection, giving -1 when both are empty.
        int m = main().getMaxSelectionIndex();
        if (m >= 0) {
            return m + pinnedCount();
        }
        return pinned().getMaxSelectionIndex();
    }

    @Override
    public boolean isSelectedIndex(int aIndex) {
        if (aIndex < 0) {
            return false;
        }
        // With 3 pinned columns, index 2 is asked of the pinned model and index 4 becomes main
        // index 1.
        int pCount = pinnedCount();
        if (aIndex < pCount) {
            return pinned().isSelectedIndex(aIndex);
        }
        return main().isSelectedIndex(aIndex - pCount);
    }

    @Override
    public int getAnchorSelectionIndex() {
        return this.anchorIndex;
    }

    @Override
    public int getLeadSelectionIndex() {
        return this.leadIndex;
    }

    @Override
    public boolean getValueIsAdjusting() {
        return this.valueIsAdjusting;
    }

    @Override
    public int getSelectionMode() {
        return this.selectionMode;
    }

    @Override
    public boolean isSelectionEmpty() {
        return pinned().isSelectionEmpty() && main().isSelectionEmpty();
    }

    @Override
    public void setSelectionInterval(int aIndex0, int aIndex1) {
        // Inner models receive ordered bounds, while anchor and lead below keep the caller's
        // original order. The previous extent is read before any change so the fired event can
        // include columns that lose their selection.
        int a = Math.min(aIndex0, aIndex1);
        int b = Math.max(aIndex0, aIndex1);
        int pCount = pinnedCount();
        int prevMin = getMinSelectionIndex();
        int prevMax = getMaxSelectionIndex();
        this.suppressInnerEvents = true;
        try {
            // Three cases: the interval lies wholly in the pinned part, wholly in the main part,
            // or crosses the boundary; in the first two the other model is cleared so the new
            // interval replaces the whole selection. Example with 3 pinned columns: (5, 2) becomes
            // 2..5, selecting pinned 2..2 and main 0..2.
            if (b < pCount) {
                pinned().setSelectionInterval(a, b);
                main().clearSelection();
            } else if (a >= pCount) {
                pinned().clearSelection();
                main().setSelectionInterval(a - pCount, b - pCount);
            } else {
                // Boundary-spanning: defensive split.
                pinned().setSelectionInterval(a, pCount - 1);
                main().setSelectionInterval(0, b - pCount);
            }
        } finally {
            this.suppressInnerEvents = false;
        }
        this.anchorIndex = aIndex0;
        this.leadIndex = aIndex1;
        // One event covers the requested range, widened to include the previously selected range.
        int first = prevMin >= 0 ? Math.min(a, prevMin) : a;
        // Example: previous selection 0..1 and new interval 4..5 give one event for 0..5; with no
        // previous selection the event is just a..b.
        int last = prevMax >= 0 ? Math.max(b, prevMax) : b;
        fireValueChanged(first, last, this.valueIsAdjusting);
    }

    @Override
    public void addSelectionInterval(int aIndex0, int aIndex1) {
        // Same split as setSelectionInterval, but nothing is cleared, so selections already in
        // either model are kept and the event covers only the added range.
        int a = Math.min(aIndex0, aIndex1);
        int b = Math.max(aIndex0, aIndex1);
        int pCount = pinnedCount();
        this.suppressInnerEvents = true;
        try {
            if (b < pCount) {
                pinned().addSelectionInterval(a, b);
            } else if (a >= pCount) {
                main().addSelectionInterval(a - pCount, b - pCount);
            } else {
                pinned().addSelectionInterval(a, pCount - 1);
                main().addSelectionInterval(0, b - pCount);
            }
        } finally {
            this.suppressInnerEvents = false;
        }
        this.anchorIndex = aIndex0;
        this.leadIndex = aIndex1;
        fireValueChanged(a, b, this.valueIsAdjusting);
    }

    @Override
    public void removeSelectionInterval(int aIndex0, int aIndex1) {
        int a = Math.min(aIndex0, aIndex1);
        int b = Math.max(aIndex0, aIndex1);
        int pCount = pinnedCount();
        this.suppressInnerEvents = true;
        try {
            if (b < pCount) {
                pinned().removeSelectionInterval(a, b);
            } else if (a >= pCount) {
                main().removeSelectionInterval(a - pCount, b - pCount);
            } else {
                pinned().removeSelectionInterval(a, pCount - 1);
                main().removeSelectionInterval(0, b - pCount);
            }
        } finally {
            this.suppressInnerEvents = false;
        }
        // Anchor and lead are left unchanged here; the event spans exactly the removed global
        // range.
        fireValueChanged(a, b, this.valueIsAdjusting);
    }

    @Override
    public void clearSelection() {
        // Captured before clearing because afterwards both models report -1; no event is fired
        // when nothing was selected.
        int prevMin = getMinSelectionIndex();
        int prevMax = getMaxSelectionIndex();
        this.suppressInnerEvents = true;
        try {
            pinned().clearSelection();
            main().clearSelection();
        } finally {
            this.suppressInnerEvents = false;
        }
        if (prevMin >= 0) {
            fireValueChanged(prevMin, prevMax, this.valueIsAdjusting);
        }
    }

    @Override
    public void insertIndexInterval(int aIndex, int aLength, boolean aBefore) {
        // The split uses only the insertion index: below the pinned count it goes to the pinned
        // model, otherwise to the main model shifted down. No composite event is fired.
        int pCount = pinnedCount();
        this.suppressInnerEvents = true;
        try {
            if (aIndex < pCount) {
                pinned().insertIndexInterval(aIndex, aLength, aBefore);
            } else {
                main().insertIndexInterval(aIndex - pCount, aLength, aBefore);
            }
        } finally {
            this.suppressInnerEvents = false;
        }
    }

    @Override
    public void removeIndexInterval(int aIndex0, int aIndex1) {
        // Same three-way split as the selection mutators, applied to index removal; no composite
        // event is fired from here.
        int a = Math.min(aIndex0, aIndex1);
        int b = Math.max(aIndex0, aIndex1);
        int pCount = pinnedCount();
        this.suppressInnerEvents = true;
        try {
            if (b < pCount) {
                pinned().removeIndexInterval(a, b);
            } else if (a >= pCount) {
                main().removeIndexInterval(a - pCount, b - pCount);
            } else {
                pinned().removeIndexInterval(a, pCount - 1);
                main().removeIndexInterval(0, b - pCount);
            }
        } finally {
            this.suppressInnerEvents = false;
        }
    }

    @Override
    public void setAnchorSelectionIndex(int aIndex) {
        this.anchorIndex = aIndex;
        // Note: anchor for the sub-models is set when an interval is applied via
        // setSelectionInterval / addSelectionInterval — so we don't propagate it side
        // by side 1:1.
    }

    /**
     * Sets the global anchor index directly (without sub dispatch).
     */
    public void recordAnchor(int aGlobalIdx) {
        // Same effect as setAnchorSelectionIndex, offered as a public method outside the
        // interface.
        this.anchorIndex = aGlobalIdx;
    }

    @Override
    public void setLeadSelectionIndex(int aIndex) {
        this.leadIndex = aIndex;
    }

    @Override
    public void setValueIsAdjusting(boolean aIsAdjusting) {
        this.valueIsAdjusting = aIsAdjusting;
        // Inner events are suppressed when adjusting starts; when it ends, the sub-models' final
        // events are forwarded.
        this.suppressInnerEvents = aIsAdjusting;
        try {
            pinned().setValueIsAdjusting(aIsAdjusting);
            main().setValueIsAdjusting(aIsAdjusting);
        } finally {
            this.suppressInnerEvents = false;
        }
    }

    @Override
    public void setSelectionMode(int aSelectionMode) {
        // Stored locally for getSelectionMode and pushed to both inner models with their events
        // suppressed.
        this.selectionMode = aSelectionMode;
        this.suppressInnerEvents = true;
        try {
            pinned().setSelectionMode(aSelectionMode);
            main().setSelectionMode(aSelectionMode);
        } finally {
            this.suppressInnerEvents = false;
        }
    }

    @Override
    public void addListSelectionListener(ListSelectionListener aListener) {
        this.listenerList.add(ListSelectionListener.class, aListener);
    }

    @Override
    public void removeListSelectionListener(ListSelectionListener aListener) {
        this.listenerList.remove(ListSelectionListener.class, aListener);
    }

    private void fireValueChanged(int aFirstIndex, int aLastIndex, boolean aAdjusting) {
        ListSelectionEvent e = new ListSelectionEvent(this, aFirstIndex, aLastIndex, aAdjusting);
        Object[] listeners = this.listenerList.getListenerList();
        // EventListenerList stores alternating class and listener entries; walking the pairs from
        // the end notifies the most recently added listener first, all with the same event object.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ListSelectionListener.class) {
                ((ListSelectionListener) listeners[i + 1]).valueChanged(e);
            }
        }
    }
}
