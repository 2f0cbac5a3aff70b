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

/**
 * A {@link MemberFindingReport} that presents only the findings visible under the current
 * row/error filter. Cell lookups go to the delegate and are dropped when the cell is not in the
 * visibility set; the counts always come from the delegate.
 *
 * <p>The visibility set {@code null} means "show everything" — a pure pass-through over the delegate.
 * An empty set means "show nothing": the row queries ignore the delegate entirely and return "none".
 */
public final class FilteredMemberFindingReport extends MemberFindingReport {

  private final MemberFindingReport delegate;
  private final String memberName;
  private final @Nullable Set<CellKey> visible;
  /** Sorted distinct visible row indexes, or {@code null} when everything is visible. */
  private final int @Nullable [] visibleRows;
  /** Visible variable names, or {@code null} when everything is visible. */
  private final @Nullable Set<String> visibleVariables;

  public FilteredMemberFindingReport(MemberFindingReport aDelegate, @Nullable String aMemberName,
      @Nullable Set<CellKey> aVisible) {
    // The delegate is dereferenced by every query, so a null delegate only passes construction.
    super(aDelegate != null ? aDelegate.getMember() : null, true); // NOSONAR
    delegate = aDelegate;
    // Upper-cased so it compares with the member names in the visible keys; an empty name keeps
    // keys of every member.
    memberName = aMemberName != null ? aMemberName.toUpperCase(Locale.ROOT) : "";
    visible = aVisible;
    if (aVisible == null) {
      visibleRows = null;
      visibleVariables = null;
    } else {
      Set<Integer> rowSet = new HashSet<>();
      Set<String> varSet = new HashSet<>();
      for (CellKey key : aVisible) {
        // With a member name set, keys of other members add neither rows nor variables.
        if (!memberName.isEmpty() && !memberName.equals(key.memberName())) {
          continue;
        }
        rowSet.add(key.rowIndex());
        // Keys with an empty variable name still mark their row visible but add no variable.
        if (!key.variableName().isEmpty()) {
          varSet.add(key.variableName());
        }
      }
      int[] rows = new int[rowSet.size()];
      int i = 0;
      for (Integer v : rowSet) {
        rows[i++] = v;
      }
      // Sorted because containsFindingsForRow uses a binary search; for rows {7, 2, 5} the array
      // becomes [2, 5, 7].
      Arrays.sort(rows);
      visibleRows = rows;
      visibleVariables = Collections.unmodifiableSet(varSet);
    }
  }

  @Override
  public @Nullable ValidationFinding findFindingForCell(@Nullable String aVariable, int aRowIndex) {
    ValidationFinding vf = delegate.findFindingForCell(aVariable, aRowIndex);
    if (vf == null || visible == null) {
      return vf;
    }
    // Built from the member name given to this report, so a cell matches only when the visible set
    // holds the same member, variable and row; an empty member name matches keys of any member.
    if (memberName.isEmpty()) {
      return visible.stream()
          .anyMatch(k -> visible.contains(CellKey.of(k.memberName(), aVariable, aRowIndex))) ? vf : null;
    }
    CellKey key = CellKey.of(memberName, aVariable, aRowIndex);
    return visible.contains(key) ? vf : null;
  }

  @Override
  public boolean containsFindingsForRow(long aRowIndex) {
    if (visible == null) {
      return delegate.containsFindingsForRow(aRowIndex);
    } else if (aRowIndex < 0 || aRowIndex > Integer.MAX_VALUE) {
      return false;
    } else {
      return Arrays.binarySearch(visibleRows, (int) aRowIndex) >= 0;
    }
  }

  @Override
  public boolean containsFindingsForVariable(@Nullable String aVariable) {
    if (visible == null || visibleVariables == null) {
      return delegate.containsFindingsForVariable(aVariable);
    } else {
      // Visible variable names are compared upper-cased, so a lookup of "age" matches a stored
      // "AGE"; null is never visible.
      return aVariable != null && visibleVariables.contains(aVariable.toUpperCase(Locale.ROOT));
    }
  }

  @Override
  public boolean containsRowFindingsForVariable(@Nullable String aVariable) {
    if (visible == null) {
      return delegate.containsRowFindingsForVariable(aVariable);
    } else {
      // With a filter set, a variable counts as having row findings exactly when it is visible at
      // all.
      return containsFindingsForVariable(aVariable);
    }
  }

  @Override
  public Stream<ValidationFinding> getFindingsForRow(long aRowIndex) {
    if (visible == null) {
      return delegate.getFindingsForRow(aRowIndex);
    } else if (!containsFindingsForRow(aRowIndex)) {
      return Stream.empty();
    } else {
      // The row is visible, so all of the delegate's findings for that row are returned, not only
      // the visible cells.
      return delegate.getFindingsForRow(aRowIndex);
    }
  }

  @Override
  public List<ValidationFinding> getFindingsForVariable(@Nullable String aVariable) {
    if (visible == null) {
      return delegate.getFindingsForVariable(aVariable);
    } else if (!containsFindingsForVariable(aVariable)) {
      return Collections.emptyList();
    } else {
      return delegate.getFindingsForVariable(aVariable);
    }
  }

  @Override
  public Collection<String> getVariablesWithFindings() {
    if (visible == null || visibleVariables == null) {
      return delegate.getVariablesWithFindings();
    } else {
      return visibleVariables;
    }
  }

  @Override
  public long[] getRowsWithFindings() {
    int[] rows = visibleRows;
    if (visible == null || rows == null) {
      return delegate.getRowsWithFindings();
    } else {
      // Widened from the sorted int array, so the result stays in ascending order.
      return Arrays.stream(rows).asLongStream().toArray();
    }
  }

  @Override
  public Stream<ValidationFinding> getNoneRowFindings() {
    if (visible == null) {
      return delegate.getNoneRowFindings();
    } else {
      // A finding without a row is kept only when one of its variables is visible.
      return delegate.getNoneRowFindings().filter(this::hasVisibleVariable);
    }
  }

  private boolean hasVisibleVariable(ValidationFinding aFinding) {
    List<String> names = aFinding.getLocation().getVariableNames();
    // Findings without variable names are hidden whenever a filter is set.
    if (names == null || names.isEmpty() || visibleVariables == null) {
      return false;
    } else {
      for (String n : names) {
        if (n != null && visibleVariables.contains(n.toUpperCase(Locale.ROOT))) {
          return true;
        }
      }
      return false;
    }
  }

  @Override
  public int getFindingCount() {
    return delegate.getFindingCount();
  }

  @Override
  public int getRowFindingCount() {
    return delegate.getRowFindingCount();
  }

  @Override
  public int getVarFindingCount() {
    return delegate.getVarFindingCount();
  }

  @Override
  public boolean containsFindings() {
    return delegate.containsFindings();
  }
}
