/*
 * Wraps another MemberFindingReport and narrows what it reports to a set of visible cell keys,
 * limited to one member or, when the member name is empty, to keys of any member. The constructor
 * turns the matching keys into a sorted row array and a variable name set. Row and variable
 * queries answer from these. Finding lookups ask the delegate first and drop results outside the
 * visible set. The finding counts and containsFindings always come from the delegate unfiltered,
 * and with a null visible set every query goes straight to the delegate.
 */
package net.ralsania.dataviewer.ui.tableview;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.ralsania.datatable.report.MemberFindingReport;
import net.ralsania.datatable.report.ValidationFinding;

import org.jspecify.annotations.Nullable;

public final class FilteredMemberFindingReport extends MemberFindingReport {

    private final MemberFindingReport delegate;
    private final String memberName;
    /**
     * Null means no filtering; visibleRows and visibleVariables are then null too.
     */
    private final @Nullable Set<CellKey> visible;
    /**
     * Kept sorted ascending so containsFindingsForRow can binary-search it.
     */
    private final int @Nullable [] visibleRows;
    private final @Nullable Set<String> visibleVariables;

    public FilteredMemberFindingReport(
            final MemberFindingReport aDelegate, final @Nullable String aMemberName, final @Nullable Set<CellKey> aVisible) {
        super(aDelegate != null ? aDelegate.getMember() : null, true);
        this.delegate = aDelegate;
        // A null member name becomes empty, and the rest of the class treats an empty name as
        // matching keys of any member.
        this.memberName = aMemberName != null ? aMemberName.toUpperCase(Locale.ROOT) : "";
        this.visible = aVisible;
        if(aVisible == null) {
            this.visibleRows = null;
            this.visibleVariables = null;
        }
        else {
            final Set<Integer> rowSet = new HashSet<>();
            final Set<String> varSet = new HashSet<>();
            for(final CellKey key : aVisible) {
                // Example: member "A" with keys (A,X,3) and (B,Y,5) gives rows {3} and variables
                // {X}; with an empty member name it gives rows {3,5} and variables {X,Y}. A key
                // with an empty variable name adds its row but no variable.
                if(this.memberName.isEmpty() || this.memberName.equals(key.memberName())) {
                    rowSet.add(key.rowIndex());
                    final String v = key.variableName();
                    if(!v.isEmpty()) {
                        varSet.add(v);
                    }
                }
            }
            // The set is copied to an array and sorted, so rows {7,2,5} become [2,5,7].
            final int[] rows = new int[rowSet.size()];
            int i = 0;
            for(final Integer v : rowSet) {
                rows[i++] = v;
            }
            Arrays.sort(rows);
            this.visibleRows = rows;
            this.visibleVariables = Collections.unmodifiableSet(varSet);
        }
    }

    //region OVERRIDE

    @Override
    public @Nullable ValidationFinding findFindingForCell(final @Nullable String aVariable, final int aRowIndex) {
        final ValidationFinding vf = this.delegate.findFindingForCell(aVariable, aRowIndex);
        // A finding is hidden when its exact cell key (member, variable, row) is not in the
        // visible set; with an empty member name, a visible key of any member with the same
        // variable and row counts. With no visible set, the delegate's answer is returned as is.
        if(vf == null || this.visible == null) {
            return vf;
        }
        // The lookup relies on CellKey equality over member, variable and row.
        final CellKey key = CellKey.of(this.memberName, aVariable, aRowIndex);
        // With no member name, only the row and variable name of each visible key are compared,
        // one key at a time.
        if(this.memberName.isEmpty()) {
            for(final CellKey k : this.visible) {
                if(k.rowIndex() == aRowIndex && k.variableName().equals(key.variableName())) {
                    return vf;
                }
            }
            return null;
        }
        return this.visible.contains(key) ? vf : null;
    }

    @Override
    public boolean containsFindingsForRow(final long aRowIndex) {
        if(this.visible == null) {
            return this.delegate.containsFindingsForRow(aRowIndex);
        }
        // Negative rows and rows beyond int range cannot be in the int array, so the cast below
        // never truncates.
        if(aRowIndex < 0 || aRowIndex > Integer.MAX_VALUE) {
            return false;
        }
        return Arrays.binarySearch(this.visibleRows, (int)aRowIndex) >= 0;
    }

    @Override
    public boolean containsFindingsForVariable(final @Nullable String aVariable) {
        if(this.visible == null || this.visibleVariables == null) {
            return this.delegate.containsFindingsForVariable(aVariable);
        }
        if(aVariable == null) return false;
        // The argument is upper-cased with Locale.ROOT before lookup, so only upper-case names
        // stored in the visible keys can match.
        return this.visibleVariables.contains(aVariable.toUpperCase(Locale.ROOT));
    }

    @Override
    public boolean containsRowFindingsForVariable(final @Nullable String aVariable) {
        if(this.visible == null) {
            return this.delegate.containsRowFindingsForVariable(aVariable);
        }
        // The row-level variable question is answered by the same visible-variable test.
        return this.containsFindingsForVariable(aVariable);
    }

    @Override
    public Stream<ValidationFinding> getFindingsForRow(final long aRowIndex) {
        if(this.visible == null) {
            return this.delegate.getFindingsForRow(aRowIndex);
        }
        // Only whole rows are gated; a visible row's findings are returned as the delegate gives
        // them, not narrowed per variable.
        if(!this.containsFindingsForRow(aRowIndex)) {
            return Stream.empty();
        }
        return this.delegate.getFindingsForRow(aRowIndex);
    }

    @Override
    public List<ValidationFinding> getFindingsForVariable(final @Nullable String aVariable) {
        if(this.visible == null) {
            return this.delegate.getFindingsForVariable(aVariable);
        }
        if(!this.containsFindingsForVariable(aVariable)) {
            return Collections.emptyList();
        }
        return this.delegate.getFindingsForVariable(aVariable);
    }

    @Override
    public Collection<String> getVariablesWithFindings() {
        if(this.visible == null || this.visibleVariables == null) {
            return this.delegate.getVariablesWithFindings();
        }
        // Returns the unmodifiable set built in the constructor.
        return this.visibleVariables;
    }

    @Override
    public long[] getRowsWithFindings() {
        final int [] rows = this.visibleRows;
        // visibleRows is null exactly when visible is null, so both checks agree; the int rows are
        // widened into a new long array.
        if(this.visible == null || rows == null) {
            return this.delegate.getRowsWithFindings();
        }
        final long [] out = new long[rows.length];
        for(int i = 0; i < rows.length; i++) {
            out[i] = rows[i];
        }
        return out;
    }

    @Override
    public Stream<ValidationFinding> getNoneRowFindings() {
        if(this.visible == null) {
            return this.delegate.getNoneRowFindings();
        }
        // Keeps only non-row findings that name at least one visible variable.
        return this.delegate.getNoneRowFindings().filter(this::hasVisibleVariable);
    }

    private boolean hasVisibleVariable(final ValidationFinding aFinding) {
        final List<String> names = aFinding.getLocation().getVariableNames();
        // Findings with no variable names are dropped while filtering is active.
        if(names == null || names.isEmpty()) return false;
        final Set<String> vis = this.visibleVariables;
        if(vis == null) return false;
        for(final String n : names) {
            if(n != null && vis.contains(n.toUpperCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /**
     * Counts are not filtered and can exceed what the filtered queries return.
     */
    @Override
    public int getFindingCount() {
        return this.delegate.getFindingCount();
    }

    @Override
    public int getRowFindingCount() {
        return this.delegate.getRowFindingCount();
    }

    @Override
    public int getVarFindingCount() {
        return this.delegate.getVarFindingCount();
    }

    @Override
    public boolean containsFindings() {
        return this.delegate.containsFindings();
    }

    //endregion
}
