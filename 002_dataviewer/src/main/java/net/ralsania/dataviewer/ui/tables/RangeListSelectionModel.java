package net.ralsania.dataviewer.ui.tables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jspecify.annotations.Nullable;

/// `ListSelectionModel` implementation backed by a range-list structure.
///
/// ## Representation
///
/// The model stores a sorted, non-overlapping list of [SelectionRange] objects in a
/// `List<SelectionRange>`. Each range describes a half-open interval of
/// selected indices `[start, end)` plus a sorted exclusion set for indices that are inside the
/// range but not selected. The list is always maintained in ascending order: `ranges[i].getEnd()
/// <= ranges[i+1].getStart()` for every consecutive pair.
///
/// ## Merging
///
/// When a range is added, it is merged with neighbours that overlap or abut it
/// (via [#addRange]). Callers may use [#assertNoOverlaps] or [#isValid] to verify that the
/// structure remains consistent when performing many operations.
///
/// ## Batching
///
/// Mutating methods fire an event for the changed interval right away via `fireValueChanged()`.
/// While adjusting is active, that interval is also accumulated into the aggregated change state.
/// Setting [#setValueIsAdjusting(boolean)] back to `false` fires one event covering all
/// current ranges.
///
/// ## Current limits: selection mode is ignored
///
/// This implementation always behaves as if `ListSelectionModel.MULTIPLE_INTERVAL_SELECTION` is in
/// effect. [#setSelectionMode] is a no-op and [#getSelectionMode()] returns
/// that mode.
///
/// @see SelectionRange
/// @see ListSelectionModel
public class RangeListSelectionModel implements ListSelectionModel {

    /**
     * MIN doubles as the "no index" value for anchor, lead and the dirty/changed upper bounds; the
     * fire methods test lastXIndex == MIN to detect that nothing was marked.
     */
    private static final int MIN = -1;
    private static final int MAX = Integer.MAX_VALUE;

    private final List<SelectionRange> ranges = new ArrayList<>();
    private final EventListenerList listenerList = new EventListenerList();

    private boolean isAdjusting = false;
    private int anchorIndex = MIN;
    private int leadIndex = MIN;

    // Aggregation state — accumulated while adjusting, fired by fireValueChanged(boolean).
    private int firstChangedIndex = MAX;
    private int lastChangedIndex = MIN;

    // Step-level state — cleared and fired after each mutating operation.
    private int firstAdjustedIndex = MAX;
    private int lastAdjustedIndex = MIN;

    // =========================================================================
    // Construction / snapshot
    // =========================================================================

    /// Creates a deep copy of this model.
    ///
    /// The copy has the same ranges, exclusions, anchor, and lead but no listener state
    /// (firstChangedIndex etc. reset to initial values). Listeners are *not* transfered.
    public RangeListSelectionModel copy() {
        // Listeners and both dirty states start fresh in the new instance; only ranges, anchor and
        // lead are carried over.
        RangeListSelectionModel copy = new RangeListSelectionModel();
        for (SelectionRange r : this.ranges) {
            // Each range is rebuilt through the copy constructor, which takes its own exclusion
            // set from getExclusions(), so excluding in the copy does not touch this model.
            copy.ranges.add(new SelectionRange(r));
        }
        copy.anchorIndex = this.anchorIndex;
        copy.leadIndex   = this.leadIndex;
        return copy;
    }

    // =========================================================================
    // Adjusting-range helpers
    // =========================================================================

    private void markDirty(int aMin, int aMax) {
        this.firstAdjustedIndex = Math.min(this.firstAdjustedIndex, aMin);
        this.lastAdjustedIndex  = Math.max(this.lastAdjustedIndex,  aMax);
    }

    // =========================================================================
    // Event firing
    // =========================================================================

    /// Fires a `ListSelectionEvent` for the aggregated change state since the last batch, then
    /// resets the aggregation state.
    ///
    /// @param aIsAdjusting The `valueIsAdjusting` flag to include on the event.
    protected void fireValueChanged(boolean aIsAdjusting) {
        // Nothing has been accumulated while adjusting, so no event is fired.
        if (this.lastChangedIndex == MIN) return;
        int oldFirstChangedIndex = this.firstChangedIndex;
        int oldLastChangedIndex = this.lastChangedIndex;
        // The aggregate is cleared before listeners run, so a listener that mutates the model
        // starts a new aggregate rather than mixing into this one.
        this.firstChangedIndex = Integer.MAX_VALUE;
        this.lastChangedIndex = MIN;
        fireValueChanged(oldFirstChangedIndex, oldLastChangedIndex, aIsAdjusting);
    }

    /// Fires the step-level event, depending on `valueIsAdjusting`:
    ///
    /// - `valueIsAdjusting = true`: merge the step range into the aggregated range and fire.
    /// - `valueIsAdjusting = false`: fire the step range alone.
    ///
    /// The step-level state is reset in both cases.
    /// If nothing was marked dirty (`lastAdjustedIndex == MIN`), this is a no-op.
    private void fireValueChanged() {
        // A mutation that changed nothing (such as removing an unselected index) fires no event.
        if (this.lastAdjustedIndex == MIN) return;
        // The step interval is still fired on its own below; while adjusting it is also folded
        // into the aggregate.
        if (getValueIsAdjusting()) {
            this.firstChangedIndex = Math.min(this.firstChangedIndex, this.firstAdjustedIndex);
            this.lastChangedIndex  = Math.max(this.lastChangedIndex,  this.lastAdjustedIndex);
        }
        int oldFirstAdjustedIndex = this.firstAdjustedIndex;
        int oldLastAdjustedIndex = this.lastAdjustedIndex;
        // Reset before notifying so a re-entrant mutation from a listener marks a fresh step
        // interval.
        this.firstAdjustedIndex = Integer.MAX_VALUE;
        this.lastAdjustedIndex = MIN;
        fireValueChanged(oldFirstAdjustedIndex, oldLastAdjustedIndex);
    }

    /// Fires a `ListSelectionEvent` for the given range with the current `valueIsAdjusting`
    /// state.
    protected void fireValueChanged(int aMin, int aMax) {
        fireValueChanged(aMin, aMax, getValueIsAdjusting());
    }

    private void fireValueChanged(int aMin, int aMax, boolean aIsAdjusting) {
        Object[] listeners = this.listenerList.getListenerList();
        ListSelectionEvent e = null;
        // EventListenerList stores (class, listener) pairs; walking from the end notifies the most
        // recently added listener first, and one event instance is shared by all listeners.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ListSelectionListener.class) {
                if (e == null) {
                    e = new ListSelectionEvent(this, aMin, aMax, aIsAdjusting);
                }
                ((ListSelectionListener) listeners[i + 1]).valueChanged(e);
            }
        }
    }

    // =========================================================================
    // Range-list internal helpers (binary-search based)
    // =========================================================================

    /// Finds the range containing `index`, or null if no such range exists. Binary-searches for the
    /// rightmost range whose start is <= index, then checks whether the index is within that range.
    private @Nullable SelectionRange findRange(int index) {
        int lo = 0, hi = ranges.size() - 1, candidate = -1;
        while (lo <= hi) {
            // Same as (lo + hi) >>> 1: the unsigned shift keeps the midpoint correct even if lo +
            // hi overflows int.
            int mid = lo + hi >>> 1;
            if (ranges.get(mid).getStart() <= index) {
                candidate = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        if (candidate < 0) return null;
        SelectionRange r = ranges.get(candidate);
        // The candidate has the greatest start <= index; because ranges are sorted and disjoint,
        // no other range can contain index.
        return index < r.getEnd() ? r : null;
    }

    /// Returns the index in [#ranges] of the range containing `index`, or -1. Same binary
    /// search as [#findRange(int)] but returns the array index instead of the object.
    private int findRangeIndex(int index) {
        int lo = 0, hi = ranges.size() - 1, candidate = -1;
        while (lo <= hi) {
            int mid = lo + hi >>> 1;
            if (ranges.get(mid).getStart() <= index) {
                candidate = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        if (candidate < 0) return -1;
        return index < ranges.get(candidate).getEnd() ? candidate : -1;
    }

    /// Returns the smallest `ranges` index `i` such that `ranges.get(i).getStart() >= value`. If all
    /// starts are less than `value`, returns `ranges.size()`. Used as the left boundary when
    /// identifying overlapping ranges.
    private int firstRangeWithStartAtLeast(int value) {
        int lo = 0, hi = ranges.size();
        while (lo < hi) {
            int mid = lo + hi >>> 1;
            if (ranges.get(mid).getStart() < value) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /// Returns the largest `ranges` index `i` such that `ranges.get(i).getEnd() <= value`. Returns
    /// -1 if no range ends at or before `value`. Used by [#insertIndexInterval] to find the
    /// first range that must be shifted.
    private int lastRangeWithEndAtMost(int value) {
        int lo = 0, hi = ranges.size() - 1, result = -1;
        while (lo <= hi) {
            int mid = lo + hi >>> 1;
            if (ranges.get(mid).getEnd() <= value) {
                result = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return result;
    }

    /// Finds all ranges that overlap the half-open interval `[removeStart, removeEnd)`. Returns
    /// a two-element array `{firstIdx, lastIdx}` (inclusive) into [#ranges], or null if none
    /// overlap.
    private int @Nullable [] findOverlappingRange(int removeStart, int removeEnd) {
        int firstIdx = firstRangeWithStartAtLeast(removeStart);
        // Steps back one because the range just before the first start >= removeStart may still
        // reach past removeStart.
        if (firstIdx > 0) firstIdx--;
        // Advance to the first overlapping range
        for (; firstIdx < ranges.size(); firstIdx++) {
            SelectionRange r = ranges.get(firstIdx);
            if (r.getEnd() > removeStart && r.getStart() < removeEnd) break;
            // Ranges are sorted, so once a start is at or past removeEnd no later range can
            // overlap.
            if (r.getStart() >= removeEnd) return null;
        }
        if (firstIdx >= ranges.size()) return null;
        // firstIdx is the first overlapping range; find the last one.
        int lastIdx = firstIdx;
        for (int i = firstIdx + 1; i < ranges.size(); i++) {
            SelectionRange r = ranges.get(i);
            if (r.getStart() >= removeEnd) break;
            lastIdx = i;
        }
        return new int[]{firstIdx, lastIdx};
    }

    // =========================================================================
    // Range removal — used by removeSelectionInterval
    // =========================================================================

    /// Removes the index interval `[removeStart, removeEnd)` from the selection. For multi-index
    /// intervals _(length >= 2)_, trims or splits the overlapping ranges. For single-index intervals
    /// _(length == 1)_, takes a fast path that still marks the index dirty.
    private void removeRangeFromSelection(int removeStart, int  removeEnd) {
        // A one-index interval goes through removeSingleIndex, which can mark an interior index as
        // excluded instead of splitting the range.
        if (removeEnd == removeStart + 1) {
            removeSingleIndex(removeStart);
        } else {
            removeMultiIndex(removeStart, removeEnd);
        }
    }

    /// Removes a single index from the selection. The four paths:
    ///
    /// 1. **Single-index range**: remove the whole range, mark [idx, idx] dirty.
    /// 2. **First index of a multi-index range**: trim the range to `[idx+1, end)`.
    /// 3. **Last index of a multi-index range**: trim the range to `[start, idx)`.
    /// 4. **Interior index**: add to the range's exclusion set (split-free, so the
    ///    `findOverlappingRange` search of the multi-index path is never needed here).
    private void removeSingleIndex(int idx) {
        int ri = findRangeIndex(idx);
        if (ri < 0) return;
        SelectionRange r = ranges.get(ri);
        // Marked before the range is changed; an index found by findRangeIndex may already be
        // excluded, and it is still reported as changed.
        markDirty(idx, idx);
        if (r.span() == 1) {
            // Single-index range — drop it entirely.
            ranges.remove(ri);
            return;
        }
        if (idx == r.getStart()) {
            // trimTo also skips excluded indices at the new left edge, so the trimmed range may
            // start later than idx + 1.
            SelectionRange trimmed = r.trimTo(idx + 1, r.getEnd());
            replaceOrRemove(ri, trimmed);
        } else if (idx == r.getEnd() - 1) {
            SelectionRange trimmed = r.trimTo(r.getStart(), idx);
            replaceOrRemove(ri, trimmed);
        } else {
            // Interior index — add exclusion, no trimming.
            r.exclude(idx);
            // Exclusions keep the first and last index selected, so this check never succeeds in
            // practice; the guard keeps the list free of empty ranges.
            if (r.selectionCount() == 0) {
                ranges.remove(ri);
            }
        }
    }

    /// Removes a multi-index interval `[removeStart, removeEnd)` from the selection. Requires
    /// binary search to find all overlapping ranges.
    private void removeMultiIndex(int removeStart, int  removeEnd) {
        int[] overlap = findOverlappingRange(removeStart, removeEnd);
        if (overlap == null) return;
        int firstIdx = overlap[0]; // leftmost range that overlaps
        int lastIdx = overlap[1];  // rightmost range that overlaps
        SelectionRange first = ranges.get(firstIdx);
        SelectionRange last = ranges.get(lastIdx);
        // The whole span of every touched range is reported, including parts that stay selected in
        // the fragments.
        markDirty(first.getStart(), last.getEnd() - 1);

        // Build replacement ranges BEFORE clearing (they get inserted after sublist removal).
        SelectionRange leftFragment = null;
        if (first.getStart() < removeStart) {
            // trimTo moves the fragment edges inward past excluded indices, so each fragment again
            // starts and ends on selected indices.
            leftFragment = first.trimTo(first.getStart(), removeStart);
            if (leftFragment.selectionCount() == 0) leftFragment = null;
        }
        SelectionRange rightFragment = null;
        if (last.getEnd() > removeEnd) {
            rightFragment = last.trimTo(removeEnd, last.getEnd());
            if (rightFragment.selectionCount() == 0) rightFragment = null;
        }

        // Remove the overlapping ranges as a batch.
        ranges.subList(firstIdx, lastIdx + 1).clear();
        // Insert fragments at the old position of firstIdx, in order.
        int insertAt = firstIdx;
        if (leftFragment != null) {
            // Left and right fragments keep the sorted order: the left one lies below removeStart
            // and the right one at or above removeEnd.
            ranges.add(insertAt, leftFragment);
            insertAt++;
        }
        if (rightFragment != null) {
            ranges.add(insertAt, rightFragment);
        }
    }

    private void replaceOrRemove(int index, SelectionRange replacement) {
        if (replacement.selectionCount() == 0) {
            ranges.remove(index);
        } else {
            ranges.set(index, replacement);
        }
    }

    // =========================================================================
    // Overlap resolution — new selection wins
    // =========================================================================

    /// Removes all ranges and fragments of ranges that overlap `[start, end)`. Ranges
    /// fully contained in the interval are removed entirely; partially overlapping ranges
    /// are clipped. Used by [#addRange], [#setLeadSelectionIndex] and [#removeIndexInterval].
    private void removeOverlapping(int start, int end) {
        // Unlike removeMultiIndex, this keeps fragments without checking for a zero count, because
        // trimTo always leaves a fragment whose edges are selected.
        int[] overlap = findOverlappingRange(start, end);
        if (overlap == null) return;
        int firstIdx = overlap[0];
        int lastIdx  = overlap[1];
        SelectionRange first = ranges.get(firstIdx);
        SelectionRange last  = ranges.get(lastIdx);
        markDirty(first.getStart(), last.getEnd() - 1);

        SelectionRange leftFragment = null;
        if (first.getStart() >= start) {
            // first range is fully contained — no left fragment needed
        } else {
            leftFragment = first.trimTo(first.getStart(), start);
        }

        SelectionRange rightFragment = null;
        if (last.getEnd() <= end) {
            // last range is fully contained — no right fragment needed
        } else {
            rightFragment = last.trimTo(end, last.getEnd());
        }

        ranges.subList(firstIdx, lastIdx + 1).clear();
        int insertAt = firstIdx;
        if (leftFragment != null) {
            ranges.add(insertAt, leftFragment);
            insertAt++;
        }
        if (rightFragment != null) {
            ranges.add(insertAt, rightFragment);
        }
    }

    /// Adds a new range `[start, end)` to the selection, overwriting any overlapping selection
    /// and discarding exclusions within the overwritten area. After insertion, the range is
    /// merged with adjacent neighbours if they overlap or abut.
    private void addRange(int start, int end) {
        removeOverlapping(start, end);
        // Called after removeOverlapping, so every range is either fully below start or at or
        // above end; insertPos therefore keeps the list sorted.
        int insertPos = firstRangeWithStartAtLeast(start);
        SelectionRange newRange = new SelectionRange(start, end);
        ranges.add(insertPos, newRange);
        // Marked only after removeOverlapping, so the reported interval covers both the cleared
        // old parts and the new range.
        markDirty(start, end - 1);
        // Merge with next range if overlapping or adjacent
        int nextIdx = insertPos + 1;
        if (nextIdx < ranges.size()) {
            SelectionRange right = ranges.get(nextIdx);
            // Adjacency counts, so [2,5) followed by [5,8) becomes [2,8); after removeOverlapping
            // only touching ranges can pass this test.
            if (newRange.overlapsOrAdjacent(right.getStart(), right.getEnd())) {
                newRange = newRange.mergeWith(right);
                ranges.remove(nextIdx);
                ranges.set(insertPos, newRange);
            }
        }
        // Merge with previous range if overlapping or adjacent
        int prevIdx = insertPos - 1;
        if (prevIdx >= 0) {
            SelectionRange left = ranges.get(prevIdx);
            if (left.overlapsOrAdjacent(newRange.getStart(), newRange.getEnd())) {
                newRange = left.mergeWith(newRange);
                ranges.remove(insertPos);
                // The merged range takes the left neighbour's slot and the slot at insertPos is
                // dropped, keeping one range per contiguous block.
                ranges.set(prevIdx, newRange);
            }
        }
    }

    // =========================================================================
    // public API — selection mutation
    // =========================================================================

    @Override
    public void setSelectionInterval(int index0, int index1) {
        int min = Math.min(index0, index1);
        // Converts the inclusive pair to a half-open end, e.g. (7, 3) becomes [3, 8); an index of
        // Integer.MAX_VALUE would overflow to a negative end.
        int end = Math.max(index0, index1) + 1;
        if (!ranges.isEmpty()) {
            // The entire old selection is reported as changed before it is cleared.
            markDirty(ranges.get(0).getStart(), ranges.get(ranges.size() - 1).getEnd() - 1);
            ranges.clear();
        }
        addRange(min, end);
        anchorIndex = index0;
        leadIndex   = index1;
        fireValueChanged();
    }

    @Override
    public void addSelectionInterval(int index0, int index1) {
        int min = Math.min(index0, index1);
        int end = Math.max(index0, index1) + 1;
        addRange(min, end);
        anchorIndex = index0;
        leadIndex   = index1;
        fireValueChanged();
    }

    @Override
    public void removeSelectionInterval(int index0, int index1) {
        int min = Math.min(index0, index1);
        int end = Math.max(index0, index1) + 1;
        removeRangeFromSelection(min, end);
        anchorIndex = index0;
        leadIndex   = index1;
        fireValueChanged();
    }

    // =========================================================================
    // Queries
    // =========================================================================

    @Override
    public int getMinSelectionIndex() {
        for (SelectionRange r : ranges) {
            // skip ranges without any selected index
            if (r.selectionCount() == 0) continue;
            return r.getStart();
        }
        return -1;
    }

    @Override
    public int getMaxSelectionIndex() {
        for (int ri = ranges.size() - 1; ri >= 0; ri--) {
            SelectionRange r = ranges.get(ri);
            if (r.selectionCount() == 0) continue;
            return r.getEnd() - 1;
        }
        return -1;
    }

    @Override
    public boolean isSelectedIndex(int index) {
        SelectionRange r = findRange(index);
        return r != null && r.isSelected(index);
    }

    @Override
    public int getSelectedItemsCount() {
        int count = 0;
        for (SelectionRange r : ranges) {
            count += r.selectionCount();
        }
        return count;
    }

    @Override
    public int[] getSelectedIndices() {
        int total = getSelectedItemsCount();
        int[] result = new int[total];
        int pos = 0;
        for (SelectionRange r : ranges) {
            // The exclusion array is sorted, so a single forward pointer lets one pass over
            // [start, end) skip excluded indices.
            int[] ex = r.getExclusionsRaw().toIntArray();
            int exIdx = 0;
            for (int i = r.getStart(); i < r.getEnd(); i++) {
                if (exIdx < ex.length && ex[exIdx] == i) {
                    exIdx++;
                } else {
                    result[pos++] = i;
                }
            }
        }
        return result;
    }

    @Override
    public boolean isSelectionEmpty() {
        // Correct only because no range with zero selected indices is left in the list.
        return ranges.isEmpty();
    }

    @Override
    public void clearSelection() {
        if (ranges.isEmpty()) return;
        markDirty(ranges.get(0).getStart(), ranges.get(ranges.size() - 1).getEnd() - 1);
        ranges.clear();
        fireValueChanged();
    }

    @Override
    public int getAnchorSelectionIndex() {
        return anchorIndex;
    }

    @Override
    public void setAnchorSelectionIndex(int index) {
        // Only the anchor changes; the selection is left as it is and no event is fired.
        anchorIndex = index;
    }

    @Override
    public int getLeadSelectionIndex() {
        return leadIndex;
    }

    @Override
    public void setLeadSelectionIndex(int index) {
        // A lead of -1 means no lead; the selection is left as it is.
        if (index == -1) {
            leadIndex = index;
            return;
        }
        // With no anchor yet, the new lead also becomes the anchor, so a single index gets
        // selected.
        if (anchorIndex == -1) anchorIndex = index;
        int oldLead = leadIndex;
        leadIndex = index;
        // Also mark dirty the union of old-lead and new-lead positions
        int dirtyMin = Math.min(anchorIndex, Math.min(oldLead < 0 ? index : oldLead, index));
        int dirtyMax = Math.max(anchorIndex, Math.max(oldLead < 0 ? index : oldLead, index));
        // Remove the old anchor-lead range from selection
        if (oldLead >= 0) {
            int oMin = Math.min(anchorIndex, oldLead);
            int oEnd = Math.max(anchorIndex, oldLead) + 1;
            // The old anchor-to-lead block is cleared even if part of it was selected by another
            // call, because the new block replaces it.
            removeOverlapping(oMin, oEnd);
        }
        // Add new anchor-lead range to selection
        int nMin = Math.min(anchorIndex, index);
        int nEnd = Math.max(anchorIndex, index) + 1;
        addRange(nMin, nEnd);
        markDirty(dirtyMin, dirtyMax);
        fireValueChanged();
    }

    // =========================================================================
    // Index-interval mutation
    // =========================================================================

    @Override
    public void insertIndexInterval(int index, int length, boolean before) {
        int insertPoint = before ? index : index + 1;
        // Ranges ending at or before the insertion point are left alone; scanning starts just
        // after them.
        int firstAffected = lastRangeWithEndAtMost(insertPoint) + 1;
        for (int ri = firstAffected; ri < ranges.size(); ri++) {
            SelectionRange r = ranges.get(ri);
            // Ranges starting at the insertion point also move, so inserting before a selected
            // index shifts that index too.
            if (r.getStart() >= insertPoint) {
                // Entirely after insertion — just shift
                SelectionRange replacement = new SelectionRange(r.getStart() + length, r.getEnd() + length);
                // Exclusions are absolute indices, so they move by the same length as the range.
                for (int ex : r.getExclusionsRaw()) replacement.exclude(ex + length);
                ranges.set(ri, replacement);
            } else {
                // Range crosses the insertion point — split it:
                // shrink the original to end at insertPoint,
                // and insert a new range for the part above, shifted by `length`.
                SelectionRange below = r.trimTo(r.getStart(), insertPoint);
                // The upper part starts at its first selected index (the last index is always selected)
                int aboveStart = insertPoint;
                while (!r.isSelected(aboveStart)) aboveStart++;
                SelectionRange above = new SelectionRange(aboveStart + length, r.getEnd() + length);
                for (int ex : r.getExclusionsRaw()) {
                    // Only exclusions strictly above aboveStart are moved; aboveStart itself is
                    // selected and becomes the new start.
                    if (ex > aboveStart) above.exclude(ex + length);
                }
                ranges.set(ri, below);
                ranges.add(ri + 1, above);
                // Skips the new upper part, which already has its final position.
                ri++; // skip the newly inserted range
            }
        }
    }

    @Override
    public void removeIndexInterval(int index0, int index1) {
        int min = Math.min(index0, index1);
        int end = Math.max(index0, index1) + 1;
        int length = end - min;
        // First clear the target interval from selection
        removeOverlapping(min, end);
        // Then shift all subsequent ranges and exclusions downward
        int firstShifted = firstRangeWithStartAtLeast(end);
        if (firstShifted < ranges.size()) {
            markDirty(min, ranges.get(ranges.size() - 1).getEnd() - 1);
        }
        for (int ri = firstShifted; ri < ranges.size(); ri++) {
            SelectionRange r = ranges.get(ri);
            // Shifted by the removed length, e.g. removing [3,5) moves [8,10) to [6,8).
            SelectionRange shifted = new SelectionRange(r.getStart() - length, r.getEnd() - length);
            for (int ex : r.getExclusionsRaw()) shifted.exclude(ex - length);
            ranges.set(ri, shifted);
        }
        fireValueChanged();
    }

    // =========================================================================
    // ValueIsAdjusting
    // =========================================================================

    @Override
    public void setValueIsAdjusting(boolean valueIsAdjusting) {
        // Fires only on the change from true to false; that event covers the span from the first
        // range's start to the last range's end, plus any steps left unfired and the changes
        // aggregated while adjusting.
        if (this.isAdjusting && !valueIsAdjusting) {
            this.isAdjusting = false;
            if (!ranges.isEmpty()) {
                markDirty(ranges.get(0).getStart(), ranges.get(ranges.size() - 1).getEnd() - 1);
            }
            if (this.lastChangedIndex != MIN) {
                markDirty(this.firstChangedIndex, this.lastChangedIndex);
            }
            this.firstChangedIndex = MAX;
            this.lastChangedIndex = MIN;
            fireValueChanged();
        } else {
            this.isAdjusting = valueIsAdjusting;
        }
    }

    @Override
    public boolean getValueIsAdjusting() {
        return this.isAdjusting;
    }

    // =========================================================================
    // Selection mode
    // =========================================================================

    @Override
    public int getSelectionMode() {
        return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
    }

    @Override
    public void setSelectionMode(int selectionMode) { }

    // =========================================================================
    // Listeners
    // =========================================================================

    @Override
    public void addListSelectionListener(ListSelectionListener x) {
        listenerList.add(ListSelectionListener.class, x);
    }

    @Override
    public void removeListSelectionListener(ListSelectionListener x) {
        listenerList.remove(ListSelectionListener.class, x);
    }

    // =========================================================================
    // Range-list inspection
    // =========================================================================

    /// Returns an unmodifiable view of the internal range list.
    public List<SelectionRange> getRanges() {
        // A read-only view, but the SelectionRange objects in it are the live instances.
        return Collections.unmodifiableList(ranges);
    }

    /// Asserts that the range list contains no overlaps. Throws `IllegalStateException` on
    /// corruption.
    public void assertNoOverlaps() {
        for (int i = 1; i < ranges.size(); i++) {
            SelectionRange prev = ranges.get(i - 1);
            SelectionRange curr = ranges.get(i);
            // Only checks that starts don't go below the previous end; ranges that touch each
            // other but were never merged still pass.
            if (curr.getStart() < prev.getEnd()) {
                throw new IllegalStateException(
                        "Overlap detected between " + prev + " and " + curr);
            }
        }
    }

    /// `true` if the range list contains no overlaps. Non-throwing counterpart of
    /// [#assertNoOverlaps()].
    public boolean isValid() {
        try {
            assertNoOverlaps();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "RangeListSelectionModel" + ranges;
    }
}
