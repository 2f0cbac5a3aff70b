package net.ralsania.dataviewer.ui.tables;

import it.unimi.dsi.fastutil.ints.IntRBTreeSet;
import it.unimi.dsi.fastutil.ints.IntSortedSet;

import lombok.Getter;

import net.ralsania.datatable.ExMsgs;

import org.jspecify.annotations.Nullable;

/// A half-open interval `[start, end)` of selected indices within a list-like structure,
/// with a sorted set of excluded indices within the interval.
///
/// Exclusions can be added ([#exclude(int)]) or removed ([#removeExclusion(int)])
/// after construction — the underlying set is mutable.  The range itself is fixed at
/// construction time.
///
/// Instances are constructed with a fixed `(start, end)` pair and a sorted set of
/// exclusions — indices within the range that are not selected. For example, a range
/// `[1975, 1995)` with exclusions `{1987, 1991}` means: years 1975–1986 are selected,
/// 1987 is not, 1988–1990 are selected, 1991 is not, and 1992–1994 are selected.
///
/// This class is used by [RangeListSelectionModel].
public class SelectionRange {
    /**
     * start and end are fixed once built; only the exclusion set can change.
     */
    @Getter private final int start;
    @Getter private final int end;
    private final IntSortedSet exclusions;

    /// Creates a range without exclusions.
    ///
    /// @param aStart Inclusive start index.
    /// @param aEnd Exclusive end index, doesn't represent the last selected item
    public SelectionRange(int aStart, int aEnd) {
        // Empty or reversed ranges are rejected, so span() is always at least 1.
        if (aStart >= aEnd) {
            throw new IllegalArgumentException("start (%d) must be < end (%d)".formatted(aStart, aEnd));
        }
        this.start = aStart;
        this.end = aEnd;
        this.exclusions = new IntRBTreeSet();
    }

    /// Copy constructor — creates a new instance with identical state ranges + exclusions.
    ///
    /// @param aOther The range to copy.
    public SelectionRange(SelectionRange aOther) {
        this.start = aOther.start;
        this.end = aOther.end;
        // getExclusions() returns a cloned set, so the copy and the source don't share exclusions.
        this.exclusions = aOther.getExclusions();
    }

    /// The span size of this range, including excluded indices. For range `[1975, 1995)`,
    /// returns `20` regardless of exclusions.
    public int span() {
        return this.end - this.start;
    }

    /// Returns `true` if `index` is in `[start, end)` and not in the exclusion set.
    public boolean isSelected(int index) {
        if (index < this.start || index >= this.end) return false;
        return !this.exclusions.contains(index);
    }

    /// Adds absolute `index` to the exclusion set (i.e. marks it as *not selected*).
    /// Only interior indices (not the first or last index of the range) can be excluded.
    public void exclude(int index) throws IndexOutOfBoundsException {
        // The first and last index can never be excluded, so start and end - 1 are always selected
        // and min/max queries can read the bounds directly.
        if (index <= this.start || index >= this.end-1) {
            throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("index", index, this.start+1, this.end-1));
        }
        this.exclusions.add(index);
    }

    /// Removes `index` from the exclusion set (i.e. re-selects it if it lies within the range).
    public void removeExclusion(int index) {
        this.exclusions.remove(index);
    }

    /// Returns a defensive copy of the exclusions (absolute indices).
    public IntSortedSet getExclusions() {
        // The cast is valid because every constructor stores an IntRBTreeSet, either directly or
        // from getExclusions().
        return (IntSortedSet) ((IntRBTreeSet) this.exclusions).clone();
    }

    /// Internal raw access to the live exclusions set, for read-only use by the selection model.
    IntSortedSet getExclusionsRaw() {
        return exclusions;
    }

    /// Number of indices in `[start, end)` that are not excluded.
    public int selectionCount() {
        // Exclusions always lie inside the range, so this is never negative, e.g. [1975,1995)
        // minus two exclusions gives 18.
        return (this.end - this.start) - this.exclusions.size();
    }

    /// Creates a new range representing a sub-interval of this range, trimmed from the left
    /// and/or right. New start and end must lie within `[start, end)`. Excluded indices at the
    /// edges of the sub-interval are trimmed off as well.
    ///
    /// @param aNewStart New start (must be >= this start)
    /// @param aNewEnd New end (must be <= this end)
    /// @return The trimmed range, or `null` if every index of the sub-interval is excluded
    public @Nullable SelectionRange trimTo(int aNewStart, int aNewEnd) {
        if (aNewStart < this.start || aNewEnd > this.end || aNewStart >= aNewEnd) {
            throw new IllegalArgumentException(
                    "trimTo [%d, %d) is not a valid sub-interval of [%d, %d)".formatted(aNewStart, aNewEnd, this.start, this.end));
        }
        // Move the start and end towards each other until the edges are both selected
        while (aNewStart < aNewEnd && !isSelected(aNewStart)) aNewStart++;
        if (aNewStart == aNewEnd) return null;
        while (aNewEnd > aNewStart && !isSelected(aNewEnd-1)) aNewEnd--;
        SelectionRange trimmed = new SelectionRange(aNewStart, aNewEnd);
        for (int ex : this.exclusions) {
            // Copy the exclusions that lie inside the new range
            if (ex >= aNewStart && ex < aNewEnd) {
                // Values equal to the new edges were skipped above, so each copied exclusion is
                // interior and exclude() accepts it.
                trimmed.exclude(ex);
            }
        }
        return trimmed;
    }

    /// Merges two adjacent or overlapping ranges into one.
    ///
    /// @param aOther The range to merge with.
    public SelectionRange mergeWith(SelectionRange aOther) {
        if (!overlapsOrAdjacent(aOther.start, aOther.end)) {
            throw new IllegalArgumentException(
                    "Cannot merge non-overlapping, non-adjacent ranges: " + this + " and " + aOther);
        }
        int newStart = Math.min(this.start, aOther.start);
        int newEnd = Math.max(this.end, aOther.end);
        SelectionRange merged = new SelectionRange(newStart, newEnd);
        for (int ex : this.exclusions) {
            // An index is excluded in the merged range only if the other range doesn't select it;
            // for touching ranges the indices outside the other range count as unselected, so
            // exclusions are kept.
            if (!aOther.isSelected(ex))
                merged.exclude(ex);
        }
        for (int ex : aOther.exclusions) {
            if (!this.isSelected(ex))
                merged.exclude(ex);
        }
        return merged;
    }

    /// `true` if `[otherStart, otherEnd)` overlaps or is adjacent to (touches) this range.
    public boolean overlapsOrAdjacent(int otherStart, int otherEnd) {
        // Uses <= and >= so ranges that only touch count too, e.g. [2,5) and [5,8).
        return otherStart <= this.end && otherEnd >= this.start;
    }

    @Override
    public String toString() {
        return "SelectionRange[" + this.start + ".." + this.end + "), exclusions=" + this.exclusions + "]";
    }
}
