package net.ralsania.datatable.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * The findings of one library member, indexed by row and by variable (variable names upper case)
 * so that a table view can highlight rows, columns and cells.
 */
public class MemberFindingReport {

  @Getter
  private final @Nullable ValidationReportMember member;
  private final List<ValidationFinding> findings = new ArrayList<>();
  /**
   * Sorted by row, so getRowsWithFindings comes out ascending.
   */
  private final TreeMap<Integer, List<ValidationFinding>> byRow = new TreeMap<>();
  /**
   * Insertion order keeps variables in the order findings first named them.
   */
  private final Map<String, List<ValidationFinding>> byVariable = new LinkedHashMap<>();
  /**
   * Upper-case variables named by at least one finding that stands on a real row.
   */
  private final Set<String> rowVariables = new HashSet<>();
  private int rowFindingCount;
  private int varFindingCount;

  public MemberFindingReport(@Nullable ValidationReportMember aMember) {
    this(aMember, false);
  }

  /**
   * @param aMember the member's part of the report, {@code null} for none
   * @param aEmpty  {@code true} for a report that indexes none of the member's findings itself, as
   *                a subclass that answers from another report does
   */
  protected MemberFindingReport(@Nullable ValidationReportMember aMember, boolean aEmpty) {
    member = aMember;
    // With aEmpty set, every index stays empty and only the member is kept.
    if (aMember != null && !aEmpty) {
      aMember.getFindings().forEach(this::index);
    }
  }

  private void index(ValidationFinding aFinding) {
    findings.add(aFinding);
    boolean onRow = aFinding.getRowCount() > 0;
    // Row -1 marks a value set with no known row and is not indexed. distinct keeps a finding once
    // per row, even when its slab repeats a row.
    aFinding.getRows().rowIndicesStream().filter(r -> r >= 0).distinct()
        .forEach(r -> byRow.computeIfAbsent(r, k -> new ArrayList<>()).add(aFinding));
    ValidationFindingLocation loc = aFinding.getLocation();
    boolean named = false;
    for (String n : loc.getVariableNames()) {
      if (!loc.isHiddenAnchorIdentity(n)) {
        String key = n.toUpperCase(Locale.ROOT);
        named = true;
        List<ValidationFinding> l = byVariable.computeIfAbsent(key, k -> new ArrayList<>());
        // A finding that names the same variable twice, in any case, is listed once.
        if (!l.contains(aFinding)) {
          l.add(aFinding);
        }
        if (onRow) {
          rowVariables.add(key);
        }
      }
    }
    // Each finding counts at most once: as a row finding when it is on a real row, otherwise as a
    // variable finding when it names a visible variable. Data-set findings count in neither.
    if (onRow) {
      rowFindingCount++;
    } else if (named) {
      varFindingCount++;
    }
  }

  private static String key(@Nullable String aVariable) {
    // Lookups ignore case, matching the upper-case keys of the index.
    return aVariable == null ? "" : aVariable.toUpperCase(Locale.ROOT);
  }

  public int getFindingCount() {
    return findings.size();
  }

  public int getRowFindingCount() {
    return rowFindingCount;
  }

  public int getVarFindingCount() {
    return varFindingCount;
  }

  public boolean containsFindings() {
    return !findings.isEmpty();
  }

  public List<ValidationFinding> getAllFindings() {
    // A copy, so callers cannot change the index.
    return List.copyOf(findings);
  }

  public boolean containsFindingsForRow(long aRowIndex) {
    // Indices beyond the int range cannot be keys; they report no findings rather than wrapping
    // when cast.
    return aRowIndex >= 0 && aRowIndex <= Integer.MAX_VALUE && byRow.containsKey((int) aRowIndex);
  }

  public Stream<ValidationFinding> getFindingsForRow(long aRowIndex) {
    return containsFindingsForRow(aRowIndex) ? byRow.get((int) aRowIndex).stream() : Stream.empty();
  }

  /** The rows with findings, ascending. */
  public long[] getRowsWithFindings() {
    return byRow.keySet().stream().mapToLong(Integer::longValue).toArray();
  }

  /** The findings that stand on no row: data-set and variable findings. */
  public Stream<ValidationFinding> getNoneRowFindings() {
    // Includes findings whose only value set has row -1.
    return findings.stream().filter(f -> f.getRowCount() == 0);
  }

  public boolean containsFindingsForVariable(@Nullable String aVariable) {
    return byVariable.containsKey(key(aVariable));
  }

  public boolean containsRowFindingsForVariable(@Nullable String aVariable) {
    return rowVariables.contains(key(aVariable));
  }

  public List<ValidationFinding> getFindingsForVariable(@Nullable String aVariable) {
    return byVariable.getOrDefault(key(aVariable), List.of());
  }

  public Collection<String> getVariablesWithFindings() {
    // A live view of the upper-case keys of the index.
    return byVariable.keySet();
  }

  /** The first finding on row {@code aRowIndex} that names {@code aVariable}, or {@code null}. */
  public @Nullable ValidationFinding findFindingForCell(@Nullable String aVariable, int aRowIndex) {
    // Goes by indexing order; names are compared ignoring case, and anchors do not count.
    return getFindingsForRow(aRowIndex)
        .filter(f -> f.getLocation().getVariableNames().stream()
            .anyMatch(n -> n.equalsIgnoreCase(aVariable) && !f.getLocation().isHiddenAnchorIdentity(n)))
        .findFirst().orElse(null);
  }
}
